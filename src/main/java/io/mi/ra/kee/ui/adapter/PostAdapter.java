/*
 * Shows a feed of Listing posts as cards in a RecyclerView, each with the owner's photo, styled
 * title and body text over a colored or image background, a caption with clickable #tags and
 * @mentions, and like, comment, repost and share controls. onCreateViewHolder inflates the row and
 * attaches the click listeners once per holder, and PostViewHolder.bind refills every view from
 * the post each time a row is bound. Like taps change the Listing and the icon at once, send the
 * request through FeedFragment2, and then rebind the row. Other taps go to the PostActionListener.
 * The adapter edits the caller's list directly, and the find, update and remove methods match
 * posts by getPostId().
 */
package io.mi.ra.kee.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.selnezo.ui.fragment.FeedFragment2;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows a feed of posts.
 */
public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns this for every position, so every holder comes from
     * onCreateViewHolder as a PostViewHolder, and the cast in onBindViewHolder relies on that.
     */
    private static final int TYPE_POST = 1;
    /**
     * This is handed to every PostViewHolder, whose constructor casts it to Activity, so it must
     * be an Activity context or creating a row throws ClassCastException.
     */
    public Context context;
    RecyclerView.Adapter innerAdapter;
    private List<Listing> posts = new ArrayList<>();
    private PostActionListener listener;
    private boolean loaded = false;
    /**
     * Target of the like and unlike requests; when it is null, like taps change no state, although
     * the row is still rebound.
     */
    private FeedFragment2 fragment;

    public PostAdapter(Context context, List<Listing> posts, FeedFragment2 fragment) {

        // The reference is stored as it is, so clear, addPosts and the remove and update methods
        // change the caller's list as well.
        this.posts = posts;
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Listeners are attached once per holder and read getAdapterPosition() at click time, so a
     * recycled holder acts on whichever post it currently shows; a row without a position
     * (NO_POSITION, while it is removed or laid out) ignores the click. setPostActionListener must be
     * called before any click, because listener is called without a null check.
     */
    private void setClickListeners(final View view, final PostViewHolder holder) {

        // moreButton, found by R.id.btnComments, calls onCommentsClicked with the same arguments
        // as the commentsCountText listener below.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The post id passed to listeners is always getPostId(). findPostById and the
                // update methods match on the same value.
                listener.onCommentsClicked(view, holder.getAdapterPosition(), posts.get(holder.getAdapterPosition()).getPostId(), posts.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });

        // Like the top-feed, likes-count and repost-count listeners, this passes only the item
        // view and reads no position, so it also fires while the row has NO_POSITION.
        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onRepostClicked(view);
            }
        });

        holder.commentsCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onCommentsClicked(view, holder.getAdapterPosition(), posts.get(holder.getAdapterPosition()).getPostId(), posts.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });

        // commentButton, found by R.id.btnMore, calls onMoreClicked with the post id, the owner's
        // user id and the current position.
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onMoreClicked(v, posts.get(holder.getAdapterPosition()).getPostId(), posts.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The post id goes into the first parameter of onShareClicked, which the interface
                // declares as score.
                listener.onShareClicked(posts.get(holder.getAdapterPosition()).getPostId(), view);

            }
        });

        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The position is read once, so the list lookups and notifyItemChanged below all
                // use the same row even if the adapter changes meanwhile.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                String likeCount = posts.get(position).getLikesCount();

                // instanceof is false only when fragment is null; then no state changes, but the
                // row is still rebound below.
                if (fragment instanceof FeedFragment2) {

                    // if the post has not been liked yet, then like it now
                    if (posts.get(position).getLikeStatus() != 1) {

                        // The request is sent before the local state changes, and nothing here
                        // waits for or checks its outcome.
                        fragment.likePostById(posts.get(position).getPostId());

                        // check if string is a number
                        if (likeCount.matches("[0-9]+") && likeCount.length() > 0) {

                            // A likesCount of "12" becomes "13". A value that is not all digits,
                            // such as "1.2k", is left as it is, while the icon and likeStatus
                            // still change.
                            int likes = Integer.parseInt(likeCount) + 1;
                            posts.get(position).setLikesCount(String.valueOf(likes));

                        }

                        // The icon is set right away for instant feedback, and the tag holds the
                        // same resource id, matching what bind stores.
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        posts.get(position).setLikeStatus(1);
                    }
                }

                // No code here reads the payload, so this leads to a full bind(). That bind is
                // what redraws likesCountText from the updated likesCount.
                notifyItemChanged(position, "action_like_image_button");
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                String likeCount = posts.get(position).getLikesCount();

                if (fragment instanceof FeedFragment2) {

                    // if the post has not been liked yet, then like it now
                    if (posts.get(position).getLikeStatus() == 0) {

                        fragment.likePostById(posts.get(position).getPostId());

                        // check if string is a number
                        if (likeCount.matches("[0-9]+") && likeCount.length() > 0) {

                            int likes = Integer.parseInt(likeCount) + 1;
                            posts.get(position).setLikesCount(String.valueOf(likes));

                        }

                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        posts.get(position).setLikeStatus(1);

                    } else {

                        // The unlike request passes the post owner's auth token along with the
                        // post id.
                        fragment.unlikeById(posts.get(position).getOwner().getAuthToken(), posts.get(position).getPostId());

                        // check if string is a number
                        if (likeCount.matches("[0-9]+") && likeCount.length() > 0) {

                            // A likesCount of "13" becomes "12"; a count that is not all digits is
                            // left unchanged.
                            int likes = Integer.parseInt(likeCount) - 1;
                            posts.get(position).setLikesCount(String.valueOf(likes));

                        }

                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        posts.get(position).setLikeStatus(0);

                    }
                }

                // As with the image tap, the payload is never read, so this leads to a full bind()
                // that redraws likesCountText.
                notifyItemChanged(position, "action_like_button_button");

            }
        });

        holder.topFeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onTopFeedClicked(view);
            }
        });

        holder.likesCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onLikesClicked(view);
            }
        });

        holder.repostCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onRepostClicked(view);
            }
        });


    }

    /**
     * Returns the first post whose getPostId() equals postId, or null when none matches.
     */
    public Listing findPostById(int postId) {

        for (Listing post : posts) {

            if (post.getPostId() == postId)

                return post;
        }

        return null;
    }

    public void clear() {
        posts.clear();
        notifyDataSetChanged();
    }

    /**
     * Every post with this id is updated. The count is stored with setRepostsCount, which bind shows in
     * repostCountText. No change is notified, so the row updates only on its next bind.
     */
    public void updateRepostCount(int postId, String newRepostCount) {

        // update the list
        for (int i = 0; i < posts.size(); i++) {

            if (posts.get(i).getPostId() == postId) {

                // String.valueOf on a null String gives "null", which setRepostCount treats as no
                // reposts and hides.
                posts.get(i).setRepostsCount(String.valueOf(newRepostCount));
            }
        }
    }

    /**
     * Every post with this id gets the new count and likeStatus (1 shows the red heart in bind).
     * Nothing is notified, so the row changes only when it is next bound.
     */
    public void updatePostLikes(int postId, String newLikesCount, int likedPostSatus) {

        // update the list
        for (int i = 0; i < posts.size(); i++) {

            if (posts.get(i).getPostId() == postId) {

                posts.get(i).setLikesCount(String.valueOf(newLikesCount));
                posts.get(i).setLikeStatus(likedPostSatus);
            }
        }
    }

    public void setPostActionListener(PostActionListener listener) {
        this.listener = listener;
    }

    public void addPosts(List<Listing> newPosts) {
        // The old size is the first new index: with 10 posts and 5 new ones this notifies the
        // insert of positions 10 to 14.
        int start = getItemCount();
        posts.addAll(newPosts);
        notifyItemRangeInserted(start, newPosts.size());
    }

    /**
     * No change is notified here, so the caller has to tell RecyclerView about the removal for the
     * rows to stay in step with the list.
     */
    public void removeAt(int position) {
        posts.remove(position);
    }

    /**
     * Removes every post with this id, not only the first, and notifies nothing.
     */
    public void removeById(int postId) {

        // update the list
        for (int i = 0; i < posts.size(); i++) {

            if (posts.get(i).getPostId() == postId) {

                posts.remove(i);
                // Stepping back re-checks index i, which now holds the next post: with ids [4, 4,
                // 7], removing 4 leaves [7].
                i--;
            }
        }
    }

    @Override
    public int getItemCount() {

        return posts.size();
    }

    @Override
    public long getItemId(int position) {

        return innerAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {

        return TYPE_POST;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A null entry is skipped, so the holder keeps showing whatever it was last bound to.
        if (posts.get(position) != null) {

            ((PostViewHolder) holder).bind(posts.get(position));

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // The parent is passed so the row gets its layout params, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item1, parent,
                false);
        // The adapter's context is used, not the parent's, because the holder needs it as an
        // Activity.
        PostViewHolder postViewHolder = new PostViewHolder(view, context);
        // Listeners are attached here once per holder and not in bind, so they are not recreated
        // on every scroll.
        setClickListeners(view, postViewHolder);
        return postViewHolder;
    }

    /**
     * Listener for user actions on a post (eg: click comments)
     */
    public interface PostActionListener {

        /**
         * Implementations get getPostId() as the first argument.
         */
        void onShareClicked(int score, View view);

        void onTopFeedClicked(View view);

        void onMoreClicked(View view, int postId, int userId, int position);

        /**
         * The last argument gets the owner's username, not a numeric user id.
         */
        void onCommentsClicked(View view, int position, int postId, String userId);

        void onLikesClicked(View view);

        void onRepostClicked(View view);
    }

    /**
     * ViewHolder for a single post in {@link PostAdapter}
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {


        public RelativeLayout rootLayout;
        public LinearLayout innerLayout;
        public LinearLayout repostedLayout;
        public CardView cardView;
        public ImageView profileImage;
        public FrameLayout imageRoot;
        public View likeBackground;
        public ImageView likeIcon;
        public FrameLayout frameLayout;

        public RelativeLayout topFeedLayout;
        public ImageView backgroundImage;

        public TextView usernameText;
        public TextView timestampText;
        TextView userIdText;
        TextView postIdText;
        TextView captionText;

        TextView commentsCountText;
        TextView likesCountText;
        TextView repostCountText;
        TextView repostedText;

        public ImageButton moreButton;
        public ImageButton commentButton;
        public ImageButton likeButton;

        private ImageButton repostButton;
        private ImageButton shareButton;
        private ImageButton repostedButton;

        public TextView titleText;
        public TextView bodyText;
        Typeface typeface;

        Context context;
        private Activity activity;
        private HashTagHelper linkifier;
        /**
         * The whole row view, used to find the row's position on screen when a mention opens a
         * profile.
         */
        private View itemRoot;
        /**
         * Kept in a field so the next bind can cancel the load still bound to this holder.
         */
        private Target imageTarget;

        public PostViewHolder(View view, Context context) {
            super(view);

            this.context = context;
            // activity is used to open other users' profiles and to turn off the transition
            // animation.
            activity = ((Activity) context);

            itemRoot = view;

            // btnComments is stored as moreButton and btnMore as commentButton; setClickListeners
            // uses this pairing.
            moreButton = (ImageButton) view.findViewById(R.id.btnComments);
            commentButton = (ImageButton) view.findViewById(R.id.btnMore);
            likeButton = (ImageButton) view.findViewById(R.id.btnLike);

            topFeedLayout = (RelativeLayout) view.findViewById(R.id.top_feed);

            cardView = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            usernameText = (TextView) itemView.findViewById(R.id.username);
            titleText = (TextView) itemView.findViewById(R.id.title);
            bodyText = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);

            userIdText = (TextView) itemView.findViewById(R.id.user_id);
            captionText = (TextView) itemView.findViewById(R.id.caption);
            postIdText = (TextView) itemView.findViewById(R.id.post_id);
            timestampText = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCountText = (TextView) itemView.findViewById(R.id.txtComments);
            likesCountText = (TextView) itemView.findViewById(R.id.txtLike);

            frameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            backgroundImage = (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);

            repostCountText = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) view.findViewById(R.id.btnRepost);
            shareButton = (ImageButton) view.findViewById(R.id.btnShare);
            repostedText = (TextView) itemView.findViewById(R.id.txtReposted);
            repostedButton = (ImageButton) view.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);
        }

        /**
         * Tests whether fontCode exists by opening and closing it as an asset. If opening fails,
         * Raleway Regular is used. The Typeface is created anew on each call and applied to both
         * title and body.
         */
        public void loadFont(Context context, String fontCode) {

            String fontName = "fonts/Raleway/Raleway-Regular.ttf";

            // fall back to the default font if the asset is missing
            try {
                context.getAssets().open(fontCode).close();

                fontName = fontCode;

            } catch (IOException e) {
                // keep the default font
            }

            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);

        }

        public void bind(Listing post) {

            // The placeholder shows while loading and on failure; fit and centerCrop size the
            // photo to the ImageView's laid-out bounds.
            Picasso.get()
                    .load(post.getOwner().getPhoto())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(profileImage);


            // Posting defers the code until after layout, when cardView has a measured width; run
            // earlier, getWidth() would be 0. A card 1080px wide gives a minimum height of 1080px,
            // so the image area is square.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {

                    //  Set height to make the square image
                    frameLayout.setMinimumHeight(cardView.getWidth());
                    frameLayout.postInvalidate();
                }
            });

            // The reposted views are hidden on every bind; no code here shows them again.
            repostedButton.setVisibility(View.GONE);
            repostedText.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);

            // unescapeHtml4 turns HTML entities back into characters, so "&amp;" appears as "&".
            usernameText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getOwner().getUsername()));
            timestampText.setText(post.getTimestamp());
            titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getTitle()));
            bodyText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getBody()));
            captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getCaption()));

            postIdText.setText(String.valueOf(String.valueOf(post.getPostId())));
            likesCountText.setText(post.getLikesCount());
            commentsCountText.setText(post.getCommentsCount());

            // Visibility of the repost views is decided again on every bind, so a recycled row
            // never keeps the previous post's count.
            setRepostCount(post.getRepostsCount());

            // getBgColor, getTextColor and getTextBgColor are used as ARGB color ints.
            imageRoot.setBackgroundColor(post.getBgColor());
            titleText.setTextColor(post.getTextColor());
            bodyText.setTextColor(post.getTextColor());

            // New layout params are built on each bind so that gravity from the previous post does
            // not carry over to a recycled row.
            FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // getTextAlign is used as a Gravity value for imageRoot, innerLayout, bodyText and
            // titleText alike.
            rootLayoutParams.gravity = post.getTextAlign();
            imageRoot.setLayoutParams(rootLayoutParams);

            FrameLayout.LayoutParams innerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            innerLayoutParams.gravity = post.getTextAlign();
            innerLayout.setBackgroundColor(post.getTextBgColor());
            innerLayout.setLayoutParams(innerLayoutParams);

            bodyText.setGravity(post.getTextAlign());

            LinearLayout.LayoutParams bodyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

            bodyLayoutParams.gravity = post.getTextAlign();

            titleText.setLayoutParams(bodyLayoutParams);

            // When context is null, the typeface from an earlier bind stays on the text views.
            if (context != null) {
                loadFont(context, post.getTextFont());
            }

            // The title is 7sp larger than the body; a textSize of 14 gives a 21sp title and a 14sp
            // body.
            int titleTextSize = post.getTextSize() + 7;
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);

            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, post.getTextSize());

            // A new helper is built and attached to the caption on every bind, so the tag click
            // handler always belongs to the current post.
            linkifier = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {
                @Override
                public void onHashTagClicked(final String hashTag) {

                    // The first character decides the action; for "#java" every '#' is removed and
                    // HashTagActivity gets "java" as the hashtag extra.
                    if (hashTag.substring(0, 1).equals("#")) {

                        // if # hashtag then open with the Hashtag activity
                        Intent intent = new Intent(context, HashTagActivity.class);
                        String hashTagSubstring = hashTag.replace("#", "");
                        intent.putExtra("hashtag", hashTagSubstring);
                        context.startActivity(intent);

                    } else if (hashTag.substring(0, 1).equals("@")) {

                        // if @user then open a user profile view
                        if (hashTag == null) {
                            return;
                        }

                        // get the x position of the item view
                        int location[] = new int[2];
                        itemRoot.getLocationOnScreen(location);

                        // pass the x position value into the profile view
                        location[0] += itemRoot.getWidth() / 2;
                        String username = hashTag.replace("@", "");
                        OtherUserProfile.openProfile(location, activity, username);
                        // Passing 0 for both animations turns off the default activity transition.
                        activity.overridePendingTransition(0, 0);

                    } else {

                        // otherwise treat the text as a possible username

                        // get the x position of the item view
                        int location[] = new int[2];
                        itemRoot.getLocationOnScreen(location);

                        // pass the x position value into the profile view
                        location[0] += itemRoot.getWidth() / 2;
                        // The clicked text goes unchanged to openProfile as the username.
                        OtherUserProfile.openProfile(location, activity, hashTag);
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(R.color.text_color_link), '_', '.');

            linkifier.attachTo(captionText);


            if (imageTarget != null) {
                // Cancelling first stops an older background load for this holder from painting a
                // previous post's image onto the recycled row.
                Picasso.get().cancelRequest(imageTarget);
            }
            imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded bitmap replaces imageRoot's background, so it covers the solid
                    // color set from getBgColor earlier in bind.
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // load the post background image
            Picasso.get().load(post.getBackgroundImageUrl()).placeholder(R.color.placeholder_color).error(R.color.placeholder_color).into(imageTarget);

            // likeStatus 1 shows the red heart; any other value shows the outline.
            int likeIconId = R.mipmap.ic_action_heart_outline;

            // likeStatus 1 means liked; any other value shows the outline icon.
            if (post.getLikeStatus() == 1) {

                likeIconId = R.mipmap.ic_heart_red;
            }

            likeButton.setImageResource(likeIconId);
            likeButton.setTag(likeIconId);

            // If no title has been set
            if (!post.getTitle().equals("none")) {

                titleText.setVisibility(View.VISIBLE);

            } else {

                titleText.setVisibility(View.GONE);
            }

            // If no body text has been set
            if (!post.getBody().equals("none")) {

                bodyText.setVisibility(View.VISIBLE);

            } else {

                bodyText.setVisibility(View.GONE);
            }

            // If no caption has been set
            if (!post.getCaption().equals("none")) {

                captionText.setVisibility(View.VISIBLE);

            } else {

                captionText.setVisibility(View.GONE);
            }

        }

        /**
         * The checks run left to right, so Integer.parseInt is reached only after null, empty and
         * "null" are ruled out. "0" hides the button and count, while "3" shows both with the text
         * "3".
         */
        public void setRepostCount(String repostCount) {

            // If no repost data set, then hide the view
            if (repostCount == null || repostCount.isEmpty() || repostCount.equals("null") || Integer.parseInt(repostCount) == 0) {

                repostButton.setVisibility(View.GONE);
                repostCountText.setVisibility(View.GONE);

            } else {

                repostButton.setVisibility(View.VISIBLE);
                repostCountText.setVisibility(View.VISIBLE);
                repostCountText.setText(repostCount);

            }
        }
    }
}
