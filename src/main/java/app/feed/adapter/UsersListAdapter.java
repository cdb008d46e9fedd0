/*
 * Lists user accounts with an avatar, name, id, an optional bracketed label and a follow button.
 * Follow state lives in each Account's getAge value: 0 shows "follow" and 1 shows "following". The
 * button's click handler flips that value, restyles the button and calls follow or unfollow on the
 * fragment with the id text. Tapping the photo or the name opens the profile screen for the
 * displayed name. The list is kept by reference and grown in place by addUsers.
 */
package app.feed.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.app.MyApplication;

import app.feed.SuggestedUsersFragment;
import app.model.Account;

import java.util.List;

public class UsersListAdapter extends RecyclerView.Adapter<UsersListAdapter.UserViewHolder> {

    private List<Account> users;
    private Context context;
    /**
     * Receives follow and unfollow calls with the user id read from the row's text.
     */
    private SuggestedUsersFragment followListener;

    public UsersListAdapter(Context context, List<Account> users, SuggestedUsersFragment followListener) {

        this.users = users;
        this.context = context;
        this.followListener = followListener;
    }

    public void addUsers(List<Account> users) {
        int startIndex = getItemCount();
        this.users.addAll(users);
        notifyItemRangeInserted(startIndex, users.size());
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_users_list, parent, false);

        final UserViewHolder userViewHolder = new UserViewHolder(mView);
        // Click handlers are set once per holder and read the position when tapped, so they stay
        // correct after rows shift.
        setupFollowClick(mView, userViewHolder);
        return userViewHolder;
    }

    @Override
    public void onBindViewHolder(final UserViewHolder holder, int position) {
        // Positions outside the list leave the row as it is.
        if(position < users.size() && position >= 0) {
            final Account user = users.get(position);

            final RequestCreator request = Picasso.get().load(user.getEmail());

            request.placeholder(R.mipmap.placeholder);
            request.error(R.mipmap.placeholder);
            request.fit();
            request.centerCrop();
            request.into(holder.photoView);

            // Name and id are parsed as HTML, so tags or entities in them are rendered instead of
            // shown raw.
            holder.usernameText.setText(Html.fromHtml(user.getName()));
            holder.userIdText.setText(Html.fromHtml(String.valueOf(user.getUserId())));

            // The label is hidden when occupation is null, empty or the string "1". Otherwise it
            // is shown in brackets, so "x" becomes "[x]".
            if (user.getOccupation() == null || user.getOccupation().equals("1") || user.getOccupation().equals("")) {
                holder.countText.setVisibility(View.GONE);
            } else {
                holder.countText.setText("[" + Html.fromHtml(user.getOccupation()) + "]");
                holder.countText.setVisibility(View.VISIBLE);
            }
            //choose whether you can follow users or not
            if (holder.usernameText.getText().toString().equals(String.valueOf(MyApplication.getInstance().getHelper().getUser().getUsername()))) {

                // The signed-in user's own row gets no button. The check compares the displayed
                // name, after HTML parsing, with the stored username.
                holder.followButton.setVisibility(View.GONE);

            } else {
                // Any value other than 0 or 1 leaves the button as the recycled holder last had
                // it.
                if (user.getAge() == 0) {
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable((R.drawable.btn_follow_user_list)));
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
                    holder.followButton.setText("follow");

                } else if (user.getAge() == 1) {
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable((R.drawable.btn_following)));
                    holder.followButton.setTextColor(Color.WHITE);
                    holder.followButton.setText("following");
                }
            }
        }
    }

    private void setupFollowClick(View view, final UserViewHolder holder) {

        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read at tap time, and the same getAge value that bind reads is
                // flipped here.
                int currentPosition = holder.getAdapterPosition();
                if (users.get(currentPosition).getAge() == 1) {
                    users.get(currentPosition).setAge(0);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
                    holder.followButton.setText("follow");
                    followListener.unfollow(holder.userIdText.getText().toString());
                } else {
                    // Values other than 0 and 1 are ignored, with no state change and no call.
                    if (users.get(currentPosition).getAge() != 0) {
                        return;
                    }
                    users.get(currentPosition).setAge(1);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_following));
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.white));
                    holder.followButton.setText("following");
                    followListener.follow(holder.userIdText.getText().toString());
                }

                // Rebinding the row redraws the button from the updated value.
                notifyItemChanged(currentPosition);
            }
        });

        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Create an intent for the respective activity
                Intent intent = new Intent(context, OtherUserProfile.class);
                // A fixed start point is passed to the profile screen; unlike CommentAdapter,
                // nothing here measures the tapped view.
                intent.putExtra("reveal_start_location", new int[] {144, 120});
                intent.putExtra("username", holder.usernameText.getText().toString());
                context.startActivity(intent);
            }
        });
        holder.usernameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create an intent for the respective activity
                Intent intent = new Intent(context, OtherUserProfile.class);
                intent.putExtra("reveal_start_location", new int[] {144, 120});
                intent.putExtra("username", holder.usernameText.getText().toString());
                context.startActivity(intent);
            }
        });
    }

    public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView usernameText;
        TextView countText;
        TextView userIdText;
        ImageView photoView;
        Button followButton;

        UserViewHolder(View itemView) {
            super(itemView);
            usernameText = (TextView) itemView.findViewById(R.id.username);
            countText = (TextView) itemView.findViewById(R.id.count);
            userIdText = (TextView) itemView.findViewById(R.id.user_id);
            LinearLayout rootView = (LinearLayout) itemView.findViewById(R.id.linearLayoutRoot);

            photoView = (ImageView) itemView.findViewById(R.id.photo);
            followButton = (Button) itemView.findViewById(R.id.btnFollow);
            // The holder's own onClick does nothing. setupFollowClick runs right after
            // construction and replaces these listeners with ones that open the profile.
            photoView.setOnClickListener(this);
            usernameText.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // nothing to handle here...
        }
    }

    @Override
    public int getItemCount() {
        return (users != null) ? users.size() : 0;
    }


}
