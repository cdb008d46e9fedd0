/*
 * Lists users with a follow/following toggle and opens a profile screen when a row's photo or name
 * is tapped. createFollowersViewHolder inflates item_users_list and attaches the click handlers.
 * bindUser paints each row from the users list, hiding the count badge when it is not needed and
 * hiding the button on the signed-in user's own row. A button tap flips that user's follow status
 * in the list, restyles the button, reports the displayed username to the FollowListener, and then
 * asks RecyclerView to rebind the row. The constructor's list is used directly and grows through
 * addUsers.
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
import io.mi.ra.kee.ui.app.MyApplication;
import io.selnezo.ui.fragment.SuggestedUsersFragment;
import io.mi.ra.kee.ui.model.User;

import java.util.List;

/**
 * A list of users with a follow toggle. getFollowStatus(): 1 means following
 * and 0 means not following.
 */
public class FollowersAdapter extends RecyclerView.Adapter {

    public final String revealStartLocationKey = "reveal_start_location";
    private List<User> users;
    private Context context;
    /**
     * Receives the username on every tap that changes a status, called only after the model and
     * the button have already been updated.
     */
    private FollowListener listener;

    /**
     * Sends the follow changes of the rows: SuggestedUsersFragment, or SuggestedUsersListActivity.
     */
    public interface FollowListener {
        void follow(String username);

        void unfollow(String username);
    }

    public FollowersAdapter(Context context, List<User> users, FollowListener listener){
        this.users = users;
        this.context = context;
        this.listener = listener;
    }

    private void setClickListeners(View view, final FollowersViewHolder holder) {
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                int position = holder.getAdapterPosition();
                // A holder that is being removed or is not yet laid out reports NO_POSITION (-1);
                // users.get(-1) would throw, so the tap is dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                // The model is changed before notifyItemChanged, so the rebind in bindUser paints
                // the state the button was just given; for example, status 1 becomes 0, the button
                // shows "follow" and unfollow is sent.
                if (users.get(position).getFollowStatus() == 1) {
                    users.get(position).setFollowStatus(0);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
                    holder.followButton.setText("follow");
                    listener.unfollow(holder.usernameView.getText().toString());
                } else if (users.get(position).getFollowStatus() == 0) {
                    users.get(position).setFollowStatus(1);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_following));
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.white));
                    holder.followButton.setText("following");
                    listener.follow(holder.usernameView.getText().toString());
                } else {
                    return;
                }

                notifyItemChanged(position);
            }
        });

        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Fixed reveal start location
                int left = 144;
                int top = 120;

                //setting them to the intent
                final Intent intent = new Intent(context, OtherUserProfile.class);
                // OtherUserProfile receives the fixed point as a two-int array under
                // revealStartLocationKey, along with the username taken from the row's displayed
                // text.
                intent.putExtra(revealStartLocationKey, new int[]{left, top});
                intent.putExtra("username", holder.usernameView.getText().toString());

                context.startActivity(intent);
            }
        });

        // Builds the same intent as the photo tap, so tapping either view opens the same profile.
        holder.usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Fixed reveal start location
                int left = 144;
                int top = 120;

                //setting them to the intent
                final Intent intent = new Intent(context, OtherUserProfile.class);
                intent.putExtra(revealStartLocationKey, new int[]{left, top});
                intent.putExtra("username", holder.usernameView.getText().toString());
                context.startActivity(intent);
            }
        });
    }

    public FollowersAdapter.FollowersViewHolder createFollowersViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_users_list, parent, false);
        FollowersAdapter.FollowersViewHolder viewHolder = new FollowersAdapter.FollowersViewHolder(view);
        // This runs after the holder's constructor, so these listeners replace the ones the
        // constructor placed on photoView and usernameView; a View keeps only one click listener.
        setClickListeners(view, viewHolder);
        return viewHolder;
    }

    public void bindUser(FollowersAdapter.FollowersViewHolder holder, int position) {
        // A position outside the list leaves the row untouched instead of throwing.
        if (position >= users.size() || position < 0) {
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
        // The userId is turned into a string first because Html.fromHtml takes a String.
        holder.userIdView.setText(Html.fromHtml(String.valueOf(user.getUserId())));

        // A null, empty or "1" count hides the badge. Any other value is shown in brackets, so
        // "5" gives "[5]".
        if (user.getCount() == null || user.getCount().equals("1") || user.getCount().equals("")){
            holder.countView.setVisibility(View.GONE);
        }else {
            holder.countView.setText("[" + Html.fromHtml(user.getCount()) + "]");
            holder.countView.setVisibility(View.VISIBLE);
        }

        // The row's displayed username is compared with the signed-in user from MyApplication's
        // helper; on a match the row shows no follow button at all.
        if (holder.usernameView.getText().toString().equals(String.valueOf(MyApplication.getInstance().getHelper().getUser().getUsername()))){
            holder.followButton.setVisibility(View.GONE);
        }else {
            // Visibility is set again in each branch because a holder recycled from the signed-in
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
        int initPosition = getItemCount();
        this.users.addAll(items);
        // With 20 users and 10 added, rows 20 through 29 are announced as inserted; unlike
        // getItemCount, this needs a non-null list.
        notifyItemRangeInserted(initPosition, items.size());
    }
    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindUser((FollowersAdapter.FollowersViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFollowersViewHolder(parent, viewType);
    }

    public class FollowersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView usernameView;
        TextView countView;
        TextView userIdView;
        LinearLayout rootLayout;
        Button followButton;
        ImageView photoView;

        FollowersViewHolder(View itemView) {
            super(itemView);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            countView = (TextView) itemView.findViewById(R.id.count);
            userIdView = (TextView) itemView.findViewById(R.id.user_id);
            rootLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutRoot);
            photoView = (ImageView) itemView.findViewById(R.id.photo);
            followButton = (Button) itemView.findViewById(R.id.btnFollow);

            photoView.setOnClickListener(this);
            usernameView.setOnClickListener(this);
        }

        /**
         * Empty. The constructor registers it for the photo and the name, but setClickListeners
         * replaces both registrations as soon as the holder is created.
         */
        @Override
        public void onClick(View view) {
        }
    }
}
