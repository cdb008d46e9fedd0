/*
 * Feeds a RecyclerView with Listing posts, one card layout per post, and turns taps on each card
 * into calls on an ItemActionListener or on a FeedFragment. onCreateViewHolder inflates the card
 * and wires the click handlers once per holder. Handlers that use a Listing look up the current
 * adapter position at click time, so a recycled holder acts on whatever Listing it now shows. The
 * like handlers change likeStatus and likesCount in the items list, ask the fragment to like or
 * unlike, and then rebind the row, whose bind reads those fields back. The listener must be set
 * through setItemListener before cards are tapped.
 */
package io.mi.ra.kee.ui.adapter;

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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.HashTagActivity;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;
import io.selnezo.ui.fragment.FeedFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every row uses the same view type and the same holder class, FeedViewHolder, so the cast in
 * onBindViewHolder holds for every holder this adapter creates.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * The rows are drawn from this list. The three-argument constructor stores the caller's list
     * itself, so the caller and this adapter see the same additions and removals.
     */
    private List<Listing> items = new ArrayList<>();
    private boolean loading = false;
    /**
     * Receives the comment, more, share, likes, header and repost taps. It is only set through
     * setItemListener.
     */
    private ItemActionListener listener;
    /**
     * Handed to each FeedViewHolder, which casts it to Activity, so it must be an Activity when
     * holders are created.
     */
    public Context context;
    /**
     * Sends the like and unlike requests. When it is null, the like handlers change nothing but
     * still rebind the row.
     */
    private FeedFragment fragment;

    RecyclerView.Adapter wrappedAdapter;

    public FeedAdapter() {

    }

    public FeedAdapter(Context context, List<Listing> items, FeedFragment fragment) {
        this.items = items;
        this.context = context;
        this.fragment = fragment;
    }

    /**
     * Called once per holder from onCreateViewHolder. Handlers read holder.getAdapterPosition()
     * when clicked instead of capturing a position, and those that index items return early on
     * NO_POSITION, which RecyclerView reports for a row that is being removed or is not yet
     * placed.
     */
    private void bindClickListeners(final View itemView, final FeedViewHolder holder) {

        holder.btnComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Passes the card view, the position, the post id and the owner's username, which
                // arrives as og_id.
                listener.onCommentsClicked(itemView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });

        holder.btnRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The repost, header, likes-count and repost-count taps pass only the card view,
                // so they need no position check.
                listener.onRepostClicked(itemView);
            }
        });

        holder.txtComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onCommentsClicked(itemView, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });

        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The arguments go in as post id, owner user id and position, in that order.
                listener.onMoreClicked(v, items.get(holder.getAdapterPosition()).getPostId(), items.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
            }
        });

        holder.btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The post id is passed as onShareClicked's first argument.
                listener.onShareClicked(items.get(holder.getAdapterPosition()).getPostId(), itemView);
            }
        });

        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the image only ever likes; it never unlikes. likeStatus 1 means the post is
                // already liked, and in that case nothing but the rebind happens.
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) return;
                String likeCount = items.get(index).getLikesCount();
                // instanceof is false when fragment is null, as it is after the no-argument
                // constructor.
                if(fragment instanceof FeedFragment){
                    if(items.get(index).getLikeStatus()!=1){
                        // The request is sent before the local count changes, and nothing here
                        // waits for or checks its result.
                        fragment.likePost(items.get(index).getPostId());
                        // The count only moves when the likesCount is all digits, so "12" becomes "13".
                        // A likesCount with any other character is sent to the server but left as
                        // displayed.
                        if (!(!likeCount.matches("[0-9]+") || likeCount.length() <= 0)) {
                            likeCount = String.valueOf(Integer.parseInt(likeCount) + 1);
                            items.get(index).setLikesCount(likeCount);
                        }
                        // The tag mirrors the icon resource now shown, kept in step with likeStatus.
                        holder.btnLike.setImageResource(R.mipmap.ic_heart_red);
                        holder.btnLike.setTag(R.mipmap.ic_heart_red);
                        items.get(index).setLikeStatus(1);
                    }
                }
                // The default onBindViewHolder with payloads falls through to the two-argument
                // version. The row is therefore rebound in full from the updated Listing, which
                // now holds the new likeStatus and likesCount.
                notifyItemChanged(index, "action_like_image_button");
            }
        });

        holder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) return;
                String likeCount = items.get(index).getLikesCount();
                if(fragment instanceof FeedFragment){
                    // The button toggles: likeStatus 0 likes; any other likeStatus unlikes and resets
                    // likeStatus to 0.
                    if(items.get(index).getLikeStatus()==0){
                        fragment.likePost(items.get(index).getPostId());
                        if (!(!likeCount.matches("[0-9]+") || likeCount.length() <= 0)) {
                            likeCount = String.valueOf(Integer.parseInt(likeCount) + 1);
                            items.get(index).setLikesCount(likeCount);
                        }
                        holder.btnLike.setImageResource(R.mipmap.ic_heart_red);
                        holder.btnLike.setTag(R.mipmap.ic_heart_red);
                        items.get(index).setLikeStatus(1);
                    }
                    else{
                        // Unliking sends the owner's authToken along with the post id.
                        fragment.unlikePost(items.get(index).getOwner().getAuthToken(),items.get(index).getPostId());
                        if (!(!likeCount.matches("[0-9]+") || likeCount.length() <= 0)) {
                            // For "13" this gives "12"; "0" gives "-1".
                            likeCount = String.valueOf(Integer.parseInt(likeCount) - 1);
                            items.get(index).setLikesCount(likeCount);
                        }
                        holder.btnLike.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.btnLike.setTag(R.mipmap.ic_action_heart_outline);
                        items.get(index).setLikeStatus(0);
                    }
                }
                // Rebinds the row from the updated Listing, as after the image tap.
                notifyItemChanged(index, "action_like_button_button");

            }
        });


        holder.topFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHeaderClicked(itemView);
            }
        });

        holder.txtLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikesClicked(itemView);
            }
        });

        holder.txtRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostClicked(itemView);
            }
        });
    }

    /**
     * Returns the first item whose getPostId() equals id, or null when none does.
     */
    public Listing findItemById(int id) {
        for (Listing item : items)
            if (item.getPostId() == id) return item;

        return null;
    }

    /**
     * Because the list may be the caller's own, this empties it there too, then redraws every row.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Writes text into commentsCount of every item with this post id, without notifying, so the
     * shown count changes only on the next bind of that row. String.valueOf stores a null text as
     * the string "null".
     */
    public void updateItemText(int id, String text) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getPostId() == id) {
                items.get(i).setCommentsCount(String.valueOf(text));
            }
    }

    /**
     * Sets both likesCount and likeStatus, without notifying. Type is stored straight into likeStatus, so 1
     * shows the red heart on the next bind.
     */
    public void updateItemLikes(int id, String text, int type) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getPostId() == id) {
                items.get(i).setLikesCount(String.valueOf(text));
                items.get(i).setLikeStatus(type);
            }
    }

    public void setItemListener(ItemActionListener listener) {
        this.listener = listener;
    }


    public void addItems(List<Listing> itemsToAdd) {
        // The start index is taken before adding, so with 10 items and 5 new ones, rows 10 to 14
        // are reported as inserted.
        int startIndex = getItemCount();
        items.addAll(itemsToAdd);
        notifyItemRangeInserted(startIndex, itemsToAdd.size());
    }

    public void removeAt(int index){
        // Removes without notifying. The caller must tell RecyclerView, or the positions the click
        // handlers read will stop matching the items list.
        items.remove(index);
    }

    /**
     * Removes every item with the id, not just the first, and does not notify. Stepping i back
     * after a removal re-checks the slot the next item slid into: for ids [5, 5, 7] and id 5, both
     * 5s go and [7] remains.
     */
    public void removeById(int id) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getPostId() == id) {
                items.remove(i);
                i--;
            }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return this.wrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The only view type. onCreateViewHolder ignores viewType.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null entry is not bound, so the holder keeps whatever it showed before.
        if (items.get(position) != null) {
            ((FeedViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because RecyclerView adds the view itself.
        View itemView = inflater.inflate(R.layout.item1, parent, false);
        // The adapter's context, not parent.getContext(), goes to the holder, which casts it to
        // Activity.
        FeedViewHolder vh = new FeedViewHolder(itemView, context);
        // Wiring here rather than in bind attaches each handler once per holder, not once per
        // bind.
        bindClickListeners(itemView, vh);
        return vh;
    }

    /**
     * Holds the card's views, found once in the constructor, and fills them from a Listing in
     * bind. The Picasso target and the link helper are kept per holder, so the next bind can
     * replace them.
     */
    public class FeedViewHolder extends RecyclerView.ViewHolder {

        public ImageButton btnComments;
        public ImageButton btnMore;
        public ImageButton btnLike;
        public RelativeLayout topFeed;
        public CardView card;
        public ImageView profileImage;
        public View vBgLike;
        public ImageView ivLike;
        public TextView username;
        public TextView title;
        public TextView body;
        public FrameLayout imageRoot;
        public RelativeLayout root;
        public LinearLayout linearLayoutInner;

        TextView userId;
        TextView caption;
        TextView postId;
        public TextView timeStamp;
        TextView txtComments;
        TextView txtLike;
        FrameLayout vFrameLayout;
        ImageView textureImage;

        TextView txtRepost;
        private ImageButton btnRepost;


        TextView txtReposted;
        private ImageButton btnReposted;
        LinearLayout repostedLayout;

        Typeface typeface;

        private ImageButton btnShare;

        /**
         * Kept so the next bind can cancel this holder's pending background load. The field also
         * keeps the Target reachable, since Picasso references Targets only weakly.
         */
        private Target picassoTarget;
        private HashTagHelper linkHelper;

        private View itemRoot;
        Context context;
        private Activity activity;

        public FeedViewHolder(View v, Context ctx) {
            super(v);
            context = ctx;
            // Throws ClassCastException if ctx is not an Activity. The activity is used to open
            // profiles and to set the transition.
            activity = (Activity)ctx;
            // Kept for the on-screen position used when a link in the caption is tapped.
            itemRoot = v;

            btnComments = (ImageButton) v.findViewById(R.id.btnComments);
            btnMore = (ImageButton) v.findViewById(R.id.btnMore);
            btnLike = (ImageButton) v.findViewById(R.id.btnLike);

            topFeed = (RelativeLayout) v.findViewById(R.id.top_feed);

            card = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            vBgLike = itemView.findViewById(R.id.vBgLike);
            ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
            username = (TextView) itemView.findViewById(R.id.username);
            title = (TextView) itemView.findViewById(R.id.title);
            body = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            root = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            userId = (TextView) itemView.findViewById(R.id.user_id);
            caption = (TextView) itemView.findViewById(R.id.caption);
            postId = (TextView) itemView.findViewById(R.id.post_id);
            timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
            txtComments = (TextView) itemView.findViewById(R.id.txtComments);
            txtLike = (TextView) itemView.findViewById(R.id.txtLike);
            vFrameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            linearLayoutInner = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);

            txtRepost = (TextView) itemView.findViewById(R.id.txtRepost);
            btnRepost = (ImageButton) v.findViewById(R.id.btnRepost);

            txtReposted = (TextView) itemView.findViewById(R.id.txtReposted);
            btnReposted = (ImageButton) v.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);

            btnShare = (ImageButton) v.findViewById(R.id.btnShare);
        }

        /**
         * Checks that fontPath exists in the assets by opening and closing it. Any IOException,
         * not only a missing file, swaps in the bundled Raleway regular font. A new Typeface is
         * built from the assets on each call and applied to title and body, not to caption.
         */
        public void loadFont(Context ctx, String fontPath){
            AssetManager am = ctx.getAssets();
            try {
                am.open(fontPath).close();
                Log.d("IOUtilities", "assetExists success: "+fontPath);
            }catch(FileNotFoundException f) {
                Log.d("IOUtilities", "assetExists failed: "+f.toString());
                fontPath = "fonts/Raleway/Raleway-Regular.ttf";
            }catch (IOException e) {
                Log.d("IOUtilities", "assetExists failed: "+e.toString());
                fontPath = "fonts/Raleway/Raleway-Regular.ttf";
            }

            typeface = Typeface.createFromAsset(ctx.getAssets(), fontPath);
            title.setTypeface(typeface);
            body.setTypeface(typeface);

        }

        public void bind(Listing listing) {

            // The profile photo is scaled to fill profileImage and cropped at its centre. The
            // placeholder shows while loading and on error.
            Picasso.get().load(listing.getOwner().getPhoto())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(profileImage);

            // Posted so it runs after layout, when card.getWidth() is known. A card 1080 px wide
            // makes the frame at least 1080 px tall, so the post area is at least square.
            vFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    vFrameLayout.setMinimumHeight(card.getWidth());
                    vFrameLayout.postInvalidate();
                }
            });

            // The reposted marker is hidden on every bind, and nothing here shows it again.
            btnReposted.setVisibility(View.GONE);
            txtReposted.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);

            // Owner name, title, body and caption are HTML-unescaped before display, so "&amp;"
            // shows as "&".
            username.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getOwner().getUsername()));
            timeStamp.setText(listing.getTimestamp());
            title.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getTitle()));
            body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getBody()));
            caption.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(listing.getCaption()));
            postId.setText(String.valueOf(String.valueOf(listing.getPostId())));
            // The counts are shown as the strings stored in Listing, which the like handlers and
            // the updateItem methods edit.
            txtLike.setText(listing.getLikesCount());
            txtComments.setText(listing.getCommentsCount());
            setRepostCount(listing.getRepostsCount());
            imageRoot.setBackgroundColor(listing.getBgColor());
            title.setTextColor(listing.getTextColor());
            body.setTextColor(listing.getTextColor());
            // The Listing's textAlign is used as a Gravity value for the image frame, the inner
            // text block, the body text and the title.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
            params.gravity = listing.getTextAlign();
            imageRoot.setLayoutParams(params);

            FrameLayout.LayoutParams paramsInner = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsInner.gravity = listing.getTextAlign();
            linearLayoutInner.setBackgroundColor(listing.getTextBgColor());
            linearLayoutInner.setLayoutParams(paramsInner);
            body.setGravity(listing.getTextAlign());
            LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
            paramsTitle.gravity = listing.getTextAlign();
            title.setLayoutParams(paramsTitle);

            // With the no-argument constructor context is null, and the font is left as inflated.
            if (context != null) {
                loadFont(context, listing.getTextFont());
            }

            // the title is shown 7sp larger than the body
            int diff = 7;
            // With getTextSize() of 14, the title is 21sp and the body 14sp.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, listing.getTextSize() + diff);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, listing.getTextSize());

            // A new HashTagHelper is built on each bind and attached to caption only, so tags in
            // title or body are not clickable. The link colour is passed twice, and '_' and '.'
            // are handed to the helper with it.
            linkHelper = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {
                @Override
                public void onHashTagClicked(String hashTag) {

                    // The first character of the tapped text picks the route. '#' opens
                    // HashTagActivity with every '#' removed, '@' opens the profile with every '@'
                    // removed, and any other text is passed to openProfile unchanged.
                    if(hashTag.substring(0,1).equals("#")){
                        Intent intent = new Intent(context, HashTagActivity.class);
                        intent.putExtra("hashtag", hashTag.replace("#",""));
                        context.startActivity(intent);
                    }
                    else if(hashTag.substring(0,1).equals("@")){
                        if (hashTag == null) {
                            return;
                        }
                        int cx[] = new int[2];
                        // cx starts as the item's top-left corner on screen. Only x moves and y
                        // stays at the top, so an item at x 0 and 1080 px wide gives [540, top].
                        itemRoot.getLocationOnScreen(cx);
                        // horizontal centre of the item on screen
                        cx[0] += itemRoot.getWidth()/2;

                        OtherUserProfile.openProfile(cx, activity, hashTag.replace("@",""));
                        // Passing 0 for both animations switches off the default window
                        // transition.
                        activity.overridePendingTransition(0, 0);
                    }
                    else{
                        int cx[] = new int[2];
                        itemRoot.getLocationOnScreen(cx);
                        cx[0] += itemRoot.getWidth()/2;

                        OtherUserProfile.openProfile(cx, activity, hashTag);
                        activity.overridePendingTransition(0, 0);
                    }

                }
            }, context.getResources().getColor(R.color.text_color_link), '_', '.');

            linkHelper.attachTo(caption);

            Target target = new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Both other callbacks do nothing. On failure, the background keeps the colour
                    // set from getBgColor() earlier in this bind.
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {

                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {

                }
            };

            // Cancels this holder's previous background load, so a slow image meant for the
            // Listing the holder showed before cannot land on this row after recycling.
            if (picassoTarget != null) {
                Picasso.get().cancelRequest(picassoTarget);
            }
            picassoTarget = target;

            // The image goes to a Target rather than an ImageView, so it becomes the frame's
            // background drawable behind the text.
            Picasso.get().load(listing.getBackgroundImageUrl())
                .placeholder(R.color.placeholder_color)
                .error(R.color.placeholder_color)
            .into(target);

            int likeIcon;
            // The icon and its tag depend on likeStatus alone, so any value other than 1 shows the
            // outline heart.
            if (listing.getLikeStatus() == 1)
                likeIcon = R.mipmap.ic_heart_red;
            else
                likeIcon = R.mipmap.ic_action_heart_outline;
            btnLike.setImageResource(likeIcon);

            btnLike.setTag(likeIcon);

            // The literal "none" marks an absent title, body or caption. Such a view is set to
            // GONE and takes no space.
            if (!listing.getTitle().equals("none")) {
                title.setVisibility(View.VISIBLE);
            }
            else {
                title.setVisibility(View.GONE);
            }

            if (!listing.getBody().equals("none")) {
                body.setVisibility(View.VISIBLE);
            }
            else {
                body.setVisibility(View.GONE);
            }

            if (!listing.getCaption().equals("none")) {
                caption.setVisibility(View.VISIBLE);
            }
            else {
                caption.setVisibility(View.GONE);
            }


        }

        /**
         * Hides the repost button and count for null, an empty string, the text "null" or a number
         * equal to 0, and shows the count otherwise, so "3" shows "3" and "0" hides both. The
         * checks short-circuit, so parseInt only sees a non-empty string other than "null". A
         * string that is not an integer makes it throw NumberFormatException.
         */
        public void setRepostCount(String count) {
            if(count == null || count.isEmpty() || count.equals("null") || Integer.parseInt(count) == 0){
                btnRepost.setVisibility(View.GONE);
                txtRepost.setVisibility(View.GONE);
            }else{
                btnRepost.setVisibility(View.VISIBLE);
                txtRepost.setVisibility(View.VISIBLE);
                txtRepost.setText(count);
            }
        }
    }

    /**
     * Implemented by the host to handle card taps. The adapter has no default listener, so
     * setItemListener must be called before taps arrive.
     */
    public interface ItemActionListener {
        void onLikesClicked(View view);
        void onMoreClicked(View view, int position, int markerType, int pos);
        void onCommentsClicked(View view, int position, int postId, String og_id);
        void onRepostClicked(View view);
        void onHeaderClicked(View view);
        void onShareClicked(int position, View view);
    }
}
