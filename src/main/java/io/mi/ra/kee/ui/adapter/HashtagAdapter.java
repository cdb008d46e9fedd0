/*
 * Shows hashtag search results as rows with a round initial badge, a post count and the tag name.
 * updateItems brings the shown list in line with a new result list through per-item notifications
 * rather than a full refresh. It runs three passes in fixed order: drop rows absent from the new
 * list, insert missing ones, then move rows into the new order. Each single edit goes through
 * removeItem, insertItem or moveItem, so every list change is paired with its notification.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.Hashtag;

import java.util.List;
import java.util.Random;

public class HashtagAdapter extends RecyclerView.Adapter<SearchViewHolder> {

    private static final Random random = new Random();

    private final LayoutInflater inflater;
    private List<Hashtag> hashtags = null;

    private Context context;

    public HashtagAdapter(Context context, List<Hashtag> hashtags) {
        inflater = LayoutInflater.from(context);

        this.hashtags = hashtags;
        this.context = context;
    }

    public Hashtag removeItem(int position) {
        final Hashtag searchModel = hashtags.remove(position);
        notifyItemRemoved(position);
        return searchModel;
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Removing and then adding at toPosition leaves the item at toPosition, which is what
        // notifyItemMoved reports.
        final Hashtag searchModel = hashtags.remove(fromPosition);
        hashtags.add(toPosition, searchModel);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void insertItem(int position, Hashtag model) {
        hashtags.add(position, model);
        notifyItemInserted(position);
    }

    private void removeMissing(List<Hashtag> newSearchModels) {
        // Walks backwards so that removing index i does not shift indexes still to be visited.
        // Membership is decided by Hashtag.equals.
        for (int i = hashtags.size() - 1; i >= 0; i--) {
            final Hashtag model = hashtags.get(i);
            if (!newSearchModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void insertNew(List<Hashtag> newSearchModels) {
        for (int i = 0, count = newSearchModels.size(); i < count; i++) {
            final Hashtag model = newSearchModels.get(i);
            if (!hashtags.contains(model)) {
                // Inserts at the item's index in the new list. The order can still differ
                // afterwards, and reorder settles that.
                insertItem(i, model);
            }
        }
    }

    private void reorder(List<Hashtag> newSearchModels) {
        // Example: the shown list is [a,b,c] and the new list is [c,a,d]. removeMissing leaves
        // [a,c] and insertNew gives [a,c,d]. This loop then leaves d at index 2, moves a from
        // index 0 to 1 to give [c,a,d], and finds c already at index 0.
        for (int toPosition = newSearchModels.size() - 1; toPosition >= 0; toPosition--) {
            final Hashtag model = newSearchModels.get(toPosition);
            final int fromPosition = hashtags.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.item_search_hashtag, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {

        final Hashtag model = hashtags.get(position);

        // The badge is the upper-cased first letter on the item's colour. This needs a non-empty
        // name and a colour string that Color.parseColor accepts, or binding throws.
        com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder().buildRound(model.getName().substring(0, 1).toUpperCase(), Color.parseColor(model.getColor()));

        holder.photoView.setImageDrawable(drawable);

        holder.hashtagCountView.setText(model.getPostCount() + " posts");

        holder.usernameView.setText(Html.fromHtml("#" + model.getName()));

        holder.userIdView.setText("hashtag");
    }

    public void updateItems(List<Hashtag> newSearchModels) {
        removeMissing(newSearchModels);
        insertNew(newSearchModels);
        reorder(newSearchModels);
    }

    public void appendItems(List<Hashtag> feedItems) {
        int initialSize = getItemCount();
        hashtags.addAll(feedItems);
        // The range starts at the old size, so only the appended rows are reported as inserted.
        notifyItemRangeInserted(initialSize, feedItems.size());
    }

    @Override
    public int getItemCount() {
        return hashtags.size();
    }
}
