/*
 * Shows a list of reposted posts in a RecyclerView, one inflated card per post, and turns taps on
 * each card into calls on a listener or on the feed fragment. The adapter and the caller share one
 * mutable list of Post objects: addItems, clearItems, the remove methods and the update methods
 * all change it, and the fields of each Post are read back by RepostViewHolder.bind every time a
 * row is bound. Click handlers are attached once per holder in onCreateViewHolder and look up the
 * current item by adapter position when the tap happens. The like handlers change the stored like
 * count and state, then ask for a rebind so bind redraws the heart from that state.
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

import app.feed.PostFeedFragment4;
import app.model.Post;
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
 * The rawtypes suppression covers the untyped delegate adapter field below.
 */
@SuppressWarnings("rawtypes")
public class RepostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * Raw adapter used only by getItemId; this class never assigns it.
     */
    RecyclerView.Adapter delegate;
    /**
     * Receives like, unlike and audio requests from the click handlers; its type is what makes the
     * instanceof tests below pass only when it is non-null.
     */
    private PostFeedFragment4 presenter;
    /**
     * Must be set through setListener before any row is tapped, because several handlers call it
     * with no null check.
     */
    private RepostListener listener;
    /**
     * Replaced in the constructor by the caller's list itself, not a copy, so later adds, removes
     * and updates are seen by the caller and the reverse.
     */
    private List<Post> items = new ArrayList<>();


    /**
    * This is the constructor for the class, which takes in a Context object, a List of Post objects,
    * and a PostFeedFragment4 object.
     *
     * @param mContext       The context of the application.
     * @param FeedItem       This is the list of Post objects that will be displayed in the RecyclerView.
     * @param postFeedFragment This is the fragment that the adapter is being used in.
    */
    public RepostAdapter(Context mContext, List<Post> FeedItem, PostFeedFragment4 postFeedFragment) {
        // Keeps a reference to the caller's list rather than copying it.
        this.items = FeedItem;
        this.context = mContext;
        this.presenter = postFeedFragment;

    }


    /**
    * This function is used to add items to the items list and then notify the adapter of the
    * inserted range.
    * 
     * @param itemList a list of Post objects
    */
    public void addItems(List<Post> itemList) {
        // The start index is read before addAll, because afterward getItemCount already includes
        // the new items; with 10 items and 5 added, this notifies positions 10 to 14.
        int startIndex = getItemCount(); // get the current last position as start index
        items.addAll(itemList); // add the new items to the adapter data set
        notifyItemRangeInserted(startIndex, itemList.size()); // notify the adapter of the inserted items
    }


    /**
    * This function clears the items in the list and refreshes the view
    */
    public void clearItems() {
        // A full data-set change is reported because every position is gone and no single range
        // describes it.
        items.clear();
        notifyDataSetChanged();
    }


    /**
    * `findItemById` returns the item with the given id
     *
     * @param id The id of the item to find
     *
     * @return The item with the id that matches the parameter.
    */
    public Post findItemById(int id) {
        // Matches on getColor() and returns the first match only; if nothing matches the result is
        // null, so callers must check for it.
        for (Post item : items) {
            if (item.getColor() == id) {
                return item;
            }
        }
        return null;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
    * It returns the id that the delegate adapter reports for the given position.
     *
     * @param i The position of the item in the list.
     *
     * @return The item id given by the delegate adapter.
    */
    @Override
    public long getItemId(int i) {
        return delegate.getItemId(i);
    }


    /**
    * The function returns 1 because we have only one view type
     *
     * @param position The position of the item in the list.
     *
     * @return The type of view to be used for the item at the given position.
    */
    @Override
    public int getItemViewType(int position) {
        // The same constant is returned for every position, so onCreateViewHolder can ignore
        // viewType and always inflate the one repost layout.
        return 1;
    }


    /**
    * This function is used to bind the data to the views in the RecyclerView
     *
     * @param viewHolder The ViewHolder which should be updated to represent the contents of the
    item identified by the given position.
     * @param i The position of the item within the adapter's data set.
    */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        // A null entry skips binding entirely, so the holder keeps whatever it showed for its
        // previous item.
        if (items.get(i) != null) ((RepostViewHolder) viewHolder).bind(items.get(i));
    }


    /**
    * This function is called when RecyclerView needs a new ViewHolder to represent an item.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
    an adapter position.
     * @param viewType The view type of the new View.
     *
     * @return A new instance of the ViewHolder class.
    */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Inflated against the parent so the layout params resolve, but not attached, because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reposted, parent, false);
        // The holder gets the adapter's context, not the parent's; the holder casts it to
        // Activity, so the adapter must be built with an Activity.
        RepostViewHolder pvh = new RepostViewHolder(view, context);
        // Listeners are wired once per holder here rather than in bind, and resolve the item at
        // tap time, so a recycled holder acts on whatever post it shows now.
        setClickListeners(view, pvh);
        return pvh;
    }


    /**
    * This function removes the item at the given index
     *
     * @param index The index of the item to be removed.
    */
    public void removeItemAt(int index) {
        // No notify call is made, so the caller must report the removal to the adapter itself.
        items.remove(index);
    }


    /**
    * It removes the item from the list.
     *
     * @param id The id of the item to be removed.
    */
    public void removeItemById(int id) {
        // Removes every item whose getColor() equals id, not just the first; no notify call is
        // made here.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.remove(i);
                // Stepping back after a removal rechecks the element that shifted into index i;
                // for ids [5, 5, 7] and id 5, both 5s go and 7 stays.
                i--;
            }
        }
    }


    /**
    * This function sets the listener for this adapter.
     *
     * @param listener The listener that will receive the callbacks.
    */
    public void setListener(RepostListener listener) {
        this.listener = listener;
    }


    /**
    * It updates the caption of items in the list
     *
     * @param id The id of the image you want to update
     * @param caption The caption of the image
    */
    public void updateCaption(int id, String caption) {
        // Writes the string through setImageUrl on every matching item; nothing is redrawn until
        // that row is bound again.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.get(i).setImageUrl(String.valueOf(caption));

            }
        }
    }


    /**
    * `updateRepostInfo` updates the likes count and like state of a post
     *
     * @param id The id of the post to be updated.
     * @param point The likes count to display.
     * @param repostPosition The like state to store.
    */
    public void updateRepostInfo(int id, String point, int repostPosition) {
        // For every matching item, stores the count string that bind shows in likesCountText and
        // the state value that bind and the like handlers read through getPosition; nothing is
        // redrawn until the next bind.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.get(i).setFontName(String.valueOf(point));
                items.get(i).setPosition(repostPosition);
            }
        }
    }


    /**
    * It sets the click listeners on the views of the given holder.
     *
     * @param rootView The root view of the item in the RecyclerView.
     * @param holder The ViewHolder that is being clicked.
    */
    private void setClickListeners(final View rootView, final RepostViewHolder holder) {


        // The comments button and the comments count text both open the post with the same
        // arguments.
        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the root view, the current adapter position, the item's getColor() value
                // and the owner's username.
                listener.onOpenPost(rootView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getUsername());



            }
        });


        // The repost button and the repost count text both report only the root view.
        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostCountClick(rootView);


            }
        });

        holder.commentsCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenPost(rootView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getUsername());

            }
        });


        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the tapped view, the item's getColor() value, the owner's user id and the
                // adapter position, in that order.
                listener.onCommentClick(view, items.get(holder.getAdapterPosition()).getColor(), items.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());

            }
        });


        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the item's getColor() value and the root view.
                listener.onShareClick(items.get(holder.getAdapterPosition()).getColor(), rootView);
            }
        });


        // Tapping the post image only ever likes: if the post is not already in state 1 it sends a
        // like and marks it liked; it never unlikes.
        holder.rootImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // Position is -1 while the holder is detached or its item was removed, so taps in
                // that window are ignored.
                if (position < 0 || position >= items.size()) return;
                // The like count is kept as text, so it is parsed before any change.
                String disLikeCounts = items.get(position).getFontName();

                if (presenter instanceof PostFeedFragment4) {
                    if (!(items.get(position).getPosition() == 1)) {
                        presenter.likePost(items.get(position).getColor());
                        // Only an all-digit count is changed: "12" becomes "13", while text such
                        // as "1.2k" is left as it is.
                        if (disLikeCounts.matches("[0-9]+") && disLikeCounts.length() > 0)
                            items.get(position).setFontName(String.valueOf(Integer.parseInt(disLikeCounts) + 1));

                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(position).setPosition(1);
                    }
                }

                // The payload is not read by this adapter, so RecyclerView falls back to a full
                // bind, which redraws the heart from the new state.
                notifyItemChanged(position, "action_like_image_button");

            }
        });

        // Starts audio with the same three strings that bind shows as title, body and caption,
        // plus the item's getColor() value.
        holder.audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < items.size()) {

                    presenter.playAudio(items.get(position).getGuid(), items.get(position).getTitle(), items.get(position).getContent(), items.get(position).getColor());
                }
            }
        });




        // Toggles the like: state 0 sends a like and moves to state 1; any other value sends an
        // unlike and moves to state 0.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int position = holder.getAdapterPosition();
                if (position < 0 || position >= items.size()) return;
                String disLikeCounts = items.get(position).getFontName();

                if (presenter instanceof PostFeedFragment4) {
                    // Only exactly 0 counts as not liked here, while the image tap treats anything
                    // other than 1 as not liked.
                    if (items.get(position).getPosition() == 0) {
                        presenter.likePost(items.get(position).getColor());
                        if (disLikeCounts.matches("[0-9]+") && disLikeCounts.length() > 0)
                            items.get(position).setFontName(String.valueOf(Integer.parseInt(disLikeCounts) + 1));

                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(position).setPosition(1);
                    } else {
                        // The unlike request takes the owner's user key as well as the item's
                        // getColor() value.
                        presenter.unlikeRequest(items.get(position).getOwner().getUserKey(), items.get(position).getColor());
                        if (disLikeCounts.matches("[0-9]+") && disLikeCounts.length() > 0)
                            items.get(position).setFontName(String.valueOf(Integer.parseInt(disLikeCounts) - 1));
                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(position).setPosition(0);


                    }
                }
                // Rebinds the row even when the presenter is null, in which case nothing else has
                // changed.
                notifyItemChanged(position, "action_like_button_button");
            }


        });

        // The header area, the likes count text and the repost count text each pass only the root
        // view, so the listener must work out the item from that view.
        holder.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClick(rootView);

            }
        });

        holder.likesCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikesCountClick(rootView);

            }
        });


        holder.repostCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostCountClick(rootView);

            }
        });




    }

    /**
     * Holds the views of one repost card and fills them from a Post in bind; it also owns the
     * image target and the link helpers used while that post is shown.
     */
    public class RepostViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout topFeed;
        public CardView cardView;
        public ImageView profileImage;
        public View likeBackground;
        public ImageView likeIcon;
        public TextView usernameText;
        public TextView titleText;
        public FrameLayout rootImage;
        public TextView bodyText;
        public TextView timeStampText;
        public LinearLayout innerLayout;
        public ImageButton moreButton;
        public ImageButton commentsButton;
        public ImageButton audioButton;
        TextView likesCountText;
        TextView postIdText;
        TextView commentsCountText;
        FrameLayout frameLayout;
        TextView captionText;
        TextView repostCountText;
        LinearLayout unsplashLayout;
        TextView unsplashText;
        Typeface typeface;
        TextView repostedText;
        LinearLayout repostedLayout;
        Context context;
        public ImageButton likeButton;
        private ImageButton repostedButton;
        private ImageButton shareButton;
        private ImageButton repostButton;
        private HashtagTextHelper hashTagHelper;
        private ClickableTextHelper linkHelper;
        /**
         * Kept as a field so the pending image load stays strongly referenced (Picasso holds
         * targets weakly) and can be cancelled when the holder is rebound.
         */
        private Target imageTarget;
        private Activity activity;
        private View rootView;

        public RepostViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            // Throws ClassCastException unless the context is an Activity; the activity is needed
            // to start profile screens and change transitions.
            activity = (Activity) context;
            rootView = view;
            commentsButton = view.findViewById(R.id.btnComments);
            moreButton = view.findViewById(R.id.btnMore);
            likeButton = view.findViewById(R.id.btnLike);
            unsplashLayout = itemView.findViewById(R.id.layout_unsplash);
            unsplashText = itemView.findViewById(R.id.txtUnsplash);
            audioButton  = itemView.findViewById(R.id.btnAudio);
            topFeed = view.findViewById(R.id.top_feed);
            cardView = itemView.findViewById(R.id.cv);
            profileImage = itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = itemView.findViewById(R.id.ivLike);
            usernameText = itemView.findViewById(R.id.username);
            titleText = itemView.findViewById(R.id.title);
            bodyText = itemView.findViewById(R.id.body);
            rootImage = itemView.findViewById(R.id.RootImage);
            RelativeLayout relativeLayout = itemView.findViewById(R.id.RelativeLayout);
            TextView userId = itemView.findViewById(R.id.user_id);
            captionText = itemView.findViewById(R.id.caption);
            postIdText = itemView.findViewById(R.id.post_id);
            timeStampText = itemView.findViewById(R.id.time_stamp);
            commentsCountText = itemView.findViewById(R.id.txtComments);
            likesCountText = itemView.findViewById(R.id.txtLike);
            frameLayout = itemView.findViewById(R.id.vFrameLayout);
            ImageView textureImageView = itemView.findViewById(R.id.textureImage);
            innerLayout = itemView.findViewById(R.id.linearLayoutInner);
            repostCountText = itemView.findViewById(R.id.txtRepost);
            repostButton = view.findViewById(R.id.btnRepost);
            repostedText = itemView.findViewById(R.id.txtReposted);
            repostedButton = view.findViewById(R.id.btnReposted);
            repostedLayout = itemView.findViewById(R.id.linear_layout_reposted);
            shareButton = view.findViewById(R.id.btnShare);
        }

        /**
         * Shows the repost button and count only for a non-zero number: "3" shows "3", while "0",
         * null, empty or "null" hides both. Any other non-numeric text makes parseInt throw.
         */
        public void updateRepostVisibility(String shares) {
            if (shares != null && !shares.isEmpty() && !shares.equals("null") && Integer.parseInt(shares) != 0) {
                repostButton.setVisibility(View.VISIBLE);
                repostCountText.setVisibility(View.VISIBLE);
                repostCountText.setText(shares);
            } else {
                repostButton.setVisibility(View.GONE);
                repostCountText.setVisibility(View.GONE);
            }

        }

        /**
         * Uses font as an asset path if it can be opened, else the bundled Raleway regular; only
         * the title and body get the typeface.
         */
        public void applyFont(Context context, String font){
            String fontName="fonts/Raleway/Raleway-Regular.ttf";
            try {
                // Opening and closing the asset only checks that it exists; IOException means it
                // is missing.
                context.getAssets().open(font).close();
                fontName = font;
            } catch (IOException e) {
                // the asset is missing, keep the default font
            }
            // A new Typeface is created from assets on every bind.
            typeface = Typeface.createFromAsset(context.getAssets(),
                    fontName);
            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);
        }

        /**
         * Rebinds every view from scratch, because a recycled holder still carries the previous
         * post's text, visibility, colors, background and link handlers.
         */
        public void bind(Post item) {
            RequestCreator profileImageRequestCreator = Picasso.get()
                    .load(item.getOwner().getProfileImageUrl());
            profileImageRequestCreator.placeholder(R.mipmap.placeholder);


            profileImageRequestCreator.error(R.mipmap.placeholder);


            // fit waits for the view to be measured, and centerCrop fills the circle area without
            // distortion.
            profileImageRequestCreator.fit();

            profileImageRequestCreator.centerCrop();

            profileImageRequestCreator.into(profileImage);

            // Posted so it runs after layout, when cardView has a real width; the frame is then at
            // least as tall as the card is wide, e.g. 1080 px wide gives a minimum height of 1080
            // px.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setMinimumHeight(cardView.getWidth());
                    frameLayout.postInvalidate();
                }
            });


            usernameText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getOwner().getUsername()));
            timeStampText.setText(item.getSummary());
            titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(item.getGuid())));
            bodyText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(item.getTitle())));
            captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(item.getContent())));
            postIdText.setText(String.valueOf(item.getColor()));
            likesCountText.setText(item.getFontName());

            // The comment count is parsed from getImageUrl(), so a non-numeric value throws;
            // negative counts show as "0", e.g. -2 shows "0".
            int commentsCount = Integer.valueOf(item.getImageUrl());
            if (commentsCount < 0) commentsCountText.setText("0");
            else commentsCountText.setText(String.valueOf(commentsCount));
            updateRepostVisibility(item.getPreview());


            // The int from getLikes() is an ARGB color; it also replaces any bitmap background
            // left from the previous post until a new image loads.
            rootImage.setBackgroundColor(item.getLikes());


            titleText.setTextColor(item.getTimestamp());
            bodyText.setTextColor(item.getTimestamp());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // The int from getShares() is used as a Gravity value for the image frame, the inner
            // layout, the body text and the title.
            params.gravity = item.getShares();

            rootImage.setLayoutParams(params);

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = item.getShares();
            innerLayout.setBackgroundColor(item.getViews());
            innerLayout.setLayoutParams(flp);

            bodyText.setGravity(item.getShares());

            LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            editParams.gravity = item.getShares();
            titleText.setLayoutParams(editParams);
            // The font is only applied when a context exists; otherwise the recycled holder keeps
            // its last typeface.
            if(context!=null)
                applyFont(context,item.getText());
            // The title is drawn 7 sp larger than the body: getFontIndex() of 14 gives a 21 sp
            // title and a 14 sp body.
            int fontIndex = item.getFontIndex() + 7;
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontIndex);
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getFontIndex());


            // A new link helper is built on every bind and attached to the caption, so links in
            // the caption route to this post's holder.
            char[] mTrimChars = {'_', '.'};
            (linkHelper = ClickableTextHelper.Builder.create(RepostViewHolder.this.context.getResources().getColor(R.color.text_color_link), new ClickableTextHelper.LinkClickListener() {
                @Override
                public void onLinkClick(String link) {

                    // Links beginning with "#" open the hashtag screen with every "#" removed;
                    // substring(0, 1) throws on an empty link.
                    if (link.substring(0, 1).equals("#")) {
                        Intent intent = new Intent(RepostViewHolder.this.context, HashTagActivity.class);
                        intent.putExtra("hashtag", link.replace("#", ""));
                        RepostViewHolder.this.context.startActivity(intent);
                    } else {
                        // An "@" link opens that user's profile with every "@" removed; any other
                        // link is passed to the profile screen unchanged.
                        if (link.substring(0, 1).equals("@")) {
                            if(link == null) return;
                            int[] startingLocation = new int[2];
                            rootView.getLocationOnScreen(startingLocation);
                            // The start point is the card's horizontal center on screen: a card at
                            // x 0 and 1080 px wide gives x 540.
                            startingLocation[0] += rootView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation,activity,link.replace("@",""));
                        }
                        else {
                            int[] startingLocation = new int[2];
                            rootView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += rootView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation,activity,link);
                        }
                        // Passing 0 and 0 turns off the default activity transition, so the
                        // profile screen plays only its own animation from the start point.
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, RepostViewHolder.this.context.getResources().getColor(R.color.text_color_link), mTrimChars)).into(captionText);

            // Cancelling the earlier target stops a slow load for the previous post from painting
            // this recycled card.
            if (imageTarget != null) Picasso.get().cancelRequest(imageTarget);
            imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded bitmap becomes the frame's background; on failure nothing
                    // changes, so the color set above stays.
                    rootImage.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            int imageResource;
            // State 1 shows the red heart and any other value the outline, the same split the
            // image tap handler uses.
            if (item.getPosition() == 1) imageResource = R.mipmap.ic_heart_red;
            else imageResource = R.mipmap.ic_action_heart_outline;

            likeButton.setImageResource(imageResource);
            // The tag stores the shown icon's resource id so the like state can be read from the
            // button itself.
            likeButton.setTag(imageResource);



            // The credit line is built only when the author has a non-empty photo URL; the inner
            // isEmpty test repeats this condition.
            if(item.getAuthor()!=null && item.getAuthor().getPhotoUrl()!=null && !item.getAuthor().getPhotoUrl().isEmpty()) {
                if(!item.getAuthor().getPhotoUrl().isEmpty())
                {
                    RequestCreator requestCreator=  Picasso.get()
                            .load(item.getAuthor().getPhotoUrl().replace("\\",""));

                    requestCreator   .placeholder(R.color.placeholder_color);
                    requestCreator.error(R.color.placeholder_color);
                    requestCreator.into(imageTarget);
                    // Backslashes are removed from the URL before loading, and the cleaned URL is
                    // stored through setCaption, which the host checks below read.
                    item.setCaption(item.getAuthor().getPhotoUrl().replace("\\",""));
                }
                // Cleared first so a recycled card never keeps the previous post's credit; a URL
                // that matches none of the checks below leaves it empty.
                unsplashText.setText("");
                // The credit is chosen by substring: "unsplash" gives a linked photographer and
                // site credit, "pexels" gives the other linked credit, and otherwise "s3" gives
                // the AI notice.
                if(item.getCaption().contains("unsplash")) {
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=https://unsplash.com/@" + item.getAuthor().getUserHandle() + this.context.getResources().getString(R.string.utm_link) + ">" + item.getAuthor().getName() + "</a>  on <a href=" + this.context.getResources().getString(R.string.unsplash_link) + ">Unsplash</a> </b>"));
                }
                else if(!(item.getCaption().contains("pexels")))
                {
                    if(item.getCaption().contains("s3")){
                        SpannableString spannableString = new SpannableString("Photo created by AI");
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                Intent intent = new Intent(context, DesignBannerActivity.class);
                                context.startActivity(intent);
                            }
                        };
                        // The span covers 0 to 19, the full length of "Photo created by AI", so
                        // the whole text opens the banner design screen.
                        spannableString.setSpan(clickableSpan, 0, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        unsplashText.setText(spannableString);
                        unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
                else
                    unsplashText.setText(Html.fromHtml("<b>Photo by <a href=" + item.getAuthor().getUserHandle() +this.context.getResources().getString(R.string.utm_link) + ">" + item.getAuthor().getName() + "</a>  on <a href="+this.context.getResources().getString(R.string.pexels_link)+">Pexels</a> </b>"));

            }

            // The credit row is hidden whenever there is no photo URL, and shown otherwise even if
            // its text was left empty.
            if (item.getAuthor() == null || item.getAuthor().getPhotoUrl() == null || item.getAuthor().getPhotoUrl().equals("")) {
                unsplashText.setVisibility(View.GONE);
                unsplashLayout.setVisibility(View.GONE);
            }
            else
            {
                unsplashText.setVisibility(View.VISIBLE);
                unsplashLayout.setVisibility(View.VISIBLE);
                unsplashText.setClickable(true);
                // The link movement method is what makes the HTML anchors in the credit tappable.
                unsplashText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // Builds the "<token> reposted" line; the helper attached next makes hashtags and
            // mentions in it clickable in the same way as the caption.
            repostedText.setText(item.getToken()+ " reposted");

            if(context!=null)
            (hashTagHelper = HashtagTextHelper.Builder.create(context.getResources().getColor(R.color.text_color_highlight), new HashtagTextHelper.LinkClickListener() {
                @Override
                public void onLinkClick(String clickedText) {
                    if (clickedText.substring(0, 1).equals("#")) {
                        Intent intent = new Intent(context, HashTagActivity.class);
                        intent.putExtra("hashtag", clickedText.replace("#", ""));
                        context.startActivity(intent);
                    } else {
                        if (clickedText.substring(0, 1).equals("@")) {
                            if(clickedText == null) return;
                            int[] startingLocation = new int[2];
                            rootView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += rootView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation,activity,clickedText.replace("@",""));
                        }

                        else {
                            int[] startingLocation = new int[2];
                            rootView.getLocationOnScreen(startingLocation);
                            startingLocation[0] += rootView.getWidth() / 2;
                            OtherUserProfile.start(startingLocation,activity,clickedText);
                        }
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(R.color.text_color_highlight), mTrimChars)).into(repostedText);

            // An empty getToken() hides the reposted button, text and layout together.
            if(item.getToken().equals("")){
                repostedButton.setVisibility(View.GONE);
                repostedText.setVisibility(View.GONE);
                repostedLayout.setVisibility(View.GONE);
            }
            else{
                repostedButton.setVisibility(View.VISIBLE);
                repostedText.setVisibility(View.VISIBLE);
                repostedLayout.setVisibility(View.VISIBLE);
            }

            // The literal "none" marks a missing field: getGuid() controls the title, getTitle()
            // the body and getContent() the caption. The text is still set above, only hidden.
            if(!item.getGuid().equals("none"))
                titleText.setVisibility(View.VISIBLE);
            else
                titleText.setVisibility(View.GONE);

            if(!item.getTitle().equals("none"))
                bodyText.setVisibility(View.VISIBLE);
            else
                bodyText.setVisibility(View.GONE);

            if(!item.getContent().equals("none"))
                captionText.setVisibility(View.VISIBLE);
            else
                captionText.setVisibility(View.GONE);



        }
    }

    /**
     * Implemented by the host screen; the adapter calls it from the click handlers for opening
     * posts, the more button, sharing, profiles, likes counts and repost counts.
     */
    public interface RepostListener {
        void onRepostCountClick(View v);

        /**
         * Called with the root view, adapter position, the item's getColor() value and the owner's
         * username.
         */
        void onOpenPost(View rootView, int position, int Id, String userId);

        /**
         * The more button passes, in order, the view, the item's getColor() value, the owner's
         * user id and the adapter position.
         */
        void onCommentClick(View v, int position, int Id, int repostPosition);

        void onShareClick(int Id, View view);

        void onProfileClick(View v);

        void onLikesCountClick(View v);

    }






}
