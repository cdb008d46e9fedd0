/*
 * Binds a list of Post objects to RecyclerView rows for a scrolling feed, using a full post card
 * for most rows and a header row that asks the hosting MainFeed to load a banner. getItemViewType
 * picks the row type, onCreateViewHolder inflates a layout and wires click handlers once per
 * holder, and onBindViewHolder fills each card from its Post through FeedViewHolder.bind. Like,
 * comment, share, profile and audio taps read the holder's current adapter position, update the
 * shared items list, and then either call a FeedListener or cast the context to MainFeed. The
 * context must be an Activity, and for the header, like and audio paths a MainFeed; setListener
 * must run before any listener-backed tap.
 */
package app.feed.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Post;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DesignBannerActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.MainFeed;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;
import io.mi.ra.kee.ui.helper.HashtagTextHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks for row taps; each gets the row's root view so the host can place animations or
     * popups relative to it.
     */
    public interface FeedListener {
        void onMoreClick(View itemView, int color, int profile_id, int position);

        void onShareClick(int color, View itemView);

        void onCommentsClick(View itemView, int position, int color, String caption, String hint);

        void onProfileClick(View itemView);

        void onLikesCountClick(View itemView);

        void onRepostCountClick(View itemView);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v, Context context) {
            super(v);
        }

        /**
         * Uses the adapter's context, not the holder's constructor argument, so the adapter must
         * have been built with a MainFeed or this cast fails.
         */
        public void bindHeader() {
            ((MainFeed) context).loadBanner();
        }
    }

    /**
     * Shared by both holder types and by the click handlers, which cast it to MainFeed for likes,
     * unlikes and audio.
     */
    public Context context;
    /**
     * When false, every fifth position after 0 becomes a header row; see getItemViewType.
     */
    private boolean showBanner = false;
    /**
     * Holds the caller's own list, because the constructor assigns it directly, so addItems and
     * the remove methods change that list as well.
     */
    private List<Post> items = new ArrayList<Post>();
    /**
     * Called directly by several click handlers with no null check, so it must be set before the
     * user can tap a row.
     */
    private FeedListener listener;

    /**
     * Caches every view of a post card and fills them from a Post in bind; a holder is reused for
     * many posts, so bind must reset every view it touches.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        public ImageButton commentsButton;
        public ImageButton moreButton;
        public ImageButton shareButton;
        private ImageButton repostedButton;
        public ImageButton likeButton;
        public ImageButton audioButton;
        public RelativeLayout topFeed;
        public CardView cardView;
        public ImageView profileImage;
        public View likeBackground;
        public ImageView likeIcon;
        public TextView usernameText;
        public TextView bodyText;
        TextView postIdText;
        TextView captionText;
        public TextView timeStampText;
        public LinearLayout innerLayout;
        public FrameLayout imageRoot;
        TextView commentsCount;
        TextView likesCount;
        TextView repostedText;
        FrameLayout frameLayout;
        /**
         * Kept in a field so the pending background request stays reachable, since Picasso holds
         * targets only weakly, and so bind can cancel it when the holder is rebound.
         */
        private com.squareup.picasso.Target target;
        Typeface typeface;
        public TextView titleText;
        TextView repostCount;
        TextView unsplashText;
        LinearLayout unsplashLayout;
        private ImageButton repostButton;
        LinearLayout repostedLayout;
        private View itemView;
        /**
         * Recreated on every bind and attached to the caption, turning hashtags and mentions into
         * links.
         */
        private ClickableTextHelper clickableLinker;
        private HashtagTextHelper linkifier;
        private Activity activity;
        Context context;

        /**
         * The context is cast to Activity here, so a non-Activity context throws
         * ClassCastException when the holder is created.
         */
        public FeedViewHolder(View v, Context context) {
            super(v);
            this.context = (Context) context;
            this.activity = (Activity) context;
            this.itemView = v;
            commentsButton = (ImageButton) v.findViewById(R.id.btnComments);
            moreButton = (ImageButton) v.findViewById(R.id.btnMore);
            shareButton = (ImageButton) v.findViewById(R.id.btnShare);
            likeButton = (ImageButton) v.findViewById(R.id.btnLike);
            unsplashLayout = (LinearLayout) v.findViewById(R.id.layout_unsplash);
            unsplashText = (TextView) v.findViewById(R.id.txtUnsplash);
            audioButton = (ImageButton) v.findViewById(R.id.btnAudio);
            topFeed = (RelativeLayout) v.findViewById(R.id.top_feed);
            cardView = (CardView) v.findViewById(R.id.cv);
            profileImage = (ImageView) v.findViewById(R.id.profile_image);
            likeBackground = (View) v.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) v.findViewById(R.id.ivLike);
            usernameText = (TextView) v.findViewById(R.id.username);
            titleText = (TextView) v.findViewById(com.facebook.R.id.title);
            bodyText = (TextView) v.findViewById(R.id.body);
            imageRoot = (FrameLayout) v.findViewById(R.id.vImageRoot);
            innerLayout = (LinearLayout) v.findViewById(R.id.linearLayoutInner);
            TextView userIdText = (TextView) v.findViewById(R.id.user_id);
            captionText = (TextView) v.findViewById(R.id.caption);
            postIdText = (TextView) v.findViewById(R.id.post_id);
            timeStampText = (TextView) v.findViewById(R.id.time_stamp);
            commentsCount = (TextView) v.findViewById(R.id.txtComments);
            likesCount = (TextView) v.findViewById(R.id.txtLike);
            frameLayout = (FrameLayout) v.findViewById(R.id.vFrameLayout);
            LinearLayout root = (LinearLayout) v.findViewById(R.id.social_layout);
            ImageView textureView = (ImageView) v.findViewById(R.id.textureImage);
            repostCount = (TextView) v.findViewById(R.id.txtRepost);
            unsplashText = (TextView) v.findViewById(R.id.txtUnsplash);
            repostButton = (ImageButton) v.findViewById(R.id.btnRepost);
            repostedText = v.findViewById(R.id.txtReposted);
            repostedButton = v.findViewById(R.id.btnReposted);
            repostedLayout = v.findViewById(R.id.linear_layout_reposted);
        }


        /**
         * Checks that the asset exists by opening and closing it, falling back to the bundled
         * Raleway regular font if it is missing or unreadable. Only the title and body get the
         * resulting typeface.
         */
        public void loadFont(Context context, String fontType) {

            try {
                context.getAssets().open(fontType).close();
                Log.d("IOUtilities", "assetExists success: " + fontType);
            } catch (FileNotFoundException exception) {
                Log.d("IOUtilities", "assetExists failed: " + exception.toString());
                fontType = "fonts/Raleway/Raleway-Regular.ttf";
            } catch (IOException exception) {
                Log.d("IOUtilities", "assetExists failed: " + exception.toString());
                fontType = "fonts/Raleway/Raleway-Regular.ttf";
            }

            typeface = Typeface.createFromAsset(context.getAssets(), fontType);
            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);
        }

        /**
         * Fills the card in a fixed order: text and counts, colours and gravity, font and sizes,
         * square sizing, background image and attribution, link helpers, like icon, and finally
         * visibility.
         */
        public void bind(Post post) {
            // The avatar loads with the same placeholder for loading and error, cropped to the
            // view's size.
            com.squareup.picasso.RequestCreator creator = com.squareup.picasso.Picasso.get().load(post.getOwner().getProfileImage());
            creator.placeholder(R.mipmap.placeholder);
            creator.error(R.mipmap.placeholder);
            creator.fit();
            creator.centerCrop();
            creator.into(profileImage);

            usernameText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(post.getOwner().getUsername()));
            timeStampText.setText(post.getSummary());
            titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getGuid())));
            bodyText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getContent())));
            captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getCaption())));
            // The getColor value is the post identifier used throughout the adapter; it is kept as
            // text in this hidden view.
            postIdText.setText(String.valueOf(post.getColor() + ""));
            timeStampText.setTypeface(Typeface.createFromAsset(context.getAssets(),
                    "fonts/Roboto/Roboto-Light.ttf"));
            // The getFontName string is shown as the like count; the like handlers in
            // setClickListeners increment and decrement it.
            likesCount.setText(post.getFontName());
            // The getImageUrl string is parsed as the comment count, so a non-numeric value throws
            // NumberFormatException. Negative values display as "0", for example "-1" shows "0".
            int likeCount = Integer.valueOf(post.getImageUrl());
            if (likeCount < 0) {
                commentsCount.setText("0");
            } else {
                commentsCount.setText(String.valueOf(likeCount));
            }
            updateRepostCount(post.getPreview());
            if (post.getOwner().getUsername().equalsIgnoreCase("sampleaccount")) {
            }
            // The getLikes value is used as the card background colour, and getTimestamp as the
            // title and body text colour.
            imageRoot.setBackgroundColor(post.getLikes());
            titleText.setTextColor(post.getTimestamp());
            bodyText.setTextColor(post.getTimestamp());
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The same getShares gravity is applied to the image root, the inner layout, the title
            // and the body text so the whole block aligns one way.
            layout.gravity = post.getShares();
            imageRoot.setLayoutParams(layout);

            FrameLayout.LayoutParams layout2 = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout2.gravity = post.getShares();
            innerLayout.setBackgroundColor(post.getViews());
            innerLayout.setLayoutParams(layout2);

            LinearLayout.LayoutParams params_title = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params_title.gravity = post.getShares();
            titleText.setLayoutParams(params_title);
            bodyText.setGravity(post.getShares());
            // getText supplies the font asset path; loadFont replaces it with the default if the
            // asset is missing.
            loadFont(context, post.getText());
            int title = post.getFontIndex();
            // The title is always 7 sp larger than the body. For example, a font index of 14 gives
            // a 21 sp title and 14 sp body.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (title + 7));
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, post.getFontIndex());

            // Deferred until after layout so cardView has a real width; setting the frame's
            // minimum height to that width keeps the image area at least square.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setMinimumHeight(cardView.getWidth());
                    frameLayout.postInvalidate();
                }
            });

            // Cancels the request made for the post this holder showed before, so a late bitmap
            // cannot paint over the newly bound post.
            if (target != null) {
                com.squareup.picasso.Picasso.get().cancelRequest(target);
            }
            target = new com.squareup.picasso.Target() {
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom loadedFrom) {
                    // The loaded bitmap becomes the card background; the failure and prepare
                    // callbacks leave the current background unchanged.
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

            };

            // Passed to both link helpers with the link colours.
            char[] extraWordChars = {'_', '.'};

            if (context != null)
                clickableLinker = ClickableTextHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new ClickableTextHelper.LinkClickListener() {
                    @Override
                    public void onLinkClick(String text) {

                        // Hashtags open HashTagActivity with the '#' stripped. Mentions open a
                        // profile with '@' stripped, and any other link text is passed to the
                        // profile screen as is.
                        if (text.substring(0, 1).equals("#")) {
                            Intent intent = new Intent(context, HashTagActivity.class);
                            intent.putExtra("hashtag", text.replace("#", ""));
                            context.startActivity(intent);
                        } else if (text.substring(0, 1).equals("@")) {
                            if (text == null) {
                                return;
                            }

                            // The profile screen starts from the horizontal centre of this row's
                            // on-screen position; overridePendingTransition(0, 0) then suppresses
                            // the default activity animation.
                            int[] startingLocation = new int[2];
                            itemView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += itemView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation, (Activity) activity, text.replace("@", ""));

                            ((Activity) activity).overridePendingTransition(0, 0);
                        } else {
                            final int[] startingLocation = new int[2];
                            itemView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += itemView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation, (Activity) activity, text);

                            ((Activity) activity).overridePendingTransition(0, 0);
                        }
                    }
                }, context.getResources().getColor(R.color.text_color_link), extraWordChars)
                        .attachTo(captionText);

            // A getPosition value of 1 marks the post as liked; any other value shows the outline
            // heart. The drawable id is also stored as the tag so the current state can be read
            // back from the button.
            int drawable = post.getPosition() == 1 ? R.mipmap.ic_heart_red :
                    R.mipmap.ic_action_heart_outline;
            likeButton.setImageResource(drawable);
            likeButton.setTag(drawable);

            // The background image and attribution are set only when the post has an author with a
            // non-empty URL.
            if (post.getAuthor() != null) {
                if (!post.getAuthor().getUrl().isEmpty()) {
                    if (!post.getAuthor().getUrl().isEmpty() && post.getAuthor().getUrl() != null) {
                        com.squareup.picasso.RequestCreator mImagePicasso = com.squareup.picasso.Picasso.get()
                                .load(post.getAuthor().getUrl().replace("\\", ""));
                        mImagePicasso.placeholder(R.color.placeholder_color);
                        mImagePicasso.error(R.color.placeholder_color);
                        mImagePicasso.into(target);
                        post.setBackgroundUrl(post.getAuthor().getUrl().replace("\\", ""));
                    }

                    // The attribution is chosen by a substring of the background URL: an Unsplash
                    // link to the author's profile, a Pexels link, or an "s3" URL that gets a
                    // plain AI caption.
                    if (post.getBackgroundUrl().contains("unsplash")) {
                        unsplashText.setText(Html.fromHtml(("<b>Photo by <a href=" + "https://unsplash.com" + "/@" + post.getAuthor().getProfile() + context.getResources().getString(R.string.utm_link) + ">"
                                + post.getAuthor().getName()
                                + "</a>" + "  on <a href=" + context.getResources().getString(R.string.unsplash_link) + ">Unsplash</a> </b>")));
                    } else if (post.getBackgroundUrl().contains("pexels")) {
                        unsplashText.setText(Html.fromHtml(("<b>Photo by <a href=" + post.getAuthor().getProfile() + context.getResources().getString(R.string.utm_link) + ">"
                                + post.getAuthor().getName()
                                + "</a>" + "  on <a href=" + context.getResources().getString(R.string.pexels_link) + ">Pexels</a> </b>")));
                    } else if (post.getBackgroundUrl().contains("s3")) {
                        SpannableString ss = new SpannableString("Photo created by AI");
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(@NonNull View widget) {
                                Intent intent = new Intent(context, DesignBannerActivity.class);
                                context.startActivity(intent);
                            }
                        };
                        // The span runs from 0 to 19, the full length of "Photo created by AI", so
                        // tapping anywhere on the caption opens DesignBannerActivity.
                        ss.setSpan(clickableSpan, 0, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        unsplashText.setText(ss);
                        unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
            }




            // The attribution views stay visible only when the author URL is set.
            // LinkMovementMethod is needed for the HTML anchors to respond to taps.
            if (post.getAuthor() == null || post.getAuthor().getUrl().equals("")) {
                unsplashText.setVisibility(View.GONE);
                unsplashLayout.setVisibility(View.GONE);
            } else {
                unsplashText.setVisibility(View.VISIBLE);
                unsplashLayout.setVisibility(View.VISIBLE);
                unsplashText.setClickable(true);
                unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // getToken holds the reposting user's name; an empty token hides the whole reposted
            // row further down.
            repostedText.setText(post.getToken() + " reposted");
            if (context != null)
                linkifier = HashtagTextHelper.Builder.create(context.getResources().getColor(R.color.text_color_highlight), new HashtagTextHelper.LinkClickListener() {
                    @Override
                    public void onLinkClick(String text) {

                        if (text.substring(0, 1).equals("#")) {
                            Intent intent = new Intent(context, HashTagActivity.class);
                            intent.putExtra("hashtag", text.replace("#", ""));
                            context.startActivity(intent);
                        } else if (text.substring(0, 1).equals("@")) {
                            if (text == null) {
                                return;
                            }

                            int[] startingLocation = new int[2];
                            itemView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += itemView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation, (Activity) activity, text.replace("@", ""));

                            ((Activity) activity).overridePendingTransition(0, 0);
                        } else {
                            final int[] startingLocation = new int[2];
                            itemView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += itemView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation, (Activity) activity, text);

                            ((Activity) activity).overridePendingTransition(0, 0);
                        }
                    }
                }, context.getResources().getColor(R.color.text_color_highlight), extraWordChars)
                        .attachTo(repostedText);

            if (post.getToken().equals("")) {
                repostedButton.setVisibility(View.GONE);
                repostedText.setVisibility(View.GONE);
                repostedLayout.setVisibility(View.GONE);
            } else {
                repostedButton.setVisibility(View.VISIBLE);
                repostedText.setVisibility(View.VISIBLE);
                repostedLayout.setVisibility(View.VISIBLE);
            }


            // The literal string "none" marks an absent title, body or caption and hides that
            // view.
            if (!post.getGuid().equals("none")) {
                titleText.setVisibility(View.VISIBLE);
            } else {
                titleText.setVisibility(View.GONE);
            }

            if (!post.getContent().equals("none")) {
                bodyText.setVisibility(View.VISIBLE);
            } else {
                bodyText.setVisibility(View.GONE);
            }

            if (!post.getCaption().equals("none")) {
                captionText.setVisibility(View.VISIBLE);
            } else {
                captionText.setVisibility(View.GONE);
            }
        }

        /**
         * The checks run in order so that parseInt is reached only for a non-null, non-empty
         * string other than "null". A non-numeric string still throws. For example, "0" hides the
         * repost button and count, while "3" shows them with the text "3".
         */
        public void updateRepostCount(String share) {
            if (share == null || share.isEmpty() || share.equals("null") || Integer.parseInt(share) == 0) {
                repostButton.setVisibility(View.GONE);
                repostCount.setVisibility(View.GONE);
            } else {
                repostButton.setVisibility(View.VISIBLE);
                repostCount.setVisibility(View.VISIBLE);
                repostCount.setText(share);
            }
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 0 inflates the header layout and every other type inflates the post card. Click
        // handlers are attached only here, once per holder, because they look up the holder's
        // position at tap time rather than capturing it.
        switch (viewType) {
            case 0: {
                View v1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.activity_main, parent, false);
                HeaderViewHolder holder = new HeaderViewHolder(v1, context);
                bindHeader(v1, holder);
                return holder;
            }
            default: {
                View v1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item1, parent, false);
                FeedViewHolder holder = new FeedViewHolder(v1, context);
                setClickListeners(v1, holder);
                return holder;
            }
            case 1: {
                View v1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item1, parent, false);
                FeedViewHolder holder = new FeedViewHolder(v1, context);
                setClickListeners(v1, holder);
                return holder;
            }
        }
    }


    /**
     * Keeps the given list rather than copying it, so later changes through the adapter also
     * affect the caller's list.
     */
    public FeedAdapter(Context context, List<Post> items,
                       Boolean showBanner) {
        this.items = items;
        this.context = context;
        this.showBanner = showBanner;
    }

    private void bindHeader(View v, HeaderViewHolder feedViewHolder) {

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from Post.hashCode widened to long.
        return items.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // A header row binds no Post; it only asks the host MainFeed to load its banner, even
        // though that position still maps to an entry in items.
        if (viewHolder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) viewHolder).bindHeader();
        } else {
            final FeedViewHolder feedViewHolder = (FeedViewHolder) viewHolder;
            feedViewHolder.bind(items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Gives type 0 only when showBanner is false and the position is a banner position. For
        // example, positions 5 and 10 become headers, while 0 and 7 stay posts.
        if (isBannerPosition(position) && showBanner == false)
            return 0;
        return 1;
    }

    /**
     * @param position position in adapter
     * @return indicates if position is Banner position or not
     */
    private boolean isBannerPosition(int position) {
        // Position 0 is excluded, so the first row is always a post.
        return position % 5 == 0 && position != 0;
    }

    private void setClickListeners(final View v, final FeedViewHolder holder) {
        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The range check skips taps while the holder has no valid position, such as
                // during removal when the position is -1. The host receives the post id, the
                // owner's username and the hint.
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < items.size()) {
                    listener.onCommentsClick(v, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getColor(),
                            items.get(holder.getAdapterPosition()).getOwner().getUsername(), items.get(holder.getAdapterPosition()).getHint());
                }
            }
        });

        // Unlike the comment handlers, these pass only the row view and do no position check.
        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRepostCountClick(v);
            }
        });

        holder.commentsCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < items.size()) {
                    listener.onCommentsClick(v, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getColor(),
                            items.get(holder.getAdapterPosition()).getOwner().getUsername(), items.get(holder.getAdapterPosition()).getHint());
                }
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < items.size()) {
                    listener.onMoreClick(view, items.get(holder.getAdapterPosition()).getColor(),
                            items.get(holder.getAdapterPosition()).getOwner().getId(), holder.getAdapterPosition());
                }
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < items.size()) {
                    listener.onShareClick(items.get(holder.getAdapterPosition()).getColor(), v);
                }
            }
        });

        // Tapping the image only ever likes. If the post is not liked yet, it raises a purely
        // numeric like count by one, for example "12" to "13", marks the post liked, and sends the
        // like through MainFeed. The row is redrawn either way.
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = holder.getAdapterPosition();
                if (index >= 0 && index < items.size()) {
                    String likes = items.get(index).getFontName();
                    if (items.get(index).getPosition() != 1) {
                        if (likes.matches("[0-9]+") && likes.length() > 0) {
                            items.get(index).setFontName(String.valueOf(Integer.parseInt(likes) + 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(index).setPosition(1);
                        ((MainFeed) context).likePost(items.get(index).getColor());
                    }
                    // The payload string tells RecyclerView this is an in-place change; the row is
                    // rebound from the updated Post, so the counts and icon come from items, not
                    // from the button state set above.
                    notifyItemChanged(index, "action_like_image_button");
                }
            }
        });

        // The like button toggles. State 0 likes and adds one to the count, state 1 unlikes and
        // subtracts one, and any other state changes nothing but still redraws. The server call is
        // made before the local count and icon change.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = holder.getAdapterPosition();
                if (index >= 0 && index < items.size()) {
                    String likes = items.get(index).getFontName();
                    if (items.get(index).getPosition() == 0) {
                        ((MainFeed) context).likePost(items.get(index).getColor());
                        if (likes.matches("[0-9]+") && likes.length() > 0) {
                            items.get(index).setFontName(String.valueOf(Integer.parseInt(likes) + 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(index).setPosition(1);
                    } else if (items.get(index).getPosition() == 1) {
                        ((MainFeed) context).unlikePost(items.get(index).getColor());
                        if (likes.matches("[0-9]+") && likes.length() > 0) {
                            items.get(index).setFontName(String.valueOf(Integer.parseInt(likes) - 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(index).setPosition(0);
                    }
                    notifyItemChanged(index, "action_like_button_button");
                }
            }
        });

        holder.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = holder.getAdapterPosition();
                if (index >= 0 && index < items.size()) {
                    ((MainFeed) context).playAudio(items.get(index).getGuid(), items.get(index).getContent(),
                            items.get(index).getCaption(), items.get(index).getColor());
                }
            }
        });

        holder.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onProfileClick(v);
            }
        });

        holder.likesCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLikesCountClick(v);
            }
        });

        holder.repostCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRepostCountClick(v);
            }
        });
    }

    /**
     * Notifies only the appended range. For example, with 10 items and 5 new ones, positions 10 to
     * 14 are reported as inserted.
     */
    public void addItems(List<Post> postItems) {
        final int start = getItemCount();
        items.addAll(postItems);
        notifyItemRangeInserted(start, postItems.size());
    }

    /**
     * Unlike addItems, this method and the two removal methods change items without notifying
     * RecyclerView, so the caller must issue the matching notify call.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Returns the first post whose getColor value equals id, or null if none matches.
     */
    public Post getItemById(int id) {
        for (Post item : items) {
            if (item.getColor() == id) {
                return item;
            }
        }

        return null;
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public void removeItemById(int id) {
        // Stepping i back after a removal rechecks the element that shifted into slot i. For ids
        // [7, 7, 3], removing 7 deletes both entries.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.remove(i);
                i--;
            }
        }
    }

    public void setListener(FeedListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the value that bind parses as the comment count on every post with this id; it does
     * not notify RecyclerView.
     */
    public void updateItemField(int id, String img_url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.get(i).setImageUrl(String.valueOf(img_url));
            }
        }
    }

    /**
     * Sets the displayed like count and the like state on every matching post, using the same 0 or
     * 1 state the like button toggles; the row is not redrawn until the caller notifies.
     */
    public void updateItemCounts(int id, String share, int action) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.get(i).setFontName(String.valueOf(share));
                items.get(i).setPosition(action);
            }
        }
    }
}
