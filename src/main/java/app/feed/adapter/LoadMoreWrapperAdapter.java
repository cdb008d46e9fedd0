/*
 * Wraps another adapter and adds one trailing loading row while loadingVisible is set. Binding
 * that row calls onLoadMore once, and loadRequested blocks further calls until the owner reports
 * back through setLoading, which clears the flag and shows or hides the row. Counts, view types,
 * binding and holder creation for every other position pass through to WrapperAdapter.
 */
package app.feed.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoadMoreWrapperAdapter extends WrapperAdapter {

    // View type of the trailing loading row
    private static final int TYPE_LOADING = 999;

    private final Context context;
    private final int loadingLayoutId;
    private AtomicBoolean loadingVisible;
    private AtomicBoolean loadRequested;
    private OnLoadMoreListener loadMoreListener;

    public LoadMoreWrapperAdapter(final Context context, final RecyclerView.Adapter wrapped, final OnLoadMoreListener loadMoreListener) {
        this(context, wrapped, loadMoreListener, R.layout.item_loading, true);
    }

    public LoadMoreWrapperAdapter(final Context context, final RecyclerView.Adapter wrapped,
                                  final OnLoadMoreListener loadMoreListener,
                                  final int loadingLayoutId, final boolean startWithLoading) {
        super(wrapped);
        this.context = context;
        this.loadMoreListener = loadMoreListener;
        this.loadingLayoutId = loadingLayoutId;
        this.loadingVisible = new AtomicBoolean(startWithLoading);
        this.loadRequested = new AtomicBoolean(false);
    }

    private View inflateLoadingView(final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(loadingLayoutId, parent, false);
    }

    /**
     * The change is announced through the adapter returned by getDelegate().
     */
    private void updateLoadingState(final boolean loading) {
        loadingVisible.set(loading);
        getDelegate().notifyDataSetChanged();
    }

    /**
     * True keeps the loading row and false removes it; either way the next bind of that row may
     * call onLoadMore again.
     */
    public void setLoading(final boolean loading) {
        loadRequested.set(false);
        updateLoadingState(loading);
    }

    @Override
    public int getItemCount() {

        int delegateCount = super.getItemCount();
        // With 10 wrapped items and the row shown this gives 11.
        return delegateCount + (loadingVisible.get() ? 1 : 0);
    }

    @Override
    public int getItemViewType(final int position) {

        // The row sits right after the wrapped items: with 10 of them, position 10 is
        // TYPE_LOADING.
        if (position == getDelegate().getItemCount()) {
            return TYPE_LOADING;
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (getItemViewType(position) == TYPE_LOADING) {
            // Rebinding the row while a request is pending does not call onLoadMore again.
            if (!loadRequested.get()) {
                loadRequested.set(true);
                loadMoreListener.onLoadMore();
            }
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        if (viewType == TYPE_LOADING) {
            return new LoadingViewHolder(inflateLoadingView(parent));
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
