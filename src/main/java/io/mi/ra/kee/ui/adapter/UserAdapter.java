package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.ui.model.User;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;

import java.util.List;

/**
 * Adapter for displaying lists of users.
 */
public class UserAdapter extends RecyclerView.Adapter<SearchViewHolder> {

    private final LayoutInflater _inflater;

    private List<User> _items;

    public UserAdapter(Context context, List<User> aItems) {
        _inflater = LayoutInflater.from(context);
        _items = aItems;
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, final int position) {
        User item = _items.get(position);

        RequestCreator requestCreator = Picasso
                .get()
                .load(item.getPhoto());
        requestCreator.placeholder(R.mipmap.placeholder);
        requestCreator.error(R.mipmap.placeholder);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.into(holder.photoView);

        holder.usernameView.setText(Html.fromHtml(item.getUsername()));
        holder.userIdView.setText(item.getPhoto());
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = _inflater.inflate(R.layout.item_search, parent, false);
        return new SearchViewHolder(view);
    }

    /**
     * toPosition refers to the list after the removal, which matches notifyItemMoved. For example,
     * moving 0 to 2 turns [A,B,C] into [B,C,A].
     */
    public void moveItem(int fromPosition, int toPosition) {
        final User item = _items.remove(fromPosition);

        _items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void insertItem(int position, User account) {
        _items.add(position, account);
        notifyItemInserted(position);
    }

    public User removeItem(int position) {
        final User account = _items.remove(position);

        notifyItemRemoved(position);
        return account;
    }

    /**
     * Each missing account is inserted at its index in the new list. This depends on stale items
     * having been removed first. contains() uses User.equals.
     */
    private void addMissingItems(List<User> newStatuses) {
        final int count = newStatuses.size();
        for (int i = 0; i < count; i++) {
            User status = newStatuses.get(i);
            if (!_items.contains(status)) {
                insertItem(i, status);
            }
        }
    }

    /**
     * The loop runs from the end so that a removal never shifts an index that is still to be
     * visited.
     */
    private void removeStaleItems(List<User> newAccount) {
        for (int i = _items.size() - 1; i >= 0; i--) {
            User status = _items.get(i);
            if (!newAccount.contains(status)) {
                removeItem(i);
            }
        }
    }

    /**
     * Only accounts already present are moved. Each move is notified one at a time so that
     * RecyclerView can animate it.
     */
    private void reorderItems(List<User> newStatuses) {
        for (int toPosition = newStatuses.size() - 1; toPosition >= 0; toPosition--) {
            final User status = newStatuses.get(toPosition);
            final int fromPosition = _items.indexOf(status);

            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * The order matters. Removing first lets the insert indexes line up with the surviving items,
     * and reordering last puts the survivors in their new places.
     */
    public void updateItems(List<User> newStatuses) {
        removeStaleItems(newStatuses);
        addMissingItems(newStatuses);
        reorderItems(newStatuses);
    }

    /**
     * The inserted range starts at the old count. For example, 5 items plus 3 new ones notifies
     * positions 5 to 7.
     */
    public void appendItems(List<User> newStatuses) {
        final int initialCount = getItemCount();
        _items.addAll(newStatuses);
        notifyItemRangeInserted(initialCount, newStatuses.size());
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

}
