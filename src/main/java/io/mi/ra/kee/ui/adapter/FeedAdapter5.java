/*
 * Shows a list of post listings as styled cards in a RecyclerView and turns taps on a card into
 * like updates, screen changes or calls to a host listener. onCreateViewHolder inflates one layout
 * for every row, builds a PostViewHolder and wires its click handlers once, and onBindViewHolder
 * then hands the listing at each position to PostViewHolder.bindPost. Like taps change the Listing
 * in the shared list, tell the hosting activity, then call notifyItemChanged so the row is bound
 * again from the updated data. Comment, share, more, profile and count taps go to an
 * OnPostActionListener that has to be set before the first tap.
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
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter.
 */
public class FeedAdapter5 extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    RecyclerView.Adapter innerAdapter;

    /**
     * The like handlers cast it to UserPost, and PostViewHolder casts it to Activity, so it must be
     * a UserPost.
     */
    public Context context;
    private OnPostActionListener listener;

    /**
     * Replaced by the constructor, which keeps the caller's list itself rather than a copy, so
     * like counts changed here and rows removed by removeItem show up in the caller's list too.
     */
    private List<Listing> items = new ArrayList<>();

    private boolean enabled = false;

    public FeedAdapter5(Context context, List<Listing> items){
        this.items = items;
        this.context = context;
    }

    /**
     * Runs once per holder, not per bind, so every handler reads holder.getAdapterPosition() at
     * tap time instead of keeping a position; that value is NO_POSITION while the row is being
     * removed or before a pending layout, and such taps are dropped. The view argument is the
     * inflated row root, which is what the listener callbacks get. The listener field is used
     * without a null check.
     */
    private void bindClickListeners(final View view, final PostViewHolder holder) {
        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onCommentsClick(view, holder.getAdapterPosition(),
                        items.get(holder.getAdapterPosition()).getPostId(),
                        items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });

        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other handlers, this one passes only the row view, with no position
                // or post id.
                listener.onRepostCountClick(view);
            }
        });

        holder.commentsCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onCommentsClick(view, holder.getAdapterPosition(),
                        items.get(holder.getAdapterPosition()).getPostId(),
                        items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onMoreClick(v,
                        items.get(holder.getAdapterPosition()).getPostId(),
                        items.get(holder.getAdapterPosition()).getOwner().getUserId(),
                        holder.getAdapterPosition());
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onShareClick(items.get(holder.getAdapterPosition()).getPostId(), view);
            }
        });

        // Tapping the image area can only like, never unlike: a post already at status 1 keeps its
        // count and icon, but the row is still rebound.
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curPos = holder.getAdapterPosition();
                if (curPos == RecyclerView.NO_POSITION) return;
                String likesCount = items.get(curPos).getLikesCount();
                if (items.get(curPos).getLikeStatus() != 1) {
                    // Only all-digit counts are changed, so "4" becomes "5" while text such as
                    // "1.2k" stays as it is.
                    if (likesCount.matches("[0-9]+") && likesCount.length() > 0) {
                        items.get(curPos).setLikesCount(String.valueOf(Integer.parseInt(likesCount) + 1));
                    }
                    holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                    holder.likeButton.setTag(R.mipmap.ic_heart_red);
                    // Like status is set before the activity call, so the rebind below draws the
                    // red heart.
                    items.get(curPos).setLikeStatus(1);
                    ((UserPost)FeedAdapter5.this.context).likePost(items.get(curPos).getPostId());
                }
                // Only the two-argument onBindViewHolder is overridden, and RecyclerView's default
                // three-argument version calls it, so the payload string is ignored and bindPost
                // redraws the whole row, including the new count.
                notifyItemChanged(curPos, "action_like_image_button");
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curPos = holder.getAdapterPosition();
                if (curPos == RecyclerView.NO_POSITION) return;
                String likesCount = items.get(curPos).getLikesCount();
                // Status 0 likes, status 1 unlikes, and any other value changes nothing but still
                // rebinds the row.
                if (items.get(curPos).getLikeStatus() == 0) {
                    ((UserPost)FeedAdapter5.this.context).likePost(items.get(curPos).getPostId());

                    if (likesCount.matches("[0-9]+") && likesCount.length() > 0) {
                        items.get(curPos).setLikesCount(String.valueOf(Integer.parseInt(likesCount) + 1));
                    }

                    holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                    holder.likeButton.setTag(R.mipmap.ic_heart_red);
                    items.get(curPos).setLikeStatus(1);
                } else if (items.get(curPos).getLikeStatus() == 1) {
                    ((UserPost)FeedAdapter5.this.context).unlikePost(items.get(curPos).getPostId());


                    // Example: "1" becomes "0" on unlike; a non-numeric count is left unchanged.
                    if (likesCount.matches("[0-9]+") && likesCount.length() > 0) {
                        items.get(curPos).setLikesCount(String.valueOf(Integer.parseInt(likesCount) - 1));
                    }

                    holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                    // The tag holds the drawn resource id, so code reading the button can tell
                    // which heart is showing.
                    holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                    items.get(curPos).setLikeStatus(0);
                }

                notifyItemChanged(curPos, "action_like_button_button");
            }
        });

        holder.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onProfileClick(view);
            }
        });

        holder.likesCountView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onLikesCountClick(view);
            }
        });

        holder.repostCountView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onRepostCountClick(view);
            }
        });
    }

    /**
     * Linear scan of the list for the first listing whose post id matches; returns null when none
     * does. The parameter is a post id, not a list position.
     */
    public Listing getItemAt(int postId) {
        for (Listing item : items)
            if ((item).getPostId() == postId) return item;
        return null;
    }

    public void setOnPostActionListener(OnPostActionListener listener) {
        this.listener = listener;
    }

    /**
     * Only removes from the list; no notify call is made here, so the caller tells the
     * RecyclerView about the removal itself.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return innerAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) { return 1; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from onCreateViewHolder below.
        PostViewHolder vh = (PostViewHolder) holder;
        vh.bindPost(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)  {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item1, parent, false);

        // The holder gets the adapter's context, not the parent's context. It casts that
        // context to Activity.
        final PostViewHolder holder = new PostViewHolder(view, context);

        bindClickListeners(view, holder);

        return holder;
    }

    /**
     * Callbacks the host implements for taps the adapter does not handle itself. Comment, more and
     * share get post data looked up at tap time; likes count, profile and repost get only the row
     * view.
     */
    public interface OnPostActionListener {
        void onShareClick(int postId, View v);
        void  onMoreClick(View v, int postId, int userId, int position);
        void onCommentsClick(View v, int position, int postId, String username);
        void onLikesCountClick(View v);
        void onProfileClick(View v);
        void onRepostCountClick(View v);
    }

    /**
     * Holds the views of one card, found once by id in the constructor, and redraws them from a
     * Listing in bindPost each time the row is bound or rebound.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public ImageButton commentsButton;
        public ImageButton moreButton;
        public ImageButton likeButton;
        public RelativeLayout topFeed;
        /**
         * The adapter's click setup in the outer class reaches this private field directly.
         */
        private ImageButton shareButton;

        public FrameLayout imageRoot;
        public View likeBackground;
        public ImageView likeIcon;
        public TextView titleView;
        public TextView bodyView;
        public LinearLayout innerLayout;
        public CardView card;
        public ImageView profileImage;
        public TextView usernameView;
        public TextView timeView;
        TextView userIdView;
        TextView captionView;
        TextView postIdView;
        TextView likesCountView;
        TextView commentsCountView;
        Context context;
        Typeface typeface;
        FrameLayout frameLayout;
        ImageView textureImage;
        private HashTagHelper linkifier;
        /**
         * Picasso keeps only a weak reference to a Target, so this field keeps the background
         * loader alive until its bitmap arrives; it also lets a rebind cancel the previous
         * request.
         */
        private Target picassoTarget;

        private Activity activity;
        private View itemRoot;
        LinearLayout repostedLayout;

        private ImageButton repostedButton;
        TextView repostCountView;
        TextView repostedLabel;
        private ImageButton repostButton;

        public PostViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            // The cast throws ClassCastException if the context is not an Activity; the activity
            // is used to open profiles and turn off transition animations.
            this.activity = (Activity) context;
            this.itemRoot = itemView;
            commentsButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);
            topFeed = (RelativeLayout) itemView.findViewById(R.id.top_feed);

            card = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            titleView = (TextView) itemView.findViewById(R.id.title);
            bodyView = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            userIdView = (TextView) itemView.findViewById(R.id.user_id);
            captionView = (TextView) itemView.findViewById(R.id.caption);
            postIdView = (TextView) itemView.findViewById(R.id.post_id);
            timeView = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCountView = (TextView) itemView.findViewById(R.id.txtComments);
            likesCountView = (TextView) itemView.findViewById(R.id.txtLike);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            repostCountView = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);
            repostedLabel = (TextView) itemView.findViewById(R.id.txtReposted);
            repostedButton = (ImageButton) itemView.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);


        }

        /**
         * Checks that the font asset exists by opening and closing it; if the open throws
         * IOException, the Raleway regular font is used instead. Only the title and body get this
         * typeface.
         */
        public void loadFont(Context context, String fontPath) {
            try{
                context.getAssets().open(fontPath).close();
            } catch (IOException t){
                fontPath = "fonts/Raleway/Raleway-Regular.ttf";
            }

            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            titleView.setTypeface(typeface);
            bodyView.setTypeface(typeface);
        }

        /**
         * Sets every view from the listing on each bind, because recycled holders still show the
         * previous post. Title, body and caption texts equal to "none" hide their views.
         */
        public void bindPost(final Listing post) {
            // The profile photo is scaled to fill the image view and cropped; placeholder shows
            // while loading and on error.
            Picasso.get().load(post.getOwner().getPhoto())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(profileImage);

            // Posted so it runs after layout, when card.getWidth() is measured; a width of 320 px
            // makes the frame at least 320 px tall, giving a square image area. Run straight away,
            // the width could still be 0.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setMinimumHeight(card.getWidth());
                    frameLayout.postInvalidate();
                }
            });

            // HTML entities from the data are decoded for display, e.g. "&amp;" becomes "&".
            usernameView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getOwner().getUsername()));

            timeView.setText(post.getTimestamp());

            titleView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getTitle()));
            bodyView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getBody()));
            captionView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getCaption()));
            postIdView.setText(String.valueOf(String.valueOf(post.getPostId())));


            timeView.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Roboto/Roboto-Light.ttf"));

            likesCountView.setText(post.getLikesCount());
            commentsCountView.setText(post.getCommentsCount());
            setRepostCount(post.getRepostsCount());

            // This color shows until the background image below arrives, and stays if that load
            // fails.
            imageRoot.setBackgroundColor(post.getBgColor());
            titleView.setTextColor(post.getTextColor());
            bodyView.setTextColor(post.getTextColor());

            FrameLayout.LayoutParams lpImage = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The same alignment value is used as Gravity for the image area, the inner text
            // block, the title's layout and the body text.
            lpImage.gravity = post.getTextAlign();
            imageRoot.setLayoutParams(lpImage);

            FrameLayout.LayoutParams lpInnerLayout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lpInnerLayout.gravity = post.getTextAlign();

            // The inner block's own color sits behind the title and body text.
            innerLayout.setBackgroundColor(post.getTextBgColor());
            innerLayout.setLayoutParams(lpInnerLayout);

            LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lpTitle.gravity = post.getTextAlign();
            titleView.setLayoutParams(lpTitle);

            bodyView.setGravity(post.getTextAlign());

            loadFont(context, post.getTextFont());

            // The title is always 7 sp larger than the body: a text size of 14 gives a 21 sp title
            // and a 14 sp body.
            int offset = 7;

            int titleSize = offset + post.getTextSize();
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, post.getTextSize());

            // Marks tags and names in the caption in the link color and routes taps on them to the
            // callback below.
            linkifier = HashTagHelper
                    .Builder
                    .create(context.getResources().getColor(R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {
                        @Override
                        public void onHashTagClicked(String hashTag) {
                            // Hashtags open the tag feed; anything else opens a user profile
                            if(hashTag.substring(0,1).equals("#")) {
                                // Example: "#sunset" opens the tag screen with extra "hashtag" set
                                // to "sunset".
                                Intent intent = new Intent(PostViewHolder.this.context, HashTagActivity.class);
                                intent.putExtra("hashtag", hashTag.replace("#",""));
                                PostViewHolder.this.context.startActivity(intent);
                            } else if(hashTag.substring(0,1).equals("@")) {
                                if(hashTag == null) return;
                                // Screen position of the row's top edge, with x moved to its
                                // horizontal center, passed as the starting point for the profile
                                // screen.
                                int[] startingLocation = new int[2];
                                itemRoot.getLocationOnScreen(startingLocation);
                                startingLocation[0] += itemRoot.getWidth() / 2;
                                OtherUserProfile.openProfile(startingLocation, activity, hashTag.replace("@",""));
                                // Zero resources turn off the default activity transition
                                // animation.
                                activity.overridePendingTransition(0, 0);
                            } else {
                                int[] startingLocation = new int[2];
                                itemRoot.getLocationOnScreen(startingLocation);
                                startingLocation[0] += itemRoot.getWidth() / 2;
                                // Text with neither prefix is passed as a username unchanged.
                                OtherUserProfile.openProfile(startingLocation, activity, hashTag);
                                activity.overridePendingTransition(0, 0);
                            }



                        }
                    }, context.getResources().getColor(R.color.text_color_link), '_', '.');
            linkifier.attachTo(captionView);

                        // Cancels the load started by this holder's previous bind so an older
                        // post's image cannot land on this row after recycling.
                        if (picassoTarget != null) Picasso.get().cancelRequest(picassoTarget);
                        picassoTarget =new Target() {

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                                // The loaded image replaces the background color set from the
                                // listing.
                                imageRoot.setBackground(drawable);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        };

                        Picasso.get().load(post.getBackgroundImageUrl())
                                .placeholder(R.color.placeholder_color)
                                .error(R.color.placeholder_color)
                                .into(picassoTarget);

            // Only status 1 draws the red heart; every other value draws the outline.
            if (post.getLikeStatus() == 1) {
                likeButton.setImageResource(R.mipmap.ic_heart_red);
                likeButton.setTag(R.mipmap.ic_heart_red);
            } else {
                likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                likeButton.setTag(R.mipmap.ic_action_heart_outline);
            }

            // The reposted views are hidden on every bind; nothing in this adapter shows them.
            repostedButton.setVisibility(View.GONE);
            repostedLabel.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);

            if (!post.getTitle().equals("none")) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (!post.getBody().equals("none")) {
                bodyView.setVisibility(View.VISIBLE);
            } else {
                bodyView.setVisibility(View.GONE);
            }

            if (!post.getCaption().equals("none")) {
                captionView.setVisibility(View.VISIBLE);
            } else {
                captionView.setVisibility(View.GONE);
            }


        }

        public void setRepostCount(String count) {
            // Null, empty or the text "null" hide the repost button and count; otherwise the text
            // goes to Integer.parseInt, which throws NumberFormatException on non-numeric text.
            // "3" shows both views with 3, and "0" hides them.
            if (count != null && !count.isEmpty() && !count.equals("null") && Integer.parseInt(count) != 0) {
                repostButton.setVisibility(View.VISIBLE);
                repostCountView.setVisibility(View.VISIBLE);
                repostCountView.setText(count);
            } else {
                repostButton.setVisibility(View.GONE);
                repostCountView.setVisibility(View.GONE);
            }
        }
    }


}
