/*
 * Shows Book drafts in a RecyclerView grid, filling each cell with the title, the link text on a
 * button and a cover image loaded by Picasso. onCreateViewHolder and onBindViewHolder forward to
 * createDraftViewHolder and bindViewHolder. The adapter keeps the caller's list rather than a
 * copy, so clear and addDrafts change that same list and then notify the RecyclerView.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.Book;

import java.util.List;

public class DraftGridAdapter extends RecyclerView.Adapter {
    private List<Book> drafts;
    private Context context;

    public DraftGridAdapter(Context context, List<Book> drafts) {
        this.drafts = drafts;
        this.context = context;
        setHasStableIds(true);
    }

    public DraftViewHolder createDraftViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.grid_layout_draft_item, parent, false);
        return new DraftViewHolder(view);
    }


    /**
     * The argument is used as a list position, not matched against any id. Out-of-range values
     * throw IndexOutOfBoundsException.
     */
    public Book getDraft(int dratfId) {
        return drafts.get(dratfId);
    }

    public void clear() {
        drafts.clear();
        notifyDataSetChanged();
    }

    public void bindViewHolder(DraftViewHolder viewHolder, int position) {
        final Book book = drafts.get(position);

        viewHolder.titleView.setText(book.getTitle());
        viewHolder.bookLinkButton.setText(book.getLinkText());

        // fit() scales the image to the ImageView's measured size, so Picasso defers the load
        // until the view has been laid out.
        Picasso.get().load(book.getImageUrl()).fit().into(viewHolder.bookImageView);


    }

    public void addDrafts(List<Book> books) {
        // The old size is the first inserted position. With 4 drafts and 3 new books, positions 4
        // to 6 are reported as inserted.
        int lastListSize = getItemCount();
        this.drafts.addAll(books);
        notifyItemRangeInserted(lastListSize, books.size());
    }

    public class DraftViewHolder extends RecyclerView.ViewHolder {
        ImageView bookImageView;
        TextView titleView;
        Button bookLinkButton;
        RelativeLayout rootLayout;
        LinearLayout innerLayout;
        FrameLayout frameLayout;

        DraftViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            bookLinkButton = (Button) view.findViewById(R.id.book_link);
            rootLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayout);
            frameLayout = (FrameLayout) view.findViewById(R.id.FrameLayout);
            bookImageView = (ImageView) view.findViewById(R.id.bookImage);
            innerLayout = (LinearLayout) view.findViewById(R.id.linearLayoutInner);
        }
    }

    @Override public int getItemCount() {
        return drafts != null ? drafts.size() : 0;
    }

    @Override public long getItemId(int item) {
        // Stable ids come from Book's hashCode.
        return drafts.get(item).hashCode();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((DraftViewHolder) viewHolder, i);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createDraftViewHolder(viewGroup, viewType);
    }
}
