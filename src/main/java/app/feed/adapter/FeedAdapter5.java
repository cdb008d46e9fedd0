/*
 * A RecyclerView adapter that shows a list of Post objects as cards, one item1 layout per row,
 * with text, colours, gravity, fonts, a background image and a photo credit all taken from Post
 * getters. The host fills and edits the list through addItems, clearItems and the lookup and
 * update methods, which match posts by getColor(). Each new holder gets its click handlers once,
 * in onCreateViewHolder. Like, unlike and audio clicks go to the ProfilePostsFragment presenter,
 * and other clicks go to a FeedActionListener that must be set with setListener before any row is
 * clicked. Like clicks change the Post in place and then call notifyItemChanged, so bind redraws
 * the row from the new state.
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
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.ProfilePostsFragment;
import app.model.Post;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DesignBannerActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter5 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    /**
     * Only getItemId reads this field, and it asks this adapter for the id at the same position.
     */
    RecyclerView.Adapter delegate;
    private FeedActionListener listener;
    /**
     * Receives likePost, unlikePost and playMusicalPost calls from the row click handlers.
     */
    private ProfilePostsFragment presenter;
    /**
     * Backing list that all getters and updates share; the constructor replaces this initial empty
     * list with the caller's list reference.
     */
    private List<Post> items = new ArrayList<>();

    public void addItems(List<Post> addItems) {
        // The start index is read before addAll so the inserted range begins at the old end; with
        // 10 posts and 5 new ones this calls notifyItemRangeInserted(10, 5).
        final int INDEX = getItemCount();
        items.addAll(addItems);
        notifyItemRangeInserted(INDEX, addItems.size());
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the first post whose getColor() equals id, or null when none matches.
     */
    public Post findItemById(int id) {
        for (Post item : items) {
            if (item.getColor() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Removes from the list only; this method sends no notify call to the RecyclerView.
     */
    public void removeItemAt(int position) {
        items.remove(position);
    }

    public void removeItemById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.remove(i);
                // After a removal the next element shifts into index i, so stepping back re-checks
                // that slot and every post with a matching getColor() is removed.
                i--;
            }
        }
    }

    public void setListener(FeedActionListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it are seen by
     * getItemCount and onBindViewHolder.
     */
    public FeedAdapter5(Context context, List<Post> items, ProfilePostsFragment presenter) {
        this.items = items;
        this.context = context;
        this.presenter = presenter;
    }

    /**
     * Writes text into imageUrl of each post whose getColor() matches; bind parses that field as
     * the comment count, so text must be a decimal integer.
     */
    public void setItemText(int id , String text) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.get(i).setImageUrl(String.valueOf(text));
            }
        }
    }

    /**
     * Sets the like count text (fontName) and the like flag (position, 1 for liked and 0 for not)
     * on each matching post; bind reads both to draw the count and the heart icon.
     */
    public void updateLikeState(int id ,String text , int position) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.get(i).setFontName(String.valueOf(text));
                items.get(i).setPosition(position);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so every holder is a FeedViewHolder built from item1.
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A null entry is skipped and the holder keeps whatever it last showed.
        if (items.get(position) != null) {
            FeedViewHolder feedViewHolder = (FeedViewHolder) holder;
            feedViewHolder.bind(items.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item1, parent, false);
        // The adapter's context is passed to the holder, which casts it to Activity, so the
        // adapter must be built with an Activity context.
        FeedViewHolder feedViewHolder = new FeedViewHolder(view, context);
        bindClickListeners(view, feedViewHolder);
        return feedViewHolder;
    }


    /**
     * Runs once per holder. Each handler reads holder.getAdapterPosition() when it is clicked, so
     * a recycled holder acts on the post it currently shows and not on the one it was created for.
     */
    private void bindClickListeners(final View rowView, final FeedViewHolder holder) {

        holder.commentsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sends the row view, the position, the post's getColor() as postId, the owner's
                // username and getHint() as artistId.
                listener.onCommentsClick(rowView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getUsername(), items.get(holder.getAdapterPosition()).getHint());
            }
        });

        holder.repostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onRepostCountClick(rowView);
            }
        });

        holder.commentsCountText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onCommentsClick(rowView, holder.getAdapterPosition(),items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getUsername(), items.get(holder.getAdapterPosition()).getHint());
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sends the clicked button rather than the row, with getColor() as postId, the
                // owner's id and the position.
                listener.onMoreClick(view, items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getId(), holder.getAdapterPosition());
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               listener.onShareClick(items.get(holder.getAdapterPosition()).getColor(),rowView);
            }
        });

        holder.imageRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clicking the image area can only like a post, never unlike it: the branch runs
                // only while the post is not already marked liked (position != 1).
                int pos = holder.getAdapterPosition();
                String likes = items.get(pos).getFontName();
                // Since presenter is declared as ProfilePostsFragment, this instanceof test is
                // true exactly when presenter is not null.
                if (presenter instanceof ProfilePostsFragment && items.get(pos).getPosition() != 1) {
                    presenter.likePost(items.get(pos).getColor());
                    // The count is raised only when it is all digits, e.g. "12" becomes "13"; any
                    // other text is left as it was.
                    if(likes.matches("[0-9]+") && likes.length() > 0) {
                        items.get(pos).setFontName(String.valueOf(Integer.parseInt(likes)+1));
                    }
                    holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                    holder.likeButton.setTag(R.mipmap.ic_heart_red);
                    items.get(pos).setPosition(1);

                }
                // The payload is not read by an override, so RecyclerView's default passes this to
                // onBindViewHolder(holder, position) and bind redraws the row from the updated
                // post.
                notifyItemChanged(pos, "action_like_image_button");
            }
        });

        holder.audioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int pos = holder.getAdapterPosition();
                // getAdapterPosition() can be -1 while the row is being laid out or removed, so
                // the click is ignored unless pos is a valid list index.
                if(pos >= 0 && pos < items.size()) {
                    presenter.playMusicalPost(items.get(pos).getGuid(),items.get(pos).getTitle(),items.get(pos).getContent(),items.get(pos).getColor());

                }
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int pos = holder.getAdapterPosition();
                String likes = items.get(pos).getFontName();
                if (presenter instanceof ProfilePostsFragment) {
                    // position 0 means not yet liked: the post is liked, its digit-only count goes
                    // up by one and the heart turns red. Any other value unlikes it.
                    if (items.get(pos).getPosition() == 0) {
                        presenter.likePost(items.get(pos).getColor());
                        if(likes.matches("[0-9]+") && likes.length() > 0) {
                            items.get(pos).setFontName(String.valueOf(Integer.parseInt(likes)+1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(pos).setPosition(1);
                    } else {
                        // Unliking sends the owner's uid with the post's getColor(), lowers a
                        // digit-only count by one ("13" becomes "12") and sets the outline heart.
                        presenter.unlikePost(items.get(pos).getOwner().getUid(), items.get(pos).getColor());
                        if(likes.matches("[0-9]+") && likes.length() > 0) {
                            items.get(pos).setFontName(String.valueOf(Integer.parseInt(likes)-1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(pos).setPosition(0);

                    }
                }
                // The icon and tag are already set above; the rebind that this call triggers draws
                // the same icon from position and also refreshes likeCountText.
                notifyItemChanged(pos, "action_like_button_button");
            }
        });

        holder.topFeed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onProfileClick(rowView);
            }
        });
        holder.likeCountText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onLikesCountClick(rowView);
            }
        });

        holder.repostCountText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                listener.onRepostCountClick(rowView);
            }
        });


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Callbacks for row actions that the adapter does not handle itself; bindClickListeners calls
     * them on the listener set through setListener.
     */
    public interface FeedActionListener {
        void onCommentsClick(View v, int position, int postId, String username, String artistId);

        void onLikesCountClick(View v);

        void onRepostCountClick(View v);

        void onProfileClick(View v);

        void onMoreClick(View v, int postId, int ownerId, int position);

        void onShareClick(int postId, View v);
    }

    @Override
    public long getItemId(int position) {
         // Forwards the id request to delegate for the same position.
         return delegate.getItemId(position);
    }
    /**
     * Finds every child view once in its constructor; bind then fills them from one Post each time
     * the row is shown or changed.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public TextView timeStampText;
        public ImageView profileImage;
        public ImageView likeIcon;
        public RelativeLayout topFeed;
        public FrameLayout imageRoot;
        public TextView usernameText;
        public TextView titleText;
        public TextView bodyText;
        LinearLayout unsplashLayout;
        Context context;
        private Activity activity;
        private TextView unsplashText;
        private ClickableTextHelper textHelper;
        Typeface typeface;
        public ImageButton likeButton;
        public ImageButton moreButton;
        public ImageButton audioButton;
        private ImageButton repostButton;
        private ImageButton repostedButton;
        public ImageButton commentsButton;
        private ImageButton shareButton;
        TextView repostedText;
        public LinearLayout innerLayout;
        LinearLayout repostedLayout;
        TextView captionText;
        TextView commentsCountText;
        TextView repostCountText;
        TextView postIdText;
        TextView likeCountText;
        public View likeBackground;
        FrameLayout postFrame;
        /**
         * Kept in a field because Picasso holds targets only weakly; it also lets the next bind
         * cancel the request the previous post started.
         */
        private Target imageCallback;

        private View itemView;
        public FeedViewHolder(View itemView,Context context) {
            super(itemView);
            this.context = context;
            // The cast fails with ClassCastException unless context is an Activity; the link
            // handlers in bind need an Activity to start profiles and set transitions.
            activity = (Activity) context;
            this.itemView = itemView;
            commentsButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            unsplashLayout = (LinearLayout) itemView.findViewById(R.id.layout_unsplash);
            unsplashText = (TextView) itemView.findViewById(R.id.txtUnsplash);
            audioButton = (ImageButton) itemView.findViewById(R.id.btnAudio);
            topFeed = (RelativeLayout) itemView.findViewById(R.id.top_feed);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = (View) itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            usernameText = (TextView) itemView.findViewById(R.id.username);
            // The title view is looked up with the com.facebook R id for title, not this app's R
            // class.
            titleText = (TextView) itemView.findViewById(com.facebook.R.id.title);
            bodyText = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            RelativeLayout relativeLayout=(android.widget.RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            TextView userId=(TextView) itemView.findViewById(R.id.user_id);
            captionText = (TextView) itemView.findViewById(R.id.caption);
            postIdText = (TextView) itemView.findViewById(R.id.post_id);
            timeStampText = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCountText = (TextView) itemView.findViewById(R.id.txtComments);
            likeCountText = (TextView) itemView.findViewById(R.id.txtLike);
            postFrame =  (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            ImageView textureImage =  (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (android.widget.LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            repostCountText = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);
            repostedText = (TextView) itemView.findViewById(R.id.txtReposted);
            repostedButton = (ImageButton) itemView.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);
        }

        /**
         * Sets the same typeface on title and body; fontName is an asset path, and a missing asset
         * falls back to the bundled Raleway Regular.
         */
        public void applyTypeface(final Context context,String fontName) {

            String customFontName = fontName;
            // fall back to the default font when the asset cannot be opened
            try {
                // The asset is opened and closed at once only to test that it exists, so
                // createFromAsset below is given a path that can be opened.
                context.getAssets().open(fontName).close();
                Log.d("IOUtilities", "assetExists success: " + fontName);
            } catch (IOException e) {
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
                customFontName = "fonts/Raleway/Raleway-Regular.ttf";
            }
            typeface = Typeface.createFromAsset(context.getAssets(), customFontName);
            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);
        }

        public void bind(Post item) {
            // Loads the owner's avatar scaled to fit and center-cropped, with the same placeholder
            // image while loading and on error.
            RequestCreator p = Picasso.get().load(item.getOwner().getProfileImageUrl());
            p.placeholder(io.mi.ra.kee.R.mipmap.placeholder);
            p.error(io.mi.ra.kee.R.mipmap.placeholder);
            p.fit();
            p.centerCrop();
            p.into(profileImage);
            // Posted so it runs after layout, when cardView has a measured width; the frame is
            // then at least as tall as the card is wide, e.g. 1080 px wide gives a minimum height
            // of 1080 px.
            postFrame.post(new Runnable() {
                @Override
                public void run() {
                    postFrame.setMinimumHeight(cardView.getWidth());
                    postFrame.postInvalidate();

                }
            });


            // Repost views are hidden on every bind, so a recycled row never shows them.
            repostedButton.setVisibility(View.GONE);
            repostedText.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);


            usernameText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getOwner().getUsername()));
            timeStampText.setText(item.getSummary());
            // Java escapes are undone before HTML entities, so a stored "\n" becomes a line break
            // and "&amp;" becomes "&".
            titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(item.getGuid())));
            bodyText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(item.getTitle())));
            captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(item.getContent())));
            postIdText.setText(String.valueOf(item.getColor()));
            likeCountText.setText(item.getFontName());
            // getImageUrl() must hold a decimal integer, since Integer.valueOf throws
            // NumberFormatException otherwise; negative counts are shown as "0".
            int commentsCount = Integer.valueOf(item.getImageUrl());
            if (commentsCount < 0) {
                commentsCountText.setText("0");
            } else {
                commentsCountText.setText(String.valueOf(commentsCount));
            }

            setRepostCount(item.getPreview());
            // These int getters are used as raw colour values: getLikes() for the image area,
            // getTimestamp() for title and body text, and getViews() for the inner layout.
            imageRoot.setBackgroundColor(item.getLikes());
            titleText.setTextColor(item.getTimestamp());
            bodyText.setTextColor(item.getTimestamp());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // getShares() is used as a Gravity value, applied to the image area, the inner layout,
            // the body text and the title so all of them line up the same way.
            layoutParams.gravity = item.getShares();
            imageRoot.setLayoutParams(layoutParams);
            FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            parentParams.gravity = item.getShares();
            innerLayout.setBackgroundColor(item.getViews());
            innerLayout.setLayoutParams(parentParams);
            bodyText.setGravity(item.getShares());
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams3.gravity = item.getShares();
            titleText.setLayoutParams(layoutParams3);
            if (context != null) {
                applyTypeface(context,item.getText());
            }
            // The title is always 7 sp bigger than the body; a font index of 14 gives a 21 sp
            // title and a 14 sp body.
            int titleFontSize = item.getFontIndex() + 7;
            titleText.setTextSize(Dimension.SP, titleFontSize);
            bodyText.setTextSize(Dimension.SP, item.getFontIndex());
            // The helper makes links in the caption; clicks go to the listener below. The '_' and
            // '.' arguments are passed through as given.
            textHelper = ClickableTextHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new ClickableTextHelper.LinkClickListener() {
                @Override
                public void onTextClicked(String clickedText) {
                    // A "#" tag opens HashTagActivity with every '#' taken out, e.g. "#music"
                    // sends "music" as the hashtag extra.
                    if (clickedText.substring(0, 1).equals("#")) {
                        Intent intent = new Intent(context, HashTagActivity.class);
                        intent.putExtra("hashtag", clickedText.replace("#", ""));
                        context.startActivity(intent);
                    } else {
                        // "@" mentions open OtherUserProfile with '@' removed; any other link text
                        // is sent unchanged. Both pass the screen point at the horizontal center
                        // of the row.
                        if(clickedText.substring(0, 1).equals("@")){
                            if(clickedText == null) {
                                return;
                            }
                            int[] startingLocation = new int[2];
                            itemView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += itemView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation, (Activity) activity, clickedText.replace("@", ""));
                        }else {
                            int[] startingLocation = new int[2];
                            itemView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += itemView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation, (Activity) activity, clickedText);
                        }
                        // Turns off the window transition for the profile launches; the hashtag
                        // branch returns before this line.
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(R.color.text_color_link), '_', '.');
            textHelper.handle(captionText);
            // Cancels the request made for the post this holder showed before, so a late bitmap
            // from it cannot overwrite the new post's background.
            if (imageCallback != null) {
                Picasso.get().cancelRequest(imageCallback);
            }
            // A bitmap that loads becomes the image area's background; on prepare and on failure
            // the target does nothing.
            imageCallback = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }
            };
            // getCaption() holds the background image URL; the placeholder colour shows while it
            // loads and on error.
            RequestCreator creator = Picasso.get().load(item.getCaption());
            creator.placeholder(R.color.placeholder_color);
            creator.error(R.color.placeholder_color);
            creator.into(imageCallback);

            // Same 1 for liked, else not liked rule that the like handlers write; the tag is set
            // to the icon resource as well.
            int likeIconRes = (item.getPosition() == 1) ? R.mipmap.ic_heart_red : R.mipmap.ic_action_heart_outline;
            likeButton.setImageResource(likeIconRes);
            likeButton.setTag(likeIconRes);
            // A non-empty author photo URL takes priority: its backslashes are removed and it is
            // loaded into the same target.
            if(item.getAuthor() != null && item.getAuthor().getPhotoUrl() != null && !item.getAuthor().getPhotoUrl().isEmpty()) {
                if(!item.getAuthor().getPhotoUrl().isEmpty()){
                    RequestCreator creator3 = Picasso.get().load(item.getAuthor().getPhotoUrl().replace("\\", ""));
                    creator3.placeholder(R.color.placeholder_color);
                    creator3.error(R.color.placeholder_color);
                    creator3.into(imageCallback);
                    // The cleaned URL is written back to caption, so later binds load it directly
                    // and the source checks below test this URL.
                    item.setCaption(item.getAuthor().getPhotoUrl().replace("\\", ""));
                }

                // The credit is chosen by substring of the image URL, in this order: a URL
                // containing both "unsplash" and "pexels" gets the Unsplash credit.
                if(item.getCaption().contains("unsplash")) {
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=" + "https://unsplash.com/@" + item.getAuthor().getProfilePath() + context.getResources().getString(R.string.utm_link) + ">"
                            + item.getAuthor().getName()
                            + "</a>  on <a href=" + context.getResources().getString(R.string.unsplash_link) + ">" + "Unsplash" + "</a> " + "</b>"));
                }else if(item.getCaption().contains("pexels")){
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=" + item.getAuthor().getProfilePath() + context.getResources().getString(R.string.utm_link) + ">"
                            + item.getAuthor().getName()
                            + "</a>  on <a href=" + context.getResources().getString(R.string.pexels_link) + ">" + "Pexels" + "</a> " + "</b>"));
                }else if (item.getCaption().contains("s3")){
                    // For "s3" URLs the credit is plain text with one clickable span that opens
                    // DesignBannerActivity.
                    String text = "Photo created by AI";
                    SpannableString spannableString = new SpannableString(text);

                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Intent intent = new Intent(context, DesignBannerActivity.class);
                            context.startActivity(intent);
                        }
                    };
                    // 19 is the length of "Photo created by AI", so the span covers the whole
                    // text.
                    spannableString.setSpan(clickableSpan, 0, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    unsplashText.setText(spannableString);
                    unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

                // Shown only when the author has a non-empty photo URL; LinkMovementMethod makes
                // the HTML links in the credit respond to taps.
                if (item.getAuthor() == null || item.getAuthor().getPhotoUrl() == null || item.getAuthor().getPhotoUrl().equals("")) {
                    unsplashText.setVisibility(View.GONE);
                    unsplashLayout.setVisibility(View.GONE);
                } else {
                    unsplashText.setVisibility(View.VISIBLE);
                    unsplashLayout.setVisibility(View.VISIBLE);
                    unsplashText.setClickable(true);
                    unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                }
                // The literal "none" marks a missing title; the body and caption below follow the
                // same rule.
                if(!item.getGuid().equals("none")){
                    titleText.setVisibility(View.VISIBLE);
                }else {
                    titleText.setVisibility(View.GONE);
                }
            if(!item.getTitle().equals("none")){
                bodyText.setVisibility(View.VISIBLE);
            }else {
                bodyText.setVisibility(View.GONE);
            }

            if(!item.getContent().equals("none")){
                captionText.setVisibility(View.VISIBLE);
            }else {
                captionText.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the repost button and count only for a number other than zero, e.g. "3" is shown
         * while "0", "", null and "null" hide both; any other non-numeric text makes
         * Integer.parseInt throw.
         */
        public void setRepostCount(String count) {
            if(count != null && !count.isEmpty() && !count.equals("null") && Integer.parseInt(count) != 0) {
                repostButton.setVisibility(View.VISIBLE);
                repostCountText.setVisibility(View.VISIBLE);
                repostCountText.setText(count);
            }else {
                repostButton.setVisibility(View.GONE);
                repostCountText.setVisibility(View.GONE);
            }
        }

    }
}
