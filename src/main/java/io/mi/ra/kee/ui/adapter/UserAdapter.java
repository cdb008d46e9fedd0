package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.User;

import java.util.List;

/**
 * Lists user search results in item_search rows: photo, username, and the photo address in the
 * user_id view, which SearchFragment stores with a recent search. Works on the caller's list, as
 * HashtagAdapter does.
 */
public class UserAdapter extends RecyclerView.Adapter<SearchViewHolder> {

    private final LayoutInflater inflater;
    private List<User> users;

    public UserAdapter(Context context, List<User> users) {
        inflater = LayoutInflater.from(context);
        this.users = users;
    }

    private void removeMissing(List<User> newUsers) {
        // Walking backwards means a removal never shifts an index still to be visited.
        for (int i = users.size() - 1; i >= 0; i--) {
            if (!newUsers.contains(users.get(i))) {
                users.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    private void insertNew(List<User> newUsers) {
        for (int i = 0, count = newUsers.size(); i < count; i++) {
            final User user = newUsers.get(i);
            if (!users.contains(user)) {
                users.add(i, user);
                notifyItemInserted(i);
            }
        }
    }

    private void reorder(List<User> newUsers) {
        for (int toPosition = newUsers.size() - 1; toPosition >= 0; toPosition--) {
            final int fromPosition = users.indexOf(newUsers.get(toPosition));
            if (fromPosition >= 0 && fromPosition != toPosition) {
                users.add(toPosition, users.remove(fromPosition));
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.item_search, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {
        final User user = users.get(position);
        com.squareup.picasso.Picasso.get()
                .load(user.getEmail())
                .placeholder(R.mipmap.placeholder)
                .error(R.mipmap.placeholder)
                .fit()
                .centerCrop()
                .into(holder.photoView);
        holder.usernameView.setText(Html.fromHtml(user.getName()));
        holder.userIdView.setText(user.getEmail());
    }

    /**
     * Removes, inserts, then reorders, so the shown list ends up equal to newUsers.
     */
    public void updateItems(List<User> newUsers) {
        removeMissing(newUsers);
        insertNew(newUsers);
        reorder(newUsers);
    }

    public void appendItems(List<User> newUsers) {
        int initialSize = getItemCount();
        users.addAll(newUsers);
        notifyItemRangeInserted(initialSize, newUsers.size());
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
