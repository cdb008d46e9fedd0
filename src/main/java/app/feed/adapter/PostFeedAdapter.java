/*
 * Binds a list of Post objects into a RecyclerView feed of story cards and routes taps back out.
 * onCreateViewHolder inflates each card, builds a PostViewHolder and wires its click handlers
 * through bindClickListeners, and onBindViewHolder then fills the holder from the post at that
 * position by calling bind. The handlers look up the adapter position when the tap happens, so
 * they follow the row as it moves. Most of them forward to the PostActionListener, while the two
 * like handlers change the shared posts list in place, tell the host activity, and then ask for a
 * redraw of that row. PostViewHolder does the per-post styling: profile picture and background
 * image through Picasso, fonts from assets, colors, gravity, text sizes, hashtag and mention
 * links, a photo credit line, and visibility of optional texts.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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

import app.model.Post;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.helper.HashTagHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows each Post as an item_user_post_story row, with one view type for every row. The context
 * passed in is kept by the adapter and is cast to UserPostStory for likes and unlikes, and to
 * Activity in the holder, so it must be a UserPostStory activity. A listener must be set before any
 * button or count is tapped.
 */
public class PostFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context appContext;
    /**
     * Context handed to every holder; it is cast to the host activity type whenever a like or
     * unlike has to be reported.
     */
    private final Context hostContext;
    RecyclerView.Adapter innerAdapter;
    /**
     * The constructor replaces this with the caller's own list, not a copy, so like changes and
     * removePost act on the caller's list as well.
     */
    private List<Post> posts = new ArrayList<>();

    /**
     * Null until setListener runs; the forwarding click handlers call it without a null check.
     */
    private PostActionListener listener;

    public PostFeedAdapter(Context context, List<Post> posts) {
        this.posts = posts;
        this.appContext = context;
        this.hostContext = context;
    }

    /**
     * Runs once per holder, at creation. Each handler reads vh.getAdapterPosition() at tap time,
     * and the NO_POSITION guard skips taps on a row that is being removed or not yet laid out.
     * Handlers that pass only the row view have no guard because they never index posts.
     */
    private void bindClickListeners(View itemView, final PostViewHolder vh) {
        vh.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Sends the row view, its position, the post's getColor value, the owner's name
                // and getHint; the comments count tap below sends the identical call.
                listener.onCommentClick(itemView, vh.getAdapterPosition(), posts.get(vh.getAdapterPosition()).getColor(),
                posts.get(vh.getAdapterPosition()).getOwner().getName(), posts.get(vh.getAdapterPosition()).getHint());
            }
        });

        vh.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The repost button reports the same event as the repost count label, giving only
                // the row view.
                listener.onRepostCountClick(itemView);
            }
        });

        vh.commentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onCommentClick(itemView, vh.getAdapterPosition(), posts.get(vh.getAdapterPosition()).getColor(),
                posts.get(vh.getAdapterPosition()).getOwner().getName(), posts.get(vh.getAdapterPosition()).getHint());
            }
        });

        vh.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The interface names these arguments position and id, but the values sent are the
                // post's getColor value and the owner's user id, followed by the row position; the
                // view is the tapped button, not the row.
                listener.onMoreClick(view, posts.get(vh.getAdapterPosition()).getColor(), posts.get(vh.getAdapterPosition()).getOwner().getUserId(), vh.getAdapterPosition());
            }
        });

        vh.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (vh.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The getColor value goes first and the row view second.
                listener.onShareClick(posts.get(vh.getAdapterPosition()).getColor() , itemView);
            }
        });

        vh.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the image area only ever likes: any getPosition value other than 1 marks
                // the post liked, and a tap on an already liked post changes nothing but still
                // triggers the redraw.
                int j = vh.getAdapterPosition();
                if (j == RecyclerView.NO_POSITION) return;
                String likes;
                likes = posts.get(j).getFontName();
                if (posts.get(j).getPosition() != 1) {
                    // The like count is kept as a string in getFontName and is raised only when it
                    // is all digits, so "12" becomes "13" while a blank or non-numeric value is
                    // left alone; a digit string above Integer.MAX_VALUE makes parseInt throw.
                    if (likes.matches("[0-9]+") && likes.length() > 0) {
                        posts.get(j).setFontName(String.valueOf(Integer.parseInt(likes) + 1));
                    }
                    // Setting the icon directly makes the heart change at once; the tag records
                    // which drawable is showing, matching what bind sets.
                    vh.likeButton.setImageResource(R.mipmap.ic_heart_red);

                    vh.likeButton.setTag(R.mipmap.ic_heart_red);
                    // A position of 1 is what bind reads to choose the red heart when the row is
                    // redrawn.
                    posts.get(j).setPosition(1);

                    ((io.mi.ra.kee.ui.activity.UserPostStory)hostContext).likePost(posts.get(j).getColor());
                }
                // No payload-aware onBindViewHolder is overridden here, so RecyclerView's default
                // rebinds the whole row and bind runs again with the updated post.
                PostFeedAdapter.this.notifyItemChanged(j, "action_like_image_button");
            }
        });

        vh.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the image tap, this toggles: position 0 likes, position 1 unlikes, and
                // any other value only causes the redraw.
                int j = vh.getAdapterPosition();
                if (j == RecyclerView.NO_POSITION) return;
                String likes;
                likes = posts.get(j).getFontName();
                if (posts.get(j).getPosition() == 0) {
                    ((io.mi.ra.kee.ui.activity.UserPostStory)hostContext).likePost(posts.get(j).getColor());
                    // Same counting rule as the image tap: "12" becomes "13".
                    if (likes.matches("[0-9]+") && likes.length() > 0) {
                        posts.get(j).setFontName(String.valueOf(Integer.parseInt(likes) + 1));
                    }
                    vh.likeButton.setImageResource(R.mipmap.ic_heart_red);

                    vh.likeButton.setTag(R.mipmap.ic_heart_red);
                    posts.get(j).setPosition(1);

                } else if (posts.get(j).getPosition() == 1) {

                    ((io.mi.ra.kee.ui.activity.UserPostStory)hostContext).unlikePost(posts.get(j).getColor());
                    if (likes.matches("[0-9]+") && likes.length() > 0) {
                        // Unlike lowers the count, "13" to "12"; no lower bound is applied, so "0"
                        // would become "-1".
                        posts.get(j).setFontName(String.valueOf(Integer.parseInt(likes) - 1));
                    }
                    vh.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);

                    vh.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                    // Resetting to 0 lets the next tap on this button like the post again.
                    posts.get(j).setPosition(0);
                }
                // Triggers a full rebind of this row, as with the image tap.
                PostFeedAdapter.this.notifyItemChanged(j, "action_like_button_button");
            }
        });

        vh.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int j = vh.getAdapterPosition();
                // Narration (playAudioPost) has no host in this version, so the hidden audio
                // button does nothing.
                if (j >= 0 && j < posts.size()) {

                }
            }
        });

        vh.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header, the likes count and the repost count each forward only the row view,
                // so the listener gets no position or post fields from these taps.
                listener.onProfileClick(itemView);
            }
        });

        vh.likesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikesCountClick(itemView);
            }
        });

        vh.repostCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostCountClick(itemView);
            }
        });
    }

    /**
     * Linear scan that compares each post's getColor value with id and returns the first match;
     * returns null when nothing matches or the list is empty.
     */
    public Post findPostById(int id) {
        for (Post post : posts) {
            if (post.getColor() == id) {
                return post;
            }
        }
        return null;
    }

    /**
     * Removes from the shared list only; no notify call is made here, so the caller must notify
     * the adapter afterwards or the RecyclerView keeps showing the old rows.
     */
    public void removePost(int index) {
        posts.remove(index);
    }

    /**
     * Replaces any earlier listener; must run before the first forwarded tap.
     */
    public void setListener(PostActionListener listener) {
        this.listener = listener;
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
        // Every row reports the same view type, so every holder is built by onCreateViewHolder as
        // a PostViewHolder and the cast in onBindViewHolder holds.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        PostViewHolder vh = (PostViewHolder) viewHolder;
        vh.bind(posts.get(i));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The parent is passed so the card gets proper layout params, while attachToRoot is false
        // because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user_post_story, viewGroup, false);
        // The holder gets hostContext rather than the parent's context, so its Activity cast and
        // the hashtag and profile launches use the host activity.
        PostViewHolder vh = new PostViewHolder(view, hostContext);
        // Binding listeners here instead of in onBindViewHolder means recycled holders keep one
        // set of handlers; they stay correct because they read the position on each tap.
        bindClickListeners(view, vh);
        return vh;
    }

    /**
     * Callbacks the host implements; only the comment and more callbacks receive a row position,
     * the rest receive views and, for share, the post's getColor value.
     */
    public interface PostActionListener {
        void onMoreClick(View view, int position, int id, int myPosition);

        void onShareClick(int id,View view);

        void onCommentClick(View itemView, int i, int color, String username, String hint);

        void onLikesCountClick(View view);

        void onProfileClick(View view);

        void onRepostCountClick(View view);
    }

    /*
     * The PostViewHolder handles all the binding and manipulation of data
     * for each post item
     * */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        /**
         * Used when the post's font asset cannot be opened; it is itself passed to
         * createFromAsset, so it has to exist in the app's assets.
         */
        private static String DEFAULT_FONT = "fonts/Raleway/Raleway-Regular.ttf";
        public TextView usernameText;
        public TextView titleText;
        public TextView bodyText;
        public ImageView profileImage;
        public ImageButton commentButton;
        public ImageButton moreButton;
        public ImageButton likeButton;
        public RelativeLayout topFeed;
        public ImageButton audioButton;
        public FrameLayout imageRoot;
        public CardView cardView;
        public View likeBackground;
        public LinearLayout innerLayout;
        public TextView timeStampText;
        private HashTagHelper linkifier;
        LinearLayout unsplashLayout;
        private View rootView;
        private Activity activity;
        TextView captionText;
        TextView commentsCount;
        TextView likesCount;
        FrameLayout frameLayout;
        /**
         * Typeface last built by setFont and applied to both title and body.
         */
        Typeface typeface;
        TextView postIdText;
        TextView repostCount;
        TextView repostedText;
        LinearLayout repostedLayout;
        private ImageButton repostButton;

        private ImageButton shareButton;
        private ImageButton repostedButton;
        private TextView unsplashText;
        Context context;
        /**
         * Held in a field because Picasso keeps only a weak reference to a Target, so a target
         * referenced nowhere else could be collected before the image arrives.
         */
        private com.squareup.picasso.Target imageTarget;

        /**
         * Looks up all child views once so bind can reuse them on every rebind; the context must
         * be an Activity or the cast below throws ClassCastException.
         */
        public PostViewHolder(View v, Context context) {
            super(v);
            this.context = context;
            // Used to open profiles from mention taps and to suppress the activity transition
            // afterwards.
            activity = (Activity) context;
            rootView = v;
            commentButton = (ImageButton) v.findViewById(io.mi.ra.kee.R.id.btnComments);
            moreButton = (ImageButton) v.findViewById(io.mi.ra.kee.R.id.btnMore);
            likeButton = (ImageButton) v.findViewById(io.mi.ra.kee.R.id.btnLike);
            unsplashLayout = (LinearLayout) v.findViewById(io.mi.ra.kee.R.id.layout_unsplash);
            unsplashText = (TextView) v.findViewById(io.mi.ra.kee.R.id.txtUnsplash);
            shareButton = (ImageButton) v.findViewById(io.mi.ra.kee.R.id.btnShare);
            topFeed = (RelativeLayout) v.findViewById(R.id.top_feed);
            audioButton = (ImageButton) v.findViewById(R.id.btnAudio);
            cardView = (CardView) v.findViewById(R.id.cv);
            profileImage = (ImageView) v.findViewById(R.id.profile_image);
            likeBackground = v.findViewById(R.id.vBgLike);
            ImageView likeIco = (ImageView) v.findViewById(R.id.ivLike);
            usernameText = (TextView) v.findViewById(io.mi.ra.kee.R.id.username);
            titleText = (TextView) v.findViewById(R.id.title);
            bodyText = (TextView) v.findViewById(io.mi.ra.kee.R.id.body);
            imageRoot = (FrameLayout) v.findViewById(io.mi.ra.kee.R.id.vImageRoot);
            innerLayout = (LinearLayout) v.findViewById(io.mi.ra.kee.R.id.linearLayoutInner);
            TextView time = (TextView) v.findViewById(io.mi.ra.kee.R.id.user_id);
            captionText = (TextView) v.findViewById(io.mi.ra.kee.R.id.caption);
            postIdText = (TextView) v.findViewById(io.mi.ra.kee.R.id.post_id);
            timeStampText = (TextView) v.findViewById(io.mi.ra.kee.R.id.time_stamp);
            commentsCount = (TextView) v.findViewById(io.mi.ra.kee.R.id.txtComments);
            likesCount = (TextView) v.findViewById(io.mi.ra.kee.R.id.txtLike);
            frameLayout = (FrameLayout) v.findViewById(io.mi.ra.kee.R.id.vFrameLayout);
            ImageView textureImage = (ImageView) v.findViewById(io.mi.ra.kee.R.id.textureImage);
            repostCount = (TextView) v.findViewById(io.mi.ra.kee.R.id.txtRepost);
            repostButton = (ImageButton) v.findViewById(io.mi.ra.kee.R.id.btnRepost);
            repostedText = (TextView) v.findViewById(io.mi.ra.kee.R.id.txtReposted);
            repostedButton = (ImageButton) v.findViewById(io.mi.ra.kee.R.id.btnReposted);
            repostedLayout = (LinearLayout) v.findViewById(io.mi.ra.kee.R.id.linear_layout_reposted);

        }

        /**
         * Probes the asset by opening and closing it; an IOException swaps in DEFAULT_FONT, so a
         * post naming a missing font still gets a readable typeface instead of a crash in
         * createFromAsset.
         */
        public void setFont(Context context, String fontName) {
            // fall back to the default font when the asset cannot be opened
            try {
                AssetManager assetManager = context.getAssets();
                InputStream inputStream = assetManager.open(fontName);
                inputStream.close();
            } catch (IOException e) {
                fontName = DEFAULT_FONT;
            }

            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);
        }

        public void bind(final Post post) {
            // The profile picture URL comes from the owner's getEmail value; the placeholder shows
            // while loading and on error, and fit with centerCrop sizes the image to the
            // ImageView.
            com.squareup.picasso.RequestCreator u = com.squareup.picasso.Picasso.get().load(post.getOwner().getEmail());
            u.placeholder(io.mi.ra.kee.R.mipmap.placeholder);
            u.error(io.mi.ra.kee.R.mipmap.placeholder);
            u.fit();
            u.centerCrop();
            u.into(profileImage);

            // Deferred with post so it runs after layout, when the card width is known; the image
            // frame gets a minimum height equal to that width, e.g. 1080 px wide gives at least
            // 1080 px tall.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setMinimumHeight(cardView.getWidth());
                    frameLayout.postInvalidate();
                }
            });

            usernameText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getOwner().getName()));
            timeStampText.setText(post.getSummary());
            // Java escapes are undone first and HTML entities second, so a stored "\n" turns into
            // a line break and "&amp;" into "&".
            titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getGuid())));
            bodyText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getTitle())));
            captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getContent())));
            // Shows the post's getColor value, the same value used as the id in the like calls and
            // findPostById.
            postIdText.setText( String.valueOf(String.valueOf(post.getColor())));
            timeStampText.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/Roboto-Light.ttf"));
            likesCount.setText(post.getFontName());

            // The comment count is parsed from getImageUrl; a negative value is shown as "0", and
            // a null or non-numeric value throws NumberFormatException.
            int comments = Integer.valueOf(post.getImageUrl());
            if (comments < 0) {
                commentsCount.setText("0");
            } else {
                commentsCount.setText(String.valueOf(comments));
            }

            setRepostCount(post.getPreview());
            // These post fields are used directly as color ints for the image background and the
            // title and body text.
            imageRoot.setBackgroundColor(post.getLikes());
            titleText.setTextColor(post.getTimestamp());
            bodyText.setTextColor(post.getTimestamp());

            // The outer frame and the inner layout both use getShares as gravity, so the text
            // block sits at the same edge or center as the frame.
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frameParams.gravity = post.getShares();
            imageRoot.setLayoutParams(frameParams);
            FrameLayout.LayoutParams innerFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            innerFrameParams.gravity = post.getShares();
            innerLayout.setBackgroundColor(post.getViews());
            innerLayout.setLayoutParams(innerFrameParams);

            // The title takes gravity through its layout params, while the body aligns its own
            // text with setGravity.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            titleParams.gravity = post.getShares();
            titleText.setLayoutParams(titleParams);
            bodyText.setGravity(post.getShares());

            setFont(context, post.getText());
            // The title is always 7 sp larger than the body, e.g. getFontIndex 18 gives a 25 sp
            // title and an 18 sp body.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, post.getFontIndex() + 7);
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, post.getFontIndex());

            // A new link helper is built on every bind and attached to the caption. A click
            // starting with "#" opens HashTagActivity with the "#" removed, one starting with "@"
            // opens that user's profile without the "@", and any other text opens a profile named
            // by the text as it is.
            linkifier = HashTagHelper.Builder.create(context.getResources().getColor(io.mi.ra.kee.R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {
                @Override
                public void onHashTagClicked(String clickedText) {
                    if (clickedText.substring(0, 1).equals("#")) {
                        Intent intent = new Intent(context, HashTagActivity.class);
                        intent.putExtra("hashtag", clickedText.replace("#", ""));
                        context.startActivity(intent);
                    } else {
                        if (clickedText.substring(0, 1).equals("@")) {
                            if (clickedText == null) {
                                return;
                            } else {

                                // Profile opening gets the row's screen position with x moved to
                                // its horizontal center, e.g. a row at x 0 that is 1080 px wide
                                // gives x 540.
                                int[] startingLocation = new int[2];
                                rootView.getLocationOnScreen(startingLocation);
                                startingLocation[0] += rootView.getWidth() / 2;
                                OtherUserProfile.openProfile(startingLocation, activity, clickedText.replace("@", ""));
                            }
                        } else {
                            int[] startingLocation = new int[2];
                            rootView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += rootView.getWidth() / 2;

                            OtherUserProfile.openProfile(startingLocation, activity, clickedText);
                        }
                        // Turns off the transition animation for both profile branches; the
                        // hashtag branch keeps the default.
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(io.mi.ra.kee.R.color.text_color_link), '_', '.');

            linkifier.attachTo(captionText);

            // A loaded bitmap replaces the image area's background; an empty prepare or failure
            // callback leaves the color set earlier in bind.
            imageTarget = new com.squareup.picasso.Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bmp, com.squareup.picasso.Picasso.LoadedFrom loadedFrom) {
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bmp));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }
            };

            // Picks the heart from the liked flag and mirrors it in the tag, the same pair the
            // like handlers set.
            int likeButtonColor = (post.getPosition() == 1) ? R.mipmap.ic_heart_red : R.mipmap.ic_action_heart_outline;
            likeButton.setImageResource(likeButtonColor);

            likeButton.setTag(likeButtonColor);

                // The background image is loaded only when the author has a non-empty photo link;
                // backslashes are stripped so an escaped "\/" becomes "/".
                if (post.getAuthor() != null && !post.getAuthor().getPhotoLink().isEmpty() && post.getAuthor().getPhotoLink() != null) {

                    if (!post.getAuthor().getPhotoLink().isEmpty()) {
                        com.squareup.picasso.RequestCreator data = com.squareup.picasso.Picasso.get().load(post.getAuthor().getPhotoLink().replace("\\", ""));
                        data.placeholder(io.mi.ra.kee.R.color.placeholder_color);
                        data.error(io.mi.ra.kee.R.color.placeholder_color);
                        data.into(imageTarget);
                        // The cleaned link is stored as the caption, and the credit checks below
                        // read it back from there.
                        post.setCaption(post.getAuthor().getPhotoLink().replace("\\", ""));
                    }

                    // The credit line is chosen by which word the stored link contains, and each
                    // text is built as HTML so its anchors become tappable links.
                    if (post.getCaption().contains("unsplash")) {
                        // The photographer link and name are HTML-encoded before going into the
                        // markup, and the utm string is appended to the profile URL.
                        unsplashText.setText(Html.fromHtml("<b>Photo by <a href=\"https://unsplash.com/@" + TextUtils.htmlEncode(String.valueOf(post.getAuthor().getPhotographerLink())) + context.getResources().getString(io.mi.ra.kee.R.string.utm_link) + "\">" + TextUtils.htmlEncode(String.valueOf(post.getAuthor().getPhotographerName())) + "</a>  on <a href=" + context.getResources().getString(io.mi.ra.kee.R.string.unsplash_link) + ">Unsplash</a> </b>"));
                    } else if (post.getCaption().contains("pexels")) {
                        // webLink keeps the photographer link only when it is http or https;
                        // anything else becomes an empty href.
                        unsplashText.setText(Html.fromHtml("<b>Photo by <a href=\"" + TextUtils.htmlEncode(webLink(String.valueOf(post.getAuthor().getPhotographerLink()))) + context.getResources().getString(io.mi.ra.kee.R.string.utm_link) + "\">" + TextUtils.htmlEncode(String.valueOf(post.getAuthor().getPhotographerName())) + "</a>  on <a href=" + context.getResources().getString(io.mi.ra.kee.R.string.pexels_link) + ">Pexels</a> </b>"));
                    } else if (post.getCaption().contains("s3")) {

                        SpannableString ss = new SpannableString("Photo created by AI");
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {

                            }
                        };
                        // The span covers all 19 characters of the text and its click does
                        // nothing.
                        ss.setSpan(clickableSpan, 0, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        unsplashText.setText(ss);
                        unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                    }

                }

            // The credit line is hidden when the photo link is empty and shown, with link tapping
            // enabled, otherwise.
            if (post.getAuthor().getPhotoLink().equals("")) {
                unsplashText.setVisibility(View.GONE);
                unsplashLayout.setVisibility(View.GONE);
            } else {
                unsplashText.setVisibility(View.VISIBLE);
                unsplashLayout.setVisibility(View.VISIBLE);
                unsplashText.setClickable(true);
                unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The reposted indicator is hidden on every bind.
            repostedButton.setVisibility(View.GONE);
            repostedText.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);

            // The literal string "none" hides the title; the body and caption below follow the
            // same rule.
            if (!post.getGuid().equals("none")) {
                titleText.setVisibility(View.VISIBLE);
            } else {
                titleText.setVisibility(View.GONE);
            }

            if (!post.getTitle().equals("none")) {
                bodyText.setVisibility(View.VISIBLE);
            } else {
                bodyText.setVisibility(View.GONE);
            }

            if (!post.getContent().equals("none")) {
                captionText.setVisibility(View.VISIBLE);
            } else {
                captionText.setVisibility(View.GONE);
            }

        }

        private static String webLink(String url) {
            String lower = url.trim().toLowerCase(Locale.ROOT);
            return (lower.startsWith("https://") || lower.startsWith("http://")) ? url.trim() : "";
        }

        public void setRepostCount(String repostCount) {

            // The checks run left to right, so null, "" and "null" are hidden before parseInt
            // runs; "0" is hidden too, "3" is shown, and a value such as " 3" or "abc" throws
            // NumberFormatException.
            if (repostCount == null || repostCount.isEmpty() || repostCount.equals("null") || Integer.parseInt(repostCount) == 0) {
                this.repostButton.setVisibility(View.GONE);
                this.repostCount.setVisibility(View.GONE);
            } else {
                this.repostButton.setVisibility(View.VISIBLE);
                this.repostCount.setVisibility(View.VISIBLE);
                this.repostCount.setText(repostCount);
            }
        }
    }
}
