/*
 * Adapts a list of Post objects into RecyclerView cards inflated from item_winner.
 * WinnerViewHolder.bind copies each post's fields into text, colors, gravity, font sizes and two
 * Picasso image loads. Click listeners are attached once per holder in bindClickListeners. Each
 * one looks up the post at the holder's current adapter position, then either forwards to the
 * WinnerActionListener set through setListener or, for like and follow, calls the PostListFragment
 * callback, changes the post in place and requests a rebind. The list passed to the constructor is
 * kept and changed directly by clear, removeAt, removeById and the update methods, and of these
 * only clear notifies the RecyclerView.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WinnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor assigns the caller's list here, so changes made through this adapter are
     * seen by the caller's list and the other way round.
     */
    private List<Post> items = new ArrayList<>();
    /**
     * Must be set with setListener before the comment, repost, more, share, profile or count views
     * are clicked, because those handlers call it directly.
     */
    private WinnerActionListener listener;
    RecyclerView.Adapter innerAdapter;
    public Context context;
    /**
     * Receives the like, unlike, follow and unfollow calls made from the click handlers.
     */
    private PostListFragment actionCallback;

    /**
     * The context is kept for every holder, and each holder casts it to Activity, so it must be an
     * Activity.
     */
    public WinnerAdapter(Context context, List<Post> items, PostListFragment cb, String getAuthorizationId, Boolean isPost) {
        this.items = items;
        this.context = context;
        this.actionCallback = cb;
        // unboxed only, so a null flag is rejected
        isPost.booleanValue();
    }

    /**
     * Holds the views of one item_winner card, looked up once in the constructor. It also keeps
     * the current Picasso target so that a rebind can cancel the previous background load.
     */
    public class WinnerViewHolder extends RecyclerView.ViewHolder {

        public ImageButton commentButton;
        public ImageButton moreButton;
        public ImageButton likeButton;
        public RelativeLayout topFeedLayout;
        public CardView cardView;
        public ImageView profileImage;
        public View likeBackground;
        public ImageView likeIcon;
        public TextView usernameView;
        public TextView titleView;
        public TextView bodyView;
        public FrameLayout imageRoot;
        TextView captionView;
        TextView postIdView;
        public TextView timeStampView;
        TextView commentsCountView;
        TextView likesCountView;
        FrameLayout imageFrame;
        public LinearLayout innerLayout;
        TextView followView;
        TextView repostCountView;
        Typeface typeface;
        Context context;
        private Target picassoTarget;
        private ClickableTextHelper linkifier;
        private ImageButton repostButton;
        private ImageButton shareButton;
        private View itemView;
        private Activity activity;

        /**
         * The context is cast to Activity here because the mention and user link routes start
         * OtherUserProfile and override the transition on it; a context that is not an Activity
         * throws ClassCastException when the holder is created.
         */
        public WinnerViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            activity = (Activity) context;
            this.itemView = itemView;
            commentButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            topFeedLayout = (RelativeLayout) itemView.findViewById(R.id.top_feed);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            titleView = (TextView) itemView.findViewById(R.id.title);
            bodyView = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            RelativeLayout relativeLayoutOverPicture = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            TextView textViewPostTitle = (TextView) itemView.findViewById(R.id.user_id);
            captionView = (TextView) itemView.findViewById(R.id.caption);
            postIdView = (TextView) itemView.findViewById(R.id.post_id);
            timeStampView = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCountView = (TextView) itemView.findViewById(R.id.txtComments);
            likesCountView = (TextView) itemView.findViewById(R.id.txtLike);
            imageFrame = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            ImageView textureImageView = (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            followView = (TextView) itemView.findViewById(R.id.follow);
            repostCountView = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);

        }


        /**
         * Applies the chosen typeface only to the title and body; the caption and the other texts
         * keep the font from the layout.
         */
        public void setFont(Context context, String fontName) {
            // fall back to the default font when the asset cannot be opened
            try {
                // Opening and closing the stream only checks that the asset exists, since
                // createFromAsset on a missing asset throws instead of returning a default.
                context.getAssets().open(fontName).close();
            } catch (IOException exception) {
                fontName = "fonts/Raleway/Raleway-Regular.ttf";
            }
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            titleView.setTypeface(typeface);
            bodyView.setTypeface(typeface);
        }

        /**
         * Runs on every bind, including recycled holders, so each branch below sets both states of
         * a view (visible or gone, red or outline) to clear whatever the previous post left
         * behind.
         */
        public void bind(Post feedItem) {

            // Loads the owner's image from the getEmail value, sized by fit and centerCrop to the
            // profile view, with the placeholder shown while loading and on error.
            RequestCreator creator = Picasso.get().load(feedItem.getOwner().getEmail());
            creator.placeholder(R.mipmap.placeholder);
            creator.error(R.mipmap.placeholder);
            creator.fit();
            creator.centerCrop();
            creator.into(profileImage);
            // Deferred with post because cardView has no width until it is laid out. The frame's
            // minimum height then equals the card width, so a 1080 px wide card gives an image
            // area at least 1080 px tall.
            imageFrame.post(new Runnable() {
                @Override
                public void run() {
                    imageFrame.setMinimumHeight(cardView.getWidth());
                    imageFrame.postInvalidate();
                }
            });
            // Text fields are HTML-unescaped before display, so an entity such as &amp; shows as
            // &.
            usernameView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(feedItem.getOwner().getName()));
            timeStampView.setText(feedItem.getSummary());
            titleView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(feedItem.getGuid()));
            bodyView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(feedItem.getTitle()));
            captionView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(feedItem.getContent()));
            // The getColor value is shown as the post id and is the key that findItemById,
            // removeById, the update methods and the click handlers use.
            postIdView.setText(String.valueOf(String.valueOf(feedItem.getColor())));
            // The like count is kept as a string in getFontName; the like handlers raise or lower
            // it in place.
            likesCountView.setText(feedItem.getFontName());
            // Integer.valueOf throws NumberFormatException for non-numeric text. Negative counts
            // display as 0, so -3 shows 0 and 12 shows 12.
            int num = Integer.valueOf(feedItem.getImageUrl());
            if (num < 0) {
                commentsCountView.setText("0");
            } else {
                commentsCountView.setText(String.valueOf(num));
            }
            setRepostCount(feedItem.getPreview());
            // getLikes supplies the color behind the image area, and getTimestamp the text color
            // of both title and body.
            imageRoot.setBackgroundColor(feedItem.getLikes());
            titleView.setTextColor(feedItem.getTimestamp());
            bodyView.setTextColor(feedItem.getTimestamp());
            // The same getShares value is used as gravity for the image root, the inner layout,
            // the body text and the title params. One setting therefore aligns the whole overlay;
            // for example Gravity.CENTER centers all of them.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            );
            param.gravity = feedItem.getShares();
            imageRoot.setLayoutParams(param);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params1.gravity = feedItem.getShares();
            // getViews gives the inner layout's background color, drawn over the image area.
            innerLayout.setBackgroundColor(feedItem.getViews());
            innerLayout.setLayoutParams(params1);
            bodyView.setGravity(feedItem.getShares());
            LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT
            );
            titleTextParams.gravity = feedItem.getShares();
            titleView.setLayoutParams(titleTextParams);
            // The font asset path comes from getText, and setFont falls back to Raleway Regular
            // when it cannot be opened.
            if (context != null) {
                setFont(context, feedItem.getText());
            }
            // The title is drawn 7 sp larger than the body, so a font index of 14 gives a 21 sp
            // title over a 14 sp body.
            int titleSize = feedItem.getFontIndex();
            titleSize += 7;
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, feedItem.getFontIndex());
            // A new ClickableTextHelper is built on each bind with the link color and the '_' and
            // '.' characters, then attached to the caption, so tapped links reach onLinkClick.
            linkifier = ClickableTextHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new ClickableTextHelper.LinkClickListener() {
                @Override
                public void onLinkClick(String clickedText) {
                    // The first character picks the route: '#' opens HashTagActivity, '@' opens
                    // OtherUserProfile for the name without '@', and any other text opens
                    // OtherUserProfile unchanged. An empty string makes substring throw.
                    if (clickedText.substring(0, 1).equals("#")) {
                        Intent intent = new Intent(context, HashTagActivity.class);
                        // replace removes every '#', not only the first, so "#a#b" is passed on as
                        // "ab".
                        intent.putExtra("hashtag", clickedText.replace("#", ""));
                        context.startActivity(intent);
                    } else {
                        if (clickedText.substring(0, 1).equals("@")) {
                            if (clickedText == null) {
                                return;
                            }
                            // The start point is the card's left edge on screen plus half its
                            // width, at the card's top. A card at x=0 that is 1080 px wide starts
                            // at x=540.
                            int[] startingLocation = new int[2];
                            itemView.getLocationOnScreen(startingLocation);
                            startingLocation[0] = startingLocation[0] + (itemView.getWidth() / 2);
                            OtherUserProfile.start(startingLocation, activity, clickedText.replace("@", ""));
                        } else {
                            int[] startingLocation = new int[2];
                            itemView.getLocationOnScreen(startingLocation);
                            startingLocation[0] = startingLocation[0] + (itemView.getWidth() / 2);
                            OtherUserProfile.start(startingLocation, activity, clickedText);
                        }
                        // Runs after both profile routes to turn off the default activity
                        // transition; the hashtag route keeps it.
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(R.color.text_color_link), '_', '.');
            linkifier.attachTo(captionView);
            // Cancelling the holder's previous target stops a slower load for an earlier post from
            // painting over this recycled card.
            if (picassoTarget != null) {
                Picasso.get().cancelRequest(picassoTarget);
            }

            // Picasso keeps only a weak reference to a Target, so storing it in a field keeps it
            // from being collected before the bitmap arrives.
            picassoTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded bitmap replaces the solid getLikes color as the image area's
                    // background.
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {
                }
            };
            Log.d("winner_image", String.valueOf(feedItem.getAuthor()));
            // Loads the author string with backslashes removed, so a\/b becomes a/b, and writes
            // the cleaned string back with setCaption. Without an author value, the background
            // stays the color set above.
            if (feedItem.getAuthor() != null && !feedItem.getAuthor().c().isEmpty()) {
                if (feedItem.getAuthor().c() != null && !feedItem.getAuthor().c().isEmpty()) {
                    RequestCreator creator2 = Picasso.get().load(feedItem.getAuthor().c().replace("\\", ""));
                    creator2.placeholder(R.color.placeholder_color);
                    creator2.error(R.color.placeholder_color);
                    creator2.into(picassoTarget);
                    feedItem.setCaption(feedItem.getAuthor().c().replace("\\", ""));
                }
            }
            // getPosition holds the liked flag: exactly 1 shows the red heart and any other value
            // shows the outline. The chosen drawable id is also stored as the button's tag.
            int liked = feedItem.getPosition();
            if (liked == 1) {
                liked = R.mipmap.ic_heart_red;
            } else {
                liked = R.mipmap.ic_action_heart_outline;
            }
            likeButton.setImageResource(liked);
            likeButton.setTag(Integer.valueOf(liked));
            // Hides follow on the current user's own posts, matched by name. For other posts,
            // getAge 0 shows "follow" and any other value shows "following".
            if (feedItem.getOwner().getName().equals(MyApplication.getInstance().getHelper().getCurrentUser().getName())) {
                followView.setVisibility(View.GONE);
            } else {
                followView.setVisibility(View.VISIBLE);
                followView.setText(feedItem.getOwner().getAge() == 0 ? "follow" : "following");
            }
            // The literal "none" hides a text view; title, body and caption are each checked on
            // their own.
            String guid = feedItem.getGuid();
            if (guid.equals("none")) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
            guid = feedItem.getTitle();
            if (guid.equals("none")) {
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
            }
            guid = feedItem.getContent();
            if (guid.equals("none")) {
                captionView.setVisibility(View.GONE);
            } else {
                captionView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides both the repost button and the count for null, empty, the text "null" or zero, so
         * "0" hides them and "5" shows 5. Other non-numeric text such as "abc" makes parseInt
         * throw.
         */
        public void setRepostCount(String count) {
            if (count == null || count.isEmpty() || count.equals("null") || Integer.parseInt(count) == 0) {
                repostButton.setVisibility(View.GONE);
                repostCountView.setVisibility(View.GONE);
            } else {
                repostButton.setVisibility(View.VISIBLE);
                repostCountView.setVisibility(View.VISIBLE);
                repostCountView.setText(count);
            }
        }

    }

    /**
     * Empties the shared list itself, so the caller's list is emptied too.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }


    /**
     * Linear search on the getColor id that returns the first match, or null when nothing matches.
     */
    public Post findItemById(int itemId) {
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Post item = (Post) it.next();
            if (item.getColor() == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Does not notify the RecyclerView, so the caller must send a matching notify call to keep the
     * view and the list in step.
     */
    public void removeAt(int position) {
        items.remove(position);
    }

    /**
     * Removes every match, not just the first. The x-- rechecks the index that the next item
     * slides into after a removal, so adjacent duplicates are both removed. Like removeAt, it does
     * not notify.
     */
    public void removeById(int itemId) {
        for (int x = 0; x < items.size(); x++) {
            if (items.get(x).getColor() == itemId) {
                items.remove(x);
                x--;
            }
        }
    }

    public void setListener(WinnerActionListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the text as the comment count that bind reads through getImageUrl, for every item
     * with this id. A null text becomes "null", and nothing is notified, so the change appears on
     * the next bind.
     */
    public void updateTextById(int itemId, String text) {
        for (int x = 0; x < items.size(); x++) {
            if (items.get(x).getColor() == itemId) {
                items.get(x).setImageUrl(String.valueOf(text));
            }
        }
    }

    /**
     * Sets the like count string and liked flag on every matching item, the same fields the like
     * handlers change. Without a notify call, the card shows its old state until it is rebound.
     */
    public void updateLikeById(int itemId, String text, int isLiked) {
        for (int x = 0; x < items.size(); x++) {
            if (items.get(x).getColor() == itemId) {
                items.get(x).setFontName(String.valueOf(text));
                items.get(x).setPosition(isLiked);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return innerAdapter.getItemId(position);
    }

    /**
     * Every position reports view type 1, so onCreateViewHolder always takes its else branch.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * The cast holds because onCreateViewHolder only creates WinnerViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((WinnerViewHolder) holder).bind(items.get(position));
    }

    /**
     * Both branches inflate item_winner and give the holder the adapter's context. Listeners are
     * attached here once per holder rather than in bind, so they read the position at click time.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        WinnerViewHolder holder;
        if (viewType != 1) {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_winner, viewGroup, false);
            holder = new WinnerViewHolder(v, this.context);
        } else {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_winner, viewGroup, false);
            holder = new WinnerViewHolder(v, this.context);
        }
        bindClickListeners(v, holder);
        return holder;
    }

    /**
     * Each handler calls holder.getAdapterPosition when clicked rather than capturing a position,
     * because the holder is reused for other rows.
     */
    private void bindClickListeners(final View itemView, final WinnerViewHolder holder) {

        // The comment button and the comment count both report the position, id, owner name and
        // hint to onCommentsClick.
        holder.commentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onCommentsClick(itemView,
                        holder.getAdapterPosition(),
                        items.get(holder.getAdapterPosition()).getColor(),
                        items.get(holder.getAdapterPosition()).getOwner().getName(),
                        items.get(holder.getAdapterPosition()).getHint());
            }
        });

        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onRepostCountClick(itemView);
            }
        });
        holder.commentsCountView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onCommentsClick(itemView,
                        holder.getAdapterPosition(),
                        items.get(holder.getAdapterPosition()).getColor(),
                        items.get(holder.getAdapterPosition()).getOwner().getName(),
                        items.get(holder.getAdapterPosition()).getHint());
            }
        });

        // Passes the tapped button, not the card, as the view, together with the owner's user id.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onMoreClick(v,
                        items.get(holder.getAdapterPosition()).getColor(),
                        items.get(holder.getAdapterPosition()).getOwner().getUserId(),
                        holder.getAdapterPosition());
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onShareClick(items.get(holder.getAdapterPosition()).getColor(), itemView);
            }
        });

        // Tapping the image can only like, never unlike. For an unliked post it calls likePost,
        // raises an all-digit count by one ("9" becomes "10"), shows the red heart and sets the
        // flag to 1. A count such as "1.2k" fails the digit pattern and is left unchanged.
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                String likesCount = items.get(position).getFontName();
                if (actionCallback instanceof PostListFragment && items.get(position).getPosition() == 0) {
                    actionCallback.likePost(items.get(position).getColor());
                    if (likesCount.matches("[0-9]+") && likesCount.length() > 0) {
                        items.get(position).setFontName(String.valueOf(Integer.parseInt(likesCount) + 1));
                    }
                    holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                    holder.likeButton.setTag(R.mipmap.ic_heart_red);
                    items.get(position).setPosition(1);
                }
                // The payload is ignored because only the two-argument onBindViewHolder is
                // overridden, so bind runs again with the updated count and flag.
                notifyItemChanged(position, "action_like_image_button");
            }
        });


        // Toggles the like. Flag 0 likes the post as the image tap does; any other flag calls
        // unlikePost with the owner's first name and the id, lowers an all-digit count by one,
        // shows the outline heart and resets the flag to 0.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                String likesCount = items.get(position).getFontName();
                if (actionCallback instanceof PostListFragment) {
                    if (items.get(position).getPosition() == 0) {
                        actionCallback.likePost(items.get(position).getColor());
                        if (likesCount.matches("[0-9]+") && likesCount.length() > 0) {
                            items.get(position).setFontName(String.valueOf(Integer.parseInt(likesCount) + 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(position).setPosition(1);
                    } else {
                        actionCallback.unlikePost(items.get(position).getOwner().getFirstName(), items.get(position).getColor());
                        if (likesCount.matches("[0-9]+") && likesCount.length() > 0) {
                            items.get(position).setFontName(String.valueOf(Integer.parseInt(likesCount) - 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(position).setPosition(0);
                    }
                }
                notifyItemChanged(position, "action_like_button_button");
            }
        });

        // getAge 0 means not followed. The handler calls followUser or unfollowUser with the
        // owner's user id, flips the label and the flag, then asks for a rebind, which shows the
        // same label.
        holder.followView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                int position = holder.getAdapterPosition();
                if (actionCallback instanceof PostListFragment) {
                    if (items.get(position).getOwner().getAge() == 0) {
                        actionCallback.followUser(items.get(position).getOwner().getUserId());
                        holder.followView.setText("following");
                        items.get(position).getOwner().setAge(1);
                    } else {
                        actionCallback.unfollowUser(items.get(position).getOwner().getUserId());
                        holder.followView.setText("follow");
                        items.get(position).getOwner().setAge(0);
                    }
                }
                notifyItemChanged(position);
            }
        });

        // The profile, like count and repost count clicks pass only the card view, with no
        // position or id.
        holder.topFeedLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onProfileClick(itemView);
            }
        });
        holder.likesCountView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onLikesCountClick(itemView);
            }
        });
        holder.repostCountView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onRepostCountClick(itemView);
            }
        });
    }

    /**
     * Receives the clicks the adapter does not handle itself; likes and follows go to the
     * PostListFragment callback instead.
     */
    public interface WinnerActionListener {
        /**
         * postId is the getColor value, userId is the owner's user id, and position is the adapter
         * position at click time.
         */
        void onMoreClick(View view, int postId, int userId, int position);

        void onCommentsClick(View view, int position, int postId, String username, String hint);

        void onShareClick(int postId, View view);

        void onLikesCountClick(View view);

        void onProfileClick(View view);

        void onRepostCountClick(View v);
    }
}
