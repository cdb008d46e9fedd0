/*
 * Shows blocked users, each row with a photo, a name, an id and a button labelled "unblock".
 * RecyclerView calls onCreateViewHolder, which inflates item_users_list and wires the button. It
 * then calls onBindViewHolder, which fills the row from the users list. A button tap sends the
 * row's displayed username and its adapter position to the hosting BlockedListActivity. removeUser
 * and addUsers change the same list the constructor received.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.BlockedListActivity;
import io.mi.ra.kee.ui.model.User;

import java.util.List;

public class BlockedUsersAdapter extends RecyclerView.Adapter {

    public final String revealStartLocationKey = "reveal_start_location";
    /**
     * This is the caller's own list, not a copy, so addUsers and removeUser change it in place and
     * it must be mutable; getItemCount treats null as an empty list.
     */
    private List<User> users;
    private Context context;

    public BlockedUsersAdapter(Context context, List<User> users) {
        this.users = users;
        this.context = context;
    }

    private void setClickListeners(View view, final BlockedUserViewHolder holder) {
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The position is read when the tap happens rather than when the row is bound,
                // because recycled holders move between positions; the context must be a
                // BlockedListActivity or the cast below throws ClassCastException.
                int position = holder.getAdapterPosition();

                ((BlockedListActivity) context).unblockUser(holder.usernameView.getText().toString(), position);
            }
        });
    }

    public BlockedUserViewHolder createBlockedUserViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_users_list, parent, false);
        BlockedUserViewHolder viewHolder = new BlockedUserViewHolder(view);
        setClickListeners(view, viewHolder);
        return viewHolder;
    }

    /**
     * Deletes the entry from the list only and makes no RecyclerView notify call, so the caller
     * has to notify the removal to keep the rows in step with the data.
     */
    public void removeUser(int position) {
        users.remove(position);
    }

    public void bindUser(BlockedUserViewHolder holder, int position) {
        User user = users.get(position);

        // Picasso fits and center-crops the photo to the ImageView, and shows the placeholder
        // mipmap both while loading and when the load fails.
        com.squareup.picasso.Picasso.get()
                .load(user.getPhoto())
                .placeholder(R.mipmap.placeholder)
                .error(R.mipmap.placeholder)
                .fit()
                .centerCrop()
                .into(holder.photoView);

        holder.usernameView.setText(Html.fromHtml(user.getUsername()));
        holder.userIdView.setText(Html.fromHtml(String.valueOf(user.getUserId())));
        // The button's visibility, background, color and label are all set on each bind, so a
        // recycled holder shows nothing left over from its previous row.
        holder.followButton.setVisibility(View.VISIBLE);
        holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
        holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
        holder.followButton.setText("unblock");
    }

    public void addUsers(List<User> items) {
        // The old count becomes the first inserted position: with 8 users and 3 new ones,
        // RecyclerView is told that 3 rows were inserted starting at position 8.
        int initPosition = getItemCount();
        this.users.addAll(items);
        notifyItemRangeInserted(initPosition, items.size());
    }
    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((BlockedUserViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBlockedUserViewHolder(parent, viewType);
    }

    public class BlockedUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView usernameView;
        TextView countView;
        TextView userIdView;
        LinearLayout rootLayout;
        Button followButton;
        ImageView photoView;

        BlockedUserViewHolder(View itemView) {
            super(itemView);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            countView = (TextView) itemView.findViewById(R.id.count);
            userIdView = (TextView) itemView.findViewById(R.id.user_id);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutRoot);
            photoView = (ImageView) itemView.findViewById(R.id.photo);
            followButton = (Button) itemView.findViewById(R.id.btnFollow);

            // Both views point at the empty onClick below, and setClickListeners only wires the
            // button, so tapping the photo or the name does nothing.
            photoView.setOnClickListener(this);
            usernameView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
