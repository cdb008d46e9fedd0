/*
 * Shows a list of FeedItem objects as explore rows in a RecyclerView. Each row is inflated from
 * item_explore, given its click listeners once when the holder is created, and filled by the
 * holder's bindItem. The lookup and update helpers match items by feed id. Only clear and addItems
 * notify the RecyclerView; the other changes alter the data alone, and the caller must refresh the
 * views.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.FeedItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListViewAdapterExplore extends RecyclerView.Adapter {

    public Context context;
    List items = new ArrayList();
    FeedCallback feedCallback;
    ExploreListener listener;
    private boolean initialized = false;

    /**
     * The caller's list is kept by reference, so later changes made through either side are
     * shared. The listener is not set here; it is given through setListener.
     */
    public ListViewAdapterExplore(final Context context, final List items, final FeedCallback feedCallback, final String TAG) {
        this.items = items;
        this.context = context;
        this.feedCallback = feedCallback;
    }

    /**
     * A linear scan that returns the first item with the given feed id, or null when none matches.
     */
    public FeedItem findItem(final int tag) {
        for (final Iterator iterator = items.iterator(); iterator.hasNext(); ) {
            final FeedItem item = (FeedItem) iterator.next();
            if (item.getFeedId() == tag) {
                return item;
            }
        }
        return null;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Updates every item with the matching id, not just the first. The RecyclerView is not
     * notified, so the caption shown changes only when that row is bound again.
     */
    public void updateCaption(final int postId, final String caption) {
        for (int i = 0; i < items.size(); i++) {
            if (((FeedItem) items.get(i)).getFeedId() == postId) {
                ((FeedItem) items.get(i)).setCaption(String.valueOf(caption));
            }
        }
    }

    public void updateItem(final int postId, final String likeCount, final int likeStatus) {
        for (int i = 0; i < items.size(); i++) {
            if (((FeedItem) items.get(i)).getFeedId() == postId) {
                ((FeedItem) items.get(i)).setLikeCount(String.valueOf(likeCount));
                ((FeedItem) items.get(i)).setLikeStatus(likeStatus);
            }
        }
    }

    public void setListener(final ExploreListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the new items at the end and notifies only the new range. For example, 10 existing
     * items plus 5 new ones notifies positions 10 to 14.
     */
    public void addItems(final List newItems) {
        final int oldCount = getItemCount();
        items.addAll(newItems);
        notifyItemRangeInserted(oldCount, newItems.size());
    }

    /**
     * The RecyclerView is not notified here, so the caller must do so for the row to disappear.
     */
    public void removeAt(final int position) {
        items.remove(position);
    }

    /**
     * After a removal, i is stepped back so the element that shifted into position i is checked
     * too. This way every item with the id is removed, and the RecyclerView is not notified.
     */
    public void removeById(final int id) {
        for (int i = 0; i < items.size(); i++) {
            if (((FeedItem) items.get(i)).getFeedId() == id) {
                items.remove(i);
                i--;
            }
        }
    }

    RecyclerView.Adapter wrappedAdapter;

    /**
     * Ids come from wrappedAdapter, so that field must be set before the RecyclerView asks for
     * ids.
     */
    @Override
    public long getItemId(final int position) {
        return wrappedAdapter.getItemId(position);
    }

    /**
     * Every row uses the same view type, so any holder can be reused for any position.
     */
    @Override
    public int getItemViewType(final int position) {
        return 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Listeners are attached once per holder here rather than on every bind. Each one gets this
     * adapter plus the holder, the row view, or both.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_explore, parent, false);
        final RecyclerView.ViewHolder vh;
        vh = new ListViewAdapterExplore$CellFeedViewHolder(this, view, context);


        final ListViewAdapterExplore$CellFeedViewHolder holder = (ListViewAdapterExplore$CellFeedViewHolder) vh;
        holder.btnComments.setOnClickListener(new CommentClickListener(this, view, holder));
        holder.repostButton.setOnClickListener(new RepostClickListener(this, view));
        holder.commentsCountView.setOnClickListener(new CommentCountClickListener(this, view, holder));
        holder.btnMore.setOnClickListener(new MoreClickListener(this, holder));
        holder.shareButton.setOnClickListener(new ShareClickListener(this, holder, view));
        holder.vImageRoot.setOnClickListener(new ImageClickListener(this, holder));
        holder.btnLike.setOnClickListener(new LikeClickListener(this, holder));
        holder.followButton.setOnClickListener(new FollowClickListener(this, holder));
        holder.ivUserProfile.setOnClickListener(new LikeTextClickListener(this, view));
        holder.likeCountView.setOnClickListener(new CommentsClickListener(this, view));
        holder.repostCountView.setOnClickListener(new RepostCountClickListener(this, view));

        return holder;
    }

    /**
     * A null entry is skipped. The holder then keeps showing whatever item it was last bound to.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Set the text of each TextView with the ListItems
        if (items.get(position) != null) {
            ((ListViewAdapterExplore$CellFeedViewHolder) holder).bindItem((FeedItem) items.get(position));
        }
    }
}
