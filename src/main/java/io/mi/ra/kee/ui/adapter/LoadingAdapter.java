package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.mi.ra.kee.R;
import app.feed.adapter.WrapperAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link androidx.recyclerview.widget.RecyclerView.Adapter} implementation which provides
 * a footer item type to indicate data is being loaded from a data source.
 */
public class LoadingAdapter extends WrapperAdapter {
    /**
     * When more data is needed to populate the list this callback
     * will be invoked to retrieve more data.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final Context context;
    private OnLoadMoreListener loadMoreListener;

    /* View type to use for displaying a footer which triggers more data to be loaded. */
    static final int TYPE_LOAD_MORE = 999;
    private final int layoutRes;

    /**
     * loading keeps onLoadMore from firing again while a request is pending; only onLoadFinished
     * clears it.
     */
    private AtomicBoolean loading;
    private AtomicBoolean hasMore;

    /**
     * Create a new {@link io.mi.ra.kee.ui.adapter.LoadingAdapter} with the default
     * {@code R.layout.item_loading} loading item layout, and an initial state of having more
     * data.
     *
     * @param context           Parent context.
     * @param adapter           Actual adapter which will display data.
     * @param loadMoreListener  Callback when more data needs to be retrieved.
     */
    public LoadingAdapter(Context context, RecyclerView.Adapter adapter, OnLoadMoreListener loadMoreListener) {
        // Starts with hasMore true, so the footer is present and binding it triggers the first
        // load.
        this(context, adapter, loadMoreListener, R.layout.item_loading, true);
    }

    /**
     * Create a new {@link io.mi.ra.kee.ui.adapter.LoadingAdapter}.
     *
     * @param context           Parent context.
     * @param adapter           Actual adapter which will display data.
     * @param loadMoreListener  Callback when more data needs to be retrieved.
     * @param layoutRes         The loading item layout resource id.
     * @param hasMore           True if more data can be retrieved, false otherwise.
     */
    public LoadingAdapter(Context context, RecyclerView.Adapter adapter, OnLoadMoreListener loadMoreListener, final int layoutRes, boolean hasMore) {
        super(adapter);
        this.context = context;
        this.loadMoreListener = loadMoreListener;
        this.layoutRes = layoutRes;
        this.hasMore = new AtomicBoolean(hasMore);
        this.loading = new AtomicBoolean(false);
    }

    /**
     * A {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} which displays a progress bar,
     * indicating more items are being fetched.
     */
    static class LoadingViewHolder extends RecyclerView.ViewHolder {

        /**
         * Create a new instance of this {@link androidx.recyclerview.widget.RecyclerView.ViewHolder}.
         *
         * @param itemView  The loading item layout.
         */
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Inflate the loading item layout.
     *
     * @param parent    Parent view used to construct {@link android.view.LayoutInflater}
     * @return          The loading item layout.
     */
    private View inflateLoading(final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layoutRes, parent, false);
    }

    /**
     * Set if more data can be retrieved from the data source.
     *
     * @param hasMore   True if more data can be retrieved, false otherwise.
     */
    private void setHasMore(boolean hasMore) {
        // Changing hasMore adds or removes the footer row, so the item count changes and a full
        // refresh follows.
        this.hasMore.set(hasMore);
        getDelegate().notifyDataSetChanged();
    }

    /**
     * Called when fetching more data from the data source has completed. This will set the
     * loading flag to false and determine if more data can be loaded.
     *
     * @param hasMore   True if more data can be retrieved, false otherwise.
     */
    public void onLoadFinished(boolean hasMore) {
        // loading is cleared before the refresh. If the footer is still on screen and hasMore is
        // true, its rebind calls onLoadMore again at once.
        this.loading.set(false);
        setHasMore(hasMore);
    }

    @Override
    public int getItemCount() {
        // Add one extra piece of data if there is more data.
        return super.getItemCount() + (hasMore.get() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer comes right after the wrapped items: 20 items puts it at position 20 with a
        // count of 21. With hasMore false the count is 20, so position 20 is never asked for.
        if (position == getDelegate().getItemCount()) {
            return TYPE_LOAD_MORE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int itemViewType = getItemViewType(position);
        // Loading is driven by the footer being bound as it scrolls into view, not by a scroll
        // distance.
        if (itemViewType == TYPE_LOAD_MORE) {
            // Load more data by signaling the load more listener.
            // Also, set the loading flag so more data isn't shown
            // before data is loaded.
            if (!loading.get()) {
                this.loading.set(true);
                loadMoreListener.onLoadMore();
            }
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // The wrapped adapter must not use 999 as a view type, or its rows would be taken for
            // the footer.
            case TYPE_LOAD_MORE:
                final View view = inflateLoading(parent);
                return new LoadingViewHolder(view);
        }
        return super.onCreateViewHolder(parent, viewType);
    }
}
