/*
 * Supplies a RecyclerView with FeedItem posts, one card layout per row. The adapter holds the list
 * and offers appends, clearing, and edits by post id (like count, liked flag, comment count,
 * removal). Only addItems and clearItems notify the RecyclerView, so callers of the other edit
 * methods must notify it themselves before rows redraw. onCreateViewHolder inflates a row, wraps
 * it in a CellFeedViewHolder and attaches its click listeners once. onBindViewHolder then passes
 * the item at each position to the holder's bind, which sets text, colours, gravity, font, sizes,
 * link handling and two Picasso image loads.
 */
package io.mi.ra.kee.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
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

import butterknife.Bind;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.callback.AdapterCallback;
import io.mi.ra.kee.ui.helper.LinkClickHandler;
import io.mi.ra.kee.ui.helper.LinkFactory;
import io.mi.ra.kee.ui.model.FeedItem;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListViewHashtagAdapter extends RecyclerView.Adapter {

    public Context context;
    ItemListener listener;
    RecyclerView.Adapter delegate;
    /**
     * The constructor replaces this empty list with the caller's list object, so edits made here
     * also change the caller's list.
     */
    List<FeedItem> items = new ArrayList<>();
    AdapterCallback callback;
    private boolean bound = false;
    /**
     * Called once per created holder, so the same listener objects serve every item later bound to
     * that holder. Each listener receives this adapter, and either the row's root view, the
     * holder, or both.
     */
    private void bindClickListeners(View v, ListViewHashtagAdapter.CellFeedViewHolder viewHolder) {
        viewHolder.btnComments.setOnClickListener(new CommentClickListener2(this, v, viewHolder));
        viewHolder.btnRepost.setOnClickListener(new ProfileClickListener2(this, v));
        viewHolder.commentsCount.setOnClickListener(new LikeCountClickListener(this, v, viewHolder));
        viewHolder.btnMore.setOnClickListener(new MoreClickListener3(this, viewHolder));
        viewHolder.btnShare.setOnClickListener(new ShareClickListener3(this, viewHolder, v));
        viewHolder.vImageRoot.setOnClickListener(new ImageClickListener3(this, viewHolder));
        viewHolder.btnLike.setOnClickListener(new LikeClickListener2(this, viewHolder));
        viewHolder.ivUserProfile.setOnClickListener(new UserProfileClickListener(this, v));
        viewHolder.likeCount.setOnClickListener(new RepostClickListener2(this, v));
        viewHolder.repostText.setOnClickListener(new RepostedClickListener(this, v));
    }

    /**
     * Updates every item whose id matches, not just the first. String.valueOf turns a null content
     * into the text "null".
     */
    public void setContentAt(int id, String content, int liked){
        for (int i = 0; i < items.size(); i++){
            if (items.get(i).getId() == id){
                items.get(i).setLikeCount(String.valueOf(content));
                items.get(i).setLiked(liked);
            }
        }
    }

    /**
     * Returns the first item with a matching id, or null when none matches or the list is empty.
     */
    public FeedItem findItemById(int id) {
        FeedItem item = null;
        for(FeedItem i: items) {
            if (i.getId() == id ) {
                item = i;
                break;
            }
        }
        return item;
    }

    /**
     * Because the list is shared with the constructor's caller, this also empties the caller's
     * list.
     */
    public void clearItems(){
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Like setContentAt, this writes the comment count into every item with a matching id.
     */
    public void setContent(int id, String commentsCount) {
        for (int i = 0; i < items.size(); i++){
            if (items.get(i).getId() == id){
                items.get(i).setCommentCount(String.valueOf(commentsCount));
            }
        }
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * The start position is read before the append, so the notified range begins at the old end.
     * For example, with 3 rows, adding 2 notifies positions 3 and 4.
     */
    public void addItems(List<FeedItem> items) {
        int position = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(position, items.size());
    }

    /**
     * Removes by position; an index outside the list makes List.remove throw
     * IndexOutOfBoundsException.
     */
    public void removeAt(int i) {
        this.items.remove(i);
    }

    /**
     * Removes every item with the given id, including duplicates that sit next to each other.
     */
    public void removeById(int id) {
        for (int i = 0; i < items.size(); i++){
            if (items.get(i).getId() == id){
                // Stepping i back after a removal re-checks the element that shifted into slot i.
                // With ids [5, 5, 7] and id 5, index 0 is removed twice and 7 is then reached at
                // index 0.
                this.items.remove(i--);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The default implementation gives RecyclerView.NO_ID for every position, since stable ids
        // are not in use.
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same type, so onCreateViewHolder ignores its type argument.
        return 1;
    }

    // Replace the contents of the recyclerViews item (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (items.get(position) != null) {
            ((ListViewHashtagAdapter.CellFeedViewHolder) (holder)).bind(items.get(position));
        }
    }

    /**
     * Inflates item1 without attaching it to the parent, as RecyclerView adds the row itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int type) {
        // create a new view
        View inViewGroup = LayoutInflater.from(recyclerView.getContext())
                .inflate(R.layout.item1, recyclerView, false);
        // The adapter's own context is passed, not the parent's, and the holder casts it to
        // Activity.
        ListViewHashtagAdapter.CellFeedViewHolder viewHolderCellFeed = new ListViewHashtagAdapter.CellFeedViewHolder(this, inViewGroup, context);
        bindClickListeners(inViewGroup, viewHolderCellFeed);
        return viewHolderCellFeed;
    }

    public ListViewHashtagAdapter(Context context, List items, AdapterCallback callBack) {
        // The list is kept by reference, so its order and contents define the row positions.
        this.items = items;
        this.context = context;
        this.callback = callBack;
    }

    /**
     * Inner class, so each holder also keeps an explicit adapter reference. Views are looked up
     * once in the constructor and refreshed on each bind.
     */
    public class CellFeedViewHolder extends RecyclerView.ViewHolder {

        //Internal use
        final ListViewHashtagAdapter adapter;
        View rootView;
        Context context;
        Activity activity;

        @Bind(R.id.btnComments) public ImageButton btnComments;
        @Bind(R.id.btnMore) public ImageButton btnMore;
        @Bind(R.id.btnLike) public ImageButton btnLike;
        @Bind(R.id.top_feed) public RelativeLayout ivUserProfile;
        @Bind(R.id.cv) public CardView cv;
        @Bind(R.id.profile_image) public ImageView profilePhoto;
        @Bind(R.id.vBgLike) public View vBgLike;
        @Bind(R.id.ivLike) public ImageView ivLike;
        @Bind(R.id.username) public TextView username;
        @Bind(R.id.title) public TextView title;
        @Bind(R.id.body) public TextView body;
        @Bind(R.id.vImageRoot) public FrameLayout vImageRoot;
        @Bind(R.id.RelativeLayout) public RelativeLayout relativeLayout;
        @Bind(R.id.time_stamp) public TextView timeStamp;
        @Bind(R.id.linearLayoutInner) public LinearLayout linearLayoutInner;

        TextView userId, caption, postId, commentsCount, likeCount;

        FrameLayout frameLayout;
        ImageView textureImage;
        TextView repostText;
        ImageButton btnRepost, btnShare;
        TextView repostedText;
        private ImageButton btnReposted;
        LinearLayout repostedLayout;

        private LinkClickHandler linkHandler;
        /**
         * Holds the current image load's target in a field so it stays referenced while loading,
         * and so bind can cancel it when the holder is reused.
         */
        private Target imageTarget;
        Typeface typeface;

        public CellFeedViewHolder(ListViewHashtagAdapter adapter, View view, Context context) {

            super(view);
            this.adapter = adapter;
            this.context = context;
            // Throws ClassCastException unless the given context is an Activity.
            this.activity = (Activity) context;
            this.rootView = view;

            // The lookups use view and itemView interchangeably, since super(view) makes itemView
            // the same view. An id missing from the layout leaves its field null.
            btnComments = (ImageButton) view.findViewById(R.id.btnComments);
            btnMore = (ImageButton) view.findViewById(R.id.btnMore);
            btnLike = (ImageButton) view.findViewById(R.id.btnLike);
            ivUserProfile = (RelativeLayout) view.findViewById(R.id.top_feed);
            cv = (CardView) itemView.findViewById(R.id.cv);
            profilePhoto = (ImageView) itemView.findViewById(R.id.profile_image);
            vBgLike = itemView.findViewById(R.id.vBgLike);
            ivLike = (ImageView) itemView.findViewById(R.id.ivLike);
            username = (TextView) itemView.findViewById(R.id.username);
            title = (TextView) itemView.findViewById(R.id.title);
            body = (TextView) itemView.findViewById(R.id.body);
            vImageRoot = (FrameLayout) itemView.findViewById(R.id.vImageRoot);
            relativeLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            userId = (TextView) itemView.findViewById(R.id.user_id);
            caption = (TextView) itemView.findViewById(R.id.caption);
            postId = (TextView) itemView.findViewById(R.id.post_id);
            timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
            commentsCount = (TextView) itemView.findViewById(R.id.txtComments);
            likeCount = (TextView)itemView.findViewById(R.id.txtLike);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.vFrameLayout);
            textureImage = (ImageView)itemView.findViewById(R.id.textureImage);
            linearLayoutInner = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
            repostText = (TextView)itemView.findViewById(R.id.txtRepost);
            btnRepost = (ImageButton)view.findViewById(R.id.btnRepost);
            btnShare = (ImageButton)view.findViewById(R.id.btnShare);
            repostedText = (TextView)itemView.findViewById(R.id.txtReposted);
            btnReposted = (ImageButton)view.findViewById(R.id.btnReposted);
            repostedLayout = (LinearLayout)itemView.findViewById(R.id.linear_layout_reposted);
        }

        // Falls back to the default font when the requested asset cannot be opened
        public void setFont(Context context, String fontname) {
            // Checks the asset exists by opening and closing it, and loads a typeface from
            // whichever path survives.
            String fname = null;
            try {
                context.getAssets().open(fontname).close();
                fname = fontname;
            } catch (FileNotFoundException e) {
                // Both catch branches pick the same bundled Raleway path, so any I/O failure gives
                // the same fallback.
                fname = "fonts/Raleway/Raleway-Regular.ttf";
            } catch (IOException e) {
                fname = "fonts/Raleway/Raleway-Regular.ttf";
            }
            // A new Typeface is created on every bind; only title and body receive it.
            typeface = Typeface.createFromAsset(context.getAssets(), fname);
            title.setTypeface(typeface);
            body.setTypeface(typeface);
        }

        /**
         * Resets every view the row shows, because a recycled holder still carries the previous
         * item's state.
         */
        public void bind(FeedItem item) {
            // The placeholder shows both while loading and on failure; fit and centerCrop size the
            // photo to the view's measured bounds.
            Picasso.get()
                    .load(item.getUser().getProfilePhoto())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(profilePhoto);

            // The LayoutPostListener runnable is queued on the frame's message queue, so it runs
            // later on the UI thread, not during bind.
            frameLayout.post(new LayoutPostListener(this));

            // The reposted views are hidden on every bind, and nothing in bind shows them again.
            btnReposted.setVisibility(View.GONE);
            repostedText.setVisibility(View.GONE);
            repostedLayout.setVisibility(View.GONE);
            // unescapeHtml4 decodes HTML entities, so "&amp;" is shown as "&".
            username.setText(StringEscapeUtils.unescapeHtml4(item.getUser().getUsername()));
            timeStamp.setText(item.getTimeStamp());
            title.setText(StringEscapeUtils.unescapeHtml4(item.getTitle()));
            body.setText(StringEscapeUtils.unescapeHtml4(item.getBody()));
            caption.setText(StringEscapeUtils.unescapeHtml4(item.getCaption()));
            postId.setText(String.valueOf(item.getId() + ""));
            likeCount.setText(item.getLikeCount());
            commentsCount.setText(item.getCommentCount());
            // Shows or hides the repost button and count from the item's string.
            setRepostCount(item.getRepostCount());

            vImageRoot.setBackgroundColor(item.getBackgroundColor());
            title.setTextColor(item.getTextColor());
            body.setTextColor(item.getTextColor());

            // The same item gravity is applied to the image root, the inner layout, the body text
            // and the title's layout params.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = item.getGravity();
            vImageRoot.setLayoutParams(params);

            FrameLayout.LayoutParams paramsInner = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            paramsInner.gravity = item.getGravity();
            linearLayoutInner.setLayoutParams(paramsInner);

            body.setGravity(item.getGravity());

            LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            paramsTitle.gravity = item.getGravity();
            title.setLayoutParams(paramsTitle);

            // The font is skipped when context is null.
            if(context != null) {
                setFont(context, item.getFont());
            }

            // The title is always 7sp larger than the body. For example, a text size of 14 gives a
            // 21sp title and a 14sp body.
            int titleSize = 7 + item.getTextSize();
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTextSize());

            // Uses the link colour for both colour arguments, and passes '_' and '.' to the
            // factory. The handler is attached only to the caption.
            linkHandler = LinkFactory.create(
                    context.getResources().getColor(R.color.text_color_link),
                    new LinkClickListener(this), context.getResources().getColor(R.color.text_color_link),
                    '_', '.');

            linkHandler.attachTo(caption);

            // Cancels the request the holder started for its previous item, so a late image cannot
            // land on this reused row.
            if (imageTarget != null) {
                Picasso.get()
                        .cancelRequest(imageTarget);
            }

            // A fresh target is made for each bind, so cancelling the old one never affects the
            // new load.
            imageTarget = new PicassoImageTarget(this);

            Picasso.get()
                    .load(item.getImageUrl())
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .into(imageTarget);

            // Only a liked value of exactly 1 shows the red heart. The tag records which drawable
            // resource is showing, next to the image.
            if (item.getLiked() == 1) {
                btnLike.setImageResource(R.mipmap.ic_heart_red);
                btnLike.setTag(R.mipmap.ic_heart_red);
            } else {
                btnLike.setImageResource(R.mipmap.ic_action_heart_outline);
                btnLike.setTag(R.mipmap.ic_action_heart_outline);
            }

            // The literal string "none" marks a missing title; body and caption follow the same
            // rule.
            if (!item.getTitle().equals("none")) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
            if (!item.getBody().equals("none")) {
                body.setVisibility(View.VISIBLE);
            } else {
                body.setVisibility(View.GONE);
            }
            if (!item.getCaption().equals("none")) {
                caption.setVisibility(View.VISIBLE);
            } else {
                caption.setVisibility(View.GONE);
            }
        }

        /**
         * Null, empty and the literal text "null" all hide the repost button and count.
         */
        public void setRepostCount(String repostCount) {
            if ((repostCount == null || repostCount.isEmpty()) || repostCount.equals("null")) {
                btnRepost.setVisibility(View.GONE);
                repostText.setVisibility(View.GONE);
            } else {
                // A count that is not an integer makes parseInt throw NumberFormatException. A
                // zero count hides the views; any other number is shown as given.
                if(Integer.parseInt(repostCount) == 0){
                    btnRepost.setVisibility(View.GONE);
                    repostText.setVisibility(View.GONE);
                } else {
                    btnRepost.setVisibility(View.VISIBLE);
                    repostText.setVisibility(View.VISIBLE);
                    this.repostText.setText(repostCount);
                }
            }
        }

    }
}
