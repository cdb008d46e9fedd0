/*
 * A RecyclerView adapter for the discover feed, holding FeedItem objects in an untyped list and
 * showing each one as an item_discover card. onCreateViewHolder inflates the card, builds a holder
 * and attaches its click listeners once. onBindViewHolder then refills that holder for each
 * position. addItems and clear notify the view, but the update and remove methods change the list
 * silently, so those changes appear on the next bind. Every holder reads the adapter's tag.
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
import java.util.List;

public class ListViewAdapterDiscover extends RecyclerView.Adapter {
    public Context context;
    /**
     * The list must hold FeedItem objects, since every method casts its elements. The constructor
     * replaces this default list with the caller's list, which is stored rather than copied.
     */
    List items = new ArrayList();
    private boolean loading = false;
    AdapterListener listener;
    AdapterCallback callback;
    String tag;

    RecyclerView.Adapter wrappedAdapter;

    public ListViewAdapterDiscover(Context context, List items, AdapterCallback callback, String tag){
        this.items = items;
        this.context = context;
        this.callback = callback;
        this.tag = tag;
    }

    /**
     * Listeners are attached once per holder at creation, not on every bind. Each one receives
     * this adapter, plus the holder or the card's root view.
     */
    private void bindClickListeners(final View view, final ListViewAdapterDiscover$CellFeedViewHolder cellFeedViewHolder) {

        cellFeedViewHolder.btnComments.setOnClickListener(new CommentsClickListener(this, view, cellFeedViewHolder));

        cellFeedViewHolder.repostButton.setOnClickListener(new RepostClickListener(this, view));

        cellFeedViewHolder.commentsCount.setOnClickListener(new CommentsCountClickListener(this, view, cellFeedViewHolder));

        cellFeedViewHolder.btnMore.setOnClickListener(new MoreClickListener(this, cellFeedViewHolder));

        cellFeedViewHolder.shareButton.setOnClickListener(new ShareClickListener(this, cellFeedViewHolder, view));

        cellFeedViewHolder.vImageRoot.setOnClickListener(new ImageClickListener(this, cellFeedViewHolder));

        cellFeedViewHolder.btnLike.setOnClickListener(new LikeClickListener(this, cellFeedViewHolder));

        cellFeedViewHolder.followButton.setOnClickListener(new FollowClickListener(this, cellFeedViewHolder));

        cellFeedViewHolder.ivUserProfile.setOnClickListener(new ProfileClickListener(this, view));

        cellFeedViewHolder.likesCount.setOnClickListener(new LikesCountClickListener(this, view));

        cellFeedViewHolder.repostCount.setOnClickListener(new RepostCountClickListener(this, view));

    }

    /**
     * Performs a linear scan and returns the first item with a matching post id, or null when
     * there is none.
     */
    public FeedItem findItem(int itemId) {
        for (Object x : items) {
            if (((FeedItem) x).getPostId() == itemId)
                return (FeedItem) x;
        }
        return null;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }


    /**
     * Sets the comments count of every item with this post id. Nothing is notified, so visible
     * rows change only when they are bound again.
     */
    public void updateItemText(int itemId, String commentText) {

        for(int i = 0; i <items.size(); i++){
            if(((FeedItem) items.get(i)).getPostId() ==itemId){
                ((FeedItem) items.get(i)).setCommentsCount(String.valueOf(commentText));
            }
        }

    }

    /**
     * Stores the string argument as the likes count and the int argument as the like status, on
     * every item with a matching id.
     */
    public void updateItemTextAndCount(int itemId, String commentText, int count) {

        for(int i = 0; i <items.size(); i++){
            if(((FeedItem) items.get(i)).getPostId() ==itemId){
                ((FeedItem) items.get(i)).setLikesCount(String.valueOf(commentText));
                ((FeedItem) items.get(i)).setLikeStatus(count);
            }
        }

    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover, parent, false);
        // The holder receives the adapter's context rather than the parent's, and it casts that
        // context to an Activity.
        ListViewAdapterDiscover$CellFeedViewHolder viewHolder = new ListViewAdapterDiscover$CellFeedViewHolder(this, view, context);
        bindClickListeners(view, viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A null entry is skipped, so the holder keeps whatever content it showed before.
        if(items.get(position) !=null)
            ((ListViewAdapterDiscover$CellFeedViewHolder)holder).bindItem((FeedItem) items.get(position));
    }

    /**
     * If the list held 10 items and 5 are added, positions 10 to 14 are reported as inserted.
     */
    public void addItems(List aItems) {
        int oldSize = getItemCount();
        items.addAll(aItems);
        notifyItemRangeInserted(oldSize, aItems.size());
    }

    public void removeItemAt(int pos) {
        items.remove(pos);
    }

    public void removeItemsWithId(int itemId) {
        // Stepping i back after a removal rechecks the element that shifted into index i. For
        // example, ids [3,3,4] with itemId 3 leave [4].
        for(int i = 0; i <items.size(); i++){
            if(((FeedItem) items.get(i)).getPostId() ==itemId){
                items.remove(i);
                i--;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, so all rows share a single pool of holders.
        return 1;
    }
}
