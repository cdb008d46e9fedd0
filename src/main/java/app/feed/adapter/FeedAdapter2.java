/*
 * Binds a list of Post objects to card rows in a RecyclerView, with one shared layout for every
 * row. onCreateViewHolder inflates a card, wraps it in a FeedViewHolder and attaches click
 * handlers once. Each handler looks up the row's Post by adapter position when the click happens.
 * FeedViewHolder.bind then fills the card from the Post: colours, gravity, font, sizes, like
 * state, counts, linked caption, background image and attribution. Like taps change the Post in
 * place, call the PostFeedFragment like service and redraw the row. All other taps go to the
 * FeedActionListener, which must be set through setListener before any such tap.
 */
package app.feed.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DesignBannerActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;

import app.feed.PostFeedFragment;
import app.model.Post;
import org.apache.commons.lang3.StringEscapeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list for all rows. The constructor replaces this default with the caller's own list
     * reference, so later edits through addItems or clearItems also change the caller's list.
     */
    private List<Post> items = new ArrayList<>();
    public Context context;
    private FeedActionListener listener;
    /**
     * Receives likePost and unlikePost calls from the like handlers. A null value turns those
     * handlers into a plain redraw.
     */
    private PostFeedFragment likeService;

    RecyclerView.Adapter wrappedAdapter;

    /**
     * Keeps the list reference as given rather than a copy, and leaves the listener unset until
     * setListener is called.
     */
    public FeedAdapter2(Context context, List<Post> items, PostFeedFragment likeService) {
        this.items = items;
        this.context = context;
        this.likeService = likeService;
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so onCreateViewHolder ignores viewType and always
        // inflates the same layout.
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item1, parent, false);

        FeedViewHolder feedViewHolder = new FeedViewHolder(v, context);
        // Handlers are attached once per holder, not on each bind. Each one therefore reads
        // holder.getAdapterPosition() at click time, so it acts on whichever Post the recycled
        // holder shows at that moment.
        bindClickListeners(v, feedViewHolder);
        return feedViewHolder;
    }

    /**
     * Routes row taps either to the listener or to the local like logic. itemView is the whole
     * card, and most listener callbacks receive it rather than the tapped child view.
     */
    private void bindClickListeners(final View itemView, final FeedViewHolder holder) {

        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the row view, the position, the post id, the owner's username and the hint
                // string, all read from the Post at the current adapter position.
                listener.onCommentsClick(itemView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getId(), items.get(holder.getAdapterPosition()).getOwner().getUsername(), items.get(holder.getAdapterPosition()).getHint());
            }
        });

        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostCountClick(itemView);
            }
        });

        holder.commentsCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentsClick(itemView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getId(), items.get(holder.getAdapterPosition()).getOwner().getUsername(), items.get(holder.getAdapterPosition()).getHint());
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike most handlers here, this one passes the tapped button itself, so the
                // listener can anchor a menu to it. It also sends the owner's user id and the
                // position.
                listener.onMoreClick(view, items.get(holder.getAdapterPosition()).getId(), items.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShareClick(items.get(holder.getAdapterPosition()).getId(), itemView);
            }
        });


        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The NO_POSITION check skips taps that land while the row is being removed or
                // re-laid out, when there is no valid index into items.
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;

                String count = items.get(adapterPosition).getFontName();
                // only when a like service was given
                if (likeService instanceof PostFeedFragment) {
                    // A tap on the image area can only like, never unlike: when getPosition() is
                    // already 1 nothing changes. Only the like button toggles.
                    if (items.get(adapterPosition).getPosition() != 1) {
                        likeService.likePost(items.get(adapterPosition).getId());
                        // The fontName field holds the like count as text. Example: "12" becomes
                        // "13". A non-numeric value is left unchanged. A digit string beyond int
                        // range makes parseInt throw.
                        if (count.matches("[0-9]+") && count.length() > 0) {
                            items.get(adapterPosition).setFontName(String.valueOf(Integer.parseInt(count) + 1));
                        }
                        //update UI
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);

                        items.get(adapterPosition).setPosition(1);
                    }
                }
                // Calls the three-argument onBindViewHolder with this payload. That method is not
                // overridden here, so it falls through to the full bind, which redraws the row
                // from the updated Post, including its like icon.
                notifyItemChanged(adapterPosition, "action_like_image_button");
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                String count = items.get(adapterPosition).getFontName();
                if (likeService instanceof PostFeedFragment) {
                    // getPosition() holds the like state: 0 means not liked and 1 means liked. Any
                    // value other than 0 takes the unlike branch.
                    if (items.get(adapterPosition).getPosition() == 0) {
                        likeService.likePost(items.get(adapterPosition).getId());
                        if (count.matches("[0-9]+") && count.length() > 0) {
                            items.get(adapterPosition).setFontName(String.valueOf(Integer.parseInt(count) + 1));
                        }
                        //update UI
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);

                        items.get(adapterPosition).setPosition(1);
                    } else {
                        // The unlike call sends the post owner's account id along with the post
                        // id, whereas likePost takes only the post id.
                        likeService.unlikePost(items.get(adapterPosition).getOwner().getAccountId(), items.get(adapterPosition).getId());
                        if (count.matches("[0-9]+") && count.length() > 0) {
                            // Lowers the text count by one. For example "13" becomes "12". Nothing
                            // stops the count from going below zero if it was already "0".
                            items.get(adapterPosition).setFontName(String.valueOf(Integer.parseInt(count) - 1));
                        }
                        //update UI
                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(adapterPosition).setPosition(0);
                    }
                }
                // Same redraw path as the image-area tap, with a different payload tag.
                notifyItemChanged(adapterPosition, "action_like_button_button");
            }
        });

        holder.topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClick(itemView);
            }
        });

        holder.likeCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikesCountClick(itemView);
            }
        });

        holder.repostCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostCountClick(itemView);
            }
        });
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // A null entry in the list leaves the recycled holder showing its previous content.
        if (items.get(position) != null) {
            ((FeedViewHolder) viewHolder).bind(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Must be called before any non-like tap, because those handlers call the listener without a
     * null check.
     */
    public void setListener(FeedActionListener listener) {
        this.listener = listener;
    }

    public void addItems(List<Post> items) {
        // The old size is captured before addAll, so the inserted range starts at the old end.
        // Example: with 10 rows, adding 5 gives notifyItemRangeInserted(10, 5).
        int len = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(len, items.size());
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeItemAt(int position) {
        // Only edits the backing list. No notify call is made here, so the RecyclerView learns of
        // the removal only from a later notify by the caller.
        items.remove(position);
    }

    public void removeItemById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                items.remove(i);
                // Stepping back re-checks the element that shifted into index i. Example: ids [4,
                // 4, 7] with id 4 removes both entries instead of skipping the second. No notify
                // call is made.
                i--;
            }
        }
    }

    /**
     * Sets the like count text and the like state (0 or 1) on every Post with this id. No notify
     * call is made, so visible rows change only on their next bind.
     */
    public void updateLikeStateById(int id, String fontName, int position) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                items.get(i).setFontName(String.valueOf(fontName));
                items.get(i).setPosition(position);
            }
        }
    }

    /**
     * Stores the comments count in the imageUrl field, which bind parses with Integer.valueOf. A
     * non-numeric value stored here therefore makes the next bind of that row throw.
     */
    public void updateCommentsById(int id, String mimeType) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                items.get(i).setImageUrl(String.valueOf(mimeType));
            }
        }
    }

    /**
     * Returns the first Post with a matching id, or null when none matches.
     */
    public Post findItemById(int id) {
        for (Post item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Holds the view lookups for one card and fills them in bind. It is an inner class so its
     * click spans and image target can use the adapter's context.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {

        public View likeBackground;
        public CardView cardView;
        private ImageButton repostButton, shareButton, repostedButton;
        public RelativeLayout topLayout;
        private View rootView;
        public ImageView profileImage, likeIcon;
        public TextView usernameText, timeStampText, bodyText;
        public ImageButton likeButton, commentsButton, moreButton;
        public FrameLayout imageRoot;
        TextView repostCountText, likeCountText, commentsCountText,captionText,postIdText;
        public TextView titleText;
        TextView repostedText;
        FrameLayout frameLayout ;
        public LinearLayout innerLayout;
        private Activity activity;
        LinearLayout repostedLayout;
        Typeface loadedTypeface;
        Context context;

        /**
         * Kept in a field because Picasso holds Targets only weakly; a Target referenced only by a
         * local variable could be collected before its bitmap arrives.
         */
        private Target imageTarget;
        private ClickableTextHelper textLinker;
        LinearLayout unsplashLayout;
        private TextView unsplashText;

        public FeedViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            // The constructor casts the context to Activity, so the adapter must be built with an
            // Activity context or this line throws ClassCastException. The activity is later used
            // for profile launches and overridePendingTransition.
            activity = (Activity) context;
            rootView = v;

            commentsButton = v.findViewById(R.id.btnComments);
            moreButton = v.findViewById(R.id.btnMore);
            likeButton = v.findViewById(R.id.btnLike);

            unsplashLayout = v.findViewById(R.id.layout_unsplash);
            unsplashText = v.findViewById(R.id.txtUnsplash);

            topLayout = v.findViewById(R.id.top_feed);
            cardView = v.findViewById(R.id.cv);
            profileImage = v.findViewById(R.id.profile_image);
            likeBackground = v.findViewById(R.id.vBgLike);
            likeIcon = v.findViewById(R.id.ivLike);
            usernameText = v.findViewById(R.id.username);
            titleText = v.findViewById(R.id.title);
            bodyText = v.findViewById(R.id.body);
            imageRoot = v.findViewById(R.id.vImageRoot);
            RelativeLayout relativeLayout = v.findViewById(R.id.RelativeLayout);

            TextView userIdText = v.findViewById(R.id.user_id);
            captionText = v.findViewById(R.id.caption);
            postIdText = v.findViewById(R.id.post_id);

            timeStampText = v.findViewById(R.id.time_stamp);
            commentsCountText = v.findViewById(R.id.txtComments);
            likeCountText = v.findViewById(R.id.txtLike);
            frameLayout = v.findViewById(R.id.vFrameLayout);

            final ImageView textureImage = v.findViewById(R.id.textureImage);

            innerLayout = v.findViewById(R.id.linearLayoutInner);

            repostCountText = v.findViewById(R.id.txtRepost);
            repostButton = v.findViewById(R.id.btnRepost);
            repostedText = v.findViewById(R.id.txtReposted);
            repostedButton = v.findViewById(R.id.btnReposted);
            repostedLayout = v.findViewById(R.id.linear_layout_reposted);

            shareButton = v.findViewById(R.id.btnShare);
        }

        /**
         * Uses the asset at fontName when it can be opened, and otherwise falls back to the
         * bundled Raleway Regular file. The chosen face goes to both the title and the body, and
         * is also stored in loadedTypeface.
         */
        public void applyTypefaceFromAsset(Context context, String fontName) {
            // Load the typeface from the asset
            String fontPath_insta =fontName;
            String fontPath_raleway="fonts/Raleway/Raleway-Regular.ttf";;
            try {
                // Open the asset to check if the typeface file exists
                context.getAssets().open(fontName).close();
                Log.d("IOUtilities", "assetExists success: " + fontName);
            } catch (FileNotFoundException e) {
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
                // FileNotFoundException is a subclass of IOException, so both catch blocks do the
                // same fallback. Any failure to open the asset selects Raleway.
                fontPath_insta=fontPath_raleway;
            } catch (IOException e) {
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
                fontPath_insta=fontPath_raleway;
            }

            Typeface typeface = loadedTypeface = Typeface.createFromAsset(context.getAssets(), fontPath_insta);

            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);
        }

        /**
         * Fills every view from the Post each time a row is bound. Every view whose visibility or
         * text depends on the Post is set on each pass, so a recycled holder never keeps state
         * from the previous post.
         */
        public void bind(final Post item) {
            // Loads the owner's avatar, showing the placeholder while loading and on error. fit()
            // resizes to the ImageView's measured size, and centerCrop then fills it without
            // distortion.
            RequestCreator profileRequest = Picasso.get()
                    .load(item.getOwner().getProfileImageUrl());
            profileRequest.placeholder(R.mipmap.placeholder);
            profileRequest.error(R.mipmap.placeholder);
            profileRequest.fit();
            profileRequest.centerCrop();
            profileRequest.into(profileImage);

            // Runs after layout, when cardView.getWidth() is known. Setting the minimum height to
            // the card width makes the image frame at least square.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setMinimumHeight(cardView.getWidth());
                    frameLayout.postInvalidate();
                }
            });

            // The reposted views are hidden on every bind, and nothing in bind makes them visible
            // again.
            repostedButton.setVisibility(View.GONE);
            repostedText.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);


            usernameText.setText(StringEscapeUtils.unescapeHtml4(item.getOwner().getUsername()));
            timeStampText.setText(item.getSummary());
            // Java escapes such as \n are resolved first, then HTML entities such as &amp;. Body
            // and caption get the same treatment.
            titleText.setText(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJava(item.getGuid())));
            bodyText.setText(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJava(item.getTitle())));

            captionText.setText(StringEscapeUtils.unescapeHtml4( StringEscapeUtils.unescapeJava(item.getContent())));

            postIdText.setText(String.valueOf(String.valueOf(item.getId())));
            likeCountText.setText(item.getFontName());

            // Integer.valueOf throws on a null or non-numeric comments value. A negative count is
            // shown as "0".
            int commentsCount = Integer.valueOf(item.getImageUrl());
            if (commentsCount < 0) {
                commentsCountText.setText("0");
            } else {
                commentsCountText.setText(String.valueOf(commentsCount));
            }
            setRepostCount(item.getPreview());

            // These Post getters return ints used directly as ARGB colours: a background for the
            // image area and a text colour shared by title and body.
            imageRoot.setBackgroundColor(item.getLikes());
            titleText.setTextColor(item.getTimestamp());
            bodyText.setTextColor(item.getTimestamp());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The same gravity value positions the image root, the inner layout, the body text and
            // the title's layout params.
            params.gravity = item.getShares();
            imageRoot.setLayoutParams(params);

            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params1.gravity = item.getShares();
            innerLayout.setBackgroundColor(item.getViews());
            innerLayout.setLayoutParams(params1);

            bodyText.setGravity(item.getShares());

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params2.gravity = item.getShares();

            titleText.setLayoutParams(params2);


            if (context != null) {
                applyTypefaceFromAsset(context, item.getText());
            }

            int fontSize = 7;
            // The title is always 7 sp larger than the body. For example, getFontIndex() of 14
            // gives a 21 sp title and a 14 sp body.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getFontIndex() + fontSize);
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getFontIndex());

            // Builds a link helper for the caption, with the link colour and a click callback.
            // Links starting with # open the hashtag screen, links starting with @ open a profile,
            // and any other link also opens a profile using the raw text.
            textLinker = ClickableTextHelper.Builder.create(context.getResources().getColor(R.color.text_color_link),
                    new ClickableTextHelper.LinkClickListener() {
                        @Override
                        public void onLinkClick(String link) {
                            // substring(0, 1) reads the first character. The # is stripped before
                            // it is passed as the hashtag extra. Example: "#art" becomes "art".
                            if (link.substring(0, 1).equals("#")) {

                                //start hashtag activity
                                Intent i = new Intent(context, HashTagActivity.class);
                                i.putExtra("hashtag", link.replace("#", ""));
                                context.startActivity(i);

                            } else {

                                if (link.substring(0, 1).equals("@")) {

                                    if(link == null) return;
                                    final int data[] = new int[2];
                                    rootView.getLocationOnScreen(data);
                                    // data holds the row's on-screen top-left corner. Adding half
                                    // the width moves x to the row's horizontal centre, giving the
                                    // profile screen its start point.
                                    data[0] += rootView.getWidth()/2;
                                    //start other user profile
                                    OtherUserProfile. start(data, activity, link.replace("@", ""));

                                } else {

                                    final int data[] = new int[2];
                                    rootView.getLocationOnScreen(data);
                                    data[0] += rootView.getWidth()/2;
                                    //start other user profile
                                    OtherUserProfile. start(data, activity, link);

                                }
                                // no transition animation
                                activity.overridePendingTransition(0, 0);
                            }
                        }
                    }, context.getResources().getColor(R.color.text_color_link), '_', '.');
            textLinker.attachTo(captionText);

            // Cancels the load still pending for this recycled holder. Otherwise a late bitmap
            // from the previous post could become this row's background.
            if (imageTarget != null) {
                Picasso.get().cancelRequest(imageTarget);
            }

            // Only onBitmapLoaded acts: it sets the bitmap as the image area's background. Prepare
            // and failure leave the current background in place.
            imageTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable d) {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }
            };


            // The icon follows the like state stored in the Post, and the tag mirrors the same
            // drawable id.
            if (item.getPosition() == 1) {
                likeButton.setImageResource(R.mipmap.ic_heart_red);
                likeButton.setTag(R.mipmap.ic_heart_red);
            } else {
                likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                likeButton.setTag(R.mipmap.ic_action_heart_outline);
            }

            //load background image
            if (item.getAuthor() != null) {
                // The URL must be non-null and non-empty before a load. Every backslash is removed
                // before it is used as the Picasso URL and stored as the caption.
                if (item.getAuthor().getUrl() != null && !item.getAuthor().getUrl().isEmpty()) {
                    if (!item.getAuthor().getUrl().isEmpty()) {
                    RequestCreator imageRequest=   Picasso.get()
                                .load(item.getAuthor().getUrl().replace("\\", ""));

                        imageRequest.placeholder(R.color.placeholder_color);
                        imageRequest.error(R.color.placeholder_color);
                        imageRequest.into(imageTarget);
                        // The caption now holds the cleaned URL, and the attribution branches
                        // below test it for the substrings unsplash, pexels and s3.
                        item.setCaption(item.getAuthor().getUrl().replace("\\", ""));
                    }

                    // The text is cleared first, so a URL matching none of the three substrings
                    // leaves an empty attribution rather than the previous row's.
                    unsplashText.setText("");
                    if (item.getCaption().contains("unsplash")) {
                        // htmlEncode escapes the author's username and name before they go inside
                        // the HTML, so characters such as < or " cannot break the anchor markup.
                        unsplashText.setText(Html.fromHtml("<b>Photo by <a href=\"https://unsplash.com/@"+ TextUtils.htmlEncode(String.valueOf(item.getAuthor().getUsername())) + context.getResources().getString(R.string.utm_link) + "\">" + TextUtils.htmlEncode(String.valueOf(item.getAuthor().getName())) + "</a>  on <a href="+context.getResources().getString(R.string.unsplash_link)+">Unsplash</a> </b>"));

                    } else {

                        if (item.getCaption().contains("pexels")) {

                            unsplashText.setText(Html.fromHtml("<b>Photo by <a href=\""+TextUtils.htmlEncode(String.valueOf(item.getAuthor().getUsername())) + context.getResources().getString(R.string.utm_link) + "\">" + TextUtils.htmlEncode(String.valueOf(item.getAuthor().getName())) + "</a>  on <a href="+context.getResources().getString(R.string.pexels_link)+">Pexels</a> </b>"));

                        }else{

                            if (item.getCaption().contains("s3")) {

                                SpannableString spannableString = new SpannableString("Photo created by AI");
                                ClickableSpan clickableSpan = new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {

                                        Intent intent=new Intent(context, DesignBannerActivity.class);
                                        context.startActivity(intent);
                                    }
                                };
                                // 19 is the full length of "Photo created by AI", so the whole
                                // phrase is clickable and opens the banner design screen.
                                spannableString.setSpan(clickableSpan, 0, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // Set the SpannableString to the TextView
                                unsplashText.setText(spannableString);
                                unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                        }
                    }

                }
            }

            // TextUtils.isEmpty covers both null and empty URLs. When there is no URL, the
            // attribution row is hidden. Otherwise it is shown with LinkMovementMethod so its
            // anchors respond to taps.
            if (item.getAuthor() == null || TextUtils.isEmpty(item.getAuthor().getUrl())){
                unsplashText.setVisibility(View.GONE);
                unsplashLayout.setVisibility(View.GONE);

            }else {

                unsplashText.setVisibility(View.VISIBLE);
                unsplashLayout.setVisibility(View.VISIBLE);
                unsplashText.setClickable(true);
                unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
            }

          // The literal "none" hides the matching view, and any other value shows it. The title,
          // body and caption each follow this rule.
          if(!item.getGuid().equals("none")){

              titleText.setVisibility(View.VISIBLE);

          }else{
              titleText.setVisibility(View.GONE);
          }

          if(!item.getTitle().equals("none")){

              bodyText.setVisibility(View.VISIBLE);

          }else{
              bodyText.setVisibility(View.GONE);
          }

          if(!item.getContent().equals("none")){

              captionText.setVisibility(View.VISIBLE);

          }else{
              captionText.setVisibility(View.GONE);
          }

        }

        public void setRepostCount(String mCount) {
            // The checks short-circuit in order, so parseInt only runs on a non-null, non-empty
            // value other than "null". Example: "0" hides the repost views, "3" shows them with
            // text 3, and a non-numeric value throws.
            if (mCount == null || mCount.isEmpty() || mCount.equals("null") || Integer.parseInt(mCount) == 0) {
                repostCountText.setVisibility(View.GONE);
                repostButton.setVisibility(View.GONE);
            } else {
                repostCountText.setVisibility(View.VISIBLE);
                repostButton.setVisibility(View.VISIBLE);
                repostCountText.setText(mCount);
            }
        }
    }

    /**
     * Callbacks for every row tap except the like taps. Each one is raised from a handler in
     * bindClickListeners with values read from the tapped row's Post.
     */
    public interface FeedActionListener {
        void onCommentsClick(View v, int position, int postId, String pId, String title);

        void onMoreClick(View v, int postId, int ownerId, int position);

        void onProfileClick(View v);

        void onShareClick(int postId, View v);

        void onLikesCountClick(View v);

        void onRepostCountClick(View v);
    }
}
