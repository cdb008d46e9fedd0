/*
 * Turns a list of Listing posts into RecyclerView rows inflated from item_reposted. Each row takes
 * its colors, text alignment, font and text size from its own post, and shows a "reposted" banner
 * when another user reposted it. onCreateViewHolder builds a FeedViewHolder and wires its buttons
 * once; each handler looks up the current post through getAdapterPosition at tap time, so handlers
 * stay correct after inserts and removals. Like taps change the shared items list and the heart
 * right away, call the RepostsFragment, then call notifyItemChanged. Other taps go to the
 * OnFeedItemListener, which setListener must supply before any tap.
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
import io.selnezo.ui.fragment.RepostsFragment;
import io.mi.ra.kee.ui.helper.BoldHashTagHelper;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for feed items that may have been reposted.
 */
public class FeedAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Handed to every FeedViewHolder, which casts it to Activity, so it has to be an Activity.
     */
    public Context context;
    /**
     * getItemId passes its position straight to this adapter.
     */
    RecyclerView.Adapter innerAdapter;
    /**
     * Receives every tap except likes; it stays null until setListener is called.
     */
    private OnFeedItemListener listener;
    /**
     * Backing list for all rows. The constructor stores the caller's list reference, so changes
     * made here and by the caller affect the same list.
     */
    private List<Listing> items = new ArrayList<>();
    /**
     * Target of likePost and unlikePost calls; when null, the like handlers change nothing but
     * still call notifyItemChanged.
     */
    private RepostsFragment likeCallback;
    private boolean pendingRefresh = false;

    /**
     * Keeps the given list itself rather than a copy, so the caller's list and this adapter change
     * together.
     */
    public FeedAdapter2(Context context, List<Listing> items, RepostsFragment likeCallback) {
        this.items = items;
        this.context = context;
        this.likeCallback = likeCallback;
    }

    /**
     * Leaves context and likeCallback null and items as a fresh empty list.
     */
    public FeedAdapter2() {
    }

    @Override
    public long getItemId(int position) {
        return innerAdapter.getItemId(position);
    }

    /**
     * Every row uses the same layout, so onCreateViewHolder ignores viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null entry is skipped, so a recycled holder keeps showing whatever it last bound.
        if (items.get(position) != null)
            ((FeedViewHolder) holder).bindItem(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        final View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reposted, parent, false);
        final FeedViewHolder holder = new FeedViewHolder(layout, context);
        // Listeners are attached once per holder rather than on every bind; they read the position
        // at tap time.
        attachClickListeners(layout, holder);
        return holder;
    }

    /**
     * Wires every clickable view of one holder. Each handler resolves the post through
     * holder.getAdapterPosition() when tapped, so one set of listeners serves whatever post the
     * recycled holder currently shows.
     */
    private void attachClickListeners(final View rootView, final FeedViewHolder holder) {
        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION (-1) while the row is being removed or is
                // not yet laid out, and items.get(-1) would throw.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Sends the row view, its position, the post id and the owner's username.
                listener.onItemClicked(rootView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });

        // Only the row view is passed here, with no position or post id.
        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentsClicked(rootView);
            }
        });

        // Tapping the comment count behaves exactly like the comments button.
        holder.commentsCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onItemClicked(rootView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });

        // Gives the listener the tapped view, the post id, the owner's user id and the position.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onRepostClicked(v, items.get(holder.getAdapterPosition()).getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
            }
        });

        // The post id and row view go to onPostActionSelected.
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onPostActionSelected(items.get(holder.getAdapterPosition()).getPostId(), rootView);
            }
        });

        // Tapping the content area only ever likes. A post already at likeStatus 1 is left as is, and in
        // this adapter unlikePost is called only from the heart button.
        holder.rootImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                // Read before any change so the increment starts from the stored count.
                String likeCountNow = items.get(position).getLikesCount();

                // False when likeCallback is null, and then only the notifyItemChanged call below
                // runs.
                if (likeCallback instanceof RepostsFragment) {
                    if (items.get(position).getLikeStatus() != 1) {
                        likeCallback.likePost(items.get(position).getPostId());

                        // The count is bumped only when likesCount is all digits, e.g. "12" becomes
                        // "13". A likesCount such as "1.2k" is left unchanged while the heart still
                        // turns red.
                        if (likeCountNow.matches("[0-9]+") && likeCountNow.length() > 0) {
                            likeCountNow = String.valueOf((Integer.parseInt(likeCountNow) + 1));
                            items.get(position).setLikesCount(likeCountNow);
                        }

                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        // The tag records which drawable is showing, because an ImageButton does
                        // not report its resource id.
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(position).setLikeStatus(1);

                    }
                }

                // This adapter overrides only the two-argument onBindViewHolder, so the payload is
                // ignored and bindItem runs in full, reloading both images. This also happens when
                // the post was already liked.
                notifyItemChanged(position, "action_like_image_button");
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;

                // Captured before the branch so both the increment and the decrement start from
                // the stored count.
                String likeCountNow = items.get(position).getLikesCount();

                if (likeCallback instanceof RepostsFragment) {

                    // A likeStatus of 0 means not liked. Any other value is treated as liked and this tap
                    // unlikes, decrementing a numeric likesCount such as "12" to "11".
                    if (items.get(position).getLikeStatus() == 0) {
                        // Same like call as the content-area handler, and the same digits-only
                        // rule for bumping the count.
                        likeCallback.likePost(items.get(position).getPostId());

                        if (likeCountNow.matches("[0-9]+") && likeCountNow.length() > 0) {
                            likeCountNow = String.valueOf((Integer.parseInt(likeCountNow) + 1));
                            items.get(position).setLikesCount(likeCountNow);
                        }

                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(position).setLikeStatus(1);

                    } else {

                        // Unlike takes the owner's authToken as well as the post id, while the like call
                        // takes only the post id.
                        likeCallback.unlikePost(items.get(position).getOwner().getAuthToken(), items.get(position).getPostId());

                        if (likeCountNow.matches("[0-9]+") && likeCountNow.length() > 0) {
                            likeCountNow = String.valueOf((Integer.parseInt(likeCountNow) - 1));
                            items.get(position).setLikesCount(likeCountNow);
                        }

                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        // Resets to 0 so the next tap takes the like branch again.
                        items.get(position).setLikeStatus(0);

                    }
                }

                // Like the content-area handler, this payload leads to a full rebind through
                // bindItem.
                notifyItemChanged(position, "action_like_button_button");
            }
        });

        // The header row only forwards the row view; the listener gets no post id from this tap.
        holder.topFeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClicked(rootView);
            }
        });

        // Only the row view is passed, with no position.
        holder.likeCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikeCountClick(rootView);
            }
        });

        // The repost count routes to onCommentsClicked, the same call as the repost button.
        holder.repostCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentsClicked(rootView);
            }
        });

    }

    /**
     * Linear scan by getPostId. The first match wins, and null
     * means no post has that id.
     */
    public Listing getItemById(int postId) {
        for (Listing current : items)
            if (current.getPostId() == postId) return current;
        return null;
    }

    /**
     * When items is the list given to the constructor, the caller's list is emptied too.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Sets commentsCount on every post with this id without notifying, so a row on screen keeps
     * its old text until it is rebound. String.valueOf turns a null text into the literal "null".
     */
    public void updateItemText(int id, String text) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getPostId() == id)
                items.get(i).setCommentsCount(String.valueOf(text));
    }

    /**
     * The int argument is stored as likeStatus, not as a count: 1 gives the red heart on the next
     * bind, and anything else gives the outline. No notify is sent.
     */
    public void updateItemLike(int id, String text, int likeCount) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getPostId() == id) {
                items.get(i).setLikesCount(String.valueOf(text));
                items.get(i).setLikeStatus(likeCount);
            }
    }

    public void setListener(OnFeedItemListener listener) {
        this.listener = listener;

    }

    public void addItems(List<Listing> postItems) {
        // New rows start at the old size; for example, adding 5 posts to 10 reports rows 10 to 14
        // as inserted.
        int initPosition = getItemCount();
        this.items.addAll(postItems);
        notifyItemRangeInserted(initPosition, postItems.size());
    }


    /**
     * Removes without notifying, so the caller must notify RecyclerView to keep rows and data in
     * step.
     */
    public void removeAt(int position) {
        items.remove(position);
    }

    /**
     * Removes every post with this id, without notifying.
     */
    public void removeById(int id) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getPostId() == id)
                items.remove(i--);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Callbacks for non-like taps. Most receive the row's root view, and only some also receive
     * the post id, owner id or position.
     */
    public interface OnFeedItemListener {
        void onPostActionSelected(int id, View view);

        void onProfileClicked(View view);

        void onRepostClicked(View view, int id, int ownerId, int position);

        void onItemClicked(View view, int position, int id, String headerName);

        void onLikeCountClick(View view);

        void onCommentsClicked(View view);
    }

    /**
     * Finds each child view once in the constructor; bindItem then fills them from one Listing on
     * every bind, recycled rows included.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {
        public ImageButton commentsButton;

        public ImageButton moreButton;
        public ImageButton likeButton;

        public RelativeLayout topFeedLayout;

        public CardView cardView;

        public TextView usernameText;
        public TextView bodyText;
        public TextView titleText;
        public TextView timeStampText;

        public FrameLayout rootImageContainer;
        FrameLayout imageFrame;
        public LinearLayout innerLayout;
        public RelativeLayout contentLayout;

        public ImageView profileImage;
        ImageView textureImage;
        TextView userIdText;
        TextView captionText;
        TextView postIdText;
        TextView commentsCountText;
        TextView likeCountText;
        TextView repostCountText;

        TextView repostedText;
        LinearLayout repostedLayout;
        Typeface typeface;

        private ImageButton repostButton;
        private ImageButton repostedButton;
        private ImageButton shareButton;

        public View likeBackground;
        public ImageView likeIcon;

        private View itemRootView;

        /**
         * Recreated on every bind and attached to repostedText.
         */
        private BoldHashTagHelper highlightLinkifier;
        /**
         * Recreated on every bind and attached to captionText.
         */
        private HashTagHelper mentionLinkifier;

        /**
         * Kept so the next bind can cancel the previous background request, so an older post's
         * image does not land on the recycled row.
         */
        private Target picassoTarget;

        Context context;

        private Activity activity;

        public FeedViewHolder(View itemView, Context context) {
            super(itemView);

            this.context = context;
            // Needed for OtherUserProfile.openProfile and overridePendingTransition in the link
            // handlers.
            this.activity = (Activity) context;
            this.itemRootView = itemView;

            commentsButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            topFeedLayout = (RelativeLayout) itemView.findViewById(R.id.top_feed);
            cardView = (CardView) itemView.findViewById(R.id.cv);

            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            usernameText = (TextView) itemView.findViewById(R.id.username);
            titleText = (TextView) itemView.findViewById(R.id.title);
            bodyText = (TextView) itemView.findViewById(R.id.body);
            rootImageContainer = (FrameLayout) itemView.findViewById(R.id.RootImage);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);

            userIdText = (TextView) itemView.findViewById(R.id.user_id);
            captionText = (TextView) itemView.findViewById(R.id.caption);
            postIdText = (TextView) itemView.findViewById(R.id.post_id);
            timeStampText = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCountText = (TextView) itemView.findViewById(R.id.txtComments);
            likeCountText = (TextView) itemView.findViewById(R.id.txtLike);
            imageFrame = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            repostCountText = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);
            repostedText = (TextView) itemView.findViewById(R.id.txtReposted);
            repostedButton = (ImageButton) itemView.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);
        }

        /**
         * Checks that the asset exists by opening and closing it. If the open throws IOException,
         * the Raleway regular font is used, so a missing path still gives a valid Typeface.
         */
        public void loadFont(Context context, String fileLink) {
            String fontFileName = "fonts/Raleway/Raleway-Regular.ttf";
            try {
                context.getAssets().open(fileLink).close();
                fontFileName = fileLink;
            } catch (IOException e) {
                // missing asset: keep the default font
            }

            // A new Typeface is created from assets on every call, and therefore on every bind.
            typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);

            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);
        }

        public void bindItem(final Listing p) {

            // fit() waits until profileImage is measured, and then the photo is scaled and cropped
            // to fill it.
            Picasso.get()
                    .load(p.getOwner().getPhoto())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(profileImage);

            // Posted so it runs after layout, when cardView.getWidth() is known; before layout the
            // width is 0. The frame becomes at least as tall as the card is wide, for example at
            // least 1080 px for a 1080 px card.
            imageFrame.post(new Runnable() {
                @Override
                public void run() {
                    imageFrame.setMinimumHeight(cardView.getWidth());

                    imageFrame.postInvalidate();
                }
            });

            // Turns HTML entities from the post data such as "&amp;" into plain characters before
            // display.
            usernameText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(p.getOwner().getUsername()));
            timeStampText.setText(p.getTimestamp());
            titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(p.getTitle()));
            bodyText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(p.getBody()));
            captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(p.getCaption()));
            postIdText.setText(String.valueOf(p.getPostId()));
            likeCountText.setText(p.getLikesCount());
            commentsCountText.setText(p.getCommentsCount());
            bindRepostCount(p.getRepostsCount());

            // Sets the post's solid color first; the background image loaded later replaces it.
            rootImageContainer.setBackgroundColor(p.getBgColor());
            titleText.setTextColor(p.getTextColor());
            bodyText.setTextColor(p.getTextColor());
            // The post's text alignment becomes the gravity of the content area, the text box and
            // the title, so all three line up the same way.
            FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            parms.gravity = p.getTextAlign();
            rootImageContainer.setLayoutParams(parms);
            FrameLayout.LayoutParams parms2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parms2.gravity = p.getTextAlign();
            innerLayout.setBackgroundColor(p.getTextBgColor());
            innerLayout.setLayoutParams(parms2);
            bodyText.setGravity(p.getTextAlign());
            LinearLayout.LayoutParams parms3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            parms3.gravity = p.getTextAlign();
            titleText.setLayoutParams(parms3);

            if (context != null) {
                loadFont(context, p.getTextFont());
            }
            // Sizes are in sp, and the title is always 7 sp larger than the body. For example, a
            // textSize of 14 gives a 21 sp title and a 14 sp body.
            int titleOffset = 7;
            int titlePx = p.getTextSize() + titleOffset;
            int bodyPx = p.getTextSize();
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, titlePx);
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, bodyPx);

            // The same two characters are passed to both link helpers below.
            char[] script = {'_', '.'};

            // Link taps are routed by first character: "#" opens HashTagActivity with every "#"
            // removed, "@" opens the user profile with every "@" removed, and any other text opens
            // the profile with the text as is.
            mentionLinkifier = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {
                @Override
                public void onHashTagClicked(String hashTag) {
                    if (hashTag.substring(0, 1).equals("#")) {
                        Intent intent = new Intent(context, HashTagActivity.class);
                        intent.putExtra("hashtag", hashTag.replace("#", ""));
                        context.startActivity(intent);
                    } else if (hashTag.substring(0, 1).equals("@")) {

                        if (hashTag == null) {
                            return;
                        }

                        // The start point is the row's horizontal center at its top edge on
                        // screen; for example, a row at x=0 that is 1080 px wide gives x=540.
                        final int[] startingLocation = new int[2];
                        itemRootView.getLocationOnScreen(startingLocation);
                        startingLocation[0] += itemRootView.getWidth() / 2;

                        OtherUserProfile.openProfile(startingLocation, activity, hashTag.replace("@", ""));
                        // Passing 0 for both animations turns off the default activity transition,
                        // so the profile opens without a system slide.
                        activity.overridePendingTransition(0, 0);
                    } else {

                        final int[] startingLocation = new int[2];
                        itemRootView.getLocationOnScreen(startingLocation);
                        startingLocation[0] += itemRootView.getWidth() / 2;

                        OtherUserProfile.openProfile(startingLocation, activity, hashTag);
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(R.color.text_color_link), script);

            // Only the caption gets mention and hashtag links; the title and body stay plain text.
            mentionLinkifier.attachTo(captionText);

            // Cancels the request started for the post this holder showed before.
            if (picassoTarget != null) Picasso.get().cancelRequest(picassoTarget);
            picassoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap btmp, Picasso.LoadedFrom loaded) {
                    // A loaded bitmap replaces the solid color set from getBgColor.
                    rootImageContainer.setBackground(new BitmapDrawable(context.getResources(), btmp));
                }

                // With a Target, Picasso hands the placeholder and error drawables to these two
                // callbacks. Both ignore them, so the solid color stays until a bitmap arrives.
                @Override
                public void onPrepareLoad(Drawable d) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable d) {
                }
            };

            Picasso.get()
                    .load(p.getBackgroundImageUrl())
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .into(picassoTarget);

            // Same rule as the click handlers: likeStatus 1 shows the red heart, anything else the
            // outline.
            if (p.getLikeStatus() == 1) {
                likeButton.setImageResource(R.mipmap.ic_heart_red);
                likeButton.setTag(R.mipmap.ic_heart_red);
            } else {
                likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                likeButton.setTag(R.mipmap.ic_action_heart_outline);
            }

            // Set even when repostedByUsername is empty, because the check below then hides the
            // banner.
            repostedText.setText(p.getRepostedByUsername() + " reposted");

            if (context != null) {
                // Same link routing as the caption helper, but in the highlight color and attached
                // to the "reposted" line.
                highlightLinkifier = BoldHashTagHelper.LinkifierFactory.create(context.getResources().getColor(R.color.text_color_highlight), new BoldHashTagHelper.LinkCallback() {
                    @Override
                    public void onHashTagClicked(String hashTag) {
                        if (hashTag.substring(0, 1).equals("#")) {
                            Intent intent = new Intent(context, HashTagActivity.class);
                            intent.putExtra("hashtag", hashTag.replace("#", ""));
                            context.startActivity(intent);
                        } else if (hashTag.substring(0, 1).equals("@")) {

                            if (hashTag == null) {
                                return;
                            }

                            final int[] startingLocation = new int[2];
                            itemRootView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += itemRootView.getWidth() / 2;

                            OtherUserProfile.openProfile(startingLocation, activity, hashTag.replace("@", ""));
                            activity.overridePendingTransition(0, 0);
                        } else {

                            final int[] startingLocation = new int[2];
                            itemRootView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += itemRootView.getWidth() / 2;

                            OtherUserProfile.openProfile(startingLocation, activity, hashTag);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }, context.getResources().getColor(R.color.text_color_highlight), script);

                highlightLinkifier.attachTo(repostedText);
            }

            // An empty repostedByUsername means the post was not reposted, so the whole "reposted" banner
            // is hidden.
            if (p.getRepostedByUsername().equals("")) {
                repostedButton.setVisibility(View.GONE);
                repostedText.setVisibility(View.GONE);
                repostedLayout.setVisibility(View.GONE);

            } else {
                repostedButton.setVisibility(View.VISIBLE);
                repostedText.setVisibility(View.VISIBLE);
                repostedLayout.setVisibility(View.VISIBLE);
            }

            // The literal string "none" marks a missing title and hides the view; an empty string
            // still shows it.
            if (!p.getTitle().equals("none"))
                titleText.setVisibility(View.VISIBLE);
            else titleText.setVisibility(View.GONE);

            // "none" hides the body the same way.
            if (!p.getBody().equals("none"))
                bodyText.setVisibility(View.VISIBLE);
            else bodyText.setVisibility(View.GONE);

            // "none" hides the caption the same way.
            if (!p.getCaption().equals("none"))
                captionText.setVisibility(View.VISIBLE);
            else captionText.setVisibility(View.GONE);

        }

        /**
         * Hides the repost button and count when count is null, empty, the literal "null", or a
         * number equal to 0. Otherwise both are shown, and a count such as "3" is displayed as
         * given.
         */
        public void bindRepostCount(String count) {

            if (count == null || count.isEmpty() || count.equals("null") || Integer.parseInt(count) == 0) {

                repostButton.setVisibility(View.GONE);
                repostCountText.setVisibility(View.GONE);

            } else {

                repostButton.setVisibility(View.VISIBLE);
                repostCountText.setVisibility(View.VISIBLE);
                repostCountText.setText(count);

            }
        }
    }
}
