/*
 * Shows a scrolling feed of posts, one card per Post, where the text, colors, gravity, font,
 * background image and counters all come from Post getters. onCreateViewHolder inflates one
 * layout, builds a PostViewHolder and wires its buttons once through bindClickListeners. After
 * that, onBindViewHolder calls bindPost to fill the card for each position. Clicks find their post
 * by adapter position at click time. They go to the PostClickListener set through
 * setPostClickListener, or, for like, unlike and audio, to the PostFeedFragment3 given to the
 * constructor. The posts list is the caller's own list, edited in place, and lookups by id compare
 * against getColor().
 */
package app.feed.adapter;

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

import app.feed.PostFeedFragment3;
import app.model.Post;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DesignBannerActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;
import io.mi.ra.kee.ui.helper.HashtagTextHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every row uses a single view type and holder class; see getItemViewType and onCreateViewHolder.
 */
public class PostFeedAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    RecyclerView.Adapter delegateAdapter;
    public Context context;
    /**
     * Receives comment, more, share, profile, likes-count and repost-count clicks; it is
     * dereferenced without a null check, so it must be set before any of those clicks.
     */
    private PostClickListener listener;
    /**
     * Receives likePost, unlikePost and playPostAudio calls from the like, image and audio
     * handlers.
     */
    private PostFeedFragment3 actionHandler;

    /**
     * The initializer is replaced in the constructor, so this list is the one the caller passed
     * in, and changes made here show up in the caller's list too.
     */
    private List<Post> posts = new ArrayList<>();

    /**
     * The context is handed to every PostViewHolder, which casts it to Activity, so it must be an
     * Activity.
     */
    public PostFeedAdapter2(Context context, List<Post> items, PostFeedFragment3 actionHandler) {
        this.posts = items;
        this.context = context;
        this.actionHandler = actionHandler;
    }

    /**
     * Looks up the card's child views once per inflated item. bindPost then refills them each time
     * the holder is reused for another post.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {

        public CardView cardView;
        public ImageView profileImage;
        public View likeOverlay;
        public ImageView likeIcon;
        public TextView username;
        public TextView title;
        public TextView body;
        public FrameLayout rootImage;
        public TextView timeStamp;
        public LinearLayout innerLayout;
        public ImageButton likeButton;
        public RelativeLayout topFeed;
        Context context;
        private TextView commentsText;
        private TextView likesText;
        private View itemView;
        private TextView postId;
        public ImageButton commentButton;
        public ImageButton moreButton;
        public ImageButton audioButton;
        private ImageButton repostButton;
        public LinearLayout repostedLayout;

        private TextView repostedText;
        private ImageButton repostedButton;

        private TextView repostText;

        private ImageButton shareButton;

        public LinearLayout layout_unsplash;
        public TextView unsplashText;

        TextView caption;
        Typeface typeface;

        private ClickableTextHelper linkifier;

        private HashtagTextHelper highlightLinkifier;

        public FrameLayout textureFrame;

        /**
         * The same context cast to Activity, used to start profiles and to turn off their
         * transition animation.
         */
        private Activity activity;
        /**
         * Kept in a field because Picasso holds a Target only weakly, and so the next bind can
         * cancel a load still in flight for the previous post.
         */
        private Target imageTarget;

        public PostViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            activity = (Activity) context;

            itemView = v;

            commentButton = (ImageButton) v.findViewById(R.id.btnComments);
            moreButton = (ImageButton) v.findViewById(R.id.btnMore);
            likeButton = (ImageButton) v.findViewById(R.id.btnLike);
            layout_unsplash = (LinearLayout) v.findViewById(R.id.layout_unsplash);
            unsplashText = (TextView) v.findViewById(R.id.txtUnsplash);
            audioButton = (ImageButton) v.findViewById(R.id.btnAudio);
            topFeed = (RelativeLayout) v.findViewById(R.id.top_feed);

            cardView = (CardView) v.findViewById(R.id.cv);
            profileImage = (ImageView) v.findViewById(R.id.profile_image);
            likeOverlay = (View) v.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) v.findViewById(R.id.ivLike);
            username = (TextView) v.findViewById(R.id.username);
            title = (TextView) v.findViewById(R.id.title);
            body = (TextView) v.findViewById(R.id.body);
            rootImage = (FrameLayout) v.findViewById(R.id.RootImage);
            RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.RelativeLayout);
            TextView userId = (TextView) v.findViewById(R.id.user_id);
            caption = (TextView) v.findViewById(R.id.caption);
            postId = (TextView) v.findViewById(R.id.post_id);
            timeStamp = v.findViewById(R.id.time_stamp);
            commentsText = (TextView) v.findViewById(R.id.txtComments);
            likesText = (TextView) v.findViewById(R.id.txtLike);
            textureFrame = (FrameLayout) v.findViewById(R.id.vFrameLayout);
            ImageView textureImage = (ImageView) v.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) v.findViewById(R.id.linearLayoutInner);
            repostText = v.findViewById(R.id.txtRepost);
            repostButton = v.findViewById(R.id.btnRepost);

            repostedText = v.findViewById(R.id.txtReposted);
            repostedButton = v.findViewById(R.id.btnReposted);
            repostedLayout = v.findViewById(R.id.linear_layout_reposted);

            shareButton = v.findViewById(R.id.btnShare);
        }

        /**
         * Checks that the asset path exists by opening and closing it before building the
         * Typeface, so a missing font file falls back to a bundled one instead of failing inside
         * createFromAsset.
         */
        public void applyTypeface(Context context, String typefacePath) {
            try {
                AssetManager assetManager = context.getAssets();
                assetManager.open(typefacePath).close();
            } catch (IOException e) {
                // Any IOException from the probe, such as a wrong font name, swaps in this
                // regular-weight font; only title and body get the typeface.
                typefacePath = "fonts/Raleway/Raleway-Regular.ttf";
            }
            typeface = Typeface.createFromAsset(context.getAssets(), typefacePath);
            title.setTypeface(typeface);
            body.setTypeface(typeface);
        }

        /**
         * Fills every view from one Post, also resetting visibility, icons and link handlers,
         * because the holder may still show the previous post it was bound to.
         */
        public void bindPost(Post post) {

            // The same placeholder shows while loading and on error; fit and centerCrop scale the
            // avatar to the ImageView's measured size.
            RequestCreator request = Picasso.get()
                    .load(post.getUser().getProfileImage());
            request.placeholder(R.mipmap.placeholder);
            request.error(R.mipmap.placeholder);
            request.fit();
            request.centerCrop();
            request.into(profileImage);

            // Runs after layout so cardView has a real width. Setting that width as the minimum
            // height makes the frame at least square, for example at least 1080 px tall on a 1080
            // px wide card.
            textureFrame.post(new Runnable() {
                @Override
                public void run() {
                    textureFrame.setMinimumHeight(cardView.getWidth());
                    textureFrame.postInvalidate();
                }
            });

            username.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getUser().getUsername()));
            timeStamp.setText(post.getTime());
            // Java escapes are undone first and HTML entities second, so a stored "\n" becomes a
            // newline and "&amp;" becomes "&".
            title.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getGuid())));

            body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getTitle())));

            caption.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getContent())));

            // Shows the getColor() value, which the rest of this adapter uses as the post's id.
            postId.setText(String.valueOf(post.getColor()));
            likesText.setText(post.getLikes());
            // The count arrives as a string; a non-numeric value throws NumberFormatException
            // here.
            int commentCount = Integer.valueOf(post.getViews());

            // A negative count such as -1 is shown as "0".
            if (commentCount < 0) {
                commentsText.setText("0");
            } else {
                commentsText.setText(String.valueOf(commentCount));
            }

            bindRepostCount(post.getPreview());

            rootImage.setBackgroundColor(post.getBackgroundColor());

            // getTimestamp() supplies the text color for both title and body.
            title.setTextColor(post.getTimestamp());

            body.setTextColor(post.getTimestamp());

            // The same getShares() value sets the gravity of the root frame, the inner layout, the
            // body text and the title, which keeps the text block aligned as one unit.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = post.getShares();
            rootImage.setLayoutParams(params);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params2.gravity = post.getShares();
            innerLayout.setBackgroundColor(post.getInnerBackgroundColor());
            innerLayout.setLayoutParams(params2);
            body.setGravity(post.getShares());
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            llParams.gravity = post.getShares();
            title.setLayoutParams(llParams);

            // getText() gives the font asset path.
            if (context != null)
                applyTypeface(context, post.getText());

            // The title is always 7 sp larger than the body; with getFontIndex() of 14 the title
            // is 21 sp and the body 14 sp.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7 + post.getFontIndex());
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, post.getFontIndex());

            // The same character array goes to both link helpers below.
            char[] allowedChars = new char[]{'_', '.'};

            // Rebuilt on every bind so the click handler uses this holder's current itemView and
            // activity. A tapped "#" token opens the hashtag screen, and every other token opens a
            // user profile.
            linkifier = ClickableTextHelper.Builder
                    .create(context.getResources().getColor(R.color.text_color_link),
                            new ClickableTextHelper.LinkClickListener() {
                                @Override
                                public void onLinkClick(String s) {
                                    // For example "#travel" starts HashTagActivity with the extra
                                    // "hashtag" set to "travel".
                                    if (s.substring(0, 1).equals("#")) {
                                        Intent intent = new Intent(context, HashTagActivity.class);
                                        intent.putExtra("hashtag", s.replace("#", ""));
                                        context.startActivity(intent);
                                    } else {
                                        if (s.substring(0, 1).equals("@")) {
                                            if (s == null) return;
                                            int[] startingLocation = new int[2];
                                            itemView.getLocationOnScreen(startingLocation);
                                            // Shifts the x coordinate to the item's horizontal
                                            // center, for example 0 + 1080 / 2 = 540, while y
                                            // stays at the item's top.
                                            startingLocation[0] += itemView.getWidth() / 2;
                                            OtherUserProfile.start(startingLocation, activity, s.replace("@", ""));
                                        } else {
                                            int[] startingLocation = new int[2];
                                            itemView.getLocationOnScreen(startingLocation);
                                            startingLocation[0] += itemView.getWidth() / 2;
                                            // Text with no "#" or "@" prefix is passed to the
                                            // profile screen unchanged.
                                            OtherUserProfile.start(startingLocation, activity, s);
                                        }
                                        // Only the two profile branches reach this; the hashtag
                                        // launch keeps its default animation.
                                        activity.overridePendingTransition(0, 0);
                                    }
                                }
                            }, context.getResources().getColor(R.color.text_color_link), allowedChars);
            linkifier.attachTo((TextView) caption);

            // Stops a background image still loading for the post this holder showed before, so it
            // cannot land on the new post.
            if (imageTarget != null) {
                Picasso.get().cancelRequest(imageTarget);
            }
            // On success the bitmap becomes the root frame's background; on failure nothing
            // changes, so the color from getBackgroundColor() stays.
            imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap,
                                           Picasso.LoadedFrom from) {
                    rootImage.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // Show the filled heart if the post is already liked
            if (post.getPosition() == 1) {
                likeButton.setImageResource(R.mipmap.ic_heart_red);
                // The tag records which heart icon is shown, kept in step with the image by every
                // place that changes it.
                likeButton.setTag(R.mipmap.ic_heart_red);
            } else {
                likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                likeButton.setTag(R.mipmap.ic_action_heart_outline);
            }

            // Loads the author's background image and builds the attribution line only when an
            // image URL is present.
            if (post.getAuthor() != null && post.getAuthor().getImageUrl() != null && !post.getAuthor().getImageUrl().isEmpty()) {
                if (!post.getAuthor().getImageUrl().isEmpty()) {
                    RequestCreator backgroundRequest = Picasso.get()
                            .load(post.getAuthor().getImageUrl().replace("\\", ""));
                    backgroundRequest.placeholder(R.color.placeholder_color);
                    backgroundRequest.error(R.color.placeholder_color);
                    backgroundRequest.into(imageTarget);

                    // The cleaned URL is stored with setCaption and read back just below to choose
                    // the attribution.
                    post.setCaption(post.getAuthor().getImageUrl().replace("\\", ""));
                }

                // The checks run in order and the first match wins. A URL containing "unsplash"
                // gets Unsplash credit even if it also contains "s3".
                if (post.getCaption().contains("unsplash")) {
                    // For Unsplash, getProfile() is appended to the site's user path; for Pexels
                    // below it is used as the whole link. Both links end with the utm_link string.
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=" + "https://unsplash.com/@" + post.getAuthor().getProfile() + context.getResources().getString(R.string.utm_link) + ">" + post.getAuthor().getName() + "</a>  on <a href=" + context.getResources().getString(R.string.unsplash_link) + ">Unsplash</a> </b>"));
                } else if (post.getCaption().contains("pexels")) {
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=" + post.getAuthor().getProfile() + context.getResources().getString(R.string.utm_link) + ">" + post.getAuthor().getName() + "</a>  on <a href=" + context.getResources().getString(R.string.pexels_link) + ">Pexels</a> </b>"));
                } else if (post.getCaption().contains("s3")) {
                    // Photos whose URL contains "s3" get a plain clickable line that opens
                    // DesignBannerActivity instead of a photographer credit.
                    String text = "Photo created by AI";
                    SpannableString ss = new SpannableString(text);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(context, DesignBannerActivity.class);
                            context.startActivity(intent);
                        }
                    };
                    ss.setSpan(clickableSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    unsplashText.setText(ss);
                    unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            // Uses the same null and empty test as the loading block, so the attribution row shows
            // only when an image URL was present.
            if (post.getAuthor() == null || post.getAuthor().getImageUrl() == null || post.getAuthor().getImageUrl().equals("")) {
                unsplashText.setVisibility(View.GONE);
                layout_unsplash.setVisibility(View.GONE);
            } else {
                unsplashText.setVisibility(View.VISIBLE);
                layout_unsplash.setVisibility(View.VISIBLE);
                unsplashText.setClickable(true);
                // Without LinkMovementMethod the anchors made by Html.fromHtml would be drawn but
                // not respond to taps.
                unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // getToken() holds the name of the reposting user, shown as for example "anna
            // reposted".
            repostedText.setText(post.getToken() + " reposted");

            // Uses the same routing as the caption links but with the highlight color, and
            // attaches to the reposted line so a name in it can open that profile.
            if (context != null) {
                highlightLinkifier = HashtagTextHelper.Builder
                        .create(context.getResources().getColor(R.color.text_color_highlight),
                                new HashtagTextHelper.LinkClickListener() {
                                    @Override
                                    public void onLinkClick(String s) {
                                        if (s.substring(0, 1).equals("#")) {
                                            Intent intent = new Intent(context, HashTagActivity.class);
                                            intent.putExtra("hashtag", s.replace("#", ""));
                                            context.startActivity(intent);
                                        } else {
                                            if (s.substring(0, 1).equals("@")) {
                                                if (s == null) return;
                                                int[] startingLocation = new int[2];
                                                itemView.getLocationOnScreen(startingLocation);
                                                startingLocation[0] += itemView.getWidth() / 2;
                                                OtherUserProfile.start(startingLocation, activity, s.replace("@", ""));
                                            } else {
                                                int[] startingLocation = new int[2];
                                                itemView.getLocationOnScreen(startingLocation);
                                                startingLocation[0] += itemView.getWidth() / 2;
                                                OtherUserProfile.start(startingLocation, activity, s);
                                            }
                                            activity.overridePendingTransition(0, 0);
                                        }
                                    }
                                }, context.getResources().getColor(R.color.text_color_highlight), allowedChars);
                highlightLinkifier.attachTo((TextView) repostedText);
            }

            // An empty token means the post is not a repost, so the whole reposted row is hidden.
            if (post.getToken().equals("")) {
                repostedButton.setVisibility(View.GONE);
                repostedText.setVisibility(View.GONE);
                repostedLayout.setVisibility(View.GONE);
            } else {
                repostedButton.setVisibility(View.VISIBLE);
                repostedText.setVisibility(View.VISIBLE);
                repostedLayout.setVisibility(View.VISIBLE);
            }

            // The literal "none" hides the view; any other value, including an empty string, keeps
            // it visible.
            if (!post.getGuid().equals("none")) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);

            }

            if (!post.getTitle().equals("none")) {
                body.setVisibility(View.VISIBLE);
            } else {
                body.setVisibility(View.GONE);
            }


            if (!post.getContent().equals("none")) {
                caption.setVisibility(View.VISIBLE);
            } else {
                caption.setVisibility(View.GONE);
            }

        }

        /**
         * Shows the repost button and count only for a positive or otherwise nonzero number. For
         * example "3" shows "3", while "0", "00", "" or "null" hide both views.
         */
        public void bindRepostCount(String repostCount) {
            // The null, empty and "null" tests must run before parseInt, which relies on
            // short-circuiting; any other non-numeric text throws NumberFormatException.
            if (repostCount == null || repostCount.isEmpty() || repostCount.equals("null") || Integer.parseInt(repostCount) == 0) {
                repostButton.setVisibility(View.GONE);
                repostText.setVisibility(View.GONE);
            } else {
                repostButton.setVisibility(View.VISIBLE);
                repostText.setVisibility(View.VISIBLE);
                repostText.setText(repostCount);
            }
        }

    }

    /**
     * The old size is read before addAll so the insert range starts at the old end. With 10 posts
     * and 5 new ones it notifies positions 10 to 14.
     */
    public void addPosts(List<Post> newPosts) {
        int initialSize = getItemCount();
        posts.addAll(newPosts);
        notifyItemRangeInserted(initialSize, newPosts.size());
    }

    /**
     * notifyDataSetChanged is needed because every position is gone at once.
     */
    public void clearPosts() {
        posts.clear();
        notifyDataSetChanged();
    }

    /**
     * Only the backing list changes; RecyclerView is not told, so a notify call has to follow for
     * the screen to match.
     */
    public void removePost(int index) {
        posts.remove(index);
    }

    /**
     * Updates every post whose getColor() equals id, not just the first: setFontName receives the
     * likes text and setPosition the liked flag. No notify is sent here.
     */
    public void updateLikes(int id, String likes, int liked) {
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).getColor() == id) {
                posts.get(i).setFontName(String.valueOf(likes));
                posts.get(i).setPosition(liked);
            }
        }
    }

    /**
     * Stores the comment count on every matching post through setImageUrl; the views refresh only
     * on a later bind.
     */
    public void updateCommentCount(int id, String comments) {
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).getColor() == id) {
                posts.get(i).setImageUrl(String.valueOf(comments));
            }
        }
    }

    /**
     * Returns the first post whose getColor() equals id, or null when none matches.
     */
    public Post getPostById(int id) {
        for (Post post : posts) {
            if (post.getColor() == id) {
                return post;
            }
        }
        return null;
    }

    /**
     * Removes every match, without notifying RecyclerView.
     */
    public void removePostsById(int id) {
        for (int i = 0; i < posts.size(); i++) {
            if (posts.get(i).getColor() == id) {
                posts.remove(i);
                // Stepping back re-checks the element that shifted into this index, so matches at
                // 3 and 4 are both removed.
                i--;
            }
        }
    }

    /**
     * Callbacks for clicks that the adapter does not handle itself; each receives the row's
     * itemView, apart from onMoreClick, which gets the tapped button.
     */
    public interface PostClickListener {
        void onLikesCountClick(View itemView);

        void onRepostCountClick(View itemView);

        void onProfileClick(View itemView);

        void onCommentClick(View itemView, int position, int id, String username, String url);

        void onMoreClick(View itemView, int id, int userId, int position);

        void onShareClick(int id, View itemView);
    }

    public void setPostClickListener(PostClickListener listener) {
        this.listener = listener;
    }

    /**
     * Called once per holder at creation. Each handler reads getAdapterPosition() when clicked, so
     * it acts on whichever post the holder shows at that moment.
     */
    private void bindClickListeners(final View itemView, final PostViewHolder viewHolder) {

        viewHolder.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes position, post id, author username and getUrl() of the current post; the
                // comments count text below sends the same call.
                listener.onCommentClick(itemView, viewHolder.getAdapterPosition(), posts.get(viewHolder.getAdapterPosition()).getColor(), posts.get(viewHolder.getAdapterPosition()).getUser().getUsername(), posts.get(viewHolder.getAdapterPosition()).getUrl());
            }
        });

        viewHolder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostCountClick(itemView);
            }
        });

        viewHolder.commentsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommentClick(itemView, viewHolder.getAdapterPosition(), posts.get(viewHolder.getAdapterPosition()).getColor(), posts.get(viewHolder.getAdapterPosition()).getUser().getUsername(), posts.get(viewHolder.getAdapterPosition()).getUrl());
            }
        });

        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the tapped button as the view, plus the post id, the author's id and the
                // position.
                listener.onMoreClick(v, posts.get(viewHolder.getAdapterPosition()).getColor(), posts.get(viewHolder.getAdapterPosition()).getUser().getId(), viewHolder.getAdapterPosition());
            }
        });

        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShareClick(posts.get(viewHolder.getAdapterPosition()).getColor(), itemView);
            }
        });

        // Tapping the image can only like, never unlike; an already liked post just gets a rebind.
        viewHolder.rootImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int position = viewHolder.getAdapterPosition();
                // NO_POSITION means the holder is being removed or its position is not settled
                // yet, so there is no post to act on.
                if (position == RecyclerView.NO_POSITION) return;
                String likes = posts.get(position).getLikes();
                // actionHandler is declared as PostFeedFragment3, so instanceof is false only when
                // it is null; then no like is sent.
                if (actionHandler instanceof PostFeedFragment3 && posts.get(position).getPosition() != 1)// Can act on like
                {
                    actionHandler.likePost(posts.get(position).getColor());
                    // Only plain digit strings are incremented, for example "12" becomes "13";
                    // text like "1.2k" is left as it is.
                    if (likes.matches("[0-9]+") && likes.length() > 0) {
                        posts.get(position).setFontName(String.valueOf(Integer.parseInt(likes) + 1));
                    }
                    viewHolder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                    viewHolder.likeButton.setTag(R.mipmap.ic_heart_red);
                    posts.get(position).setPosition(1);
                }
                // No payload-aware bind is overridden, so RecyclerView falls back to
                // onBindViewHolder and bindPost runs again for this row.
                notifyItemChanged(position, "action_like_image_button");
            }
        });

        viewHolder.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int position = viewHolder.getAdapterPosition();
                // Checked by range, which also excludes NO_POSITION (-1).
                if (position >= 0 && position < posts.size()) {
                    actionHandler.playPostAudio(posts.get(position).getGuid(), posts.get(position).getTitle(), posts.get(position).getContent(), posts.get(position).getColor());
                }

            }
        });

        viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                String likes = posts.get(position).getLikes();
                if (actionHandler instanceof PostFeedFragment3) {

                    // A value of 0 likes the post; any other value, not only 1, takes the unlike
                    // branch.
                    if (posts.get(position).getPosition() == 0) {
                        actionHandler.likePost(posts.get(position).getColor());
                        if (likes.matches("[0-9]+") && likes.length() > 0) {
                            posts.get(position).setFontName(String.valueOf(Integer.parseInt(likes) + 1));
                        }
                        viewHolder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        viewHolder.likeButton.setTag(R.mipmap.ic_heart_red);
                        posts.get(position).setPosition(1);
                    } else {
                        // Unlike sends the author's uid together with the post id.
                        actionHandler.unlikePost(posts.get(position).getUser().getUid(), posts.get(position).getColor());
                        if (likes.matches("[0-9]+") && likes.length() > 0) {
                            // For example "12" becomes "11", and "0" becomes "-1".
                            posts.get(position).setFontName(String.valueOf(Integer.parseInt(likes) - 1));
                        }
                        viewHolder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        viewHolder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        posts.get(position).setPosition(0);
                    }

                }

                notifyItemChanged(position, "action_like_button_button");

            }

        });

        // The header row above the card opens the author's profile through the listener.
        viewHolder.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClick(itemView);
            }
        });

        viewHolder.likesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikesCountClick(itemView);
            }
        });

        viewHolder.repostText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostCountClick(itemView);
            }
        });

    }

    @Override
    public long getItemId(int position) {
        return delegateAdapter.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // A null entry is skipped, so the holder keeps whatever it showed last.
        if (posts.get(position) != null)
            ((PostViewHolder) viewHolder).bindPost(posts.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType always returns 1, so every row falls into the default branch and uses
        // the item_reposted layout.
        switch (viewType) {

            default:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reposted, parent, false);
                // The adapter's context is passed, not the parent's, because the holder casts it
                // to Activity.
                PostViewHolder viewHolder = new PostViewHolder(v1, context);
                // Listeners are attached here once rather than on each bind, since they look up
                // the post at click time.
                bindClickListeners(v1, viewHolder);
                return viewHolder;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }
}
