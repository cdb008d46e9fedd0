/*
 * Binds User entries to list rows and lets the user follow or unfollow each listed user from their
 * row. Click listeners are attached once per holder in createUserViewHolder and read the holder's
 * current adapter position at click time, so they stay correct as rows are recycled. A follow
 * click flips followStatus in the model, restyles the button at once, passes the username to the
 * fragment's follow or unfollow method and then requests a rebind, in which bindViewHolder applies
 * the same styling from the model. Tapping the photo or the username opens OtherUserProfile for
 * that username.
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

import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.app.MyApplication;
import io.selnezo.ui.fragment.FacebookFriendsFragment;
import io.mi.ra.kee.ui.model.User;

import java.util.List;

/**
 * Lists users with a follow toggle. A user's followStatus of 1 means
 * following, 0 means not following.
 */
public class UserListAdapter extends RecyclerView.Adapter
{

    /**
     * Intent extra key under which the reveal start point is passed to OtherUserProfile.
     */
    public final String revealStartLocationKey = "reveal_start_location";
    private List<User> users;
    private Context context;
    /**
     * Receives the follow and unfollow calls, each with the clicked row's username.
     */
    private FacebookFriendsFragment listener;

    /**
     * Stable ids are not enabled here, unlike in the grid adapters, so the RecyclerView tracks
     * rows by position.
     */
    public UserListAdapter(Context context, List<User> users, FacebookFriendsFragment listener) {
        this.users = users;
        this.context = context;
        this.listener = listener;
    }

    public UserViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_users_list, parent, false);
        final UserViewHolder holder = new UserViewHolder(view);
        // These listeners are set after the holder's constructor has run. A View keeps a single
        // click listener, so they replace the holder's own onClick on the photo and username
        // views.
        setupClickListeners(view, holder);
        return holder;
    }

    private void setupClickListeners(final View view, final UserViewHolder holder) {
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 (NO_POSITION) while a row is being removed or has
                // not been laid out yet, so such clicks are ignored.
                int position = holder.getAdapterPosition();
                if (position >= 0) {
                    // A status of 1 becomes 0, and 0 becomes 1. Any other value returns before
                    // notifying, so the row is left unchanged.
                    if (users.get(position).getFollowStatus() == 1) {
                        users.get(position).setFollowStatus(0);
                        holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
                        holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
                        holder.followButton.setText("follow");
                        // The username comes from the row's displayed text, after Html.fromHtml,
                        // not from the User object.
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
                    // The rebind applies the button style again from the updated followStatus, so
                    // it matches the styling just set by hand.
                    notifyItemChanged(position);
                }
            }
        });
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, OtherUserProfile.class);
                // The reveal origin is fixed: the Intent carries {144, 120} whichever row was
                // tapped.
                int revealX = 144;
                int revealY = 120;
                i.putExtra(revealStartLocationKey, new int[]{revealX, revealY});
                // The profile to open is chosen by the displayed username text.
                i.putExtra("username", holder.usernameView.getText().toString());
                context.startActivity(i);
            }
        });

        holder.usernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, OtherUserProfile.class);
                int revealX = 144;
                int revealY = 120;
                i.putExtra(revealStartLocationKey, new int[]{revealX, revealY});
                i.putExtra("username", holder.usernameView.getText().toString());
                context.startActivity(i);
            }
        });
    }

    public void bindViewHolder(UserViewHolder holder, int position) {
        // Positions outside the list return early and leave the row as it was previously bound.
        if (position < 0 || position >= users.size()) return;
        final User currentUser = users.get(position);

        Picasso.get().load(currentUser.getPhoto())
                .placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(holder.photoView);

        // Html.fromHtml decodes markup in the username, so "a&amp;b" shows as "a&b".
        holder.usernameView.setText(Html.fromHtml(currentUser.getUsername()));

        holder.userIdView.setText(Html.fromHtml(String.valueOf(currentUser.getUserId())));
        // the signed-in user gets no follow button on their own entry
        if(!holder.usernameView.getText().toString().equals(String.valueOf(MyApplication.getInstance().getHelper().getUser().getUsername())))
        {
            // The button is made visible here because a recycled row may have hidden it while it
            // showed the signed-in user.
            if (currentUser.getFollowStatus() == 0) {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
                holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
                holder.followButton.setText("follow");
            } else if (currentUser.getFollowStatus() == 1) {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_following));
                holder.followButton.setTextColor(Color.WHITE);
                holder.followButton.setText("following");
            } else {
                // A status other than 0 or 1 returns and leaves the button as the recycled row had
                // it.
                return;
            }
        }
        else {
            holder.followButton.setVisibility(View.GONE);
        }
    }

    public void addUsers(List<User> users) {
        // The old size is the first new position: 20 users plus 10 more report positions 20 to 29.
        int lastListSize = getItemCount();
        this.users.addAll(users);
        notifyItemRangeInserted(lastListSize, users.size());
    }

    public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photoView;Button followButton;
        TextView usernameView, userIdView;
        LinearLayout rootLayout;

        UserViewHolder(View view) {
            super(view);
            usernameView = (TextView) view.findViewById(R.id.username);
            userIdView = (TextView) view.findViewById(R.id.user_id);
            rootLayout = (LinearLayout) view.findViewById(R.id.linearLayoutRoot);
            photoView = (ImageView) view.findViewById(R.id.photo);
            followButton = (Button) view.findViewById(R.id.btnFollow);
            photoView.setOnClickListener(this);
            usernameView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    @Override public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((UserViewHolder) viewHolder, i);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createUserViewHolder(viewGroup, viewType);
    }
}
