/*
 * Supplies a RecyclerView with feed posts from one shared list of Listing objects, and every row
 * uses the same layout and one PostViewHolder. onCreateViewHolder inflates a row and wires its
 * click listeners once, and bind fills the texts, font, colours, gravity and images for whichever
 * post the row shows. Like taps change the post in the list, call likePost or unlikePost on the
 * fragment and then rebind the row, while comment and like counts can also be changed from outside
 * by post id. Other clicks go to a FeedListener, which setListener must supply before any row is
 * tapped.
 */
package io.mi.ra.kee.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import io.selnezo.ui.fragment.FeedFragment3;
import io.mi.ra.kee.ui.helper.HashTagHelper;
import io.mi.ra.kee.ui.model.Listing;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Feed adapter in which each Listing's getPostId is used for every lookup. getLikeStatus
 * holds the like state (1 liked, 0 not) and getLikesCount holds the like count as text.
 */
public class FeedAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so the no-argument constructor gives a zero-length feed; the three-argument
     * constructor swaps in the caller's list itself, so later clear, append and remove calls
     * change that same list.
     */
    private List<Listing> posts = new ArrayList<>();

    public Context context;
    private FeedListener listener;
    private boolean loaded = false;

    /**
     * Receives likePost and unlikePost from the like handlers; the no-argument constructor leaves
     * it null, and then like taps only rebind the row.
     */
    private FeedFragment3 fragment;

    RecyclerView.Adapter wrappedAdapter;

    public FeedAdapter3(){

    }

    /**
     * The context is later cast to Activity in each PostViewHolder, so it has to be an Activity.
     */
    public FeedAdapter3(Context c, List<Listing> p, FeedFragment3 Fragment){
        posts = p;
        context = c;
        fragment = Fragment;
    }

    /**
     * Returns the first post whose getPostId equals id, or null if none matches.
     */
    public Listing getPostById(int id){
        // Linear scan in list order, so with duplicate ids the earliest post wins.
        for (Listing post : posts){
            if (post.getPostId() == id){
                return post;
            }
        }
        return null;
    }

    /**
     * Empties the shared list itself, so the caller's list is emptied too, then redraws every row.
     */
    public void clear(){
        posts.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    /**
     * Receives row events other than likes. For onItemClick the third argument is the post id and
     * the fourth the owner's username; for onMoreClick the second is the post id, the third the
     * owner's user id and the fourth the row position.
     */
    public interface FeedListener {
        void onItemClick(View itemView, int position, int score, String x);
        void onMoreClick(View v, int score, int type, int position);
        void onShareClick(int score, View itemView);
        void onTopFeedClick(View itemView);
        void onLikeCountClick(View itemView);
        void onRepostClicked (View v);

    }

    /**
     * The comment count is stored as text in commentsCount. Every matching post is updated,
     * and no notify is sent, so a visible row changes only on its next bind.
     */
    public void setCommentCount(int postId, String count){
        for (int i=0; i<posts.size(); i++) {
            if (posts.get(i).getPostId() == postId) {
                // String.valueOf stores a null count as the text "null", which bind then shows as
                // it is.
                posts.get(i).setCommentsCount(String.valueOf(count));
            }
        }
    }

    /**
     * Like count goes into getLikesCount and the like state into getLikeStatus, for every matching post.
     * Nothing is notified here.
     */
    public void updateLikeState(int postId, String likeCount, int status){
        for (int i=0; i<posts.size(); i++) {
            if (posts.get(i).getPostId() == postId) {
                posts.get(i).setLikesCount(String.valueOf(likeCount));
                posts.get(i).setLikeStatus(status);
            }
        }
    }

    public void setListener(FeedListener listener){
        this.listener = listener;
    }

    public void appendItems(List<Listing> newitems) {
        // The size is read before addAll so the inserted range starts at the old end, e.g. 10
        // posts plus 5 new ones notifies positions 10 to 14.
        int prevSize = getItemCount();
        posts.addAll(newitems);
        notifyItemRangeInserted(prevSize, newitems.size());
    }

    @Override
    public int getItemCount() {
        return (posts.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so all holders come from the one layout in
        // onCreateViewHolder.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int abc) {
        // A null entry is not bound, so the holder keeps showing what it last displayed.
        if (posts.get(abc) != null){
            ((PostViewHolder) holder).bind(posts.get(abc));
        }
    }

    public void removeAt(int position) {
        // Only the list changes; the row stays on screen until the adapter is notified elsewhere.
        posts.remove(position);
    }

    public void removeById(int id) {
        for (int i=0; i<posts.size(); i++){
            if (posts.get(i).getPostId() == id){
                posts.remove(i);
                // Stepping back keeps i on the element that moved into the removed slot, so
                // adjacent posts with the same id are all removed, e.g. ids [5, 5, 7] with id 5
                // leave [7].
                i--;
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item1, parent, false);

        // The adapter's own context is passed, not the parent's, and the holder casts it to
        // Activity.
        PostViewHolder vh = new PostViewHolder(itemView, context);
        setupClickListeners(itemView, vh);
        return vh;
    }

    /**
     * Listeners are attached once per holder. Each one reads getAdapterPosition at click time, so
     * a recycled holder acts on the row it currently shows, and a row that is being removed or laid
     * out (NO_POSITION) ignores the click.
     */
    private void setupClickListeners(final View itemView, final PostViewHolder holder) {
        holder.commentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The post id and owner username come from the post now at this row; the
                // comment-count view below sends the same event.
                listener.onItemClick(itemView, holder.getAdapterPosition(), posts.get(holder.getAdapterPosition()).getPostId(), posts.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });
        // This handler and the top-layout, like-count and repost-count handlers pass only the row
        // view and read no position, so they still fire while the row has no position.
        holder.repostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepostClicked(itemView);
            }
        });
        holder.commentsCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onItemClick(itemView, holder.getAdapterPosition(), posts.get(holder.getAdapterPosition()).getPostId(), posts.get(holder.getAdapterPosition()).getOwner().getUsername());
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onMoreClick(v, posts.get(holder.getAdapterPosition()).getPostId(), posts.get(holder.getAdapterPosition()).getOwner().getUserId(), holder.getAdapterPosition());
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                listener.onShareClick(posts.get(holder.getAdapterPosition()).getPostId(), itemView);
            }
        });
        holder.imageRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tapping the image only likes, it never unlikes
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                String likes = posts.get(position).getLikesCount();
                // instanceof is false when fragment is null, so then nothing is sent or changed,
                // yet the row is still notified below.
                if (fragment instanceof FeedFragment3) {
                    if (posts.get(position).getLikeStatus() != 1){
                        (fragment).likePost(posts.get(position).getPostId());
                        // Only an all-digit likesCount is incremented, e.g. "12" becomes "13". Any
                        // other text is left as it is.
                        if (likes.matches("[0-9]+") && likes.length() > 0){
                            posts.get(position).setLikesCount(String.valueOf(Integer.parseInt(likes) + 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        // Status 1 also makes any later image tap on this post do nothing but
                        // rebind.
                        posts.get(position).setLikeStatus(1);
                    }
                }
                // Forces a full rebind, which redraws the like icon from getLikeStatus.
                notifyItemChanged(position, "action_like_image_button");
            }
        });
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                String likes = posts.get(position).getLikesCount();
                if (fragment instanceof FeedFragment3) {
                    // A likeStatus of 0 likes. Any other likeStatus value unlikes.
                    if (posts.get(position).getLikeStatus() == 0){
                        (fragment).likePost(posts.get(position).getPostId());
                        if (likes.matches("[0-9]+") && likes.length() > 0){
                            posts.get(position).setLikesCount(String.valueOf(Integer.parseInt(likes) + 1));
                        }
                        holder.likeButton.setImageResource(R.mipmap.ic_heart_red);
                        holder.likeButton.setTag(R.mipmap.ic_heart_red);
                        posts.get(position).setLikeStatus(1);
                    }else {
                        (fragment).unlikePost(posts.get(position).getOwner().getAuthToken(), posts.get(position).getPostId());
                        // Only an all-digit likesCount is decremented, e.g. "13" becomes "12".
                        if (likes.matches("[0-9]+") && likes.length() > 0){
                            posts.get(position).setLikesCount(String.valueOf(Integer.parseInt(likes) - 1));
                        }
                        // The unlike request sent above carries the post owner's auth token with
                        // the post id; the outline icon and status 0 then put the row back in its
                        // unliked state.
                        holder.likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                        holder.likeButton.setTag(R.mipmap.ic_action_heart_outline);
                        posts.get(position).setLikeStatus(0);
                    }
                }
                notifyItemChanged(position, "action_like_button_button");
            }
        });
        holder.topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTopFeedClick(itemView);
            }
        });
        holder.likeCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikeCountClick(itemView);
            }
        });
        holder.repostCountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 listener.onRepostClicked(itemView);
            }
        });
    }

    /**
     * Holds the row's views, found once in the constructor, plus the font, link helper and image
     * target that bind replaces each time the row shows a post.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder{
        /**
         * Kept in a field so the running background load stays reachable and can be cancelled on
         * the next bind.
         */
        private Target imageTarget;
        public ImageView profileImage;
        public View likeBackground;
        public ImageView likeIcon;
        public TextView title;
        public TextView body;
        public FrameLayout imageRoot;
        public RelativeLayout contentLayout;
        TextView user_id;
        public TextView username;
        TextView caption;
        TextView post_id;
        public TextView time_stamp;
        TextView commentsCountView;
        TextView likeCountView;
        FrameLayout imageFrame;
        ImageView textureView;
        public LinearLayout innerLayout;
        public CardView cardView;
        TextView repostCountView;
        private ImageButton repostButton;
        TextView repostedView;
        private ImageButton repostedButton;
        LinearLayout repostedLayout;
        private ImageButton shareButton;
        public ImageButton commentsButton;
        public ImageButton moreButton;
        public ImageButton likeButton;
        public RelativeLayout topLayout;
        private Activity activity;
        private View itemRoot;
        private HashTagHelper linker;
        Typeface typeface;
        Context context;

        public PostViewHolder(View v, Context ct) {
            super(v);
            context = ct;
            // The cast throws unless the holder gets an Activity; the activity is used later to
            // open profiles from caption links.
            activity = (Activity) context;
            itemRoot = v;
            commentsButton = (ImageButton) v.findViewById(R.id.btnComments);
            moreButton = (ImageButton) v.findViewById(R.id.btnMore);
            likeButton = (ImageButton) v.findViewById(R.id.btnLike);
            topLayout = (RelativeLayout) v.findViewById(R.id.top_feed);
            cardView = (CardView) itemView.findViewById(R.id.cv);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            likeBackground = itemView.findViewById(R.id.vBgLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.ivLike);
            username = (TextView) itemView.findViewById(R.id.username);
            title = (TextView) itemView.findViewById(R.id.title);
            body = (TextView) itemView.findViewById(R.id.body);
            imageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            user_id = (TextView) itemView.findViewById(R.id.user_id);
            caption = (TextView) itemView.findViewById(R.id.caption);
            post_id = (TextView) itemView.findViewById(R.id.post_id);
            time_stamp = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCountView = (TextView) itemView.findViewById(R.id.txtComments);
            likeCountView = (TextView) itemView.findViewById(R.id.txtLike);
            imageFrame = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureView = (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            repostCountView = (TextView) itemView.findViewById(R.id.txtRepost);
            repostButton = (ImageButton) v.findViewById(R.id.btnRepost);
            repostedView = (TextView) itemView.findViewById(R.id.txtReposted);
            repostedButton = (ImageButton) v.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);
            shareButton = (ImageButton) v.findViewById(R.id.btnShare);
        }

        /**
         * Uses fonttype when an asset by that name opens, otherwise the Raleway regular font, and
         * applies the typeface to title and body only, not the caption.
         */
        public void loadFont(Context con, String fonttype){
            String fontPath;

            try
            {
                // Opening and at once closing the stream only tests that the asset exists; a
                // missing file raises FileNotFoundException, other read errors IOException, and
                // both choose the fallback path.
                con.getAssets().open(fonttype).close();
                Log.d("IOUtilities", "assetExists success: " + fonttype);
                fontPath = fonttype;
            }
            catch (FileNotFoundException fne)
            {
                Log.d("IOUtilities", "assetExists failed: " + fne.toString());
                fontPath = "fonts/Raleway/Raleway-Regular.ttf";
            }
            catch (IOException e)
            {
                Log.d("IOUtilities", "assetExists failed: " + e.toString());
                fontPath = "fonts/Raleway/Raleway-Regular.ttf";
            }

            // A new typeface is created from assets on every call, so on every bind.
            typeface = Typeface.createFromAsset(con.getAssets(), fontPath);
            title.setTypeface(typeface);
            body.setTypeface(typeface);
        }

        /**
         * Sets every view from the given post, and hides the reposted views too, because a
         * recycled holder still shows the last post it was bound to.
         */
        public void bind(final Listing mListing) {

            // fit and centerCrop scale the owner's photo to the profile view's size; the
            // placeholder shows while loading and on failure.
            Picasso.get().load(mListing.getOwner().getPhoto()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(profileImage);

            imageFrame.post(new Runnable() {
                @Override
                public void run() {
                    // Gets called after layout has been done,
                    // here you can get View sizes
                    int cardHeight = cardView.getWidth();
                    // The minimum height equals the card width, so the image area is at least
                    // square, e.g. a card 1080px wide gives a frame at least 1080px tall.
                    imageFrame.setMinimumHeight(cardHeight);
                    imageFrame.postInvalidate();
                }
            });
            // Reposted views are hidden here and nothing in bind shows them again.
            repostedButton.setVisibility(View.GONE);
            repostedView.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);
            // Username, title, body and caption are HTML-unescaped before display; the timestamp
            // and counts are shown as given.
            username.setText(StringEscapeUtils.unescapeHtml4(mListing.getOwner().getUsername()));
            time_stamp.setText(mListing.getTimestamp());
            title.setText(StringEscapeUtils.unescapeHtml4(mListing.getTitle()));
            body.setText(StringEscapeUtils.unescapeHtml4(mListing.getBody()));
            caption.setText(StringEscapeUtils.unescapeHtml4(mListing.getCaption()));
            post_id.setText(String.valueOf(mListing.getPostId()));
            likeCountView.setText(mListing.getLikesCount());
            commentsCountView.setText(mListing.getCommentsCount());
            // The repost button and count are shown or hidden from the count text; see
            // updateRepost.
            updateRepost(mListing.getRepostsCount());
            // getBgColor, getTextColor and getTextBgColor are used as colour ints here and below.
            imageRoot.setBackgroundColor(mListing.getBgColor());
            title.setTextColor(mListing.getTextColor());
            body.setTextColor(mListing.getTextColor());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // getTextAlign is applied as the gravity for the image root, inner layout, body and title
            // alike.
            params.gravity = mListing.getTextAlign();
            imageRoot.setLayoutParams(params);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.gravity = mListing.getTextAlign();
            innerLayout.setBackgroundColor(mListing.getTextBgColor());
            innerLayout.setLayoutParams(params2);

            body.setGravity(mListing.getTextAlign());

            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params3.gravity = mListing.getTextAlign();
            title.setLayoutParams(params3);

            if(context != null)
                loadFont(context, mListing.getTextFont());

            // The title is 7sp larger than the body, e.g. a textSize of 14 gives a 21sp title and a
            // 14sp body.
            int titleSize = mListing.getTextSize() + 7;
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);

            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, mListing.getTextSize());
            // A new HashTagHelper is built and attached to the caption on every bind, so its
            // callback uses this holder's row and activity. Both colour arguments are the same
            // link colour, and '_' and '.' are passed along to the builder.
            linker = HashTagHelper.Builder.create(context.getResources().getColor(R.color.text_color_link), new HashTagHelper.OnLinkClickListener() {

                @Override
                public void onHashTagClicked(String tag) {
                    // A tag starting with '#' opens HashTagActivity with every '#' removed, one
                    // starting with '@' opens a profile with every '@' removed, and any other tag
                    // opens a profile with the text as it is.
                    if(tag.substring(0, 1).equals("#")){
                        Intent intent = new Intent(context, HashTagActivity.class);
                        intent.putExtra("hashtag", tag.replace("#", ""));
                        context.startActivity(intent);
                    }else if(tag.substring(0, 1).equals("@")){
                        int[] screenPos = new int[2];
                        if(tag == null) return;
                        itemRoot.getLocationOnScreen(screenPos);
                        // Moves x to the row's horizontal centre, e.g. a row at x 0 that is 1080px
                        // wide passes 540; y stays at the row's top.
                        screenPos[0] += (itemRoot.getWidth() / 2);
                        OtherUserProfile.openProfile(screenPos,  activity, tag.replace("@", ""));
                        // Zero for both animations turns off the default activity transition.
                        activity.overridePendingTransition(0, 0);
                    }else{
                        int[] screenPos = new int[2];
                        itemRoot.getLocationOnScreen(screenPos);
                        screenPos[0] += (itemRoot.getWidth() / 2);
                        OtherUserProfile.openProfile(screenPos,  activity, tag);
                        activity.overridePendingTransition(0, 0);
                    }
                }
            }, context.getResources().getColor(R.color.text_color_link), '_', '.');
            linker.attachTo(caption);

            // Cancelling the old target first stops a slow load for the previous post from landing
            // on this recycled row.
            if (imageTarget != null) Picasso.get().cancelRequest(imageTarget);
            // On success the bitmap becomes imageRoot's background and replaces the colour set
            // above. Picasso passes the placeholder and error drawables to onPrepareLoad and
            // onBitmapFailed, which do nothing here, so until a bitmap arrives the post's
            // background colour stays.
            imageTarget = new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom)
                {
                    imageRoot.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }

                @Override
                public void onPrepareLoad(Drawable drawable)
                {
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable drawable) {

                }
            };
            Picasso.get().load(mListing.getBackgroundImageUrl()).placeholder(R.color.placeholder_color).error(R.color.placeholder_color).into(imageTarget);

            // A likeStatus of 1 shows the red heart. Every other value shows the outline.
            if(mListing.getLikeStatus() == 1) {
                likeButton.setImageResource(R.mipmap.ic_heart_red);
                likeButton.setTag(R.mipmap.ic_heart_red);
            }else {
                likeButton.setImageResource(R.mipmap.ic_action_heart_outline);
                likeButton.setTag(R.mipmap.ic_action_heart_outline);
            }

            // The literal text "none" marks a missing title, body or caption; any other text, the
            // empty string included, shows the view.
            if(!mListing.getTitle().equals("none")){
                title.setVisibility(android.view.View.VISIBLE);
            }else{
                title.setVisibility(android.view.View.GONE);
            }
            if(!mListing.getBody().equals("none")){
                body.setVisibility(android.view.View.VISIBLE);
            }else{
                body.setVisibility(android.view.View.GONE);
            }
            if(!mListing.getCaption().equals("none")){
                caption.setVisibility(android.view.View.VISIBLE);
            }else{
                caption.setVisibility(android.view.View.GONE);
            }
        }

        /**
         * Shows the repost button and count only for a count that is present and not zero; null,
         * empty, the text "null" and "0" hide both. The checks run left to right, so parseInt runs
         * only after the text checks pass, e.g. "3" shows 3.
         */
        public void updateRepost(String repostCount){
            if(repostCount != null && !repostCount.isEmpty() && !repostCount.equals("null") && Integer.parseInt(repostCount) != 0){
                repostButton.setVisibility(android.view.View.VISIBLE);
                repostCountView.setVisibility(android.view.View.VISIBLE);
                repostCountView.setText(repostCount);
            }else{
                repostButton.setVisibility(android.view.View.GONE);
                repostCountView.setVisibility(android.view.View.GONE);
            }
        }

    }

}
