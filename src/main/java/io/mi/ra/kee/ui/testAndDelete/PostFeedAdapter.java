/*
 * Feeds a RecyclerView with posts and, when ads are off, with banner slots. Each post is drawn by
 * PostViewHolder from a Post whose getters carry layout data: colors, gravity, font, like count
 * and like state. getItemViewType picks banner or post per position, onCreateViewHolder inflates
 * the matching layout and wires click handlers once, and onBindViewHolder fills it in. Clicks that
 * need a screen, such as comments, share, profile or counts, go to the PostActionListener. Likes,
 * unlikes and audio go to the PostFeedFragment2, and the shared items list is changed in place
 * before the row is refreshed.
 */
package io.mi.ra.kee.ui.testAndDelete;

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
import android.text.TextUtils;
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

import app.model.Post;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DesignBannerActivity;
import io.mi.ra.kee.ui.activity.ExploreActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PostFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept for the holders and cast by them to Activity and, for banners, to ExploreActivity, so
     * it has to be such an activity.
     */
    public Context context;
    /**
     * getItemId forwards every call to this adapter.
     */
    RecyclerView.Adapter delegateAdapter;
    /**
     * When false, ad-slot positions are drawn as banners (view type 0); when true they are drawn
     * as posts.
     */
    private boolean showAds = false;
    private PostActionListener listener;
    /**
     * Replaced in the constructor by the caller's own list reference, so the caller and this
     * adapter share one list.
     */
    private List<Post> items = new ArrayList<>();
    /**
     * Receives like, unlike and audio actions; its methods are called directly, not through the
     * listener.
     */
    private PostFeedFragment2 actionHandler;

    /**
     * Stores the list without copying it, and unboxes showAds, so a null Boolean would throw here.
     */
    public PostFeedAdapter(Context context, List<Post> items, PostFeedFragment2 postFeedFragment2, String str, Boolean showAds) {
        this.items = items;
        this.context = context;
        this.actionHandler = postFeedFragment2;
        this.showAds = showAds;

    }

    @Override
    public long getItemId(int position) {
        return delegateAdapter.getItemId(position);
    }

    private boolean isAdSlot(int position) {
        // True for positions 4, 8, 12 and so on; position 0 is excluded even though 0 % 4 is 0.
        return (position % 4) == 0 && position != 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (isAdSlot(position) && !showAds) {
            return 0;
        }
        if (isAdSlot(position) && showAds) {
            return 1;
        }

        return 1;
    }

    public void setListener(PostActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the banner layout; all other types inflate the post item layout and
        // attach click handlers once here, so rebinding never adds them again.
        switch (viewType) {
            case 0:
                View bannerV = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main, parent, false);
                return new BannerViewHolder(bannerV, context);
            case 1:
                View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_editor_choice, parent, false);
                final PostViewHolder holder2 = new PostViewHolder(root, context);
                bindClickListeners(root, holder2);
                return holder2;
            case 2:
                View item_v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_editor_choice, parent, false);
                final PostViewHolder holder1 = new PostViewHolder(item_v, context);
                bindClickListeners(item_v, holder1);
                return holder1;

            default:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_editor_choice, parent, false);
                final PostViewHolder holder3 = new PostViewHolder(v, context);
                bindClickListeners(v, holder3);
                return holder3;


        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A banner row only asks the activity to load its banner, and the post stored at that
        // index is not shown in this row.
        if (holder instanceof BannerViewHolder) {
            BannerViewHolder adsViewHolder = (BannerViewHolder) holder;
            adsViewHolder.refresh();
            return;
        }
        final PostViewHolder postViewHolder = (PostViewHolder) holder;
        // The adapter position is used directly as the list index, since banner rows take up slots
        // in the same range as posts.
        Post item = items.get(position);
        postViewHolder.bindPost(item);
    }


    /**
     * Each handler reads holder.getAdapterPosition() at click time, not at creation, so it acts on
     * whatever post the recycled holder shows now. setListener must have been called before the
     * comment, repost, more, share, profile and count views are clicked.
     */
    private void bindClickListeners(final View root, final PostViewHolder holder) {
        holder.btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getColor is passed as the item id, alongside the owner's username and the value
                // from getImageUrl.
                listener.onCommentsClick(root, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getUsername(), items.get(holder.getAdapterPosition()).getImageUrl());
            }
        });
        holder.btnRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostCountClick(root);
            }
        });
        holder.txtComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentsClick(root, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getUsername(), items.get(holder.getAdapterPosition()).getImageUrl());
            }
        });
        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the post's getColor value, the owner's id and the current position to the
                // listener.
                listener.onMoreClick(v, items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getId(), holder.getAdapterPosition());
            }
        });
        holder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareClick(items.get(holder.getAdapterPosition()).getColor(), root);
            }
        });
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image only ever likes: when getPosition() is 0 it sends likePost,
                // bumps the count and sets the flag to 1; an already liked post is left unchanged.
                int currentPosition = holder.getAdapterPosition();
                String likes_count = items.get(currentPosition).getFontName();
                if (actionHandler instanceof PostFeedFragment2) {
                    Log.d("onlike_vimageroot", "onlike_vimageroot");
                    if (items.get(currentPosition).getPosition() == 0) {
                        actionHandler.likePost(items.get(currentPosition).getColor());
                        // The count is raised only when the whole text is digits, so "12" becomes
                        // "13", while text such as "1.2k" is kept as it is.
                        if (likes_count.matches("[0-9]+") && likes_count.length() > 0) {
                            items.get(currentPosition).setFontName(String.valueOf(Integer.parseInt(likes_count) + 1));
                        }
                        holder.btnLike.setTag(R.mipmap.ic_heart_red);
                        items.get(currentPosition).setPosition(1);
                    }
                }
                // RecyclerView passes the payload to the default three-argument onBindViewHolder,
                // which rebinds the row in full, so txtLike shows the new count from getFontName.
                notifyItemChanged(currentPosition, "action_like_image_button");
            }
        });
        holder.btnAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = holder.getAdapterPosition();
                // Guards against NO_POSITION (-1) and stale indexes before reading the post; the
                // other handlers don't check this.
                if (currentPosition >= 0 && currentPosition < items.size()) {
                    // Sends the post's getGuid, getTitle and getContent text plus its getColor
                    // value as the id for audio playback.
                    actionHandler.playAudioPost(items.get(currentPosition).getGuid(), items.get(currentPosition).getTitle(), items.get(currentPosition).getContent(), items.get(currentPosition).getColor());
                }
            }
        });

        holder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = holder.getAdapterPosition();
                String likes_count = items.get(currentPosition).getFontName();
                if (actionHandler instanceof PostFeedFragment2) {
                    // Toggles on the flag from getPosition(): 0 likes and adds one, any other
                    // value unlikes and takes one off. For example, "5" with flag 1 becomes "4"
                    // with flag 0.
                    if (items.get(currentPosition).getPosition() == 0) {
                        actionHandler.likePost(items.get(currentPosition).getColor());
                        if (likes_count.matches("[0-9]+") && likes_count.length() > 0) {
                            items.get(currentPosition).setFontName(String.valueOf(Integer.parseInt(likes_count) + 1));
                        }
                        // The tag records which heart resource the button should show; bindPost
                        // doesn't read it.
                        holder.btnLike.setTag(R.mipmap.ic_heart_red);
                        items.get(currentPosition).setPosition(1);
                    } else {
                        // Unlike also passes the owner's user id, which the like call doesn't.
                        actionHandler.unlikePost(items.get(currentPosition).getOwner().getUserId(), items.get(currentPosition).getColor());
                        if (likes_count.matches("[0-9]+") && likes_count.length() > 0) {
                            items.get(currentPosition).setFontName(String.valueOf(Integer.parseInt(likes_count) - 1));
                        }
                        holder.btnLike.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(currentPosition).setPosition(0);

                    }
                }
                notifyItemChanged(currentPosition, "action_like_button_button");
            }
        });
        holder.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClick(root);
            }
        });
        holder.txtLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikesCountClick(root);
            }


        });
        holder.txtRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostCountClick(root);
            }
        });


    }

    public void addItems(List<Post> postItems) {
        // Taken before addAll so the inserted range starts at the old end; 10 items plus 5 new
        // ones notifies positions 10 to 14.
        int sizeInit = getItemCount();
        items.addAll(postItems);
        notifyItemRangeInserted(sizeInit, postItems.size());
    }

    public void clearItems() {
        // Clears the shared list itself, so the caller's list is emptied too.
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Matches on getColor, which this adapter uses as the post id throughout; gives the first
     * match, or null when none matches.
     */
    public Post findPostById(int postId) {
        for (Post post : items) {
            if (post.getColor() == postId) {
                return post;
            }
        }
        return null;
    }

    /**
     * Neither this nor removeItemById notifies RecyclerView, so the caller has to send a notify
     * call afterwards to keep the rows in step.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    public void removeItemById(int position) {
        // Removes every post whose getColor equals the argument, not a position.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == position) {
                items.remove(i);
                // Stepping back after a removal re-checks the post that shifted into index i; for
                // ids [7, 7, 3] and argument 7, both 7s go.
                i--;
            }
        }
    }

    public void updateLikeCount(int position, String likeCount) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == position) {
                // Writes the given text into the imageUrl field of each post whose getColor
                // matches; it doesn't touch getFontName, which txtLike shows.
                items.get(i).setImageUrl(String.valueOf(likeCount));
            }
        }
    }

    /**
     * Sets the like-count text and the 0/1 like flag on every post whose getColor matches, with no
     * refresh; the new values appear on the next bind.
     */
    public void updateLikeState(int position, String likeCount, int like) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == position) {
                items.get(i).setFontName(String.valueOf(likeCount));
                items.get(i).setPosition(like);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Implemented outside this adapter and given through setListener; each method receives the
     * item's root view so the caller can place or animate from it.
     */
    public interface PostActionListener {
        void onCommentsClick(View view, final int position, final int itemId, String username, String imageUrl);

        void onMoreClick(View view, final int itemId, int userId, final int position);

        void onShareClick(final int itemId, View view);

        void onProfileClick(View view);

        void onLikesCountClick(View view);

        void onRepostCountClick(View view);
    }

    /**
     * Holds the views of one post row and draws a Post into them; it also owns the Picasso target
     * for the background image, which moves from post to post as the holder is recycled.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView title;
        public TextView body;
        public ImageButton btnComments;
        public ImageButton btnMore;
        public ImageButton btnLike;
        public ImageButton btnAudio;
        public RelativeLayout topFeed;
        public ImageView profileImage;
        public ImageView ivLike;
        public FrameLayout imageRoot;
        public TextView timeStamp;
        public LinearLayout layoutInner;
        public View vBgLike;
        public CardView cardView;
        LinearLayout layoutUnsplash;
        FrameLayout vFrameLayout;
        TextView caption, postId;
        TextView txtComments;
        TextView txtLike;
        TextView txtUnsplash;
        Context context;
        Typeface typeface;
        private View itemView;
        private Activity activity;
        private ImageButton btnRepost;
        private ImageButton btnShare;
        private TextView txtRepost;
        /**
         * Kept in a field because Picasso holds Targets only weakly, and reused so the previous
         * load can be cancelled when the holder is rebound.
         */
        private Target picassoTarget;
        /**
         * Built again on every bind and applied to the caption.
         */
        private ClickableTextHelper linkifier;


        public PostViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            // The cast means the holder can only be built with an Activity context; the activity
            // is used to start OtherUserProfile and set its transition.
            this.activity = ((Activity) context);
            this.itemView = itemView;

            this.btnComments = itemView.findViewById(R.id.btnComments);
            this.btnMore = itemView.findViewById(R.id.btnMore);
            this.btnLike = itemView.findViewById(R.id.btnLike);
            this.layoutUnsplash = itemView.findViewById(R.id.layout_unsplash);
            this.txtUnsplash = itemView.findViewById(R.id.txtUnsplash);
            this.btnAudio = itemView.findViewById(R.id.btnAudio);
            this.topFeed = itemView.findViewById(R.id.top_feed);
            this.cardView = itemView.findViewById(R.id.cv);
            this.profileImage = itemView.findViewById(R.id.profile_image);
            this.vBgLike = itemView.findViewById(R.id.vBgLike);
            this.ivLike = itemView.findViewById(R.id.ivLike);
            this.username = itemView.findViewById(R.id.username);
            this.title = itemView.findViewById(R.id.title);
            this.body = itemView.findViewById(R.id.body);
            this.imageRoot = itemView.findViewById(R.id.ImageRoot);
            RelativeLayout relativeLayout = itemView.findViewById(R.id.RelativeLayout);
            TextView usernameId = itemView.findViewById(R.id.user_id);
            this.caption = itemView.findViewById(R.id.caption);
            this.postId = itemView.findViewById(R.id.post_id);
            this.timeStamp = itemView.findViewById(R.id.time_stamp);
            this.txtComments = itemView.findViewById(R.id.txtComments);
            this.txtLike = itemView.findViewById(R.id.txtLike);
            this.vFrameLayout = itemView.findViewById(R.id.vFrameLayout);
            ImageView textureImage = itemView.findViewById(R.id.textureImage);
            this.layoutInner = itemView.findViewById(R.id.linearLayoutInner);

            this.txtRepost = itemView.findViewById(R.id.txtRepost);

            this.btnRepost = itemView.findViewById(R.id.btnRepost);
            this.btnShare = itemView.findViewById(R.id.btnShare);

        }

        /**
         * Opening and closing the asset only tests that it exists; any IOException, including a
         * missing font path, falls back to the Raleway regular asset. The font applies to title
         * and body only, not to the caption.
         */
        public void setFontFromAsset(Context context, String str) {
            try {
                context.getAssets().open(str).close();
            } catch (IOException unused) {
                str = "fonts/Raleway/Raleway-Regular.ttf";
            }
            this.typeface = Typeface.createFromAsset(context.getAssets(), str);
            this.title.setTypeface(this.typeface);
            this.body.setTypeface(this.typeface);
        }

        /**
         * Sets every view each time, including visibility, because the holder may still show a
         * previous post. The avatar loads first, then the texts, colors, gravity, fonts and links,
         * then the background image and its attribution.
         */
        public void bindPost(Post post) {
            final String imageUrl = post.getOwner().getAvatarUrl();
            {
                // The placeholder shows while loading and also on error; fit and centerCrop scale
                // the avatar to the ImageView's laid-out size.
                RequestCreator load = Picasso.get().load(imageUrl);
                load.placeholder(R.mipmap.placeholder);
                load.error(R.mipmap.placeholder);
                load.fit();
                load.centerCrop();
                load.into(this.profileImage);
            }
            // Posted to run after layout, when cardView has a width, so the frame is at least as
            // tall as the card is wide; a card 1080 px wide gives a frame of at least 1080 px.
            this.vFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    PostViewHolder.this.vFrameLayout.setMinimumHeight(PostViewHolder.this.cardView.getWidth());
                    PostViewHolder.this.vFrameLayout.postInvalidate();
                }
            });
            this.username.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getOwner().getUsername()));
            // Only the exact text "true" from getSummary marks the post as sponsored; anything
            // else clears the label left by a recycled row.
            if (post.getSummary().equals("true")) {
                this.timeStamp.setText("sponsored");
            } else {
                this.timeStamp.setText("");
            }
            this.title.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getGuid())));
            this.body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getTitle())));
            this.caption.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getContent())));
            this.postId.setText(String.valueOf(String.valueOf(post.getColor())));
            this.txtLike.setText(post.getFontName());
            int i2 = Integer.valueOf(post.getCommentsCount());
            // A negative comment count shows as "0".
            if (i2 < 0) {
                this.txtComments.setText("0");
            } else {
                this.txtComments.setText(String.valueOf(i2));
            }

            updateRepostCount(post.getPreview());
            // The post's getLikes value is the image background color, getTimestamp the title and
            // body text color, and getViews the inner layout's background.
            this.imageRoot.setBackgroundColor(post.getLikes());
            this.title.setTextColor(post.getTimestamp());
            this.body.setTextColor(post.getTimestamp());
            // The post's gravity value is applied to the image root, the inner layout, the title and the body.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = post.getShares();
            this.imageRoot.setLayoutParams(layoutParams);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = post.getShares();
            this.layoutInner.setBackgroundColor(post.getViews());
            this.layoutInner.setLayoutParams(layoutParams2);
            this.body.setGravity(post.getShares());
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams3.gravity = post.getShares();
            this.title.setLayoutParams(layoutParams3);
            if (this.context != null) {
                setFontFromAsset(this.context, post.getText());
            }
            // The title is always 7 sp larger than the body, e.g. a font index of 14 gives a 21 sp
            // title over a 14 sp body.
            int fontSize = post.getFontIndex() + 7;
            this.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            this.body.setTextSize(TypedValue.COMPLEX_UNIT_SP, post.getFontIndex());
            // Link handling: "#tag" opens HashTagActivity with every '#' removed; "@name" or any
            // other link text opens OtherUserProfile, with '@' removed where present. The trailing
            // arguments pass '_' and '.' to the helper.
            this.linkifier = ClickableTextHelper.Companion.create(context.getResources().getColor(R.color.text_color_link), new ClickableTextHelper.LinkClickListener() {
                @Override
                public void onLinkClick(String linkText) {
                    if (linkText.substring(0, 1).equals("#")) {
                        Intent intent = new Intent(context, HashTagActivity.class);
                        intent.putExtra("hashtag", linkText.replace("#", ""));
                        context.startActivity(intent);
                    } else if (linkText.substring(0, 1).equals("@")) {
                        if (linkText == null) {
                            return;
                        }
                        int[] location = new int[2];
                        // The profile opens from the item's horizontal center; an item at x = 40
                        // px that is 1000 px wide gives x = 540 px, and y stays at the item's top.
                        itemView.getLocationOnScreen(location);
                        int x = location[0];
                        // Add half the width of the view to the x co-ordinate
                        x = x + (itemView.getWidth() / 2);
                        location[0] = x;
                        OtherUserProfile.start(location, activity, linkText.replace("@", ""));
                        // Passing 0, 0 turns off the default activity transition animation.
                        activity.overridePendingTransition(0, 0);
                    } else {
                        int[] location = new int[2];
                        itemView.getLocationOnScreen(location);
                        int x = location[0];
                        // Add half the width of the view to the x co-ordinate
                        x = x + (itemView.getWidth() / 2);
                        location[0] = x;
                        OtherUserProfile.start(location, activity, linkText);
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(R.color.text_color_link), '_', '.');
            linkifier.applyTo(caption);
            // Cancels the load started for the post this holder showed before, so a late bitmap
            // can't paint over the new post's background.
            if (picassoTarget != null) Picasso.get().cancelRequest(picassoTarget);
            picassoTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Only a loaded bitmap changes the background; on failure the color set from
                    // getLikes stays.
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }
            };

            if (post.getAuthor() != null && !post.getAuthor().getUrl().isEmpty() && post.getAuthor().getUrl() != null) {
                if (!post.getAuthor().getUrl().isEmpty()) {
                    Picasso.get().load(post.getAuthor().getUrl().replace("\\", "")).placeholder(R.color.placeholder_color).error(R.color.placeholder_color).into(picassoTarget);
                    post.setCaption(post.getAuthor().getUrl().replace("\\", ""));
                }
                // The credit text depends on which word the image URL contains, checked in this
                // order: "unsplash", then "pexels", then "s3". A URL with none of them leaves
                // txtUnsplash showing the text of an earlier bind.
                if (post.getCaption().contains("unsplash")) {
                    // Author name and full name are HTML-encoded before going into the markup, so
                    // characters such as '<' or '"' in them can't break the link tags.
                    txtUnsplash.setText(Html.fromHtml("<b>Photo by <a href=\"" + "https://unsplash.com/@" + TextUtils.htmlEncode(String.valueOf(post.getAuthor().getName())) + context.getResources().getString(R.string.utm_link) + "\">" + TextUtils.htmlEncode(String.valueOf(post.getAuthor().getFullName())) + "</a>  on <a href=\"" + context.getResources().getString(R.string.unsplash_link) + "\">Unsplash</a> </b>"));

                } else if (post.getCaption().contains("pexels")) {
                    txtUnsplash.setText(Html.fromHtml("<b>Photo by <a href=\"" + TextUtils.htmlEncode(String.valueOf(post.getAuthor().getName())) + context.getResources().getString(R.string.utm_link) + "\">" + TextUtils.htmlEncode(String.valueOf(post.getAuthor().getFullName())) + "</a>  on <a href=\"" + context.getResources().getString(R.string.pexels_link) + "\">Pexels</a> </b>"));
                } else if (post.getCaption().contains("s3")) {
                    SpannableString ss = new SpannableString("Photo created by AI");
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(context, DesignBannerActivity.class);
                            context.startActivity(intent);
                        }
                    };
                    // 19 is the length of "Photo created by AI", so the whole sentence is the
                    // clickable span that opens DesignBannerActivity.
                    ss.setSpan(clickableSpan, 0, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    txtUnsplash.setText(ss);
                    txtUnsplash.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            // The attribution row is hidden when there is no author or its URL is empty, and shown
            // as clickable links otherwise.
            if (post.getAuthor() == null || post.getAuthor().getUrl().equals("")) {
                txtUnsplash.setVisibility(View.GONE);
                layoutUnsplash.setVisibility(View.GONE);
            } else {
                txtUnsplash.setVisibility(View.VISIBLE);
                layoutUnsplash.setVisibility(View.VISIBLE);
                txtUnsplash.setClickable(true);
                txtUnsplash.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // The literal "none" hides the title; the same rule hides body and caption below.
            if (!post.getGuid().equals("none")) {
                this.title.setVisibility(View.VISIBLE);
            } else {
                this.title.setVisibility(View.GONE);
            }
            if (!post.getTitle().equals("none")) {
                this.body.setVisibility(View.VISIBLE);
            } else {
                this.body.setVisibility(View.GONE);
            }
            if (!post.getContent().equals("none")) {
                this.caption.setVisibility(View.VISIBLE);
            } else {
                this.caption.setVisibility(View.GONE);
            }
        }

        public void updateRepostCount(String count) {
            // Checks run in this order so parseInt never sees null, "" or "null"; "0" hides the
            // repost views and "3" shows them with "3". Other non-numeric text would throw from
            // parseInt.
            if (count == null || count.isEmpty() || count.equals("null") || (Integer.parseInt(count) == 0)) {
                this.btnRepost.setVisibility(View.GONE);
                this.txtRepost.setVisibility(View.GONE);
            } else {
                this.btnRepost.setVisibility(View.VISIBLE);
                this.txtRepost.setVisibility(View.VISIBLE);
                this.txtRepost.setText(count);

            }
        }


    }

    /**
     * Used for ad slots when ads are off; it keeps no views of its own, and its context parameter
     * isn't stored.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {
        public BannerViewHolder(View v, Context context) {
            super(v);

        }

        /**
         * Casts the adapter's context, so banner rows work only inside an ExploreActivity; each
         * bind calls loadBanner again.
         */
        public void refresh() {
            ((ExploreActivity) context).loadBanner();
        }
    }
}
