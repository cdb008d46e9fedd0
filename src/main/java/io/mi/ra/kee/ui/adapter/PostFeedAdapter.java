/*
 * Shows a feed of posts as RecyclerView cards and routes taps on each card either to an
 * OnPostActionListener or to NominatedPostActivity for like and unlike. onCreateViewHolder builds
 * one PostViewHolder per recycled view and wires its click handlers once. Because of that, each
 * handler reads the holder's current adapter position at tap time, checks it against the posts
 * list and then acts on that Listing. onBindViewHolder refills the same views from a Listing
 * through PostViewHolder.bind. bind also loads the avatar and background with Picasso and attaches
 * hashtag/mention helpers to the caption and the reposted line. The like handlers change the
 * Listing in place and then request a rebind so the card redraws from the changed model.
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

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.NominatedPostActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.BoldHashTagHelper;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every row uses view type 1 and a PostViewHolder, so LoadingViewHolder is never created by
 * onCreateViewHolder.
 */
public class PostFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this with the caller's list reference, so the caller and the
     * adapter share one list and changes made through addPosts or removePost show up in both.
     */
    private List<Listing> posts = new ArrayList<>();
    public Context context;
    /**
     * Stays null until setListener is called, and the handlers dereference it with no null check,
     * so setListener must run before any card can be tapped.
     */
    private OnPostActionListener listener;

    private boolean nominatedMode = false;

    /**
     * Runs once per holder, from onCreateViewHolder. root is the inflated card view, and most
     * listener callbacks receive it in place of the tapped child. The handlers close over the
     * holder and not over a position, so after recycling or list changes they act on whatever post
     * the holder shows at tap time.
     */
    private void bindClickListeners(final View root, final PostViewHolder holder) {
        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition returns -1 (NO_POSITION) while the holder is detached or a
                // change is still pending, so the bounds check skips taps that fall in that
                // window.
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < posts.size()) {
                    listener.onCommentClick(root, holder.getAdapterPosition(), posts.get(holder.getAdapterPosition()).getPostId(), posts.get(holder.getAdapterPosition()).getOwner().getUsername());
                }
            }
        });

        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other post-specific handlers, this one passes no position or post id,
                // so the listener only learns which card was tapped from root.
                listener.onRepostCountClick(root);
            }
        });

        holder.commentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < posts.size()) {
                    listener.onCommentClick(root, holder.getAdapterPosition(), posts.get(holder.getAdapterPosition()).getPostId(), posts.get(holder.getAdapterPosition()).getOwner().getUsername());
                }
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < posts.size()) {
                    // This handler passes the tapped button view, not root, along with the owner's
                    // numeric user id. onCommentClick, by contrast, receives the owner's username.
                    listener.onMoreClick(view, posts.get(holder.getAdapterPosition()).getPostId(), posts.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
                }
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < posts.size()) {
                    listener.onShareClick(posts.get(holder.getAdapterPosition()).getPostId(), root);
                }
            }
        });

        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < posts.size()) {
                    // Reading the count before the status check keeps the old value for the
                    // increment below.
                    String current_count = posts.get(position).getLikesCount();
                    // Tapping the image only ever likes a post. If likeStatus is already 1, nothing
                    // changes except the rebind below.
                    if (posts.get(position).getLikeStatus() != 1) {
                        // likesCount holds the like count as decimal text. Only an all-digit likesCount
                        // is changed, e.g. "12" becomes "13"; any other likesCount is shown as it is
                        // while the heart still turns red.
                        if (current_count.matches("[0-9]+") && current_count.length() > 0) {
                            int toLike = Integer.parseInt(current_count) + 1;
                            posts.get(position).setLikesCount(String.valueOf(toLike));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        posts.get(position).setLikeStatus(1);
                        ((NominatedPostActivity)context).onLikeClick(posts.get(position).getPostId());
                    }
                    // This adapter never reads the payload string. The default three-argument
                    // onBindViewHolder ignores payloads and calls the two-argument one, so bind()
                    // runs again in full with the updated likesCount and likeStatus.
                    notifyItemChanged(position, "action_like_image_button");
                }
            }
        });

        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < posts.size()) {
                    // The image tap can only like a post, while this button both likes and unlikes
                    // it, so the count is read here for either an increment or a decrement.
                    String current_count = posts.get(position).getLikesCount();

                    // likeStatus 0 means not liked and 1 means liked; this button toggles between
                    // them. For any other likeStatus the state is left unchanged but the row is still
                    // rebound.
                    if (posts.get(position).getLikeStatus() == 0){
                        ((NominatedPostActivity)context).onLikeClick(posts.get(position).getPostId());
                        if (current_count.matches("[0-9]+") && current_count.length() > 0) {
                            int toLike = Integer.parseInt(current_count) + 1;
                            posts.get(position).setLikesCount(String.valueOf(toLike));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        posts.get(position).setLikeStatus(1);
                    }
                    else if (posts.get(position).getLikeStatus() == 1) {
                        ((NominatedPostActivity)context).sendUnlikeById(posts.get(position).getPostId());
                        if (current_count.matches("[0-9]+") && current_count.length() > 0) {
                            int toDislike = Integer.parseInt(current_count) - 1;
                            posts.get(position).setLikesCount(String.valueOf(toDislike));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        posts.get(position).setLikeStatus(0);
                    }
                    // The icon and tag were already set directly above, so this rebind mainly
                    // refreshes the likes count text from the updated Listing.
                    notifyItemChanged(position, "action_like_button_button");
                }
            }
        });

        // Tapping the card header (avatar and name area) forwards only the card view, so the
        // listener must look up the post itself.
        holder.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onProfileClick(root);
            }
        });

        holder.likesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLikesCountClick(root);
            }
        });

        holder.repostCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRepostCountClick(root);
            }
        });
    }

    /**
     * Linear scan by postId, the value passed to listeners as post_id. Returns the first match, or
     * null when no post matches.
     */
    public Listing getPostById(int id) {
        for (Listing post : posts) {
            if (post.getPostId() == id) {
                return post;
            }
        }
        return null;
    }

    /**
     * Callbacks for taps the adapter does not handle itself. post_id and position come from the
     * Listing and the holder at tap time, while profile_id is a username in onCommentClick and a
     * numeric user id in onMoreClick.
     */
    public interface OnPostActionListener {
        void onProfileClick(View v);

        void onCommentClick(View v, int position, int post_id, String profile_id);

        void onRepostCountClick(View v);

        void onLikesCountClick(View v);

        void onMoreClick(View v, int post_id, int profile_id, int position);

        void onShareClick(int post_id, View v);
    }

    /**
     * context is later cast to Activity in PostViewHolder and to NominatedPostActivity in the like
     * handlers, so it must be an instance of both.
     */
    public PostFeedAdapter(Context context, List<Listing> posts, Boolean nominated) {
        this.posts = posts;
        this.context = context;
        this.nominatedMode = nominated;
    }

    public void setListener(OnPostActionListener listener) {
        this.listener = listener;
    }

    /**
     * The old size is taken before addAll because it is where the new rows start. For example,
     * with 10 posts, adding 5 notifies an insert of 5 items at position 10.
     */
    public void addPosts(List<Listing> listings) {
        int size = getItemCount();
        posts.addAll(listings);
        notifyItemRangeInserted(size, listings.size());
    }

    /**
     * This only removes from the backing list; this method sends no change notification to the
     * RecyclerView.
     */
    public void removePost(int position) {
        posts.remove(position);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public long getItemId(int position) {
        // The Listing's hashCode is widened to long. RecyclerView uses it only when stable ids are
        // enabled on the adapter.
        return posts.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // A single constant type means every row goes through the same layout and holder.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type check picks the bind path. Every holder created here is a PostViewHolder, so
        // the full post bind is what runs.
        if (holder instanceof PostViewHolder) {
            ((PostViewHolder) holder).bind(posts.get(position));
        } else {
            ((LoadingViewHolder) holder).bind();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root;
        PostViewHolder holder;
        // Both branches inflate item1 into a PostViewHolder, so the view type does not change the
        // result.
        if (viewType != 1) {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item1, parent, false);
            holder = new PostViewHolder(root, context);
        } else {
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item1, parent, false);
            holder = new PostViewHolder(root, context);
        }
        // Listeners are attached here and not in bind, so each recycled view carries exactly one
        // set of handlers for its whole life.
        bindClickListeners(root, holder);
        return holder;
    }

    /**
     * Holds the views of one post card plus per-bind state: the current background Picasso target
     * and the two hashtag helpers. bind overwrites every visible field on each call so that a
     * recycled card shows no leftovers from the previous post.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {

        public FrameLayout imageRoot;
        public LinearLayout innerLayout;
        public ImageButton commentsButton, moreButton, shareButton, likeButton;
        ImageView textureImage;

        public RelativeLayout topFeed;
        public CardView card;
        public ImageView profileImage, likeIcon;
        public View likeBackground;
        public TextView username, title, body, timeStamp;
        TextView userId, caption, postId, commentsCount, likesCount, repostCount;
        FrameLayout imageFrame;

        LinearLayout repostedLayout;
        private ImageButton repostButton;
        private ImageButton repostedButton;
        TextView repostedText;

        private Activity activity;
        private View itemRoot;

        Typeface typeface;
        Context context;
        /**
         * Picasso keeps Target objects only weakly, so this field is the strong reference that
         * keeps the background load alive. It also lets the next bind cancel the previous request.
         */
        private com.squareup.picasso.Target backgroundTarget;
        private BoldHashTagHelper highlightHelper;
        private HashTagHelper linkHelper;

        private String imageTag;

        public PostViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            // The cast requires the context to be an Activity. The activity reference is then used
            // to open profiles and to turn off the window transition.
            this.activity = (Activity) context;

            this.itemRoot = itemView;

            commentsButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            topFeed = (RelativeLayout) itemView.findViewById(R.id.top_feed);
            card = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            username = (TextView) itemView.findViewById(R.id.username);
            title = (TextView) itemView.findViewById(R.id.title);
            body = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            userId = (TextView) itemView.findViewById(R.id.user_id);
            caption = (TextView) itemView.findViewById(R.id.caption);
            postId = (TextView) itemView.findViewById(R.id.post_id);
            timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCount = (TextView) itemView.findViewById(R.id.txtComments);
            likesCount = (TextView) itemView.findViewById(R.id.txtLike);
            imageFrame = (FrameLayout)itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView)itemView.findViewById(R.id.textureImage);

            repostCount = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);

            repostedText = (TextView)itemView.findViewById(R.id.txtReposted);
            repostedButton = (ImageButton)itemView.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout)itemView.findViewById(R.id.linear_layout_reposted);
        }

        /**
         * Opening and closing the asset is an existence probe. If it fails with
         * FileNotFoundException or any other IOException, the Raleway Regular asset is used
         * instead, so only title and body get the custom font.
         */
        public void loadFont(Context mContext, String path) {
            String cur_path = path;

            try {
                mContext.getAssets().open(path).close();
                Log.d("IOUtilities", "assetExists success: " + path);
            } catch (FileNotFoundException e) {
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
                cur_path = "fonts/Raleway/Raleway-Regular.ttf";
            } catch (IOException e) {
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
                cur_path = "fonts/Raleway/Raleway-Regular.ttf";
            }

            // A new Typeface is created from assets on every bind, because loadFont is called from
            // bind.
            typeface = Typeface.createFromAsset(mContext.getAssets(), cur_path);
            title.setTypeface(typeface);
            body.setTypeface(typeface);
        }

        public void bind(final Listing listing) {
            // fit() waits until profileImage has been measured and then scales the image to its
            // size. centerCrop fills that size and trims the overflow, and the placeholder also
            // stands in after an error.
            com.squareup.picasso.Picasso.get().load(listing.getOwner().getPhoto()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(profileImage);
            // The model text is stored HTML-escaped, so it is unescaped before display; for
            // example, "&amp;" shows as "&".
            username.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getOwner().getUsername()));
            timeStamp.setText(listing.getTimestamp());
            title.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getTitle()));
            body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getBody()));
            caption.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getCaption()));
            postId.setText(String.valueOf(String.valueOf(listing.getPostId())));
            // Timestamps always use Roboto Light, separately from the per-post font that loadFont
            // applies to title and body.
            timeStamp.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/Roboto-Light.ttf"));
            likesCount.setText(listing.getLikesCount());
            commentsCount.setText(listing.getCommentsCount());

            // The repost count decides whether both the repost button and its count are shown, see
            // bindRepostCount.
            bindRepostCount(listing.getRepostsCount());

            imageRoot.setBackgroundColor(listing.getBgColor());
            title.setTextColor(listing.getTextColor());
            body.setTextColor(listing.getTextColor());
            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // textAlign is used directly as a Gravity value for the image root, the inner text
            // block, the title and the body, so all four follow the same alignment.
            lparams.gravity = listing.getTextAlign();
            imageRoot.setLayoutParams(lparams);
            FrameLayout.LayoutParams lparamsInner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparamsInner.gravity = listing.getTextAlign();
            innerLayout.setBackgroundColor(listing.getTextBgColor());
            innerLayout.setLayoutParams(lparamsInner);
            LinearLayout.LayoutParams lparamsLinear = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lparamsLinear.gravity = listing.getTextAlign();
            title.setLayoutParams(lparamsLinear);
            body.setGravity(listing.getTextAlign());

            // Runs before the text sizes below, but typeface and size are independent settings, so
            // the order between them does not matter.
            loadFont(context, listing.getTextFont());
            // the title is drawn 7sp larger than the body
            int NEW_LENGTH = 7+listing.getTextSize();
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, NEW_LENGTH);
            // textSize is a size in sp, e.g. a textSize of 14 gives a 14sp body and a 21sp title.
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, listing.getTextSize());

            // The tag stores the background URL on the view, and imageTag keeps a copy of it for
            // this holder.
            textureImage.setTag(listing.getBackgroundImageUrl());
            imageTag = (String) textureImage.getTag();

            // Posting defers this until after layout, when card.getWidth() is measured. The frame
            // then becomes at least as tall as the card is wide, for example 1080px wide gives a
            // minimum height of 1080px.
            this.imageFrame.post(new Runnable() {
                @Override
                public void run() {
                    imageFrame.setMinimumHeight(card.getWidth());
                    imageFrame.postInvalidate();
                }
            });

            // Cancelling the previous request stops a slow load for the post this holder showed
            // before recycling from painting over the new post's background.
            if (backgroundTarget != null) {
                com.squareup.picasso.Picasso.get().cancelRequest(backgroundTarget);
            }
            // On success the bitmap becomes the image root's background. Failure and prepare are
            // no-ops, so on failure the previous background (the color set above) stays.
            backgroundTarget = new com.squareup.picasso.Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(),bitmap));
                }

                @Override
                public void onBitmapFailed(Exception errorException, Drawable errorDrawable) { }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }
            };

            com.squareup.picasso.Picasso.get().load(listing.getBackgroundImageUrl()).placeholder(R.color.placeholder_color).error(R.color.placeholder_color).into(backgroundTarget);

            // The same extra characters are passed to both helpers below.
            char[] extraChars={'_', '.'};
            if(context!=null) {
                linkHelper = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {
                    @Override
                    public void onHashTagClicked(String hashTag) {
                        // The first character chooses the action: '#' opens HashTagActivity with
                        // every '#' removed, '@' opens the profile of the name with every '@'
                        // removed, and anything else is passed whole as a profile name.
                        // substring(0,1) needs a non-empty tag.
                        if (hashTag.substring(0,1).equals("#")){
                            Intent intent = new Intent(context, HashTagActivity.class);
                            intent.putExtra("hashtag", hashTag.replace("#",""));
                            context.startActivity(intent);
                        }
                        else if (hashTag.substring(0,1).equals("@")){
                            if (hashTag != null) {
                                int[] screenPos = new int[2];
                                // The screen position is the card's top edge and its horizontal
                                // middle. For example, a card at x=0 that is 1080px wide gives
                                // x=540, which is passed to openProfile.
                                itemRoot.getLocationOnScreen(screenPos);
                                screenPos[0] += itemRoot.getWidth()/2;
                                OtherUserProfile.openProfile(screenPos, activity, hashTag.replace("@",""));
                                activity.overridePendingTransition(0, 0);
                            }
                        } else {
                            int[] screenPos = new int[2];
                            itemRoot.getLocationOnScreen(screenPos);
                            screenPos[0] += itemRoot.getWidth()/2;

                            OtherUserProfile.openProfile(screenPos, activity, hashTag);
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                },context.getResources().getColor(R.color.text_color_link),extraChars);
                linkHelper.attachTo(caption);
            }

            // Both branches set the icon and its tag because holders are recycled. The tag mirrors
            // the drawable shown, and status 1 alone means liked.
            if (listing.getLikeStatus() == 1){
                likeButton.setImageResource(R.mipmap.ic_heart_red);
                likeButton.setTag(R.mipmap.ic_heart_red);
            } else {
                likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                likeButton.setTag(R.mipmap.ic_action_heart_outline);
            }

            // This line is set even for posts that are not reposts; the row is hidden below when
            // repostedByUsername is empty.
            repostedText.setText(listing.getRepostedByUsername()+" reposted");

            if(context!=null) {
                highlightHelper = BoldHashTagHelper.LinkifierFactory.create(context.getResources().getColor(R.color.text_color_highlight), new BoldHashTagHelper.LinkCallback() {
                    @Override
                    public void onHashTagClicked(String hashTag) {
                        if (hashTag.substring(0,1).equals("#")){
                            Intent intent = new Intent(context, HashTagActivity.class);
                            intent.putExtra("hashtag", hashTag.replace("#",""));
                            context.startActivity(intent);
                        }
                        else if (hashTag.substring(0,1).equals("@")){
                            if (hashTag != null) {
                                int[] screenPos = new int[2];
                                itemRoot.getLocationOnScreen(screenPos);
                                screenPos[0] += itemRoot.getWidth()/2;
                                OtherUserProfile.openProfile(screenPos, activity, hashTag.replace("@",""));
                            }
                        } else {
                            int[] screenPos = new int[2];
                            itemRoot.getLocationOnScreen(screenPos);
                            screenPos[0] += itemRoot.getWidth()/2;

                            OtherUserProfile.openProfile(screenPos, activity, hashTag);
                        }
                        // Here the transition override runs after every branch, including the '#'
                        // hashtag case, unlike in the caption helper above.
                        activity.overridePendingTransition(0, 0);
                    }
                },context.getResources().getColor(R.color.text_color_highlight),extraChars);
                highlightHelper.attachTo(repostedText);
            }

            // An empty repostedByUsername means the post is not a repost, so the whole reposted row is
            // hidden. Both branches set visibility because holders are recycled.
            if (listing.getRepostedByUsername().equals("")){
                repostedButton.setVisibility(View.GONE);
                repostedText.setVisibility(View.GONE);
                repostedLayout.setVisibility(View.GONE);
            } else {
                repostedButton.setVisibility(View.VISIBLE);
                repostedText.setVisibility(View.VISIBLE);
                repostedLayout.setVisibility(View.VISIBLE);
            }

            // The literal text "none" marks an absent title, body or caption, and that view is
            // hidden. Every other value, including empty text, stays visible.
            if (!listing.getTitle().equals("none")){
                title.setVisibility(View.VISIBLE);
            }
            else {
                title.setVisibility(View.GONE);
            }

            if (!listing.getBody().equals("none")){
                body.setVisibility(View.VISIBLE);
            }
            else {
                body.setVisibility(View.GONE);
            }

            if (!listing.getCaption().equals("none")){
                caption.setVisibility(View.VISIBLE);
            }
            else {
                caption.setVisibility(View.GONE);
            }
        }

        /**
         * Hides the repost button and count for null, empty, the text "null" or a value that
         * parses as 0. Any other value goes through parseInt, so it must be a valid int. For
         * example, "3" shows both views with the text "3".
         */
        public void bindRepostCount(String rpc) {
            if (rpc == null || rpc.isEmpty() || rpc.equals("null") || Integer.parseInt(rpc) == 0) {
                repostButton.setVisibility(View.GONE);
                repostCount.setVisibility(View.GONE);
            } else {
                repostButton.setVisibility(View.VISIBLE);
                repostCount.setVisibility(View.VISIBLE);
                repostCount.setText(rpc);
            }
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        protected LoadingViewHolder() {
            super(null);
        }

        public void bind() {
        }
    }
}
