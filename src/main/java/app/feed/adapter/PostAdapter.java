/*
 * Shows a list of Post objects as cards in a RecyclerView and turns taps on each card into
 * listener callbacks or direct like and unlike calls. onCreateViewHolder inflates one card layout,
 * wraps it in a PostViewHolder and wires its click listeners once through bindListeners.
 * onBindViewHolder then fills that holder from the Post at the bound position. Click handlers read
 * and update like state and like count in the shared Post objects, then ask RecyclerView to redraw
 * the row. setActionListener must be called before cards are tapped, because most handlers call
 * the listener without checking it.
 */
package app.feed.adapter;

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

import app.model.Post;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.NominatedPostActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;
import io.mi.ra.kee.ui.helper.HashtagTextHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for a list of posts
 */
public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed to every holder. The like handlers cast it to NominatedPostActivity and
     * PostViewHolder casts it to Activity, so it must be an instance of that activity.
     */
    public Context context;
    /**
     * Receives card events. It stays null until setActionListener is called.
     */
    private PostActionListener actionListener;

    /**
     * Callback for list events
     */
    public interface PostActionListener {
        /**
         * Called when item in list clicked
         */
        void onItemClick(View view, int position, int pid, String username, String hint);

        /**
         * Receives the tapped post's getColor value as pid, along with the whole card view.
         */
        void onShareClick(int pid, View view);

        /**
         * Receives the tapped more button itself, the post's getColor value, the owner's id and
         * the adapter position as tag.
         */
        void onMoreClick(View view, int pid, int uid, int tag);

        /**
         * Receives the card's root view when the header area at the top of the card is tapped.
         */
        void onProfileClick(View view);

        /**
         * Receives the card's root view when the likes count text is tapped.
         */
        void onLikesCountClick(View view);

        /**
         * Fired both from the repost count text and from the repost button, each time with the
         * card's root view.
         */
        void onRepostCountClick(View view);
    }

    /**
     * The constructor replaces this list with the caller's own list, so the adapter and the caller
     * work on the same instance.
     */
    private List<Post> posts = new ArrayList<>();

    /**
     * Stores the given list itself rather than a copy, so addPosts and removePost also change the
     * caller's list.
     */
    public PostAdapter(Context context, List<Post> posts, Boolean show) {
        super();
        this.posts = posts;
        this.context = context;
        show.booleanValue();
    }


    /**
     * Attaches every click listener of one holder once, when the holder is created. Handlers look
     * up the row with getAdapterPosition at click time instead of capturing a position, because a
     * recycled holder shows different posts over time. The range check skips clicks while the
     * holder has no position (RecyclerView.NO_POSITION, -1) or after the list has shrunk.
     */
    private void bindListeners(View itemView, PostViewHolder holder) {
        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < posts.size()) {
                    // Opens the post's comments by passing the card view, the position, the post's
                    // getColor value as pid, the owner's username and the post's hint.
                    actionListener.onItemClick(itemView, holder.getAdapterPosition(), posts.get(holder.getAdapterPosition()).getColor(), posts.get(holder.getAdapterPosition()).getOwner().getUsername(), posts.get(holder.getAdapterPosition()).getHint());
                }
            }
        });
        // The repost button reports the same event as the repost count text.
        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onRepostCountClick(itemView);
            }
        });
        holder.commentsCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment count text behaves exactly like the comments button.
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < posts.size()) {
                    actionListener.onItemClick(itemView, holder.getAdapterPosition(), posts.get(holder.getAdapterPosition()).getColor(), posts.get(holder.getAdapterPosition()).getOwner().getUsername(), posts.get(holder.getAdapterPosition()).getHint());
                }
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < posts.size()) {
                    // Uses the tapped more button as the anchor view, not the card, and passes the
                    // owner's id and the position.
                    actionListener.onMoreClick(view, posts.get(holder.getAdapterPosition()).getColor(), posts.get(holder.getAdapterPosition()).getOwner().getId(), holder.getAdapterPosition());
                }
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < posts.size()) {
                    actionListener.onShareClick(posts.get(holder.getAdapterPosition()).getColor(), itemView);
                }
            }
        });
        // Tapping the post image can only like and never unlikes. When getPosition is not 1, the
        // handler raises the count, turns the heart red, sets the state to 1 and calls likePost on
        // the hosting activity.
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < posts.size()) {
                    // getFontName holds the like count as text. It changes only when the text is
                    // all digits, so empty or non-numeric text stays as it is. For example, "41"
                    // becomes "42". A digit string beyond int range makes parseInt throw.
                    String currentCount = posts.get(position).getFontName();
                    if (posts.get(position).getPosition() != 1) {

                        if (currentCount.matches("[0-9]+") && currentCount.length() > 0) {
                            int countLike = Integer.parseInt(currentCount);
                            countLike += 1;

                            posts.get(position).setFontName(String.valueOf(countLike));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        // The tag records which heart drawable the button currently shows.
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        posts.get(position).setPosition(1);
                        ((NominatedPostActivity)context).likePost(posts.get(position).getColor());
                    }
                    // Only the two-argument onBindViewHolder is overridden, so RecyclerView's
                    // default passes this payload update to it and the whole row is bound again.
                    // The row is redrawn even when the post was already liked.
                    notifyItemChanged(position, "action_like_image_button");
                }
            }
        });
        // Toggles the like. State 0 likes the post and state 1 unlikes it. Any other getPosition
        // value changes nothing and only rebinds the row. In both cases the activity's likePost or
        // unlikePost call comes first, followed by the count text, the heart and the state.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < posts.size()) {
                    String currentCount = posts.get(position).getFontName();
                    if (posts.get(position).getPosition() == 0) {
                        ((NominatedPostActivity)context).likePost(posts.get(position).getColor());
                        if (currentCount.matches("[0-9]+") && currentCount.length() > 0) {
                            int countLike = Integer.parseInt(currentCount);
                            countLike += 1;

                            posts.get(position).setFontName(String.valueOf(countLike));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);

                        posts.get(position).setPosition(1);
                    } else if (posts.get(position).getPosition() == 1) {
                        ((NominatedPostActivity)context).unlikePost(posts.get(position).getColor());

                        if (currentCount.matches("[0-9]+") && currentCount.length() > 0) {
                            int countLike = Integer.parseInt(currentCount);
                            // For example, "3" becomes "2" and the state becomes 0. A result with
                            // a minus sign no longer matches the digit pattern, so later taps
                            // leave that text untouched.
                            countLike -= 1;

                            posts.get(position).setFontName(String.valueOf(countLike));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);

                        posts.get(position).setPosition(0);
                    }
                    notifyItemChanged(position, "action_like_button_button");
                }
            }
        });
        // Tapping the header reports a profile click with the card's root view.
        holder.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onProfileClick(itemView);
            }
        });
        holder.likesCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onLikesCountClick(itemView);
            }
        });
        holder.repostCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onRepostCountClick(itemView);
            }
        });
    }


    /**
     * Appends posts to the list
     */
    public void addPosts(List<Post>models) {
        // Captures the old size before appending, so the inserted range starts right after the
        // last existing row. For example, with 10 existing posts and 5 new ones, rows 10 to 14 are
        // notified.
        int first = getItemCount();
        posts.addAll(models);
        notifyItemRangeInserted(first, models.size());
    }


    /**
     * Finds a post by its id, or returns null
     */
    public Post findPostById(int id) {
        // Scans the list in order, comparing the id with each post's getColor. It returns the
        // first match, so any later post with the same value is never returned.
        for (Post post : posts) {
            if (post.getColor() == id) {
                return post;
            }
        }
        return null;
    }

    /**
     * Changes only the list. The caller must notify the adapter, for example with
     * notifyItemRemoved, to keep the shown rows in step. A position outside the list throws
     * IndexOutOfBoundsException.
     */
    public void removePost(int position) {
        this.posts.remove(position);
    }

    /**
     * Setup callback to listen list events
     */
    public void setActionListener(PostActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }


    @Override
    public long getItemId(int position) {
        // The id is the Post's hashCode widened to long. RecyclerView reads it only when stable
        // ids are enabled.
        return posts.get(position).hashCode();
    }   

                                 
    @Override
    public int getItemViewType(int position) {
        // Every row reports view type 1, so onCreateViewHolder always takes its first branch.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Rows are bound according to the holder's class, not their view type.
        if (holder instanceof LoadingViewHolder) {

            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.bind();

        } else {

            PostViewHolder postViewHolder = (PostViewHolder) holder;
            // Only fills views here. Listeners were attached once by bindListeners when the holder
            // was created.
            postViewHolder.bind(posts.get(position));

        }
    }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view = null;
            // Both branches inflate the same card layout. The false argument uses parent only for
            // layout params without attaching the view, as RecyclerView requires.
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item1, parent, false);
                holder = new PostViewHolder(view, context);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item1, parent, false);
                holder = new PostViewHolder(view, context);
            }

            // The listeners read the current position at click time, so they stay correct after
            // the holder is recycled.
            bindListeners(view, (PostViewHolder) holder);
            return holder;
        }

    class LoadingViewHolder extends RecyclerView.ViewHolder {

        protected LoadingViewHolder() {
            super(null);
        }

        public void bind() {

        }
    }

    /**
     * Holds one card's views, looked up once in the constructor, and fills them from a Post in
     * bind. It also keeps the pending background-image target so that the next bind can cancel the
     * earlier load.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        public ImageView profileImage;
        public TextView usernameView;
        public TextView timeStampView, titleView, bodyView;
        public ImageButton commentsButton;
        public ImageButton moreButton;
        public ImageButton shareButton;
        public ImageButton likeButton;
        public RelativeLayout topFeed;
        public CardView cardView;
        TextView captionView;
        TextView postIdView;
        TextView commentsCountView, likesCountView;
        public FrameLayout imageRoot;
        FrameLayout imageFrame;
        ImageView textureImage;
        public View likeBackground;
        public ImageView likeIcon;
        public LinearLayout innerLayout;
        /**
         * The last typeface built by loadTypeface, replaced on every bind.
         */
        Typeface typeface;
        Context context;
        private View itemView;
        private Activity activity;
        /**
         * Picasso holds targets only weakly, so this field keeps the current target reachable
         * until its load finishes. It is also the handle used to cancel that load.
         */
        private com.squareup.picasso.Target picassoTarget;
        private ClickableTextHelper linkHelper;
        private HashtagTextHelper hashtagHelper;

        TextView repostCountView;
        private ImageButton repostButton;

        TextView repostedView;
        private ImageButton repostedButton;
        LinearLayout repostedLayout;


        /**
         * Casts the context to Activity, so a non-Activity context throws ClassCastException here.
         * All views come from the card layout inflated in onCreateViewHolder.
         */
        public PostViewHolder(View itemView, Context ac) {
            super(itemView);
            context = ac;
            activity = (Activity) ac;
            this.itemView = itemView;
            commentsButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            topFeed = (RelativeLayout) itemView.findViewById(R.id.top_feed);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            titleView = (TextView) itemView.findViewById(com.facebook.R.id.title);
            bodyView = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            postIdView = (TextView) itemView.findViewById(R.id.user_id);
            captionView = (TextView) itemView.findViewById(R.id.caption);
            postIdView = (TextView) itemView.findViewById(R.id.post_id);
            timeStampView = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCountView = (TextView) itemView.findViewById(R.id.txtComments);
            likesCountView = (TextView) itemView.findViewById(R.id.txtLike);
            imageFrame = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            repostCountView = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);

            repostedView = (TextView) itemView.findViewById(R.id.txtReposted);
            repostedButton = (ImageButton) itemView.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);
        }

        /**
         * Checks that the asset exists by opening it, then builds the typeface from it. A missing
         * or unreadable path falls back to the bundled regular font asset. The result is applied
         * only to the title and body views.
         */
        public void loadTypeface(Context context, String path) {
            try {
                // Opening the asset is the existence test, and close releases the stream at once.
                context.getAssets().open(path).close();
                Log.d("IOUtilities", "assetExists success: " + path);
            } catch (FileNotFoundException ex) {
                Log.d("IOUtilities", "assetExists failed: " + ex.toString());
                path = "fonts/Raleway/Raleway-Regular.ttf";
            } catch (IOException ex) {
                Log.d("IOUtilities", "assetExists failed: " + ex.toString());
                path = "fonts/Raleway/Raleway-Regular.ttf";
            }

            typeface = Typeface.createFromAsset(context.getAssets(), path);

            titleView.setTypeface(typeface);
            bodyView.setTypeface(typeface);
        }

        /**
         * Fills every view from the post. Each visibility and heart choice sets both of its cases,
         * so a recycled holder does not keep those states from an earlier post.
         */
        public void bind(final Post m) {

            // Shows the placeholder while loading and on error. fit and centerCrop size the avatar
            // to the ImageView, and loading into the same ImageView replaces any earlier request
            // for it.
            com.squareup.picasso.RequestCreator requestImage = com.squareup.picasso.Picasso.get().load(m.getOwner().getAvatarUrl());
            requestImage.placeholder(R.mipmap.placeholder);
            requestImage.error(R.mipmap.placeholder);
            requestImage.fit();
            requestImage.centerCrop();
            requestImage.into(profileImage);

            // unescapeHtml4 turns HTML entities such as &amp; back into characters before display.
            usernameView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(m.getOwner().getUsername()));
            timeStampView.setText(m.getSummary());

            // The title, body and caption texts come from getGuid, getTitle and getContent. Each
            // is unescaped twice: Java escapes such as \n first, then HTML entities.
            titleView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(m.getGuid())));
            bodyView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(m.getTitle())));
            captionView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(m.getContent())));
            postIdView.setText(String.valueOf(m.getColor()));



            timeStampView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/Roboto-Light.ttf"));

            likesCountView.setText(m.getFontName());
            // getImageUrl holds the comment count as text, and Integer.valueOf throws
            // NumberFormatException for non-numeric text. Negative counts show as 0; for example,
            // "-2" shows "0" and "7" shows "7".
            int count = Integer.valueOf(m.getImageUrl());
            if (count < 0) {
                commentsCountView.setText("0");
            } else {
                commentsCountView.setText(String.valueOf(count));
            }

            // getPreview is passed on as the repost count text.
            bindRepostCount(m.getPreview());

            // getLikes, getTimestamp and getViews are used as color ints, and getShares is used as
            // a Gravity value for the image root, the inner layout, the title and the body.
            imageRoot.setBackgroundColor(m.getLikes());
            titleView.setTextColor(m.getTimestamp());
            bodyView.setTextColor(m.getTimestamp());

            // New layout params are built on every bind and replace the layout file's params, so
            // the gravity follows the current post.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = m.getShares();
            imageRoot.setLayoutParams(params);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params2.gravity = m.getShares();
            innerLayout.setBackgroundColor(m.getViews());
            innerLayout.setLayoutParams(params2);

            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params3.gravity = m.getShares();

            titleView.setLayoutParams(params3);

            bodyView.setGravity(m.getShares());

            loadTypeface(context, m.getText());

            // The title is drawn 7sp larger than the body. For example, a getFontIndex of 14 gives
            // a 14sp body and a 21sp title.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7 + m.getFontIndex());
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, m.getFontIndex());

            textureImage.setTag(m.getCaption());
            final String tag = (String) textureImage.getTag();

            // Runs after layout, once cardView has its width. The frame's minimum height then
            // equals the card width, which makes the image area at least square.
            imageFrame.post(new Runnable() {
                @Override
                public void run() {
                    imageFrame.setMinimumHeight(cardView.getWidth());
                    imageFrame.postInvalidate();
                }
            });

            // Cancels the previous target's load so that a slow image for an earlier post cannot
            // set the background of this recycled row.
            if (picassoTarget != null) com.squareup.picasso.Picasso.get().cancelRequest(picassoTarget);
            picassoTarget = new com.squareup.picasso.Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                    // The loaded bitmap becomes the image root's background, replacing the color
                    // set earlier in bind.
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // getCaption is loaded as the image source for the card background.
            com.squareup.picasso.RequestCreator requestPicassoTarget = com.squareup.picasso.Picasso.get().load(m.getCaption());
            requestPicassoTarget.placeholder(R.color.placeholder_color);
            requestPicassoTarget.error(R.color.placeholder_color);
            requestPicassoTarget.into(picassoTarget);

            // Passed to both link helpers as extra mention prefix characters.
            char[] mentionPrefixes = {'_', '.'};

            // Makes links in the caption clickable. A link starting with # opens HashTagActivity
            // with the tag minus its #. A link starting with @ opens that user's profile without
            // the @. Any other link is passed to the profile screen as it is.
            if (context != null) {
                (linkHelper = ClickableTextHelper.Builder
                        .create(context.getResources().getColor(R.color.text_color_link),
                                new ClickableTextHelper.LinkClickListener() {
                                    @Override
                                    public void onLinkClick(String link) {
                                        if (link.substring(0, 1).equals("#")) {
                                            Intent i = new Intent(context, HashTagActivity.class);
                                            i.putExtra("hashtag", link.replace("#", ""));
                                            context.startActivity(i);
                                        } else if (link.substring(0, 1).equals("@")) {
                                            if (link == null) return;
                                            // The profile screen gets a start point at the card's
                                            // horizontal center and its top edge. For example, a
                                            // card at x 0 that is 1080 wide gives x 540.
                                            int[] startingLocation = new int[2];
                                            itemView.getLocationOnScreen(startingLocation);
                                            startingLocation[0] += itemView.getWidth() / 2;
                                            OtherUserProfile.start(startingLocation, activity, link.replace("@", ""));
                                            // Passing 0, 0 turns off the default activity
                                            // transition.
                                            activity.overridePendingTransition(0, 0);
                                        } else {
                                            int[] startingLocation = new int[2];
                                            itemView.getLocationOnScreen(startingLocation);
                                            startingLocation[0] += itemView.getWidth() / 2;
                                            OtherUserProfile.start(startingLocation, activity, link);
                                            activity.overridePendingTransition(0, 0);


                                        }
                                    }
                                }, context.getResources().getColor(R.color.text_color_link), mentionPrefixes))
                        .into(captionView);
            }

            // Only state 1 shows the red heart, and any other value shows the outline, which
            // matches the like handlers' toggle.
            if (m.getPosition() == 1) {
                likeButton.setImageResource(R.mipmap.ic_heart_red);
                likeButton.setTag(R.mipmap.ic_heart_red);
            } else {
                likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                likeButton.setTag(R.mipmap.ic_action_heart_outline);
            }

            // Shows the getToken text followed by " reposted". An empty getToken hides the whole
            // repost row further down.
            repostedView.setText(m.getToken() + " reposted");

            // Uses the same link routing as the caption, but in the highlight color and applied to
            // the repost line.
            if (context != null) {
                (hashtagHelper = HashtagTextHelper.Builder
                        .create(context.getResources().getColor(R.color.text_color_highlight),
                                new HashtagTextHelper.LinkClickListener() {
                                    @Override
                                    public void onLinkClick(String link) {
                                        if (link.substring(0, 1).equals("#")) {
                                            Intent i = new Intent(context, HashTagActivity.class);
                                            i.putExtra("hashtag", link.replace("#", ""));
                                            context.startActivity(i);
                                        } else if (link.substring(0, 1).equals("@")) {
                                            if (link == null) return;
                                            int[] startingLocation = new int[2];
                                            itemView.getLocationOnScreen(startingLocation);
                                            startingLocation[0] += itemView.getWidth() / 2;
                                            OtherUserProfile.start(startingLocation, activity, link.replace("@", ""));
                                            activity.overridePendingTransition(0, 0);
                                        } else {
                                            int[] startingLocation = new int[2];
                                            itemView.getLocationOnScreen(startingLocation);
                                            startingLocation[0] += itemView.getWidth() / 2;
                                            OtherUserProfile.start(startingLocation, activity, link);
                                            activity.overridePendingTransition(0, 0);


                                        }
                                    }
                                }, context.getResources().getColor(R.color.text_color_highlight), mentionPrefixes))
                        .into(repostedView);
            }

            // getToken must not be null here, because equals is called on it.
            if (m.getToken().equals("")) {
                repostedButton.setVisibility(View.GONE);
                repostedView.setVisibility(View.GONE);
                repostedLayout.setVisibility(View.GONE);
            } else {
                repostedButton.setVisibility(View.VISIBLE);
                repostedView.setVisibility(View.VISIBLE);
                repostedLayout.setVisibility(View.VISIBLE);

            }

            // The literal text "none" marks a missing title, body or caption and hides that view.
            Boolean noTitleYN = m.getGuid().equals("none");
            if (!noTitleYN) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            Boolean noBodyYN = m.getTitle().equals("none");
            if (!noBodyYN) {
                bodyView.setVisibility(View.VISIBLE);
            } else {
                bodyView.setVisibility(View.GONE);
            }
            Boolean noCaptionYN = m.getContent().equals("none");
            if (!noCaptionYN) {
                captionView.setVisibility(View.VISIBLE);
            } else {
                captionView.setVisibility(View.GONE);
            }
        }

        /**
         * Hides the repost count and button when the text is null, empty, the string "null" or
         * zero, and otherwise shows the text unchanged. The checks short-circuit, so parseInt runs
         * only on non-empty text other than "null", and non-numeric text at that point throws
         * NumberFormatException. For example, "0" and "00" hide the count and "3" shows "3".
         */
        public void bindRepostCount(String postRepostCount) {
            if (postRepostCount == null || postRepostCount.isEmpty() || postRepostCount.equals("null") || Integer.parseInt(postRepostCount) == 0) {
                repostCountView.setVisibility(View.GONE);
                repostButton.setVisibility(View.GONE);
            } else {
                repostCountView.setVisibility(View.VISIBLE);
                repostButton.setVisibility(View.VISIBLE);
                repostCountView.setText(postRepostCount);
            }
        }
    }

}
