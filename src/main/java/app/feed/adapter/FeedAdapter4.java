/*
 * Shows posts as cards in a RecyclerView, each using one row layout. A FeedViewHolder draws a
 * Post's text, colours, gravity, font and background image. Click handlers are attached once per
 * holder and look up the current row only when tapped. Like taps change the Post in the list, call
 * the PostFeedFragment2 presenter and then ask for a rebind, so the list is the state that both
 * the handlers and bindData read. Every other tap goes to an OnFeedActionListener, which must be
 * set with setListener before any click. The constructor keeps the caller's list itself, so
 * adding, updating and removing items also changes that list.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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

import app.feed.PostFeedFragment2;
import app.model.Post;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DesignBannerActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;
import org.apache.commons.lang3.StringEscapeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Assigned nowhere in this class; getItemId hands its position straight to it.
     */
    RecyclerView.Adapter wrappedAdapter;
    /**
     * Receives likePost and unlikePost calls from the like handlers, which run only when this is
     * an instance of PostFeedFragment2.
     */
    private PostFeedFragment2 likePresenter;

    /**
     * The backing list for every position-based call; the constructor replaces this empty default
     * with the caller's list.
     */
    private List<Post> items = new ArrayList<>();

    /**
     * Receives every tap except likes; the handlers call it without a null check, so setListener
     * must run before the first click.
     */
    private OnFeedActionListener listener;
     public Context context;


    /**
     * Stores elementList by reference, not as a copy. The context is later cast to Activity by
     * each holder, so it must be an Activity.
     */
    public FeedAdapter4(Context context, List<Post> elementList, PostFeedFragment2 likInput) {
        this.items = elementList;
        this.context = context;
        this.likePresenter = likInput;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses this layout, matching the constant view type from getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item1, parent, false);
        FeedViewHolder vh = new FeedViewHolder(view, context);
        // Listeners are bound here, once per holder, and not in onBindViewHolder. They therefore
        // find their post through getAdapterPosition at click time, because a recycled holder may
        // show a different row later.
        bindClickListeners(view, vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Post item = items.get(position);
        // A null entry is skipped, so the recycled holder keeps whatever it showed before.
        if (item != null) {
            FeedViewHolder feedHolder = (FeedViewHolder) holder;
            feedHolder.bindData(item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single constant, so RecyclerView keeps one pool of FeedViewHolder instances for all
        // rows.
        return 1;
    }


    /**
     * Inserts after the current end and notifies only that range. Example: with 10 items, adding 5
     * reports an insert at 10 with count 5.
     */
    public void addItems(List<Post> feedItems) {
        int start = getItemCount();
        items.addAll(feedItems);
        notifyItemRangeInserted(start, feedItems.size());
    }


    /**
     * Linear scan comparing each post's getColor() value with id; returns the first match, or null
     * when none matches.
     */
    public Post findItemById(int id) {
        for (Post post : items) {
            if (post.getColor() == id) {
                return post;
            }
        }
        return null;
    }



    public void setListener(OnFeedActionListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the count into fontName and the liked flag into position for every matching post. It
     * does not notify the adapter, so the caller must trigger a redraw.
     */
    public void updateItemLikes(int id, String likeCount, int isLiked) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                // likeCount is already a String, so String.valueOf passes it through; a null
                // argument would be stored as the text "null".
                items.get(i).setFontName(String.valueOf(likeCount));
                items.get(i).setPosition(isLiked);
            }
        }
    }

    /**
     * Stores the text into imageUrl, which bindData parses as the comment count. Only numeric
     * strings will bind without a NumberFormatException.
     */
    public void updateItemText(int id, String text) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.get(i).setImageUrl(String.valueOf(text));
            }
        }
    }

    /**
     * Removes without any notify call, so the caller must tell the adapter about the removal
     * before the next layout.
     */
    public void removeItemAt(int index) {
        items.remove(index);
    }

    /**
     * Removes every post whose getColor() equals id. Like the other mutators, it does not notify.
     */
    public void removeItemById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.remove(i);
                // Steps back one so the element that shifted into index i is checked too. Example:
                // with matches at 2 and 3, removing index 2 moves the second match to 2, and i--
                // makes the loop test it.
                i--;
            }
        }
    }

    public void clearItems() {
        items.clear();
        // Needs a full refresh because every position is gone at once.
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        // Returns whatever the wrapped adapter gives for this position, not a value taken from
        // items.
        return wrappedAdapter.getItemId(position);
    }

    private void bindClickListeners(final View itemView, final FeedViewHolder holder) {
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION means the row is being removed or not yet laid out, so the handler
                // stops instead of reading a stale index.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Passes the post's getColor() value as postId, plus the owner's username and the
                // post's hint, all read from the list at tap time.
                listener.onCommentClick(itemView, holder.getAdapterPosition(),
                        items.get(holder.getAdapterPosition()).getColor(),
                        items.get(holder.getAdapterPosition()).getOwner().getUsername(),
                        items.get(holder.getAdapterPosition()).getHint());
            }
        });

        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same thing as tapping the repost count text below.
                listener.onRepostCountClick(itemView);
            }
        });

        holder.commentsCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Repeats the comment-button handler, so tapping the comment count opens the same
                // flow.
                listener.onCommentClick(itemView, holder.getAdapterPosition(),
                        items.get(holder.getAdapterPosition()).getColor(),
                        items.get(holder.getAdapterPosition()).getOwner().getUsername(),
                        items.get(holder.getAdapterPosition()).getHint());
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Sends the post's getColor() value as the position argument and the owner id,
                // together with the live adapter position.
                listener.onMoreClick(v, items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
            }
        });



        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onShareClick(items.get(holder.getAdapterPosition()).getColor(), itemView);
            }
        });

        // Tapping the image area can only add a like, never remove one: posts whose position flag
        // is already 1 are left alone.
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                // fontName holds the like count as text; the handler bumps it only when it is
                // purely numeric.
                final String content = items.get(adapterPosition).getFontName();
                if (likePresenter instanceof PostFeedFragment2) {
                    if (items.get(adapterPosition).getPosition() != 1) {
                        likePresenter.likePost(items.get(adapterPosition).getColor());
                        // matches already rejects an empty string. A count like "1.2k" stays
                        // unchanged, while "12" becomes "13".
                        if (content.matches("[0-9]+") && content.length() > 0) {
                            int likesCompare = Integer.parseInt(content);
                            items.get(adapterPosition).setFontName(String.valueOf(likesCompare + 1));
                        }
                        // The icon and tag are set at once for instant feedback; the rebind below
                        // sets the same values from the updated flag.
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(adapterPosition).setPosition(1);
                    }
                }
                // The payload does not reach this adapter's two-argument onBindViewHolder, so the
                // whole row rebinds from the changed Post.
                notifyItemChanged(adapterPosition, "action_like_image_button");
            }
        });


        // Toggles the like state: flag 0 likes and adds one, and any other flag value unlikes and
        // subtracts one.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                final String content = items.get(adapterPosition).getFontName();
                if (likePresenter instanceof PostFeedFragment2) {
                    // Only the value 0 counts as not liked here, whereas the image tap treats any
                    // value other than 1 as not liked.
                    if (items.get(adapterPosition).getPosition() == 0) {
                        likePresenter.likePost(items.get(adapterPosition).getColor());
                        if (content.matches("[0-9]+") && content.length() > 0) {
                            int likesCompare = Integer.parseInt(content);
                            items.get(adapterPosition).setFontName(String.valueOf(likesCompare + 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(adapterPosition).setPosition(1);
                    } else {
                        // Unlike passes the owner's uuid along with the post's getColor() value,
                        // while like passes only the latter.
                        likePresenter.unlikePost(items.get(adapterPosition).getOwner().getUuid(), items.get(adapterPosition).getColor());
                        if (content.matches("[0-9]+") && content.length() > 0) {
                            int likesCompare = Integer.parseInt(content);
                            // Example: a count of "13" becomes "12". Nothing stops the result
                            // going below zero if the stored count was already "0".
                            items.get(adapterPosition).setFontName(String.valueOf(likesCompare - 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(adapterPosition).setPosition(0);
                    }
                }
                // The row is rebound in full, so the like count text picks up the new fontName.
                notifyItemChanged(adapterPosition, "action_like_button_button");
            }
        });

        holder.topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClick(itemView);
            }
        });

        holder.likesCountText.setOnClickListener(new View.OnClickListener() {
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

    /**
     * The callbacks for every non-like tap on a row; each receives the row view or values read
     * from the tapped post.
     */
    public interface OnFeedActionListener {
        void onShareClick(int position, View v);

        void onCommentClick(View v, int position, int postId, String name, String hint);

        void onMoreClick(View v, int position, int ownerId, int adapterPosition);

        void onProfileClick(View v);

        void onLikesCountClick(View v);

        void onRepostCountClick(View v);
    }

    /**
     * Holds the row's views, looked up once in the constructor. bindData then fills them from a
     * Post each time the holder is reused.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {


        /**
         * Kept in a field because Picasso holds targets weakly. It also lets bindData cancel the
         * previous image load when the holder is rebound.
         */
        private Target picassoTarget;
        /**
         * Rebuilt on every bind so link taps refer to the current caption.
         */
        private ClickableTextHelper linkHelper;

        public TextView timeStampText;


        /**
         * The constructor's context cast to Activity, used to start profile screens and to turn
         * off their transition.
         */
        private Activity activity;
        private View rootView;


        public RelativeLayout topLayout;

        public CardView cardView;

        public ImageView profileImage;

        public View likeBackground;

        public ImageView likeIcon;

        public TextView usernameText;

        public TextView titleText;

        public TextView bodyText;

        public FrameLayout imageRoot;

        public ImageButton commentButton;

        public ImageButton moreButton;

        public ImageButton likeButton;

        public LinearLayout innerLayout;
        LinearLayout unsplashLayout;
        LinearLayout repostedLayout;
        private TextView unsplashText;

        TextView captionText;
        TextView postIdText;
        TextView commentsCountText;
        TextView likesCountText;
        TextView repostCountText;
        FrameLayout frameLayout;
        private ImageButton repostButton;
        private ImageButton shareButton;
        Context context;
        /**
         * The typeface last chosen by loadFont, shared by the title and body.
         */
        Typeface applyFont;

        TextView repostedText;


        private ImageButton repostedButton;

        public FeedViewHolder(View itemView, Context userContext) {
            super(itemView);
            context = userContext;
            // Throws ClassCastException unless the context passed to the adapter is an Activity.
            activity = (Activity) userContext;
            rootView = itemView;
            commentButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            unsplashLayout = (LinearLayout) itemView.findViewById(R.id.layout_unsplash);
            unsplashText = (TextView) itemView.findViewById(R.id.txtUnsplash);
            topLayout = (RelativeLayout) itemView.findViewById(R.id.top_feed);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            usernameText = (TextView) itemView.findViewById(R.id.username);
            // The title view is looked up through an id from another package's R class, not this
            // app's R.
            titleText = (TextView) itemView.findViewById(com.facebook.R.id.title);
            bodyText = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            RelativeLayout mainLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            TextView post = (TextView) itemView.findViewById(R.id.user_id);
            captionText = (TextView) itemView.findViewById(R.id.caption);
            postIdText = (TextView) itemView.findViewById(R.id.post_id);
            timeStampText = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCountText = (TextView) itemView.findViewById(R.id.txtComments);
            likesCountText = (TextView) itemView.findViewById(R.id.txtLike);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            ImageView textureView = (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            repostCountText = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);
            repostedText = (TextView) itemView.findViewById(R.id.txtReposted);
            repostedButton = (ImageButton) itemView.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);
        }


        /**
         * Checks that the asset exists by opening and closing it. If that fails, it uses the
         * bundled regular font path. The chosen typeface is applied to the title and body only.
         */
        public void loadFont(Context context, String sFont) {

            String fontFileName = sFont;
            try {
                // A missing or null-named asset makes open throw IOException, which selects the
                // fallback.
                context.getAssets().open(fontFileName).close();
            } catch (IOException e) {
                fontFileName = "fonts/Raleway/Raleway-Regular.ttf";
            }

            applyFont = Typeface.createFromAsset(context.getAssets(), fontFileName);
            titleText.setTypeface(applyFont);
            bodyText.setTypeface(applyFont);
        }

        public void bindData(Post post) {
            // Loads the owner's avatar, scaled to fill the view and cropped. The placeholder
            // covers both loading and error.
            RequestCreator creator = Picasso.get().load(post.getOwner().getAvatarUrl());
            creator.placeholder(R.mipmap.placeholder);
            creator.error(R.mipmap.placeholder);
            creator.fit();
            creator.centerCrop();
            creator.into(profileImage);

            // Posted so it runs after layout, when cardView has a width. It makes the frame at
            // least as tall as the card is wide, so the image area is never shorter than a square.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setMinimumHeight(cardView.getWidth());
                    frameLayout.postInvalidate();
                }
            });

            // The repost views are hidden on every bind because nothing in this binding ever shows
            // them.
            repostedButton.setVisibility(View.GONE);
            repostedText.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);

            usernameText.setText(StringEscapeUtils.unescapeHtml4(post.getOwner().getUsername()));
            timeStampText.setText(post.getSummary());
            titleText.setText(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJava(post.getGuid())));
            bodyText.setText(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJava(post.getTitle())));
            captionText.setText(StringEscapeUtils.unescapeHtml4(StringEscapeUtils.unescapeJava(post.getContent())));

            postIdText.setText(String.valueOf(String.valueOf(post.getColor())));
            likesCountText.setText(post.getFontName());
            // Integer.valueOf throws NumberFormatException for a non-numeric string. Negative
            // counts are shown as "0", so "-1" displays "0" and "4" displays "4".
            int commentCount = Integer.valueOf(post.getImageUrl());
            if(commentCount < 0){
                commentsCountText.setText("0");
            }else{
                commentsCountText.setText(String.valueOf(commentCount));
            }

            setRepostCount(post.getPreview());

            // These post getters hold colour ints, which go straight to the background and text
            // colours.
            imageRoot.setBackgroundColor(post.getLikes());
            titleText.setTextColor(post.getTimestamp());
            bodyText.setTextColor(post.getTimestamp());

            // The same getShares() gravity is used for the image root, the inner text block, the
            // body text and the title.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = post.getShares();
            this.imageRoot.setLayoutParams(params);

            FrameLayout.LayoutParams fontLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            fontLayout.gravity = post.getShares();
            innerLayout.setBackgroundColor(post.getViews());
            innerLayout.setLayoutParams(fontLayout);

            bodyText.setGravity(post.getShares());

            LinearLayout.LayoutParams paramsLinear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            paramsLinear.gravity = post.getShares();

            titleText.setLayoutParams(paramsLinear);

            // Fonts load only when a context exists; the link helper below reads context without
            // this check.
            if (context != null) {
                loadFont(context, post.getText());
            }
            // The title is always 7sp larger than the body. Example: getFontIndex() of 10 gives a
            // 17sp title and a 10sp body.
            int changeTitle = 7;
            changeTitle = changeTitle + post.getFontIndex();
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, changeTitle);
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, post.getFontIndex());

            (linkHelper = ClickableTextHelper.Builder
                    .create(context.getResources().getColor(R.color.text_color_link),
                            new ClickableTextHelper.LinkClickListener() {
                                @Override
                                public void onLinkClick(String url) {
                                    // Hashtag links open HashTagActivity with every '#' removed
                                    // from the tag. Other links open a profile, animated from the
                                    // horizontal centre of the row.
                                    if (url.substring(0, 1).equals("#")) {
                                        Intent intent2 = new Intent(context, HashTagActivity.class);
                                        intent2.putExtra("hashtag", url.replace("#", ""));
                                        context.startActivity(intent2);
                                    } else {
                                        if (url.substring(0, 1).equals("@")) {
                                            // This check runs after url.substring has already been
                                            // called on url.
                                            if (url == null) {
                                                return;
                                            }
                                            int[] animateFrom = new int[2];
                                            rootView.getLocationOnScreen(animateFrom);
                                            animateFrom[0] += rootView.getWidth() / 2;
                                            // The '@' is stripped so only the username is passed;
                                            // links without a prefix are passed unchanged.
                                            OtherUserProfile.start(animateFrom, activity, url.replace("@", ""));

                                        } else {
                                            int[] animateFrom = new int[2];
                                            rootView.getLocationOnScreen(animateFrom);
                                            animateFrom[0] += rootView.getWidth() / 2;
                                            OtherUserProfile.start(animateFrom, activity, url);
                                        }
                                        // Turns off the window transition for both profile
                                        // branches, since OtherUserProfile.start supplies its own
                                        // animation origin.
                                        activity.overridePendingTransition(0, 0);
                                    }
                                }
                            }, context.getResources().getColor(R.color.text_color_link),
                            '_', '.'))
                    .applyTo(captionText);

            // Cancels the load aimed at the previous target so an image still loading for the
            // row's old post cannot appear on this one.
            if (picassoTarget != null) Picasso.get().cancelRequest(picassoTarget);
            picassoTarget = new Target() {
                @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The bitmap becomes the image root's background. Failure and prepare do nothing,
                // so the background colour set earlier stays.
                imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };




            int resID;
            // Only a flag of exactly 1 shows the filled heart. The tag mirrors the drawable id so
            // other code can read the current icon.
            if (post.getPosition() == 1) {
                resID = R.mipmap.ic_heart_red;
            } else {
                resID = R.mipmap.ic_action_heart_outline;
            }
            likeButton.setImageResource(resID);
            likeButton.setTag(resID);

            // Runs only for a non-empty author photo URL, so the inner isEmpty test always passes
            // here.
            if (post.getAuthor() != null && post.getAuthor().getPhotoUrl() != null && !post.getAuthor().getPhotoUrl().isEmpty()) {
                if (!post.getAuthor().getPhotoUrl().isEmpty()) {
                    // Backslashes are removed before loading. The cleaned URL is saved into
                    // caption, and the checks below read it from there.
                    RequestCreator creator2 = Picasso.get().load(post.getAuthor().getPhotoUrl().replace("\\", ""));
                    creator2.placeholder(R.color.placeholder_color);
                    creator2.error(R.color.placeholder_color);
                    creator2.into(picassoTarget);
                    post.setCaption(post.getAuthor().getPhotoUrl().replace("\\", ""));
                }
                // The attribution text is chosen by a substring of the cleaned photo URL. Author
                // names are HTML-encoded before being placed into the markup.
                if (post.getCaption().contains("unsplash")) {
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=\"https://unsplash.com/@"
                            +encodeHtml(post.getAuthor().getUsername())+
                            context.getResources().getString(R.string.utm_link)
                            +"\">"+encodeHtml(post.getAuthor().getDisplayName()) +"</a>  on <a href="+
                            context.getResources().getString(R.string.unsplash_link)+
                            ">Unsplash</a> </b>"));
                }
                else if (post.getCaption().contains("pexels")) {
                    // Here the author username itself forms the start of the link target, with no
                    // host prefix added.
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=\"" + encodeHtml(post.getAuthor().getUsername())
                            + context.getResources().getString(R.string.utm_link) + "\">"
                            + encodeHtml(post.getAuthor().getDisplayName()) + "</a>  on <a href="
                            +context.getResources().getString(R.string.pexels_link)+">Pexels</a> </b>"));
                } else if (post.getCaption().contains("s3")) {
                    // The span runs from 0 to 19, the full length of this 19-character text, so
                    // the whole line opens DesignBannerActivity.
                    SpannableString ss = new SpannableString("Photo created by AI");
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(context, DesignBannerActivity.class);
                            context.startActivity(intent);
                        }
                    };
                    ss.setSpan(clickableSpan, 0, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    unsplashText.setText(ss);
                    unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            // Visibility is decided separately from the text. A URL that matches none of the three
            // substrings leaves the text from this view's last bind showing.
            if (post.getAuthor() == null || post.getAuthor().getPhotoUrl() == null || post.getAuthor().getPhotoUrl().equals("")) {
                unsplashText.setVisibility(View.GONE);
                unsplashLayout.setVisibility(View.GONE);
            } else {
                unsplashText.setVisibility(View.VISIBLE);
                unsplashLayout.setVisibility(View.VISIBLE);
                unsplashText.setClickable(true);
                // LinkMovementMethod makes the anchors or span in the text respond to taps.
                unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // The literal "none" is the marker for a missing title, body or caption; any other
            // value, including an empty string, keeps the view visible.
            if (!post.getGuid().equals("none")) {
                titleText.setVisibility(View.VISIBLE);
            } else {
                titleText.setVisibility(View.GONE);
            }

            if (!post.getTitle().equals("none")) {
                bodyText.setVisibility(View.VISIBLE);
            } else {
                bodyText.setVisibility(View.GONE);
            }

            if (!post.getContent().equals("none")) {
                captionText.setVisibility(View.VISIBLE);
            } else {
                captionText.setVisibility(View.GONE);
            }
        }

        private String encodeHtml(String value) {
            // String.valueOf turns null into the text "null" before encoding, so a missing name
            // never throws here.
            return TextUtils.htmlEncode(String.valueOf(value));
        }

        /**
         * Hides the repost button and count for null, empty, "null" or a zero count, and shows
         * them with the raw text otherwise. Example: "0" hides them and "5" shows "5". Non-numeric
         * text throws from Integer.parseInt.
         */
        public void setRepostCount(String repostCount) {
            // The empty if-branch falls through to the show code below; the else hides both views
            // and returns early.
            if((repostCount != null) && !repostCount.isEmpty() && !repostCount.equals("null")  && Integer.parseInt(repostCount) != 0){
            }else{
                repostButton.setVisibility(View.GONE);
                repostCountText.setVisibility(View.GONE);
                return;
            }

            repostButton.setVisibility(View.VISIBLE);
            repostCountText.setVisibility(View.VISIBLE);
            repostCountText.setText(repostCount);
        }
    }
}
