/*
 * Shows a list of Post objects as cards inflated from item1 and sends taps on each card either to
 * an OnPostActionListener or straight to the hosting UserPost activity. onCreateViewHolder builds
 * a PostViewHolder and attaches its click handlers once; onBindViewHolder then has the holder
 * redraw every view from the post at that position. The like handlers change the like state and
 * count on the shared posts list and then call notifyItemChanged, so the next bind reads those
 * values back. setOnPostActionListener must be called before the first tap, and the context must
 * be a UserPost activity.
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
import android.text.SpannableString;
import android.text.Spanned;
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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import app.model.Post;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DesignBannerActivity;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.UserPost;
import io.mi.ra.kee.ui.helper.ClickableTextHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Has a single view type, so every row is a PostViewHolder. Click handlers read the holder's
 * position at tap time, so they follow whichever post the recycled holder currently shows.
 */
public class FeedAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Handlers cast it to UserPost and the holder casts it to Activity, so it must be a UserPost
     * activity.
     */
    public Context appContext;
    /**
     * getItemId delegates to this adapter, so it must be assigned before stable ids are requested;
     * this class never assigns it.
     */
    RecyclerView.Adapter wrappedAdapter;
    /**
     * The constructor stores the caller's list reference itself, so removePost and the like
     * handlers change that same list object.
     */
    private List<Post> posts = new ArrayList<>();
    /**
     * Every handler except the like and audio ones calls this without a null check, so it must be
     * set before the buttons can be tapped.
     */
    private OnPostActionListener mOnPostActionListener;
    public FeedAdapter3(Context context, List<Post> posts) {
        this.posts = posts;
        appContext = context;
    }
    /**
     * Runs once per holder, from onCreateViewHolder. getAdapterPosition can return
     * RecyclerView.NO_POSITION (-1) while a layout is pending; only the audio handler returns
     * early in that case.
     */
    private void setClickListeners(View itemView, PostViewHolder holder) {

        holder.commentsButton.setOnClickListener(view -> {

            // By argument order, the interface's id parameter receives the adapter position and
            // its position parameter receives the post's getColor value.
            mOnPostActionListener.onCommentsClick(itemView, holder.getAdapterPosition(), (posts.get(holder.getAdapterPosition()).getColor()), posts.get(holder.getAdapterPosition()).getOwner().getUsername(), posts.get(holder.getAdapterPosition())
                    .getHint());
        });
        holder.repostButton.setOnClickListener(view -> {
            mOnPostActionListener.onRepostCountClick(itemView);
        });

        holder.commentsCount.setOnClickListener(view -> {
            mOnPostActionListener.onCommentsClick(itemView, holder.getAdapterPosition(), (posts.get(holder.getAdapterPosition()).getColor()), posts.get(holder.getAdapterPosition()).getOwner().getUsername(), posts.get(holder.getAdapterPosition())
                    .getHint());
        });

        holder.moreButton.setOnClickListener(view -> {
            // The view passed is the tapped more button, not the whole card. The id gets getColor,
            // position gets the owner id and pos gets the adapter position.
            mOnPostActionListener.onMoreClick(view, posts.get(holder.getAdapterPosition()).getColor(), posts.get(holder.getAdapterPosition()).getOwner().getId(), holder.getAdapterPosition());
        });

        holder.shareButton.setOnClickListener(view -> {
            mOnPostActionListener.onShareClick(posts.get(holder.getAdapterPosition()).getColor(), itemView);
        });

        // A tap on the image area can only like a post, never unlike it. If the state is not 1, a
        // numeric count such as "12" becomes "13", the heart turns red, the state becomes 1 and
        // the activity's likePostById runs. notifyItemChanged fires even when the post was already
        // liked.
        holder.imageRoot.setOnClickListener(view -> {
            int position = holder.getAdapterPosition();
            String s = posts.get(position).getFontName();

            if (!(posts.get(position).getPosition() == 1)) {
                // The regex accepts only digit strings, so "", "-3" or "1.2k" stay unchanged. A
                // digit string outside int range, such as "9999999999", still makes parseInt
                // throw.
                if (s.matches("[0-9]+") && s.length() > 0)
                    posts.get(position).setFontName(String.valueOf(Integer.parseInt(s) + 1));
                holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                // The tag records which drawable is showing and is kept in step with
                // setImageResource.
                holder.likeButton.setTag(R.mipmap.ic_heart_red);
                posts.get(position).setPosition(1);
                ((UserPost) appContext).likePostById(posts.get(position).getColor());
            }
            // This adapter has no payload-aware bind, so RecyclerView's default sends the payload
            // call to the full onBindViewHolder. That bind redraws the heart and count from the
            // state just set.
            notifyItemChanged(position, "action_like_image_button");
        });

        // Toggles on the stored state: 0 likes and adds one, and 1 unlikes and subtracts one ("5"
        // becomes "4"). Any other value changes nothing, but the item is still notified. The
        // activity call comes before the local count update.
        holder.likeButton.setOnClickListener(view -> {
            int position = holder.getAdapterPosition();
            String s = posts.get(position).getFontName();
            if (posts.get(position).getPosition() == 0) {
                ((UserPost) appContext).likePostById(posts.get(position).getColor());
                if (s.matches("[0-9]+") && s.length() > 0)
                    posts.get(position).setFontName(String.valueOf(Integer.parseInt(s) + 1));
                holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                holder.likeButton.setTag(R.mipmap.ic_heart_red);
                posts.get(position).setPosition(1);
            } else if (posts.get(position).getPosition() == 1) {
                ((UserPost) appContext).unlikePostById(posts.get(position).getColor());

                if (s.matches("[0-9]+") && s.length() > 0)
                    posts.get(position).setFontName(String.valueOf(Integer.parseInt(s) - 1));
                holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                posts.get(position).setPosition(0);
            }
            notifyItemChanged(position, "action_like_button_button");
        });

        // Passes the same three strings that bind shows as title, body and caption, together with
        // the getColor value.
        holder.audioButton.setOnClickListener(view -> {
            int position = holder.getAdapterPosition();
            if (position < 0 || position >= posts.size())
                return;

            ((UserPost) appContext).playAudioPost(posts.get(position).getGuid(),
                    posts.get(position).getContent(),
                    posts.get(position).getCaption(),
                    posts.get(position).getColor());
        });

        // on profile click listener
        holder.topFeed.setOnClickListener(view -> {
            // These three pass only the card view, so the listener has to work out the post from
            // that view.
            mOnPostActionListener.onProfileClick(itemView);

        });
        holder.likeCount.setOnClickListener(view -> {
            mOnPostActionListener.onLikesCountClick(itemView);
        });
        holder.repostCount.setOnClickListener(view -> {
            mOnPostActionListener.onRepostCountClick(itemView);
        });

    }

    /**
     * Linear scan that returns the first post whose getColor equals id, or null if none matches.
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
     * Only changes the list and shifts every later position down by one. The caller must notify
     * the RecyclerView itself, or the views and the list fall out of step.
     */
    public void removePost(int position) {
        posts.remove(position);
    }

    public void setOnPostActionListener(OnPostActionListener onPostActionListener) {
        this.mOnPostActionListener = onPostActionListener;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {

        // A constant type guarantees that onCreateViewHolder only ever builds PostViewHolder,
        // which the cast in onBindViewHolder relies on.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PostViewHolder vh = (PostViewHolder) holder;
        Post post = posts.get(position);
        vh.bind(post);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because the RecyclerView adds the row itself.
        View itemView = li.inflate(R.layout.item1, parent, false);
        // Receives the adapter's appContext rather than parent's context, so the Activity cast in the
        // holder depends on it.
        PostViewHolder holder = new PostViewHolder(itemView, appContext);
        // Listeners are attached here, once per holder, rather than on every bind.
        setClickListeners(itemView, holder);
        return holder;
    }

    /**
     * Callbacks fired from the card's buttons and count texts. See setClickListeners for which
     * post values land in which parameter.
     */
    public interface OnPostActionListener {
        void onShareClick(int postId, View itemView);

        void onCommentsClick(View view, int id, int position, String user, String hint);

        void onMoreClick(View view, int id, int position, int pos);

        void onRepostCountClick(View itemView);

        void onLikesCountClick(View itemView);

        void onProfileClick(View itemView);
    }

    /**
     * Caches the row's views once and overwrites them on each bind. Visibilities are set on both
     * branches so a recycled row does not keep the last post's state.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        public ImageButton commentsButton;
        public ImageButton moreButton;
        public ImageButton likeButton;
        LinearLayout unsplashLayout;
        TextView unsplashText;

        private ImageButton shareButton;
        public RelativeLayout topFeed;
        public ImageButton audioButton;
        public CardView card;
        public ImageView profileImage;
        public View likeBackground;
        public ImageView likeIcon;
        public TextView username;
        public TextView title;
        public TextView body;
        public FrameLayout imageRoot;
        public LinearLayout innerLayout;
        TextView caption;
        TextView postId;
        public TextView timeStamp;
        TextView commentsCount, likeCount;
        FrameLayout textureFrame;
        TextView repostCount;
        TextView repostedText;
        private ImageButton repostedButton;
        private ImageButton repostButton;
        LinearLayout repostedLayout;
        Context context;
        Typeface typeface;

        /**
         * The constructor casts the context to Activity, so a non-Activity context throws
         * ClassCastException when the holder is created.
         */
        private Activity activity;
        private ClickableTextHelper clickableHelper;
        /**
         * Picasso holds targets only weakly, so this field keeps the background load alive. It
         * also lets the next bind cancel a request still pending for the previous post.
         */
        private Target imageTarget;

        public PostViewHolder(View itemView, Context appContext) {
            super(itemView);

            context = appContext;
            activity = (Activity) appContext;
            this.itemView = itemView;

            commentsButton = itemView.findViewById(R.id.btnComments);
            moreButton = itemView.findViewById(R.id.btnMore);
            likeButton = itemView.findViewById(R.id.btnLike);
            unsplashLayout = itemView.findViewById(R.id.layout_unsplash);
            unsplashText = itemView.findViewById(R.id.txtUnsplash);
            shareButton = itemView.findViewById(R.id.btnShare);
            topFeed = itemView.findViewById(R.id.top_feed);
            audioButton = itemView.findViewById(R.id.btnAudio);
            card = itemView.findViewById(R.id.cv);
            profileImage = itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = itemView.findViewById(R.id.ivLike);
            username = itemView.findViewById(R.id.username);
            title = itemView.findViewById(R.id.title);
            body = itemView.findViewById(R.id.body);
            imageRoot = itemView.findViewById(R.id.vImageRoot);
            innerLayout = itemView.findViewById(R.id.linearLayoutInner);
            TextView userId = itemView.findViewById(R.id.user_id);
            caption = itemView.findViewById(R.id.caption);
            postId = itemView.findViewById(R.id.post_id);
            timeStamp = itemView.findViewById(R.id.time_stamp);
            commentsCount = itemView.findViewById(R.id.txtComments);
            likeCount = itemView.findViewById(R.id.txtLike);
            textureFrame = itemView.findViewById(R.id.vFrameLayout);
            ImageView textureImage = itemView.findViewById(R.id.textureImage);
            repostCount = itemView.findViewById(R.id.txtRepost);
            repostButton = itemView.findViewById(R.id.btnRepost);
            repostedText = itemView.findViewById(R.id.txtReposted);
            repostedButton = itemView.findViewById(R.id.btnReposted);
            repostedLayout = itemView.findViewById(R.id.linear_layout_reposted);
        }

        /**
         * Opening and closing the asset checks that it exists. On IOException it falls back to
         * Raleway Regular. A new Typeface is created on every call and applied only to title and
         * body.
         */
        public void setFont(Context context, String fontFamily) {
            // fall back to the default font when the asset is missing
            try {
                context.getAssets().open(fontFamily).close();
            } catch (IOException e) {
                fontFamily = "fonts/Raleway/Raleway-Regular.ttf";
            }
            typeface = Typeface.createFromAsset(context.getAssets(), fontFamily);

            title.setTypeface(typeface);
            body.setTypeface(typeface);
        }

        public void bind(final Post postDto) {
            // Shows the placeholder both while loading and on error. fit() waits until the view is
            // measured, then scales and centre-crops to its size.
            RequestCreator o = Picasso.get().load(postDto.getOwner().getProfileImageUrl());
            o.placeholder(R.mipmap.placeholder);
            o.error(R.mipmap.placeholder);
            o.fit();
            o.centerCrop();
            o.into(profileImage);

            // Posted so it runs after layout, when card.getWidth() is no longer 0. The frame then
            // becomes at least as tall as the card is wide, which makes it square or taller.
            textureFrame.post(new Runnable() {
                @Override
                public void run() {
                    textureFrame.setMinimumHeight(card.getWidth());
                    textureFrame.postInvalidate();
                }
            });

            username.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(postDto.getOwner().getUsername()));
            timeStamp.setText(postDto.getSummary());
            title.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(postDto.getGuid())));
            body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(postDto.getContent())));
            caption.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(postDto.getCaption())));
            // The hidden post id text carries the getColor value, the same value the handlers pass
            // as the post id.
            postId.setText(String.valueOf(postDto.getColor()));
            timeStamp.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/Roboto-Light.ttf"));

            likeCount.setText(postDto.getFontName());
            // Integer.valueOf throws NumberFormatException on non-numeric text. A negative count
            // such as "-1" is shown as "0".
            int comments = Integer.valueOf(postDto.getImageUrl());
            if (comments < 0)
                commentsCount.setText("0");
            else
                commentsCount.setText(String.valueOf(comments));

            setRepostCount(postDto.getPreview());

            // This colour stays visible unless the background bitmap loads over it. getTimestamp
            // supplies the text colour of both title and body.
            imageRoot.setBackgroundColor(postDto.getLikes());
            title.setTextColor(postDto.getTimestamp());
            body.setTextColor(postDto.getTimestamp());

            // getShares is used as the gravity in four places: imageRoot, innerLayout, title and
            // the body text. Fresh LayoutParams on each bind replace whatever the recycled row
            // had.
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            frameParams.gravity = postDto.getShares();
            imageRoot.setLayoutParams(frameParams);

            FrameLayout.LayoutParams parama = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            parama.gravity = postDto.getShares();
            innerLayout.setBackgroundColor(postDto.getViews());
            innerLayout.setLayoutParams(parama);

            LinearLayout.LayoutParams paramTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            paramTitle.gravity = postDto.getShares();
            title.setLayoutParams(paramTitle);

            body.setGravity(postDto.getShares());
            setFont(context, postDto.getText());


            // The title is always 7sp larger than the body: a getFontIndex of 16 gives a 23sp
            // title and a 16sp body.
            int value = postDto.getFontIndex() + 7;
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, postDto.getFontIndex());


            // Rebuilt on every bind and applied to the caption. The callback sends "#" links to
            // HashTagActivity and every other link to OtherUserProfile. substring(0, 1) throws on
            // an empty link.
            clickableHelper = ClickableTextHelper.Builder
                    .create(context.getResources().getColor(R.color.text_color_link),
                            link ->
                            {
                                if (link.substring(0, 1).equals("#")) {
                                    Intent intent = new Intent(context, HashTagActivity.class);
                                    // replace strips every '#', not only the first, so "#a#b" is
                                    // passed as "ab".
                                    intent.putExtra("hashtag", link.replace("#", ""));
                                    context.startActivity(intent);

                                } else {
                                    if (link.substring(0, 1).equals("@")) {
                                        if (link == null) {
                                            return;
                                        }
                                        int[] startingLocation = new int[2];
                                        itemView.getLocationOnScreen(startingLocation);
                                        // The start point is the card's horizontal centre at its
                                        // top edge on screen, and OtherUserProfile.start receives
                                        // it.
                                        startingLocation[0] += itemView.getWidth() / 2;
                                        OtherUserProfile.start(startingLocation, activity, link.replace("@", ""));

                                    } else {
                                        int[] startingLocation = new int[2];
                                        itemView.getLocationOnScreen(startingLocation);
                                        startingLocation[0] += itemView.getWidth() / 2;
                                        OtherUserProfile.start(startingLocation, activity, link);
                                    }

                                    // Runs only after the two profile branches and turns off the
                                    // default activity transition for them.
                                    activity.overridePendingTransition(0, 0);
                                }
                            },
                            context.getResources().getColor(R.color.text_color_link), '_', '.');
            clickableHelper.into(caption);

            // Cancelling before replacing the target stops a slow earlier load from painting
            // another post's picture into this recycled row. A new target is created even when
            // there is no photo to load.
            if (imageTarget != null) Picasso.get().cancelRequest(imageTarget);
            imageTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable errorDrawable) {

                }

                @Override
                public void onBitmapLoaded(Bitmap mBitmap, Picasso.LoadedFrom from) {
                    imageRoot.setBackground((new BitmapDrawable(context.getResources(), mBitmap)));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }
            };

            // The heart and its tag come from the stored state, so a state other than 1 shows the
            // outline.
            int resId = postDto.getPosition() == 1 ? R.mipmap.ic_heart_red : R.mipmap.ic_action_heart_outline;
            likeButton.setImageResource(resId);
            likeButton.setTag(resId);

            if (postDto.getAuthor() != null && !postDto.getAuthor().getPhotoUrl().isEmpty() && postDto.getAuthor().getPhotoUrl() != null) {
                String unsplash = postDto.getAuthor().getPhotoUrl();

                if (!unsplash.isEmpty()) {
                    RequestCreator w = Picasso.get().load(unsplash.replace("\\", ""));
                    w.placeholder(R.color.placeholder_color);
                    w.error(R.color.placeholder_color);
                    w.into(imageTarget);
                    unsplash = unsplash.replace("\\", "");
                }


                // The sources are checked in this order and the first match wins, so a source
                // containing both "unsplash" and "s3" gets the Unsplash line.
                if (postDto.getImageSource().contains("unsplash")) {
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=https://unsplash.com/@" + postDto.getAuthor().getUserLink()
                            + context.getResources().getString(R.string.utm_link) + ">" + postDto.getAuthor().getAuthorName() + "</a>" + "  on <a href=\""
                            + context.getResources().getString(R.string.unsplash_link) + "\">Unsplash</a> </b>"));
                } else if (postDto.getImageSource().contains("pexels")) {
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=" + postDto.getAuthor().getUserLink()
                            + context.getResources().getString(R.string.utm_link) + ">" + postDto.getAuthor().getAuthorName() + "</a>" + "  on <a href=\""
                            + context.getResources().getString(R.string.pexels_link) + "\">Pexels</a> </b>"));
                } else if (postDto.getImageSource().contains("s3")) {
                    // The whole AI line is one ClickableSpan that opens DesignBannerActivity.
                    // LinkMovementMethod is what lets the span receive taps.
                    SpannableString spannableString = new SpannableString("Photo created by AI");
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, DesignBannerActivity.class);
                            context.startActivity(intent);
                        }
                    };
                    spannableString.setSpan(clickableSpan, 0, "Photo created by AI".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    unsplashText.setText(spannableString);
                    unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            // No author or an empty photo URL hides the attribution row.
            if (postDto.getAuthor() == null || postDto.getAuthor().getPhotoUrl().equals("")) {
                unsplashText.setVisibility(View.GONE);
                unsplashLayout.setVisibility(View.GONE);
            } else {
                unsplashText.setVisibility(View.VISIBLE);
                unsplashLayout.setVisibility(View.VISIBLE);
                unsplashText.setClickable(true);
                unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The reposted banner and its controls are hidden on every bind.
            repostedButton.setVisibility(View.GONE);
            repostedText.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);

            // The literal text "none" hides the title. Body and caption follow the same rule, and
            // each branch resets visibility so recycled rows are restored.
            if (postDto.getGuid().equals("none")) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
            }
            if (postDto.getContent().equals("none")) {
                body.setVisibility(View.GONE);
            } else {
                body.setVisibility(View.VISIBLE);
            }

            if (postDto.getCaption().equals("none")) {
                caption.setVisibility(View.GONE);
            } else {
                caption.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Hides the repost button and count when the value is null, empty, the text "null", or
         * parses to 0, so "0" and "00" both hide them. Otherwise the raw string is shown, so "3"
         * appears as "3". Non-numeric text throws NumberFormatException.
         */
        public void setRepostCount(String repCount) {

            if (repCount == null || repCount.isEmpty() || repCount.equals("null") || Integer.parseInt(repCount) == 0) {
                repostButton.setVisibility(View.GONE);
                repostCount.setVisibility(View.GONE);
                return;
            }
            repostButton.setVisibility(View.VISIBLE);
            repostCount.setVisibility(View.VISIBLE);
            repostCount.setText(repCount);

        }


    }
}
