package app.feed.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Account;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;

import java.util.List;

/**
 * Adapter for displaying lists of users.
 */
public class UserSearchAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

    private final LayoutInflater _inflater;

    private List<Account> _items;

    public UserSearchAdapter(Context context, List<Account> aItems) {
        _inflater = LayoutInflater.from(context);
        _items = aItems;
    }

    @Override
    public void onBindViewHolder(HashtagViewHolder holder, final int position) {
        Account item = _items.get(position);

        RequestCreator requestCreator = Picasso
                .get()
                .load(item.getImageUrl());
        requestCreator.placeholder(R.mipmap.placeholder);
        requestCreator.error(R.mipmap.placeholder);
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.into(holder.iconView);

        holder.titleView.setText(Html.fromHtml(item.getName()));
        holder.subtitleView.setText(item.getImageUrl());
    }

    @Override
    public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = _inflater.inflate(R.layout.item_search_user, parent, false);
        return new HashtagViewHolder(view);
    }

    /**
     * toPosition refers to the list after the removal, which matches notifyItemMoved. For example,
     * moving 0 to 2 turns [A,B,C] into [B,C,A].
     */
    public void moveItem(int fromPosition, int toPosition) {
        final Account item = _items.remove(fromPosition);

        _items.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    public void insertItem(int position, Account account) {
        _items.add(position, account);
        notifyItemInserted(position);
    }

    public Account removeItem(int position) {
        final Account account = _items.remove(position);

        notifyItemRemoved(position);
        return account;
    }

    /**
     * Each missing account is inserted at its index in the new list. This depends on stale items
     * having been removed first. contains() uses Account.equals.
     */
    private void addMissingItems(List<Account> newStatuses) {
        final int count = newStatuses.size();
        for (int i = 0; i < count; i++) {
            Account status = newStatuses.get(i);
            if (!_items.contains(status)) {
                insertItem(i, status);
            }
        }
    }

    /**
     * The loop runs from the end so that a removal never shifts an index that is still to be
     * visited.
     */
    private void removeStaleItems(List<Account> newAccount) {
        for (int i = _items.size() - 1; i >= 0; i--) {
            Account status = _items.get(i);
            if (!newAccount.contains(status)) {
                removeItem(i);
            }
        }
    }

    /**
     * Only accounts already present are moved. Each move is notified one at a time so that
     * RecyclerView can animate it.
     */
    private void reorderItems(List<Account> newStatuses) {
        for (int toPosition = newStatuses.size() - 1; toPosition >= 0; toPosition--) {
            final Account status = newStatuses.get(toPosition);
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
    public void updateItems(List<Account> newStatuses) {
        removeStaleItems(newStatuses);
        addMissingItems(newStatuses);
        reorderItems(newStatuses);
    }

    /**
     * The inserted range starts at the old count. For example, 5 items plus 3 new ones notifies
     * positions 5 to 7.
     */
    public void appendItems(List<Account> newStatuses) {
        final int initialCount = getItemCount();
        _items.addAll(newStatuses);
        notifyItemRangeInserted(initialCount, newStatuses.size());
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

}
