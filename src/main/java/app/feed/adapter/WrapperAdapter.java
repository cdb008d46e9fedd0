package app.feed.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter that passes every call and every change event through to a delegate.
 */
public class WrapperAdapter extends RecyclerView.g_2 {
    private final RecyclerView.g_2 delegate;

    public WrapperAdapter(RecyclerView.g_2 delegate) {
        // Copied from the delegate once, here. Later changes to the delegate's setting are not
        // mirrored.
        super.A(delegate.g());
        this.delegate = delegate;
        // Change events on the delegate are re-raised on this wrapper by the observer below.
        delegate.z(new DelegateDataObserver());
    }
    
	public RecyclerView.g_2 getDelegate()
	{		
		return this.delegate;
	}

	@Override
    public int c() {
        return delegate.c();
    }

    @Override
    public long d(int position) {
        return delegate.d(position);
    }

    @Override
    public int e(int position) {
        return delegate.e(position);
    }

    @Override
    public void q(final RecyclerView recyclerView)
    {
        delegate.q(recyclerView);
    }

    @Override
    public void r(final RecyclerView.d0 holder, final int position) {
        delegate.r(holder, position);
    }

    @Override
    public RecyclerView.d0 t(final ViewGroup parent, final int viewType) {
        RecyclerView.d0 holder =  delegate.t(parent, viewType);
        return holder;
    }

    @Override
    public void u(final RecyclerView recyclerView) {
        delegate.u(recyclerView);
    }

    @Override
    public void w(final RecyclerView.d0 holder) {
        delegate.w(holder);
    }

    @Override
    public void x(final RecyclerView.d0 holder) {
        delegate.x(holder);
    }

    @Override
    public void y(final RecyclerView.d0 holder) {
        delegate.y(holder);
    }

    /**
     * Range events keep their positions and counts. The three-argument event is passed on as h()
     * rather than as an item-level event.
     */
    private class DelegateDataObserver extends RecyclerView.i_2 {
        @Override
        public void a() {
            WrapperAdapter.this.h();
        }

        @Override
        public void b(int positionStart, int itemCount) {
            WrapperAdapter.this.m(positionStart, itemCount);
        }

        @Override
        public void d(int positionStart, int itemCount) {
            WrapperAdapter.this.n(positionStart, itemCount);
        }

        @Override
        public void e(int fromPosition, int toPosition, int itemCount) {
            WrapperAdapter.this.h();
        }

        @Override
        public void f(int positionStart, int itemCount) {
            WrapperAdapter.this.o(positionStart, itemCount);
        }
    }
}
