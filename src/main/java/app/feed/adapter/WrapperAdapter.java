/*
 * Wraps another adapter and forwards every adapter call to it, so a RecyclerView attached to the
 * wrapper shows the inner adapter's rows. An observer registered on the inner adapter relays its
 * change notifications as the wrapper's own, which keeps the wrapper's view in step when the inner
 * data changes.
 */
package app.feed.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class WrapperAdapter extends RecyclerView.Adapter {
    private final RecyclerView.Adapter delegate;

    public WrapperAdapter(RecyclerView.Adapter delegate) {
        // The stable-id flag is copied once, while the wrapper has no observers yet; RecyclerView
        // rejects setHasStableIds once observers are registered, and later changes to the inner
        // flag are not followed.
        super.setHasStableIds(delegate.hasStableIds());
        this.delegate = delegate;
        // From here on, every notify on the inner adapter reaches the wrapper's own observers
        // through this relay.
        delegate.registerAdapterDataObserver(new DelegateDataObserver());
    }
    
	/**
	 * Returns the wrapped adapter so callers can reach its own methods.
	 */
	public RecyclerView.Adapter getDelegate()
	{		
		return this.delegate;
	}

	@Override
    public int getItemCount() {
        return delegate.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return delegate.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return delegate.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView)
    {
        delegate.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        delegate.onBindViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder =  delegate.onCreateViewHolder(parent, viewType);
        return holder;
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        delegate.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        delegate.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        delegate.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        delegate.onViewRecycled(holder);
    }

    /**
     * Only the payload-free callbacks are overridden; the base observer routes a ranged change
     * with a payload to onItemRangeChanged without the payload, so payloads are not passed on to
     * the wrapper's observers.
     */
    private class DelegateDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            WrapperAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            WrapperAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            WrapperAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A move is relayed as a full data-set change, so moving one item from position 2 to 5
            // rebinds every visible row instead of animating a move.
            WrapperAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // Removal ranges keep their start and count, so removed rows can still animate out.
            WrapperAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
        }
    }
}
