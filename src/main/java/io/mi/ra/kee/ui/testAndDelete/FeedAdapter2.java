/*
 * Feeds a RecyclerView from a list of Listing posts, showing each as a card with an author header,
 * styled text over a background image, and like, comment, repost and share controls, with a
 * contest promo card at position 4 unless the promo is hidden. onCreateViewHolder picks a layout
 * by view type and wires click listeners once per holder. Those listeners read the holder's
 * current position at tap time, edit the shared items list for likes, and call either the
 * ExploreFeed like listener or a FeedActionListener that must be set beforehand.
 * FeedItemHolder.bind takes colours, gravity, font asset and text size from the Listing and loads
 * the owner photo and background image through Picasso. Several mutators change items without
 * notifying RecyclerView, so callers must trigger the refresh themselves.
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

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.MartActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter2 extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed to every view holder and used to start activities; FeedItemHolder casts it to
     * Activity, so it must be an Activity.
     */
    public Context context;
    /**
     * When true, getItemViewType never returns PROMO, so position 4 binds a normal listing like
     * any other row.
     */
    private boolean promoHidden = false;
    /**
     * The constructor replaces this with the caller's list object, so the adapter and the caller
     * share one list and changes made by either side are seen by both.
     */
    private List<Listing> items = new ArrayList<>();
    /**
     * Receives like and unlike calls; when it is null the instanceof checks in the like handlers
     * fail, and a tap only refreshes the row.
     */
    private ExploreFeed likeListener;
    RecyclerView.Adapter wrappedAdapter;

    /**
     * The promo takes a listing's slot rather than being inserted: getItemCount still equals
     * items.size(), so while the promo shows, the listing at index 4 is not displayed. With fewer
     * than 5 listings there is no promo at all.
     */
    private boolean isPromoPosition(int position){
        return position == 4;
    }

    private FeedActionListener actionListener;

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = FEED_ITEM;
        if(isPromoPosition(position) && !promoHidden){
            if(isPromoPosition(position)){
                viewType = PROMO;
            }
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A PromoViewHolder's bind does nothing, and a FeedItemHolder gets the listing at the same
        // index, so adapter positions map one to one onto items.
        if(holder instanceof PromoViewHolder){
            ((PromoViewHolder)holder).bind();
        }else{
            ((FeedItemHolder)holder).bind(items.get(position));
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Listings are identified by getPostId(). The first match is returned, or null when none
     * matches.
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
     * Every listing with a matching postId is updated. The adapter is not notified, so the row only
     * changes on its next bind.
     */
    public void updateItemText(int id, String caption) {

        // The caption argument is stored as the listing's comments count, not as its caption.
        for (int i = 0; i < items.size(); i++) {

            if ((items.get(i).getPostId()) == id) {
                items.get(i).setCommentsCount(String.valueOf(caption));
            }
        }
    }

    /**
     * The adapter is not notified.
     */
    public void updateItemLike(int id, String likesCount , int likeStatus) {

        // All listings with this postId get both the new likesCount and the new likeStatus.
        for (int i = 0; i < items.size(); i++) {

            if ((items.get(i).getPostId()) == id) {
                items.get(i).setLikesCount(String.valueOf(likesCount));
                items.get(i).setLikeStatus(likeStatus);
            }
        }
    }

    public void setActionListener(FeedActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public interface FeedActionListener {

        void onMoreClicked(View v, int modelId, int postType, int position);

        void onUserClicked(View come_from_view, int position, int modelId, String User);

        void onLikesClicked(View v);

        void onTopFeedClicked(View v);

        void onRepostClicked(View v);

        void onShareClicked(int modelId, View v);
    }

    public void clear() {
        // Because items is the caller's list object, this empties the caller's list too.
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // PROMO inflates the contest alert layout; FEED_ITEM and any other type inflate the same
        // feed layout and get the same listeners. Holders receive the adapter's context field, not
        // parent.getContext().
        switch (viewType) {
            case PROMO:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_writing_contest_alert, parent, false);
                PromoViewHolder removePromoViewHolder = new PromoViewHolder(v,context);
                setupPromoClickListener(v,removePromoViewHolder);
                return removePromoViewHolder;
            case FEED_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_test, parent, false);
                FeedItemHolder vh = new FeedItemHolder(v,context);
                setupClickListeners(v, vh);
                return vh;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore_test, parent, false);
                FeedItemHolder defaultViewHolder = new FeedItemHolder(v,context);
                setupClickListeners(v, defaultViewHolder);
                return defaultViewHolder;
        }

    }

    /**
     * Runs once per created holder, not on each bind, so every listener looks up
     * holder.getAdapterPosition() at tap time to find the listing the row now shows. The
     * FeedActionListener calls assume setActionListener was called first, since actionListener is
     * used without a null check.
     */
    private void setupClickListeners(final View rootView, final FeedItemHolder holder) {
        (holder.commentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comment taps report the post's postId and the owner's username, along with the
                // current position.
                actionListener.onUserClicked(rootView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition())
                        .getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });

        (holder.repostButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onRepostClicked(rootView);
            }
        });
        (holder.commentsCountView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onUserClicked(rootView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition())
                        .getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });


        (holder.moreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner's userId is passed as the post type.
                actionListener.onMoreClicked(v, items.get(holder
                                .getAdapterPosition()).getPostId(),
                        items.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
            }
        });

        (holder.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share forwards the postId together with the row's root view rather than the
                // tapped button.
                actionListener.onShareClicked(items.get(holder.getAdapterPosition()).getPostId(),rootView);
            }
        });

        (holder.imageRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = holder.getAdapterPosition();
                // A holder that is being removed or not yet laid out reports NO_POSITION (-1);
                // returning early keeps items.get from being called with -1.
                if (p == RecyclerView.NO_POSITION) return;
                String count = items.get(p).getLikesCount();
                // When likeListener is null this test fails, so nothing is liked, yet the row is
                // still refreshed below.
                if (likeListener instanceof ExploreFeed) {
                    // Tapping the image only likes a post; it never unlikes. likeStatus 0 means not
                    // liked and 1 means liked.
                    if(items.get(p).getLikeStatus() == 0){
                        likeListener.likePost(items.get(p).getPostId());
                        // The count is bumped only when likesCount is all digits, for example "12"
                        // becomes "13". Any other likesCount text is left unchanged.
                        if(count.matches("[0-9]+") && count.length() > 0){
                            count = String.valueOf(Integer.parseInt(count) + 1);
                            items.get(p).setLikesCount(count);
                        }
                        // The tag records which heart resource matches the new like state; the
                        // unlike branch sets the outline resource instead.
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(p).setLikeStatus(1);
                    }
                }
                // Only the two-argument onBindViewHolder is overridden, so RecyclerView's default
                // payload version ignores the payload and runs the full bind, which redisplays the
                // edited like count.
                notifyItemChanged(p, FeedAdapter2.PAYLOAD_ACTION_LIKE_IMAGE);
            }
        });

        (holder.likeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = holder.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                String count = items.get(p).getLikesCount();
                if (likeListener instanceof ExploreFeed) {
                    if(items.get(p).getLikeStatus() == 0){
                        likeListener.likePost(items.get(p).getPostId());
                        if(count.matches("[0-9]+") && count.length() > 0){
                            count = String.valueOf(Integer.parseInt(count) + 1);
                            items.get(p).setLikesCount(count);
                        }
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        items.get(p).setLikeStatus(1);
                    }else {
                        // Unliking passes the owner's authToken and the postId, while liking passes
                        // only the postId.
                        likeListener.unlikePost(items.get(p).getOwner().getAuthToken(), items.get(p).getPostId());
                        if(count.matches("[0-9]+") && count.length() > 0){
                            // This mirrors the like path: "13" becomes "12", and counts that are
                            // not all digits stay as they are.
                            count = String.valueOf(Integer.parseInt(count) - 1);
                            items.get(p).setLikesCount(count);
                        }
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(p).setLikeStatus(0);
                    }
                }
                // The payload differs from the image tap's, but nothing in this adapter reads
                // either value; the row is rebound in full.
                notifyItemChanged(p, FeedAdapter2.PAYLOAD_ACTION_LIKE_BUTTON);
            }
        });

        (holder.topLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onTopFeedClicked(rootView);
            }
        });

        (holder.likeCountView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onLikesClicked(rootView);
            }
        });
        (holder.repostCountView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The repost count and the repost button both report onRepostClicked with the
                // row's root view.
                actionListener.onRepostClicked(rootView);
            }
        });

    }

    /**
     * Tapping the promo card opens MartActivity through the adapter's context.
     */
    private void setupPromoClickListener(View v,final PromoViewHolder holder){
        (holder).promoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent promoClickIntent = new Intent(context, MartActivity.class);
                context.startActivity(promoClickIntent);
            }
        });
    }

    public void appendItems(List<Listing> items) {
        // from is the size before adding, so with 10 listings and 5 new ones, positions 10 to 14
        // are announced as inserted. The parameter shadows the field, which is why this.items is
        // needed.
        final int from = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(from, items.size());
    }

    public void removeItemAt(int position) {
        // Removes without notifying RecyclerView, so the caller must call a notify method for the
        // rows to match items.
        items.remove(position);
    }

    /**
     * Listings whose postId matches are removed without notifying the adapter.
     */
    public void removeItemById(int id) {

        for (int i = 0; i < items.size(); i++) {

            if ((items.get(i).getPostId()) == id) {
                items.remove(i);
                // Stepping i back re-checks the index the next listing shifted into; with matches
                // at indexes 2 and 3, both are removed.
                i--;
            }
        }
    }

    // Define FeedItem View type static constants
    private static final int FEED_ITEM = 1;
    /**
     * These values only need to differ from each other; they are compared in getItemViewType and
     * onCreateViewHolder.
     */
    private static final int PROMO = 0;

    // payload constants passed to notifyItemChanged
    public static final String PAYLOAD_ACTION_LIKE_IMAGE = "action_like_image_button";
    public static final String PAYLOAD_ACTION_LIKE_BUTTON = "action_like_button_button";

    /**
     * promoState is unboxed into promoHidden, where true hides the promo.
     */
    public FeedAdapter2(Context context, List<Listing> feedItems, ExploreFeed feed, String payload, Boolean promoState) {
        items = feedItems;
        this.context = context;
        this.likeListener = feed;
        this.promoHidden = promoState;
    }

    /**
     * Holds only the promo card; the promo layout is fixed, so bind has nothing to set.
     */
    class PromoViewHolder extends RecyclerView.ViewHolder {

        private CardView promoCard;

        public PromoViewHolder(View view, Context context) {
            super(view);
            promoCard = (CardView)view.findViewById(R.id.cv);
        }
        public void bind(){

        }
    }

    // Main ViewHolder
    public class FeedItemHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView profileImage;
        public TextView usernameView;
        public TextView titleView;
        public TextView bodyView;

        public TextView timeStampView;
        public TextView commentsCountView;
        public TextView likeCountView;
        TextView userIdView;
        TextView captionView;
        public FrameLayout imageRoot;
        FrameLayout imageFrame;
        ImageView textureImage;
        public RelativeLayout contentLayout;
        public LinearLayout innerLayout;
        public RelativeLayout topLayout;
        public ImageButton commentButton;
        public ImageButton moreButton;
        public ImageButton likeButton;
        public View likeBackground;
        public ImageView likeImage;
        private ImageButton shareButton;
        TextView repostCountView;
        TextView postIdView;
        private ImageButton repostButton;

        private HashTagHelper linkifier;
        private View itemRoot;
        Typeface typeface;

        private Target imageTarget;
        private Activity activity;
        Context context;

        /**
         * The context is cast to Activity here, which the link handler needs for opening profiles
         * and overridePendingTransition.
         */
        public FeedItemHolder(View itemView, Context ctxt) {
            super(itemView);
            context = ctxt;
            activity = (Activity) context;
            itemRoot = itemView;
            commentButton = (ImageButton) itemView.findViewById(R.id.btnComments);
            moreButton = (ImageButton) itemView.findViewById(R.id.btnMore);
            likeButton = (ImageButton) itemView.findViewById(R.id.btnLike);
            topLayout = (RelativeLayout) itemView.findViewById(R.id.top_feed);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeImage = (ImageView) itemView.findViewById(R.id.ivLike);
            usernameView = (TextView) itemView.findViewById(R.id.username);

            titleView = (TextView) itemView.findViewById(R.id.title);
            bodyView = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            userIdView = (TextView) itemView.findViewById(R.id.user_id);
            captionView = (TextView) itemView.findViewById(R.id.caption);
            postIdView = (TextView) itemView.findViewById(R.id.post_id);
            timeStampView = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCountView = (TextView) itemView.findViewById(R.id.txtComments);
            likeCountView = (TextView) itemView.findViewById(R.id.txtLike);
            imageFrame = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            repostCountView = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) itemView.findViewById(R.id.btnRepost);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);

        }

        /**
         * Opening and closing the asset only checks that fontName exists; if it cannot be opened,
         * the Raleway regular font is used instead. A new Typeface is created from assets on every
         * call, for both title and body.
         */
        public void applyFont(Context context, String fontName) {
            AssetManager am = context.getAssets();
            try {
                InputStream is = am.open(fontName);
                is.close();
            } catch (IOException e) {
                fontName = "fonts/Raleway/Raleway-Regular.ttf";
            }
            typeface = Typeface.createFromAsset(am, fontName);
            titleView.setTypeface(typeface);
            bodyView.setTypeface(typeface);
        }

        public void bind(final Listing listing) {
            // The owner's photo is scaled to fit the ImageView and cropped to fill it, with the
            // placeholder shown while loading and on failure.
            Picasso.get().load(listing.getOwner().getPhoto())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(profileImage);

            // Posted so it runs after layout, when cardView.getWidth() is known. It makes the
            // image frame at least as tall as the card is wide, so a 1080px wide card gets a frame
            // at least 1080px high.
            imageFrame.post(new Runnable() {
                @Override
                public void run() {
                    imageFrame.setMinimumHeight(cardView.getWidth());
                    imageFrame.postInvalidate();
                }
            });


            // Username, title, body and caption may contain HTML entities, which are decoded
            // before display; for example, &amp; shows as &.
            usernameView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getOwner().getUsername()));
            timeStampView.setText(listing.getTimestamp());
            titleView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getTitle()));
            bodyView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getBody()));
            captionView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getCaption()));
            postIdView.setText(String.valueOf(String.valueOf(listing.getPostId())));
            // Counts are shown as the raw strings held by the listing, so the like handlers' edits
            // appear on the next bind.
            likeCountView.setText(listing.getLikesCount());
            commentsCountView.setText(listing.getCommentsCount());
            String repostCount = listing.getRepostsCount();
            updateRepost(repostCount);
            // This colour shows until the background image loaded below arrives and replaces it.
            imageRoot.setBackgroundColor(listing.getBgColor());
            titleView.setTextColor(listing.getTextColor());
            bodyView.setTextColor(listing.getTextColor());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // getTextAlign() is used as a Gravity value for the image root, the text block, the
            // title and the body alike.
            params.gravity = listing.getTextAlign();
            imageRoot.setLayoutParams(params);
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params2.gravity = listing.getTextAlign();
            innerLayout.setBackgroundColor(listing.getTextBgColor());
            innerLayout.setLayoutParams(params2);
            bodyView.setGravity(listing.getTextAlign());
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params3.gravity = listing.getTextAlign();
            titleView.setLayoutParams(params3);
            if (context != null) {
                // getTextFont() is used as an asset path for the font.
                applyFont(context, listing.getTextFont());
            }
            // The title is always 7sp larger than the body; for example, a textSize of 14 gives a
            // 21sp title and a 14sp body.
            int bigTextSize = 7 + listing.getTextSize();
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, bigTextSize);
            bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, listing.getTextSize());
            // A new helper is built on each bind and attached only to the caption. The first
            // character of the clicked link chooses the action.
            linkifier = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link),
                    new HashTagHelper.OnLinkClickListener() {
                        @Override
                        public void onHashTagClicked(String link) {
                            int[] pos;
                            // For example, "#foo" opens HashTagActivity with the extra hashtag set
                            // to "foo"; replace removes every '#', not only the leading one.
                            if (link.substring(0, 1).equals("#")) {
                                Intent hashTagIntent = new Intent(context, HashTagActivity.class);
                                hashTagIntent.putExtra("hashtag", link.replace("#", ""));
                                context.startActivity(hashTagIntent);
                            } else if (link.substring(0, 1).equals("@")) {
                                if (link != null) {
                                    pos = new int[2];
                                    itemRoot.getLocationOnScreen(pos);
                                    // pos ends up as the on-screen x of the row's horizontal
                                    // centre and the y of its top edge; a row at x 0 that is
                                    // 1080px wide gives x 540.
                                    pos[0] += itemRoot.getWidth() / 2;
                                    OtherUserProfile.openProfile(pos, activity, link.replace("@", ""));
                                    activity.overridePendingTransition(0, 0);
                                }
                            } else {
                                pos = new int[2];
                                itemRoot.getLocationOnScreen(pos);
                                pos[0] += itemRoot.getWidth() / 2;
                                // Links that start with neither # nor @ are passed to the profile
                                // as they are.
                                OtherUserProfile.openProfile(pos, activity, link);
                                activity.overridePendingTransition(0, 0);
                            }
                        }
                    }, context.getResources().getColor(R.color.text_color_link), '_', '.');
            linkifier.attachTo(captionView);

            // Cancelling the previous target stops a slow load for the listing this recycled row
            // showed before from painting over the new one.
            if (imageTarget != null) Picasso.get().cancelRequest(imageTarget);
            // Kept in a field because Picasso holds targets only weakly, and an unreferenced
            // target could be collected before the bitmap arrives.
            imageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }
                // Failure and prepare do nothing, so the placeholder and error colours given below
                // are never applied, and the background colour set earlier stays.
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            Picasso
                    .get()
                    .load(listing.getBackgroundImageUrl())
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .into(imageTarget);

            // The text "none" hides the title, body or caption; each of these must be non-null,
            // since equals is called on it.
            if(!listing.getTitle().equals("none")){
                titleView.setVisibility(View.VISIBLE);
            }else{
                titleView.setVisibility(View.GONE);
            }
            if(!listing.getBody().equals("none")){
                bodyView.setVisibility(View.VISIBLE);
            }else{
                bodyView.setVisibility(View.GONE);
            }
            if(!listing.getCaption().equals("none")){
                captionView.setVisibility(View.VISIBLE);
            }else{
                captionView.setVisibility(View.GONE);
            }


        }

        public void updateRepost(String repostCount){

            // The null, empty and "null" checks run first so parseInt never sees those values. For
            // example, "3" shows the repost button and count, and "0" hides both; any other value
            // must be an integer string.
            if(repostCount != null && !repostCount.isEmpty() && !repostCount.equals("null") && Integer.parseInt(repostCount) != 0){
                repostButton.setVisibility(View.VISIBLE);
                repostCountView.setVisibility(View.VISIBLE);
                repostCountView.setText(repostCount);
            }else {
                repostButton.setVisibility(View.GONE);
                repostCountView.setVisibility(View.GONE);
            }
        }
    }
}
