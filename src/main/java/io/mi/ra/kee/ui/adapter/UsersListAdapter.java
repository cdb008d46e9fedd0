/*
 * Shows users with a follow toggle and profile links, sending follow and unfollow requests
 * straight to the hosting UsersListActivity. Rows come from item_users_list.
 * createUsersListViewHolder wires the button, the photo and the name, and bindUser fills the
 * photo, name, id, count badge and button from the users list. A button tap updates that user's
 * follow status in the list, restyles the button, calls the activity with the displayed username,
 * then rebinds the row. The context must be a UsersListActivity for those calls to work.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.app.MyApplication;
import io.mi.ra.kee.ui.model.User;

import java.util.List;

/**
 * A user list whose follow actions go to the hosting UsersListActivity. getFollowStatus() holds the follow
 * state: 1 means following and 0 means not following.
 */
public class UsersListAdapter extends RecyclerView.Adapter {

    public final String revealStartLocationKey = "reveal_start_location";
    /**
     * This is the caller's list, used without copying; addUsers appends to it directly.
     */
    private List<User> users;
    private Context context;

    public UsersListAdapter(Context context, List<User> users) {
        this.users = users;
        this.context = context;
    }

    private void setClickListeners(View view, final UsersListViewHolder holder) {
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

               int position = holder.getAdapterPosition();

                // NO_POSITION is -1, so this catches holders that are being removed or are not yet
                // placed, before users.get runs.
                if (position<0){
                    return;
                }
                // Status 0 becomes 1: the button takes the following drawable with white
                // "following" text and followUser is called. Status 1 reverses this and calls
                // unfollowUser.
                if (users.get(position).getFollowStatus() == 1) {
                    users.get(position).setFollowStatus(0);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
                    holder.followButton.setText("follow");
                    ((UsersListActivity) context).unfollowUser(holder.usernameView.getText().toString());
                } else if (users.get(position).getFollowStatus() == 0) {
                    users.get(position).setFollowStatus(1);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_following));
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.white));
                    holder.followButton.setText("following");
                    ((UsersListActivity) context).followUser(holder.usernameView.getText().toString());
                } else {
                    // Any other status value causes no change, no activity call and no rebind.
                    return;
                }

                // The rebind re-reads the status just written, so bindUser reproduces the look set
                // above.
                notifyItemChanged(position);
            }
        });

        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int left = 144;
                int top = 120;

                final Intent intent = new Intent(context, OtherUserProfile.class);
                // OtherUserProfile receives the two-int array under revealStartLocationKey and the
                // displayed username.
                intent.putExtra(revealStartLocationKey, new int[]{left, top});
                intent.putExtra("username", holder.usernameView.getText().toString());

                context.startActivity(intent);
            }
        });

        holder.usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int left = 144;
                int top = 120;

                final Intent intent = new Intent(context, OtherUserProfile.class);
                intent.putExtra(revealStartLocationKey, new int[]{left, top});
                intent.putExtra("username", holder.usernameView.getText().toString());

                context.startActivity(intent);
            }
        });
    }

    public UsersListViewHolder createUsersListViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_users_list, parent, false);
        UsersListViewHolder viewHolder = new UsersListViewHolder(view);
        // This runs after the holder's constructor, so these handlers replace the photo and name
        // listeners it set, because a View keeps only one click listener.
        setClickListeners(view, viewHolder);
        return viewHolder;
    }

    public void bindUser(UsersListViewHolder holder, int position) {
        // Out-of-range positions return early and leave the row as it was.
        if (position<0 || position>=users.size()){
            return;
        }
        User user = users.get(position);

        com.squareup.picasso.Picasso.get()
                .load(user.getPhoto())
                .placeholder(R.mipmap.placeholder)
                .error(R.mipmap.placeholder)
                .fit()
                .centerCrop()
                .into(holder.photoView);

        holder.usernameView.setText(Html.fromHtml(user.getUsername()));
        holder.userIdView.setText(Html.fromHtml(String.valueOf(user.getUserId())));

        // A null, empty or "1" count hides the badge. Otherwise it is shown in brackets, as
        // "[7]" for "7".
        if (user.getCount() == null || user.getCount().equals("1") || user.getCount().equals("")){
            holder.countView.setVisibility(View.GONE);
        }else {
            holder.countView.setText("[" + Html.fromHtml(user.getCount()) + "]");
            holder.countView.setVisibility(View.VISIBLE);
        }

        // The row's displayed username is compared with the signed-in user's username from
        // MyApplication's helper; on a match the row has no follow button.
        if (holder.usernameView.getText().toString().equals(String.valueOf(MyApplication.getInstance().getHelper().getUser().getUsername()))){
            holder.followButton.setVisibility(View.GONE);
        }else {
            // Visibility is restored in each branch because a holder recycled from the signed-in
            // user's row would still have its button GONE.
            if (user.getFollowStatus() == 0) {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
                holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
                holder.followButton.setText("follow");
            } else if (user.getFollowStatus() == 1) {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_following));
                holder.followButton.setTextColor(Color.WHITE);
                holder.followButton.setText("following");
            }
        }

    }

    public void addUsers(List<User> items) {
        // With 12 users and 4 new ones, insertion is reported at position 12 with a count of 4;
        // this needs a non-null list, unlike getItemCount.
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
        bindUser((UsersListViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUsersListViewHolder(parent, viewType);
    }

    public class UsersListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView usernameView;
        TextView countView;
        TextView userIdView;
        LinearLayout rootLayout;
        Button followButton;
        ImageView photoView;

        UsersListViewHolder(View itemView) {
            super(itemView);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            countView = (TextView) itemView.findViewById(R.id.count);
            userIdView = (TextView) itemView.findViewById(R.id.user_id);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutRoot);
            photoView = (ImageView) itemView.findViewById(R.id.photo);
            followButton = (Button) itemView.findViewById(R.id.btnFollow);

            // Both registrations are replaced when createUsersListViewHolder calls
            // setClickListeners, so the empty onClick below does not receive photo or name taps.
            photoView.setOnClickListener(this);
            usernameView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
