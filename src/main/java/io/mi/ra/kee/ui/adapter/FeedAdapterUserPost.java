/*
 * Shows a list of feed posts in a RecyclerView, each drawn with the same card layout held by
 * CellFeedViewHolder. onCreateViewHolder inflates the card, builds the holder, which caches its
 * child views, and attaches the click listeners once; onBindViewHolder then pushes the FeedItem at
 * that position into the holder through its bind method. bind sets text, colours, gravity, fonts
 * and sizes from the item, loads the profile and post images with Picasso, and shows or hides the
 * repost count, title, body and caption. The item list is shared with the caller and is also
 * searched by findItem and changed by removeItem.
 */
package io.mi.ra.kee.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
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

import butterknife.Bind;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.helper.LinkClickHandler;
import io.mi.ra.kee.ui.helper.LinkFactory;
import io.mi.ra.kee.ui.model.FeedItem;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeedAdapterUserPost extends RecyclerView.Adapter {
    private boolean enabled = false;
    /**
     * The context that all of this adapter's holders use.
     */
    public Context appContext;
    ExploreListener listener;

    /**
     * Replaced by the caller's list in the constructor, so this initial empty list is not used
     * once an adapter exists.
     */
    List items = new ArrayList();

    RecyclerView.Adapter wrappedAdapter;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes show up
     * in getItemCount and binding. The context must be an Activity, since every holder casts it to
     * one.
     */
    public FeedAdapterUserPost(Context context, List items) {
        this.items = items;
        appContext = context;
    }

    /**
     * Runs once per holder, from onCreateViewHolder, not on every bind, so each listener stays
     * with its holder and serves every item later bound into it. Each listener gets this adapter
     * plus the item view, the holder or both. Every view used here must exist in the item layout,
     * because the holder's findViewById lookups give null otherwise and setOnClickListener would
     * then throw.
     */
    private void bindClickListeners(View itemView, final CellFeedViewHolder viewHolder) {
        viewHolder.btnComments.setOnClickListener(new CommentsClickListener(this,itemView,viewHolder));

        viewHolder.btnRepost.setOnClickListener(new RepostClickListener(this,itemView));

        viewHolder.commentsCount.setOnClickListener(new CommentCountClickListener(this,itemView,viewHolder));

        viewHolder.btnMore.setOnClickListener(new MoreClickListener(this,viewHolder));

        viewHolder.btnShare.setOnClickListener(new ShareClickListener(this,viewHolder,itemView));

        viewHolder.vImageRoot.setOnClickListener(new ImageClickListener(this,viewHolder));

        viewHolder.btnLike.setOnClickListener(new LikeClickListener(this,viewHolder));

        viewHolder.ivUserProfile.setOnClickListener(new FollowClickListener(this,itemView));

        viewHolder.likesCount.setOnClickListener(new LikeTextClickListener(this,itemView));

        viewHolder.repostCount.setOnClickListener(new RepostCountClickListener(this,itemView));
    }

    /**
     * Linear scan in list order that returns the first item whose post id equals feedId, or null
     * when none matches; every element must be a FeedItem or the cast throws. With ids 7, 9, 9, a
     * search for 9 returns the second item.
     */
    public FeedItem findItem(int feedId) {
        FeedItem itemFound = null;
        for(Iterator it = this.items.iterator(); it.hasNext();) {
            FeedItem item = (FeedItem)it.next();
            if(item.getPostId() == feedId) {
                itemFound = item;
                break;
            }
        }
        return itemFound;
    }

    public void setListener(ExploreListener listener) {
        this.listener = listener;
    }

    /**
     * Removes by index and shifts the later items down one place; an index outside 0 to size minus
     * 1 throws IndexOutOfBoundsException.
     */
    public void removeItem(int position){
        items.remove(position);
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
        // Every position gets view type 1, so all rows share one layout and one holder pool, and
        // onCreateViewHolder does not look at viewType.
        if(position == 0)
            return 1;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
            //Bind the data to the cell feed view holder.
            CellFeedViewHolder cellFeedViewHolder = (CellFeedViewHolder) holder;
            // The casts assume every element is a FeedItem and every holder came from
            // onCreateViewHolder here.
            FeedItem item = (FeedItem) items.get(i);
            cellFeedViewHolder.bind(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; the parent
        // is still passed so the layout params written in the XML are applied.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item1, parent, false);
        // The holder gets the adapter's appContext rather than the parent's context and casts it
        // to Activity.
        CellFeedViewHolder viewHolder = new CellFeedViewHolder(itemView,appContext);
        bindClickListeners(itemView,viewHolder);
        return viewHolder;
    }

    /**
     * Holds one card's child views, looked up once in the constructor, plus per-binding state: the
     * typeface, the link helper and the current image Target. A holder is reused for many items,
     * so bind sets both states of every optional part, and nothing from an earlier item carries
     * over.
     */
    public static class CellFeedViewHolder extends RecyclerView.ViewHolder{
        @Bind(R.id.profile_image)
        public ImageView profilePhoto;

        @Bind(R.id.cv)
        public CardView cv;

        @Bind(R.id.username)
        public TextView username;

        @Bind(R.id.title)
        public TextView title;

        @Bind(R.id.body)
        public TextView body;

        @Bind(R.id.btnComments)
        public ImageButton btnComments;

        @Bind(R.id.btnLike)
        public ImageButton btnLike;

        @Bind(R.id.btnMore)
        public ImageButton btnMore;

        @Bind(R.id.vBgLike)
        public View vBgLike;

        @Bind(R.id.ivLike)
        public ImageView ivLike;

        @Bind(R.id.vImageRoot)
        public FrameLayout vImageRoot;

        @Bind(R.id.linearLayoutInner)
        public LinearLayout linearLayoutInner ;

        View rootView;
        TextView userIdText;

        ImageButton btnShare;

        TextView captionText;

        TextView postIdText;

        @Bind(R.id.time_stamp)
        public TextView timeStamp;

        TextView commentsCount;

        TextView likesCount;

        /**
         * Picasso keeps only a weak reference to a Target, so this field keeps the current one
         * reachable until its load ends, and it is also the handle used to cancel that load when
         * the holder is rebound.
         */
        private Target imageTarget;

        FrameLayout vFrameLayout;

        ImageView textureImage;

        private LinkClickHandler linkHelper;

        Typeface typeface;

        Context context;

        Activity activity;

        TextView repostCount;

        ImageButton btnRepost;

        TextView repostedText;

        private ImageButton btnReposted;

        LinearLayout repostedLayout;

        @Bind(R.id.top_feed)
        public RelativeLayout ivUserProfile;

        public CellFeedViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            activity = (Activity) context;
            rootView = itemView;

            btnComments = (ImageButton) itemView.findViewById(R.id.btnComments);
            btnMore = (ImageButton) itemView.findViewById(R.id.btnMore);
            btnLike = (ImageButton) itemView.findViewById(R.id.btnLike);
            btnShare = (ImageButton) itemView.findViewById(R.id.btnShare);
            ivUserProfile = (RelativeLayout) itemView.findViewById(R.id.top_feed);
            cv = (CardView) itemView.findViewById(R.id.cv);
            profilePhoto = (ImageView) itemView.findViewById(R.id.profile_image);

            vBgLike = itemView.findViewById(R.id.vBgLike);
            ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
            username = (TextView) itemView.findViewById(R.id.username);
            title = (TextView) itemView.findViewById(R.id.title);
            body = (TextView) itemView.findViewById(R.id.body);
            vImageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            linearLayoutInner = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);

            userIdText = (TextView) itemView.findViewById(R.id.user_id);
            captionText = (TextView) itemView.findViewById(R.id.caption);
            postIdText = (TextView) itemView.findViewById(R.id.post_id);
            timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCount = (TextView) itemView.findViewById(R.id.txtComments);
            likesCount = (TextView) itemView.findViewById(R.id.txtLike);
            vFrameLayout =(FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            repostCount = (TextView) itemView.findViewById(R.id.txtRepost);
            btnRepost = (ImageButton) itemView.findViewById(R.id.btnRepost);
            repostedText = (TextView) itemView.findViewById(R.id.txtReposted);
            btnReposted  = (ImageButton) itemView.findViewById(R.id.btnReposted);
            repostedLayout =(LinearLayout) itemView.findViewById(R.id.linear_layout_reposted);
        }

        /**
         * Opens and closes the asset only to test that it exists; any IOException,
         * FileNotFoundException included, falls back to the Raleway regular font, so a path with
         * no matching asset gives the Raleway face. The result is applied to title and body only,
         * and the time stamp gets its own font in bind.
         */
        public void loadFont(Context context,String font){
            String fontName;
            //check if filepath specified is present
            try {
                InputStream is = context.getAssets().open(font);
                is.close();
                fontName = font;
            }
            catch (FileNotFoundException ex) {
                //if not valid font path set default path
                fontName ="fonts/Raleway/Raleway-Regular.ttf";
            }
            catch (IOException ioex) {
                fontName ="fonts/Raleway/Raleway-Regular.ttf";
            }
            typeface = Typeface.createFromAsset(context.getAssets(),
                    fontName);
            title.setTypeface(typeface);
            body.setTypeface(typeface);
        }

        public void bind(FeedItem item){
            // The same placeholder covers loading and error, so a missing or failed picture still
            // fills the slot, and fit makes Picasso wait until the view has a measured size before
            // loading.
            Picasso.get().load(item.getUser().getProfilePicUrl()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(profilePhoto);

            // post queues this work on the view's message queue, so it runs after bind returns;
            // the minimums come from the screen metrics, not from the frame's own size.
            vFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    //dynamically select and set size so that each image fits appropriately within the frame without distortion.
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    int widthPixels = metrics.widthPixels;
                    float density = metrics.density;
                    // Height is 1.618... times the screen width, both already in pixels;
                    // for example, width 1080 gives height 1747, used as the minimums as is.
                    int heightPixels = (int) (widthPixels * 1.61803398875f);
                    int heightDp = heightPixels;
                    int widthDp = widthPixels;

                    vFrameLayout.setMinimumWidth(widthDp);
                    vFrameLayout.setMinimumHeight(heightDp);
                }

            });

            //set user name
            username.setText(StringEscapeUtils.unescapeHtml4(item.getUser().getUsername()));
            timeStamp.setText(item.getTimeStamp());

            //set title body body
            title.setText(StringEscapeUtils.unescapeHtml4(item.getTitle()));
            // unescapeHtml4 turns HTML entities in the stored text back into characters, so for
            // example &amp; becomes &.
            body.setText(StringEscapeUtils.unescapeHtml4(item.getBody()));
            captionText.setText(StringEscapeUtils.unescapeHtml4(item.getCaption()));
            // The post id is shown as its decimal string, so 42 is shown as 42.
            postIdText.setText(String.valueOf(String.valueOf(item.getPostId())));
            // The time stamp always uses Roboto Light, loaded from assets on each bind, whatever
            // font path the item has.
            timeStamp.setTypeface(Typeface.createFromAsset(context.getAssets(),
                    "fonts/Roboto/Roboto-Light.ttf"));

            //set like counts
            likesCount.setText(item.getLikesCount());
            commentsCount.setText(item.getCommentsCount());

            //set the reposts
            bindRepost(item.getRepostCount());

//change text color, gravity and size all here.
            vImageRoot.setBackgroundColor(item.getBackgroundColor());
            title.setTextColor(item.getTextColor());
            body.setTextColor(item.getTextColor());

            //this is the inner layout gravity for the entire card (top drawable)
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // One gravity value from the item drives three levels: vImageRoot in its parent, the
            // inner linear layout in vImageRoot, and title in that linear layout, while body gets
            // it as text gravity. Each new params object carries no margins, so it replaces any
            // margins the XML gave these views.
            p.gravity = item.getGravity();
            vImageRoot.setLayoutParams(p);

            //this is the outer layout gravity for title and body containing linear layout
            FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            p2.gravity = item.getGravity();
            linearLayoutInner.setLayoutParams(p2);

            //this is the layout gravity for inner title and body
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            ll.gravity = item.getGravity();
            title.setLayoutParams(ll);
            body.setGravity(item.getGravity());

            //set the font family for all the text views
            loadFont(context, item.getFontPath());
            // The title is 7 sp larger than the body, so an item size of 14 gives a 21 sp title
            // and a 14 sp body.
            int titleTextSize = item.getTextSize() + 7;
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());


            // A new link helper is made on every bind, with the link colour passed for both colour
            // arguments and the characters '_' and '.', and it is attached only to the caption.
            linkHelper = LinkFactory.create(
                    context.getResources().getColor(R.color.text_color_link),
                    new LinkClickCallback(this), context.getResources()
                            .getColor(R.color.text_color_link), '_', '.');

            linkHelper.attachTo(captionText);

            // Cancels any load still pending from the item this holder showed before, so that
            // image cannot arrive after the new one and overwrite it.
            if (imageTarget != null) {
                Picasso.get().cancelRequest(imageTarget);
            }
            imageTarget = new ImageLoadCallback(this);

            Picasso.get().load(item.getImageUrl())
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color).into(imageTarget);

            // Only a status of exactly 1 shows the red heart, and any other value shows the
            // outline. The tag records which drawable is showing, so the state can be read back
            // from the button.
            if (item.getLikeStatus() == 1)
            {
                    btnLike.setImageResource(R.mipmap.ic_heart_red);
                    btnLike.setTag(R.mipmap.ic_heart_red);
            }
            else
            {
                    btnLike.setImageResource(R.mipmap.ic_action_heart_outline);
                    btnLike.setTag(R.mipmap.ic_action_heart_outline);
            }

            // The reposted marker, label and row are hidden on every bind, so a recycled holder
            // starts each item with them hidden.
            btnReposted.setVisibility(View.GONE);
            repostedText.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);


            // The literal string none marks an absent title, body or caption, and any other value,
            // the empty string included, is shown. These three values must be non-null, since
            // equals is called on them.
            if(!item.getTitle().equals("none")){
                title.setVisibility(View.VISIBLE);
            }else{
                title.setVisibility(View.GONE);
            }

            if(!item.getBody().equals("none")){
                body.setVisibility(View.VISIBLE);
            }else{
                body.setVisibility(View.GONE);
            }

            if(!item.getCaption().equals("none")){
                captionText.setVisibility(View.VISIBLE);
            }else{
                captionText.setVisibility(View.GONE);
            }

        }

        /**
         * Null, empty, the literal text null and a parsed zero all hide both the repost button and
         * its count. Any other value shows them, so 3 shows 3, while a non-numeric string such as
         * 3k throws NumberFormatException from parseInt.
         */
        public void bindRepost(String repostCounts){

            //set the reposts
            if (repostCounts != null && !repostCounts.isEmpty() && !repostCounts.equals("null")) {
                int repostsInt = Integer.parseInt(repostCounts);
                if(repostsInt == 0){
                    btnRepost.setVisibility(View.GONE);
                    repostCount.setVisibility(View.GONE);
                }else{
                    btnRepost.setVisibility(View.VISIBLE);
                    repostCount.setVisibility(View.VISIBLE);
                    // The count shows the original string, not the parsed number, so 05 is
                    // displayed as 05 even though it parsed to 5.
                    repostCount.setText(repostCounts);
                }
            } else {
                btnRepost.setVisibility(View.GONE);
                repostCount.setVisibility(View.GONE);
            }
        }
    }
}
