/*
 * Renders a list of Post objects as explore feed cards in a RecyclerView, putting a banner at rows
 * 4, 8, 12 and so on when showBanner is false. onCreateViewHolder builds a FeedViewHolder and
 * wires its click handlers once; onBindViewHolder then fills the card from the Post at that
 * position, or asks the hosting ExploreActivity to load a banner. Clicks go either to the
 * ExploreClickListener set through setListener or to the PostFeedFragment3 given to the
 * constructor, and like clicks change the Post's like flag and count text in place before
 * notifyItemChanged redraws the row. The adapter keeps the list passed in, so the caller and the
 * lookup, removal and update methods all work on the same Post objects.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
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

import app.model.Post;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DesignBannerActivity;
import io.mi.ra.kee.ui.activity.ExploreActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to build holders and read by BannerViewHolder, which casts it to ExploreActivity, so
     * banner rows only bind when the adapter runs inside that activity.
     */
    public Context context;
    RecyclerView.Adapter delegateAdapter;
    /**
     * Read only by getItemViewType; banner rows appear only while this is false.
     */
    private boolean showBanner = false;
    /**
     * Replaced by the constructor with the caller's list; getItemCount and every position lookup
     * index into it, banner rows included.
     */
    private List<Post> items = new ArrayList<>();
    /**
     * Set only by setListener, which has to run before the first click on a card control that
     * reports to it.
     */
    private ExploreClickListener listener;
    /**
     * Receives the like, unlike and audio calls; the like handlers skip their server call and
     * count change when this is null.
     */
    private PostFeedFragment3 actionListener;

    /**
     * True for positions 4, 8, 12 and so on; position 0 is a multiple of four but excluded, so the
     * list never starts with a banner.
     */
    private boolean isAdPosition(int position) {
        return position % 4 == 0 && position != 0;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is a banner and 1 a post card. With showBanner false, position 8 gives 0 and
        // position 9 gives 1; a banner row takes the index of the Post stored there, and that Post
        // is not drawn.
        if (isAdPosition(position) && !this.showBanner && isAdPosition(position)) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        RecyclerView.ViewHolder holder;
        // Banner rows inflate the activity_main layout; card rows inflate
        // item_explore_editor_choice and get their click handlers here, once per holder, rather
        // than on every bind.
        if (viewType == 0) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_main, parent, false);
            return new BannerViewHolder(itemView, this.context);
        } else if (viewType != 1) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_editor_choice, parent, false);
            holder = new FeedViewHolder(itemView, this.context);
            bindClickListeners(itemView, (FeedViewHolder) holder);
            return holder;
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_editor_choice, parent, false);
            holder = new FeedViewHolder(itemView, this.context);
            bindClickListeners(itemView, (FeedViewHolder) holder);
            return holder;
        }
    }

    /**
     * Every handler reads holder.getAdapterPosition() when clicked, so it follows the row after
     * moves without a rebind. That call returns -1 while the row is being removed. Every handler
     * that indexes items skips that position first.
     */
    private void bindClickListeners(final View itemView, final FeedViewHolder holder) {
        // The comments button reports onLikeClick with the row position, the post key from
        // getColor, the owner's username and the post hint.
        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                ExploreAdapter.this.listener.onLikeClick(itemView, holder.getAdapterPosition(), ((Post) ExploreAdapter.this.items.get(holder.getAdapterPosition())).getColor(), ((Post) ExploreAdapter.this.items.get(holder.getAdapterPosition())).getOwner().getUsername(), ((Post) ExploreAdapter.this.items.get(holder.getAdapterPosition())).getHint());
            }
        });
        // The repost button hands over only the row view, so it reads no position and needs no
        // check.
        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExploreAdapter.this.listener.onRepostCountClick(itemView);
            }
        });
        // Same call as the comments button, so tapping the count text and tapping the icon act
        // alike.
        holder.commentsCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                ExploreAdapter.this.listener.onLikeClick(itemView, holder.getAdapterPosition(), ((Post) ExploreAdapter.this.items.get(holder.getAdapterPosition())).getColor(), ((Post) ExploreAdapter.this.items.get(holder.getAdapterPosition())).getOwner().getUsername(), ((Post) ExploreAdapter.this.items.get(holder.getAdapterPosition())).getHint());
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // onMoreClick gets the clicked button as its view, plus the owner's numeric user
                // id rather than the username.
                ExploreAdapter.this.listener.onMoreClick(v, ((Post) ExploreAdapter.this.items.get(holder.getAdapterPosition())).getColor(), ((Post) ExploreAdapter.this.items.get(holder.getAdapterPosition())).getOwner().getUserId(), holder.getAdapterPosition());
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // The share button reports onCommentsClick with the post key and the row view.
                ExploreAdapter.this.listener.onCommentsClick(((Post) ExploreAdapter.this.items.get(holder.getAdapterPosition())).getColor(), itemView);
            }
        });
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // getFontName holds the like count as text; it is read before the liked flag
                // changes.
                String count = ((Post) ExploreAdapter.this.items.get(position)).getFontName();
                // The field is declared as PostFeedFragment3, so this check only filters out a
                // null action listener.
                if (ExploreAdapter.this.actionListener instanceof PostFeedFragment3) {
                    Log.d("onlike_vimageroot", "onlike_vimageroot");
                    // Tapping the image only likes, it never removes a like
                    if (((Post) ExploreAdapter.this.items.get(position)).getPosition() == 0) {
                        // getPosition acts as the liked flag, 0 for not liked and 1 for liked;
                        // only an unliked post sends likePost with the post key.
                        ExploreAdapter.this.actionListener.likePost(((Post) ExploreAdapter.this.items.get(position)).getColor());
                        // Only a plain digit string is adjusted: "12" becomes "13", while a
                        // formatted count such as "1.2k" stays as it is. A digit string above
                        // 2147483647 makes parseInt throw NumberFormatException.
                        if (count.matches("[0-9]+") && count.length() > 0) {
                            int likeValue = Integer.parseInt(count) + 1;
                            ((Post) ExploreAdapter.this.items.get(position)).setFontName(String.valueOf(likeValue));
                        }
                        holder.likeButton.setTag(Integer.valueOf(R.mipmap.ic_heart_red));
                        ((Post) ExploreAdapter.this.items.get(position)).setPosition(1);
                    }
                }
                // Runs even when the post was already liked. The adapter overrides only the
                // two-argument onBindViewHolder, so this payload leads to a full bind, which
                // redraws the new count.
                ExploreAdapter.this.notifyItemChanged(position, "action_like_image_button");
            }
        });
        holder.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Checks bounds rather than NO_POSITION, so -1 or a position past a shrunk list is
                // ignored. The three strings passed are the raw title, body and caption that bind
                // shows after unescaping.
                if (position >= 0 && position < ExploreAdapter.this.items.size()) {
                    ExploreAdapter.this.actionListener.playAudio(((Post) ExploreAdapter.this.items.get(position)).getGuid(), ((Post) ExploreAdapter.this.items.get(position)).getTitle(), ((Post) ExploreAdapter.this.items.get(position)).getContent(), ((Post) ExploreAdapter.this.items.get(position)).getColor());
                }
            }
        });
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                String count = ((Post) ExploreAdapter.this.items.get(position)).getFontName();
                if (ExploreAdapter.this.actionListener instanceof PostFeedFragment3) {
                    // Toggles the like: an unliked post is liked as with the image tap, while a
                    // liked one is unliked using the owner id and post key, and its count drops by
                    // one, for example "13" to "12".
                    if (((Post) ExploreAdapter.this.items.get(position)).getPosition() == 0) {
                        ExploreAdapter.this.actionListener.likePost(((Post) ExploreAdapter.this.items.get(position)).getColor());
                        if (count.matches("[0-9]+") && count.length() > 0) {
                            int likeValue = Integer.parseInt(count) + 1;
                            ((Post) ExploreAdapter.this.items.get(position)).setFontName(String.valueOf(likeValue));
                        }
                        holder.likeButton.setTag(Integer.valueOf(R.mipmap.ic_heart_red));
                        ((Post) ExploreAdapter.this.items.get(position)).setPosition(1);
                    } else {
                        ExploreAdapter.this.actionListener.unlikePost(((Post) ExploreAdapter.this.items.get(position)).getOwner().getId(), ((Post) ExploreAdapter.this.items.get(position)).getColor());
                        if (count.matches("[0-9]+") && count.length() > 0) {
                            int likeValue = Integer.parseInt(count) - 1;
                            ((Post) ExploreAdapter.this.items.get(position)).setFontName(String.valueOf(likeValue));
                        }
                        // The tag follows the flag: outline heart for not liked, red heart for
                        // liked.
                        holder.likeButton.setTag(Integer.valueOf(R.mipmap.ic_action_heart_outline));
                        ((Post) ExploreAdapter.this.items.get(position)).setPosition(0);
                    }
                }
                // As with the image tap, this leads to a full rebind of the row.
                ExploreAdapter.this.notifyItemChanged(position, "action_like_button_button");
            }
        });
        holder.topFeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The top bar, the like count text and the repost count text hand over only the
                // row view, without reading a position.
                ExploreAdapter.this.listener.onProfileClick(itemView);
            }
        });
        holder.likesCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExploreAdapter.this.listener.onLikesCountClick(itemView);
            }
        });
        holder.repostCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExploreAdapter.this.listener.onRepostCountClick(itemView);
            }
        });
    }

    /**
     * Clears the caller's list as well, since the adapter holds that same list, then redraws every
     * row.
     */
    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear search on the getColor key; returns the first match, or null when nothing matches or
     * the list is empty.
     */
    public Post findItemById(int g_id) {
        for (Post g : this.items) {
            if (g.getColor() == g_id) {
                return g;
            }
        }
        return null;
    }

    /**
     * Removes without notifying observers, so the caller sends the matching notify call; an index
     * outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public void removeAt(int i_posits) {
        this.items.remove(i_posits);
    }

    /**
     * Removes posts whose key matches, again without notifying observers.
     */
    public void removeById(int g_id) {
        for (int i = 0; i < this.items.size(); i++) {
            if (((Post) this.items.get(i)).getColor() == g_id) {
                this.items.remove(i);
            }
        }
    }

    /**
     * The list is kept as given, and show_banner is unboxed on assignment, so a null Boolean
     * throws NullPointerException here.
     */
    public ExploreAdapter(Context context, List<Post> items, PostFeedFragment3 actionListener, String output, Boolean show_banner) {
        this.items = items;
        this.context = context;
        this.actionListener = actionListener;
        this.showBanner = show_banner;
    }

    public void setListener(ExploreClickListener listener) {
        this.listener = listener;
    }

    /**
     * Writes str into the imageUrl field of every post with the key; bind parses that field as the
     * comments count, so an integer string such as "5" is expected. String.valueOf turns a null
     * str into "null". Observers are not notified.
     */
    public void updateItemText(int g_id, String str) {
        for (int i = 0; i < this.items.size(); i++) {
            if (((Post) this.items.get(i)).getColor() == g_id) {
                ((Post) this.items.get(i)).setImageUrl(String.valueOf(str));
            }
        }
    }

    /**
     * Sets the like count text and the liked flag on every matching post, for example ("42", 1)
     * for a liked post with 42 likes; nothing is redrawn until the caller notifies.
     */
    public void updateItemCounts(int g_id, String str, int str2) {
        for (int i = 0; i < this.items.size(); i++) {
            if (((Post) this.items.get(i)).getColor() == g_id) {
                ((Post) this.items.get(i)).setFontName(String.valueOf(str));
                ((Post) this.items.get(i)).setPosition(str2);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return this.delegateAdapter.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Banner rows take no data from items; they ask the hosting ExploreActivity to load the
        // banner.
        if (holder instanceof BannerViewHolder) {
            ((BannerViewHolder) holder).bindBanner();
            return;
        }
        FeedViewHolder feedHolder = (FeedViewHolder) holder;
        feedHolder.bind((Post) this.items.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts only the stored posts; banner rows are drawn in place of posts, not added to this
        // count.
        return this.items.size();
    }

    /**
     * Holds the views of one post card and fills them in bind. The holder is reused for other
     * posts, so bind resets each view it may have changed.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView profileImage;
        public View likeBackground;
        public ImageView likeIcon;
        public TextView usernameText;
        public TextView titleText;
        TextView postIdText;
        public TextView bodyText;
        public FrameLayout imageRoot;
        public TextView timeStampText;
        FrameLayout frameLayout;
        public ImageButton commentsButton;
        public ImageButton likeButton;
        private TextView unsplashText;
        LinearLayout unsplashLayout;
        public ImageButton audioButton;
        private ImageButton repostButton;
        private ImageButton shareButton;
        public ImageButton moreButton;
        public LinearLayout innerLayout;
        public RelativeLayout topFeedLayout;
        Context context;

        private Activity activity;
        private View itemView;

        Typeface typeface;

        private ClickableTextHelper linkHelper;
        TextView captionText;
        TextView commentsCountText;
        TextView likesCountText;
        TextView repostCountText;
        /**
         * Kept in a field because Picasso holds Target objects only weakly, so a local target
         * could be collected before its image arrives; the field also lets bind cancel the
         * previous load.
         */
        private Target picassoTarget;

        public FeedViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            // The cast needs an Activity context; it is used to open profiles and to switch off
            // their transition.
            this.activity = (Activity) context;
            this.itemView = itemView;
            this.commentsButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            this.moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            this.likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            this.unsplashLayout = (LinearLayout) itemView.findViewById(R.id.layout_unsplash);
            this.unsplashText = (TextView) itemView.findViewById(R.id.txtUnsplash);
            this.audioButton = (ImageButton) itemView.findViewById(R.id.btnAudio);
            this.topFeedLayout = (RelativeLayout) itemView.findViewById(R.id.top_feed);
            this.cardView = (CardView) itemView.findViewById(R.id.cv);
            this.profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            this.likeBackground = itemView.findViewById(R.id.vBgLike);
            this.likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            this.usernameText = (TextView) itemView.findViewById(R.id.username);
            this.titleText = (TextView) itemView.findViewById(R.id.title);
            this.bodyText = (TextView) itemView.findViewById(R.id.body);
            this.imageRoot = (FrameLayout) itemView.findViewById(R.id.ImageRoot);
            RelativeLayout relativeLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            TextView userIdText = (TextView) itemView.findViewById(R.id.user_id);
            this.captionText = (TextView) itemView.findViewById(R.id.caption);
            this.postIdText = (TextView) itemView.findViewById(R.id.post_id);
            this.timeStampText = (TextView) itemView.findViewById(R.id.time_stamp);
            this.commentsCountText = (TextView) itemView.findViewById(R.id.txtComments);
            this.likesCountText = (TextView) itemView.findViewById(R.id.txtLike);
            this.frameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            ImageView textureImageView = (ImageView) itemView.findViewById(R.id.textureImage);
            this.innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            this.repostCountText = (TextView) itemView.findViewById(R.id.txtRepost);
            this.repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);
            this.shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);

        }

        /**
         * Checks that the font asset opens by opening and closing it, then applies the chosen font
         * to title and body; an asset path that is not packaged falls back to Raleway Regular.
         */
        public void setFont(Context context, String fontName) {

            String fontToLoad;

            // Fall back to the default font when the asset cannot be opened
            try {
                AssetManager am = context.getAssets();
                InputStream inputStream = am.open(fontName);
                inputStream.close();

                fontToLoad = fontName;
            } catch (IOException e) {
                fontToLoad = "fonts/Raleway/Raleway-Regular.ttf";
            }

            // A new Typeface is created from assets on every bind.
            typeface = Typeface.createFromAsset(context.getAssets(), fontToLoad);
            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);
        }

        public void bind(final Post feedItem) {

            // The owner's avatar loads with the placeholder shown both while loading and on error,
            // scaled to the view and center-cropped.
            RequestCreator load1 = Picasso.get().load(feedItem.getOwner().getProfileImage());
            load1.placeholder(R.mipmap.placeholder);
            load1.error(R.mipmap.placeholder);
            load1.fit();
            load1.centerCrop();
            load1.into(profileImage);

            // Posted so it runs after layout, when the card has a width: a 360 px wide card gives
            // the image frame a minimum height of 360 px, so the area is at least square.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setMinimumHeight(cardView.getWidth());
                    frameLayout.postInvalidate();
                }
            });

            // The username only gets HTML unescaping, while the three text fields below are
            // Java-unescaped first, so a stored \n becomes a line break and &amp; becomes &.
            this.usernameText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(feedItem.getOwner().getUsername()));
            // getSummary "true" marks a sponsored post; any other value clears the label, which a
            // reused holder needs.
            if (feedItem.getSummary().equals("true")) {
                this.timeStampText.setText("sponsored");
            } else {
                this.timeStampText.setText("");
            }
            titleText.setText((org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(feedItem.getGuid()))));
            this.bodyText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(feedItem.getTitle())));
            this.captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(feedItem.getContent())));

            this.postIdText.setText(String.valueOf(feedItem.getColor()));
            // getFontName supplies the like count text next to the like button.
            this.likesCountText.setText(feedItem.getFontName());

            // getImageUrl carries the comments count as text: "-3" shows "0", "7" shows "7", and
            // non-numeric text throws NumberFormatException.
            int commentsCount = Integer.valueOf(feedItem.getImageUrl());
            if (commentsCount < 0) {
                this.commentsCountText.setText("0");
            } else {
                this.commentsCountText.setText(String.valueOf(commentsCount));
            }

            updateRepostCount(feedItem.getPreview());
            // getLikes and getViews supply background color ints and getTimestamp the text color,
            // each used directly as an ARGB value.
            this.imageRoot.setBackgroundColor(feedItem.getLikes());
            this.titleText.setTextColor(feedItem.getTimestamp());
            this.bodyText.setTextColor(feedItem.getTimestamp());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // getShares is a Gravity value applied to the image frame, the inner text block and
            // the title, and as text gravity to the body, so one value aligns the whole card
            // content.
            params.gravity = feedItem.getShares();
            imageRoot.setLayoutParams(params);

            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params1.gravity = feedItem.getShares();

            innerLayout.setBackgroundColor(feedItem.getViews());
            innerLayout.setLayoutParams(params1);
            bodyText.setGravity(feedItem.getShares());

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT
            );
            params2.gravity = feedItem.getShares();

            titleText.setLayoutParams(params2);


            // getText holds the font asset path, for example fonts/Raleway/Raleway-Regular.ttf.
            if (context != null) {
                String fontName = feedItem.getText();
                setFont(context, fontName);
            }

            // The title is seven sp larger than the body: a font index of 14 gives a 21 sp title
            // and a 14 sp body.
            int textSize = feedItem.getFontIndex() + 7;
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            this.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, feedItem.getFontIndex());

            // A new link helper is built and attached to the caption on each bind. Links starting
            // with # open HashTagActivity with every # removed, so #sunset passes sunset; links
            // starting with @ open that user's profile; others open a profile with the text
            // unchanged.
            linkHelper = ClickableTextHelper.Builder
                    .create(context.getResources().getColor(R.color.text_color_link), new ClickableTextHelper.LinkClickListener() {
                        @Override
                        public void onLinkClick(String data) {
                            if (data.substring(0, 1).equals("#")) {
                                Intent intent = new Intent(context, HashTagActivity.class);
                                intent.putExtra("hashtag", data.replace("#", ""));
                                context.startActivity(intent);
                            } else {
                                if (data.substring(0, 1).equals("@")) {
                                    if (data == null) {
                                        return;
                                    }
                                    // The profile start point is the row's horizontal center on
                                    // screen: a row at x 0 that is 1080 px wide gives x 540, while
                                    // y stays at the row's top.
                                    int[] screenLocation = new int[2];
                                    itemView.getLocationOnScreen(screenLocation);
                                    //calculate the center point with the help of view location and its size
                                    screenLocation[0] += itemView.getWidth() / 2;
                                    OtherUserProfile.start(screenLocation, activity, data.replace("@", ""));

                                } else {
                                    int[] screenLocation = new int[2];
                                    //get location on screen of selected view in x, y axis
                                    itemView.getLocationOnScreen(screenLocation);
                                    //calculate the center point with the help of view location and its size
                                    screenLocation[0] += itemView.getWidth() / 2;
                                    OtherUserProfile.start(screenLocation, activity, data);

                                }
                                // Switches off the window transition for both profile cases.
                                activity.overridePendingTransition(0, 0);
                            }
                        }
                    }, context.getResources().getColor(R.color.text_color_link),
                            '_', '.');
            linkHelper.attachTo(captionText);

            // Cancels the load started by this holder's previous bind, so a slow image for an
            // earlier post cannot paint over the current one.
            if (picassoTarget != null) {
                Picasso.get().cancelRequest(picassoTarget);
            }
            picassoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The image becomes the frame background behind the text; a failed load leaves
                    // the background color set earlier.
                    FeedViewHolder.this.imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onPrepareLoad(Drawable errorDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

            };

            if (feedItem.getAuthor() != null && feedItem.getAuthor().getPhotoUrl() != null && !feedItem.getAuthor().getPhotoUrl().isEmpty()) {

                if (!feedItem.getAuthor().getPhotoUrl().isEmpty()) {
                    RequestCreator load2 = Picasso.get().load(feedItem.getAuthor().getPhotoUrl().replace("\\", ""));
                    load2.placeholder(R.color.placeholder_color);
                    load2.error(R.color.placeholder_color);
                    load2.into(picassoTarget);
                    feedItem.setCaption(feedItem.getAuthor().getPhotoUrl().replace("\\", ""));
                }

                // The credit is chosen by substring of the URL in order unsplash, pexels, s3,
                // otherwise empty text; a URL containing more than one takes the first match.
                if (feedItem.getCaption().contains("unsplash")) {
                    // The Unsplash credit links the author's profile path and the Unsplash page,
                    // each built with the link strings from resources.
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=" + "https://unsplash.com/@" + feedItem.getAuthor().getProfileLink() + context.getResources().getString(R.string.utm_link) + ">" + feedItem.getAuthor().getName() + "</a>" + "  " + "on <a href=" + context.getResources().getString(R.string.unsplash_link) + ">Unsplash</a> " + "</b>"));
                } else if (feedItem.getCaption().contains("pexels")) {
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=" + feedItem.getAuthor().getProfileLink() + context.getResources().getString(R.string.utm_link) + ">" + feedItem.getAuthor().getName() + "</a>" + "  " + "on <a href=" + context.getResources().getString(R.string.pexels_link) + ">Pexels</a> " + "</b>"));
                } else if (feedItem.getCaption().contains("s3")) {
                    SpannableString ss = new SpannableString("Photo created by AI");
                    ClickableSpan ai_design_link = new ClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            Intent editorIntent = new Intent(context, DesignBannerActivity.class);
                            context.startActivity(editorIntent);
                        }
                    };
                    // 19 is the length of "Photo created by AI", so the whole phrase links to
                    // DesignBannerActivity.
                    ss.setSpan(ai_design_link, 0, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    unsplashText.setText(ss);
                    unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    unsplashText.setText("");
                }
            }

            // A missing author, a missing photo URL or an empty photo URL hides the whole credit
            // row.
            if (feedItem.getAuthor() == null || feedItem.getAuthor().getPhotoUrl() == null || feedItem.getAuthor().getPhotoUrl().equals("")) {
                unsplashText.setVisibility(View.GONE);
                unsplashLayout.setVisibility(View.GONE);
            } else {
                // LinkMovementMethod makes the links in the credit text respond to taps.
                unsplashText.setVisibility(View.VISIBLE);
                unsplashLayout.setVisibility(View.VISIBLE);
                unsplashText.setClickable(true);
                unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The literal "none" marks an absent title, body or caption, and hides that view.
            if (!feedItem.getGuid().equals("none")) {
                this.titleText.setVisibility(View.VISIBLE);
            } else
                this.titleText.setVisibility(View.GONE);

            if (!feedItem.getTitle().equals("none")) {
                this.bodyText.setVisibility(View.VISIBLE);
            } else
                this.bodyText.setVisibility(View.GONE);

            if (!feedItem.getContent().equals("none")) {
                this.captionText.setVisibility(View.VISIBLE);
            } else
                this.captionText.setVisibility(View.GONE);
        }

        /**
         * Hides the repost button and count for null, empty, "null" or zero, for example "0" or
         * "00"; "3" shows the count. Other non-numeric text makes parseInt throw
         * NumberFormatException.
         */
        public void updateRepostCount(String str) {
            if (str == null || str.isEmpty() || str.equals("null") || Integer.parseInt(str) == 0) {
                this.repostButton.setVisibility(View.GONE);
                this.repostCountText.setVisibility(View.GONE);
                return;
            }
            this.repostButton.setVisibility(View.VISIBLE);
            this.repostCountText.setVisibility(View.VISIBLE);
            this.repostCountText.setText(str);
        }
    }

    /**
     * Holds a banner row; bindBanner casts the adapter's context, so it throws ClassCastException
     * unless that context is an ExploreActivity.
     */
    class BannerViewHolder extends RecyclerView.ViewHolder {
        public BannerViewHolder(View itemView, Context context) {
            super(itemView);
        }

        public void bindBanner() {
            ((ExploreActivity) ExploreAdapter.this.context).loadBanner();
        }
    }

    /**
     * Receives card clicks from bindClickListeners; where an int post id is asked for, the adapter
     * passes the post key from getColor.
     */
    public interface ExploreClickListener {
        void onCommentsClick(int i, View itemView);

        /**
         * Called by both the comments button and the comments count text.
         */
        void onLikeClick(View itemView, int i, int g_id, String g_owner_id, String author_name);

        void onMoreClick(View view, int g_id, int g_owner_id, int position);

        void onProfileClick(View itemView);

        void onLikesCountClick(View itemView);

        /**
         * Called by both the repost button and the repost count text.
         */
        void onRepostCountClick(View itemView);
    }

}
