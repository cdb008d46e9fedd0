/*
 * Shows a list of Listing posts as cards, each drawn by FeedViewHolder.bind from the items list.
 * onCreateViewHolder hands each new row to bindClickListeners, whose handlers look up the item by
 * the holder's adapter position at click time. Most clicks are forwarded to the
 * OnFeedActionListener; like and follow clicks instead call the FeedItemCallback, edit the Listing
 * in place and rebind the row. The list is the caller's own object, shared by reference, and some
 * update and remove methods change it without notifying RecyclerView. setActionListener must be
 * called before any forwarding click, since those handlers call actionListener without a null
 * check.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that displays winner feed items inside {@link RecyclerView}.
 */
public class WinnerFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the clicks this adapter does not handle itself. It is only set through
     * setActionListener.
     */
    private OnFeedActionListener actionListener;
    /**
     * Set from the constructor's tag argument.
     */
    private boolean showActions = false;

    /**
     * The constructor replaces this with the caller's list, so the adapter and the caller change
     * the same list object.
     */
    private List<Listing> items = new ArrayList<>();
    /**
     * Carries out the like, unlike, follow and unfollow requests started by row clicks.
     */
    private FeedItemCallback callback;
    public Context context;
    private boolean enabled = false;
    RecyclerView.Adapter wrappedAdapter;

    /**
     * The items list is stored as given, not copied. A null tag would throw when it is unboxed
     * into showActions.
     */
    public WinnerFeedAdapter(Context context, List<Listing> items, FeedItemCallback callback, String mobile, Boolean tag) {
        this.items = items;
        this.context = context;
        this.callback = callback;
        this.showActions = tag;
    }

    /**
     * Items are matched by getPostId(). The first match is returned, or null when none matches.
     */
    public Listing findItemById(int id) {
        for (Listing item : items) {
            if (item.getPostId() == id) {
                return item;
            }
        }

        return null;
    }

    /**
     * Because the list is shared, this also empties the caller's list before every row is redrawn.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Every item with a matching postId is updated. Only the model changes; the row shows the new
     * text on its next bind.
     */
    public void updateItemText(int id, String text) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPostId() == id) {
                // String.valueOf turns a null text into the four-letter string "null", which
                // bind() then shows as the comment count.
                items.get(i).setCommentsCount(String.valueOf(text));
            }
        }
    }

    /**
     * likesCount holds the like-count text and likeStatus holds the liked state. Every match is
     * updated, and nothing is redrawn here.
     */
    public void updateLikeState(int id, String t, int likes) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPostId() == id) {

                // As above, a null t is stored as the text "null".
                items.get(i).setLikesCount(String.valueOf(t));
                items.get(i).setLikeStatus(likes);
            }
        }
    }


    public void setActionListener(OnFeedActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list. No notify is sent, so the
     * caller must tell RecyclerView about the removal.
     */
    public void removeAt(final int position) {
        items.remove(position);
    }

    public void removeById(int id) {
        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).getPostId() == id) {
                items.remove(position);
                // Stepping back one index re-checks the item that shifted into this slot, so
                // adjacent duplicates are all removed. For example, ids [5, 5, 7] with id 5: the
                // item at 0 is removed, position goes to -1 and then 0, the second 5 is removed,
                // and [7] is left.
                position--;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {

            // Every position reports type 1, so onCreateViewHolder always takes its else branch.
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FeedViewHolder holder = (FeedViewHolder) viewHolder;

            Listing item = items.get(position);
         holder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
          final RecyclerView.ViewHolder viewHolder;
        final View root;
        // Both branches inflate item_winner into a FeedViewHolder, so the view type makes no
        // difference to the row.
        if (viewType != 1) {

                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.item_winner, parent, false);
                // The adapter's context is passed rather than the parent's. The holder casts it to
                // Activity, so the adapter must be built with an Activity.
                viewHolder = new FeedViewHolder(view,context);
                root = view;
        }
        else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_winner, parent, false);
            viewHolder = new FeedViewHolder(view,context);
            root = view;
        }

        // Listeners are attached once for each created holder, not on each bind. They read the
        // position when clicked, so they stay correct after the holder is recycled.
        bindClickListeners(root, (FeedViewHolder) viewHolder);
        return viewHolder;
    }

    /**
     * binds click listeners from interaction between viewholder and this actions.
     */
    private void bindClickListeners(final View root, final FeedViewHolder viewHolder) {
        // Action button clicks
        viewHolder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arguments in order: adapter position, item postId, owner username.
                actionListener.onShareClicked(root,viewHolder.getAdapterPosition(),items.get(viewHolder.getAdapterPosition()).getPostId(),items.get(viewHolder.getAdapterPosition()).getOwner().getUsername());

            }
        });
        viewHolder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The repost button and the repost count both report onCommentsClicked with the
                // row view.
                actionListener.onCommentsClicked(root);
            }
        });
        viewHolder.commentsCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onShareClicked(root,viewHolder.getAdapterPosition(),items.get(viewHolder.getAdapterPosition()).getPostId(),items.get(viewHolder.getAdapterPosition()).getOwner().getUsername());

            }
        });
        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more button reports the item postId, the owner userId and the adapter
                // position.
                actionListener.onLikeClicked(v, items.get(viewHolder.getAdapterPosition()).getPostId(),items.get(viewHolder.getAdapterPosition()).getOwner().getUserId(),viewHolder.getAdapterPosition());

            }
        });
        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share button reports onOptionSelected with the item's postId and the row
                // view.
                actionListener.onOptionSelected(items.get(viewHolder.getAdapterPosition()).getPostId(),root);

            }
        });
        viewHolder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // NO_POSITION is returned while the row is being removed or before the layout has
                // caught up, and the click is then dropped.
                int postion = viewHolder.getAdapterPosition();
                if (postion == RecyclerView.NO_POSITION) {
                    return;
                }

                // The count text is read before any change, so the increment below starts from the
                // value the user saw.
                String prevCount = items.get(postion).getLikesCount();

                // callback is declared as FeedItemCallback, so this test is false only when
                // callback is null. The item is then left unchanged but the row is still rebound.
                if(callback instanceof FeedItemCallback) {
                    //Users donesnt like this post
                    if (items.get(postion).getLikeStatus() == 0) {
                        // An item that is already liked is left unchanged here, because this area
                        // only likes and never unlikes.
                        callback.likePost(items.get(postion).getPostId());
                        // Only an all-digit likesCount is changed, e.g. "41" becomes "42". A likesCount with
                        // any other character keeps its text while the like still goes through.
                        if(prevCount.matches("[0-9]+") && prevCount.length() > 0){
                            items.get(postion).setLikesCount(String.valueOf(Integer.parseInt(prevCount) + 1));
                        }
                        viewHolder.likeButton.setImageResource(R.mipmap.ic_heart_red); //change like  button to red
                        viewHolder.likeButton.setTag(R.mipmap.ic_heart_red);
                        // likeStatus 1 means liked by the current user and 0 means not liked. It must be
                        // set before notifyItemChanged so the rebind shows the red heart.
                        items.get(postion).setLikeStatus(1);//mark item as liked by this user




                    }
                }


                // The adapter does not override the payload variant of onBindViewHolder, so
                // RecyclerView's default ignores this payload and runs a full bind(), which
                // redraws the heart from the likeStatus just set.
                notifyItemChanged(postion,"action_like_image_button");
            }
        });
        viewHolder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same position guard as the image area, for the same reason.
                int postion = viewHolder.getAdapterPosition();
                if (postion == RecyclerView.NO_POSITION) {
                    return;
                }

                String prevCount = items.get(postion).getLikesCount();

                if(callback instanceof FeedItemCallback) {
                    //Users donesnt like this post
                    if (items.get(postion).getLikeStatus() == 0) {
                            // The request is sent before the local model is changed, and the count
                            // and heart are updated without waiting for a reply.
                            callback.likePost(items.get(postion).getPostId());
                        if(prevCount.matches("[0-9]+") && prevCount.length() > 0){
                            items.get(postion).setLikesCount(String.valueOf(Integer.parseInt(prevCount) + 1));
                        }
                        viewHolder.likeButton.setImageResource(R.mipmap.ic_heart_red); //change like  button to red
                        viewHolder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(postion).setLikeStatus(1);//mark item as liked by this user



                    }
                    else{
                            // Unliking sends the post owner's authToken along with the item's postId.
                            callback.unlikePost(items.get(postion).getOwner().getAuthToken(),items.get(postion).getPostId());
                            if(prevCount.matches("[0-9]+") && prevCount.length() > 0){
                                // An all-digit count goes down by one, for example "42" becomes
                                // "41". Any other text is kept as it is.
                                items.get(postion).setLikesCount(String.valueOf(Integer.parseInt(prevCount) - 1));
                            }

                            viewHolder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline); //change like  button to outline
                            viewHolder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                            // Setting likeStatus back to 0 lets the rebind below draw the outline
                            // heart, and the next click likes again.
                            items.get(postion).setLikeStatus(0);

                    }
                }

                // As with the image area, the payload is ignored and bind() redraws the heart and
                // count from the updated item.
                notifyItemChanged(postion,"action_like_button_button");
            }
        });

        viewHolder.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click anywhere on the header area reports onProfileClicked with the row view.
                actionListener.onProfileClicked(root);
            }
        });

        viewHolder.followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropped when the holder has no position, as in the like handlers.
                int postion = viewHolder.getAdapterPosition();
                if (postion == RecyclerView.NO_POSITION) {
                    return;
                }
                if (callback instanceof FeedItemCallback) {

                    // The owner's followStatus works as the follow flag: 0 means not followed, and any
                    // other value means followed.
                    if (items.get(postion).getOwner().getFollowStatus() == 0){
                    callback.followUser(items.get(postion).getOwner().getUsername()); //follow
                        // bind() also writes this label from the follow flag set here.
                        viewHolder.followText.setText("following");
                        items.get(postion).getOwner().setFollowStatus(1);
                }else{
                        callback.unfollowUser(items.get(postion).getOwner().getUsername());//unfollow
                        viewHolder.followText.setText("follow");
                        items.get(postion).getOwner().setFollowStatus(0);
                }

                }
                // Without a payload this rebinds the whole row, so the label, counts and heart are
                // all redrawn from the item.
                notifyItemChanged(postion);

            }
        });

        // Clicking the 'likes' count
        viewHolder.likeCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // reports onRepostClicked with the row view.
                actionListener.onRepostClicked(root);
            }
        });

        viewHolder.repostCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the same event as the repost button.
                actionListener.onCommentsClicked(root);
            }
        });

    }

    /**
     * viewHolder that describes item view and
     * metadata about its place within the RecyclerView
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {

        /**
         * The view lookups below are done once per holder. findViewById returns null for an id
         * that item_winner lacks, and later use of that field would then throw.
         */
        ImageView textureImage;
        FrameLayout frameLayout;

        public LinearLayout innerLayout;
        public FrameLayout imageRoot;


        public RelativeLayout topFeed;
        public RelativeLayout contentLayout;
        public View likeBackground;
        public ImageView likeIcon;

        public CardView card;

        public ImageView profileImage;
        public TextView usernameText;
        public TextView timeText;
        TextView captionText;
        TextView postIdText;
        TextView userIdText;
        TextView likeCountText;



        public ImageButton commentsButton;
        private ImageButton repostButton;
        public ImageButton moreButton;

        private ImageButton shareButton;
        public ImageButton likeButton;

        TextView repostCountText;
        TextView commentsCountText;

        public TextView titleText;
        public TextView bodyText;
        TextView followText;
        /**
         * Holds the last typeface made by applyFont.
         */
        Typeface typeface;


        Context context;
        /**
         * The same context cast to Activity, used to open profiles and to override the transition.
         */
        private Activity activity;
        /**
         * The row view, used to find the screen position from which a profile is opened.
         */
        private View itemRoot;

        /**
         * Rebuilt on every bind and attached to the caption, so its click handler always belongs
         * to the current row.
         */
        private HashTagHelper linkifier;
        /**
         * Picasso keeps only a weak reference to a Target. This field holds the current one
         * strongly so the load can finish, and also lets the next bind cancel it.
         */
        private Target picassoTarget;


        public FeedViewHolder(View view, Context context) {
            super(view);
            this.context = context;
            // Throws ClassCastException when the context is not an Activity.
            this.activity = (Activity) context;
            this.itemRoot = view;

            commentsButton = (ImageButton)view.findViewById(R.id.btnComments);
            moreButton = (ImageButton)view.findViewById(R.id.btnMore);
               likeButton = (ImageButton)view.findViewById(R.id.btnLike);

            topFeed = (RelativeLayout) view.findViewById(R.id.top_feed);



            card = (CardView) itemView.findViewById(R.id.cv);

            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);

            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);

            usernameText = (TextView) itemView.findViewById(R.id.username);
            titleText = (TextView) itemView.findViewById(R.id.title);
            bodyText = (TextView) itemView.findViewById(R.id.body);

            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);

            userIdText = (TextView) itemView.findViewById(R.id.user_id);
            captionText = (TextView) itemView.findViewById(R.id.caption);
            postIdText = (TextView) itemView.findViewById(R.id.post_id);
            timeText = (TextView) itemView.findViewById(R.id.time_stamp);
           commentsCountText = (TextView) itemView.findViewById(R.id.txtComments);
            likeCountText = (TextView) itemView.findViewById(R.id.txtLike);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            followText = (TextView) itemView.findViewById(R.id.follow);

            repostCountText = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton)view.findViewById(R.id.btnRepost);
            shareButton = (ImageButton)view.findViewById(R.id.btnShare);
        }

        public void applyFont(final Context context, String fontName) {
            try {
                // The asset is opened and closed at once only to test that it exists. Nothing is
                // read from it.
                context.getAssets().open(fontName).close();
            } catch (IOException e) {
                // Font asset not found, fall back to Raleway
                fontName = "fonts/Raleway/Raleway-Regular.ttf";
            }
            // The typeface is applied only to the title and body. The caption and other texts keep
            // their own fonts.
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);

        }


        /**
         * Writes each view of the row from item. It runs on every bind, including the full rebinds
         * after like and follow clicks, so the model must already hold the new state when it is
         * called.
         */
        public void bind(final Listing item) {

            // The placeholder shows while the owner's photo loads and stays if the load fails.
            // fit() sizes the image to profileImage once it has been measured.
            Picasso.get()
                    .load(item.getOwner().getPhoto()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(profileImage); //load user image


            // The card has no width until it is laid out, so the resize is posted to run
            // afterwards. For example, a card 1080 px wide gives the frame a minimum height of
            // 1080 px, at least a square.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setMinimumHeight(card.getWidth());
                    frameLayout.postInvalidate();
                }
            });

                 // unescapeHtml4 decodes HTML entities in the stored text, so "&amp;" shows as
                 // "&". Timestamps and counts are shown as stored, without decoding.
                 usernameText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getOwner().getUsername()));
                timeText.setText(item.getTimestamp());
                titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getTitle()));
                bodyText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getBody()));
                captionText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getCaption()));
                postIdText.setText(String.valueOf(item.getPostId()));
                likeCountText.setText(item.getLikesCount());
                commentsCountText.setText(item.getCommentsCount());
                followText.setText(item.getOwner().getFollowStatus() == 0 ? "follow" : "following");
                updateRepostCount(item.getRepostsCount()); //reposted


            // The colour is shown until the background image below loads and replaces it.
            imageRoot.setBackgroundColor(item.getBgColor());
            titleText.setTextColor(item.getTextColor());
            bodyText.setTextColor(item.getTextColor());

            // The image area fills its parent, and textAlign sets its gravity inside that parent.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = item.getTextAlign();
            imageRoot.setLayoutParams(params);

            // The text box wraps its content and sits in the image area at the same gravity, with
            // its own background colour.
            FrameLayout.LayoutParams paramsInnerLayout = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsInnerLayout.gravity = item.getTextAlign();
            innerLayout.setBackgroundColor(item.getTextBgColor());
            innerLayout.setLayoutParams(paramsInnerLayout);


            bodyText.setGravity(item.getTextAlign());
            // The title gets wrap-content width and match-parent height, with the same gravity as
            // its place in the LinearLayout.
            LinearLayout.LayoutParams paramsFooter = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            paramsFooter.gravity = item.getTextAlign();

            titleText.setLayoutParams(paramsFooter);


            if(context!=null){
                // getTextFont() is the font asset path passed to applyFont.
                applyFont(context,item.getTextFont());
            }


            // The title is 7sp larger than the body. For example, a textSize of 14 gives a 21sp
            // title and a 14sp body.
            int dp = 7;
            int delta = item.getTextSize() +dp;
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, delta);


            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());




            // The link colour is passed twice, and '_' and '.' are passed as further arguments to
            // the builder.
            linkifier = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {
                @Override
                public void onHashTagClicked(String hashTag) {
                    // A tag that starts with '#' opens HashTagActivity with every '#' removed, so
                    // "#cats" sends "cats".
                    if (hashTag.substring(0, 1).equals("#")) {
                        Intent intent = new Intent(context, HashTagActivity.class);
                        intent.putExtra("hashtag", hashTag.replace("#", ""));
                        context.startActivity(intent);
                    } else if(hashTag.substring(0, 1).equals("@")){
                        if (hashTag == null) {
                            return;
                        }
                        // The profile opens from the row's position on screen, moved to its
                        // horizontal centre. A row at x 0 and 1080 px wide gives x 540, with y at
                        // the row's top edge.
                        int[] startingLocation = new int[2];
                        itemRoot.getLocationOnScreen(startingLocation);
                        startingLocation[0] += itemRoot.getWidth() / 2;
                        OtherUserProfile.openProfile(startingLocation, activity, hashTag.replace("@", ""));
                        activity.overridePendingTransition(0, 0);
                    } else{
                        int[] startingLocation = new int[2];
                        itemRoot.getLocationOnScreen(startingLocation);
                        startingLocation[0] += itemRoot.getWidth() / 2;
                        // Text that starts with neither '#' nor '@' is passed on unchanged as the
                        // profile name.
                        OtherUserProfile.openProfile(startingLocation, activity, hashTag);
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(R.color.text_color_link), '_', '.');
            linkifier.attachTo(captionText);

            // Cancelling the previous target stops a recycled holder from getting a bitmap that
            // was requested for the item it showed before.
            if (picassoTarget != null) Picasso.get().cancelRequest(picassoTarget);
            picassoTarget =  new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The loaded bitmap replaces the background colour set earlier in bind().
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }
            };

            // The background image loads into the target above, which sets it as imageRoot's
            // background.
            Picasso.get()
                    .load((item.getBackgroundImageUrl()))
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .into(picassoTarget);

            // Only likeStatus 1 shows the red heart. The tag mirrors the drawable id so the current icon
            // can be read back from the view.
            int likeDrawable = R.mipmap.ic_action_heart_outline;
            // Any likeStatus other than 1 leaves the outline heart.
            if (item.getLikeStatus() == 1) {
                likeDrawable = R.mipmap.ic_heart_red;
            }

            likeButton.setImageResource(likeDrawable);
            likeButton.setTag(likeDrawable);

            // The follow label is hidden on the current user's own posts. Posts are matched by
            // username.
            if(item.getOwner().getUsername().equals(MyApplication.getInstance().getHelper().getUser().getUsername())){
                followText.setVisibility(View.GONE);
            } else {
                followText.setVisibility(View.VISIBLE);
            }

            // The literal text "none" marks an empty title. The same rule hides an empty body and
            // caption below. A null title, body or caption would throw here.
            if (!item.getTitle().equals("none")) {
                titleText.setVisibility(View.VISIBLE);
            }else{
                titleText.setVisibility(View.GONE);
            }
            if (!item.getBody().equals("none")) {
                bodyText.setVisibility(View.VISIBLE);
            }else{
                bodyText.setVisibility(View.GONE);
            }
            if (!item.getCaption().equals("none")) {
                captionText.setVisibility(View.VISIBLE);
            }else{
                captionText.setVisibility(View.GONE);
            }




        }

        /**
         * s must be null, empty, the text "null" or a decimal integer, or parseInt throws. "0"
         * hides the repost button and count; "3" shows both with the text "3".
         */
        public void updateRepostCount(String s) {
            if (s == null || s.isEmpty() || s.equals("null") || Integer.parseInt(s) ==0 ) {
                repostButton.setVisibility(View.GONE);
                repostCountText.setVisibility(View.GONE);
            } else{
                repostButton.setVisibility(View.VISIBLE);
                repostCountText.setVisibility(View.VISIBLE);
                repostCountText.setText(s);
            }
        }
    }

    /**
     * These methods are called from the row click handlers in bindClickListeners, each with the
     * row view or the clicked view.
     */
    public interface OnFeedActionListener {
        void onOptionSelected(int postId,View view);

        void onProfileClicked(View view);

        void onLikeClicked(View view,int postId,int id,int adapterPosition);

        void onShareClicked(View view, int postId, int id, String name);

        void onRepostClicked(View view);

        void onCommentsClicked(View view);


    }

}
