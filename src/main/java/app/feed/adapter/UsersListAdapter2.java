/*
 * Lists user accounts with a photo, a name, an id, an optional bracketed tag and a follow button
 * that toggles between follow and following. Account.age holds the follow state, 1 for following
 * and 0 for not. A tap flips that state in the model, restyles the button, asks UsersListActivity
 * to follow or unfollow the id shown in the row, then rebinds the row. Tapping the photo or the
 * name opens OtherUserProfile for that username. Listeners are attached once per holder in
 * onCreateViewHolder and read the row's text at click time, so they follow whatever the last bind
 * displayed.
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

import app.model.Account;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.activity.UsersListActivity;
import io.mi.ra.kee.ui.app.MyApplication;

import java.util.List;

public class UsersListAdapter2 extends RecyclerView.Adapter<UsersListAdapter2.UserViewHolder> {
    private List<Account> users;
    private Context context;


    public UsersListAdapter2(Context context, List<Account> usersList) {
        this.users = usersList;
        this.context = context;
    }

    /**
     * Runs after the holder's constructor, so the photo and username listeners set here replace
     * the holder's own onClick. The context must be a UsersListActivity, or the follow calls fail
     * on the cast.
     */
    private void bindFollowListeners(View itemView, final UserViewHolder holder) {

        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION (-1) while the row is being removed or
                // laid out again, so such taps are ignored.
                int id = holder.getAdapterPosition();
                if (id >= 0) {
                    // The model is updated before the activity call so the rebind from
                    // notifyItemChanged shows the new state. An age other than 0 or 1 changes
                    // nothing and skips the rebind.
                    if (users.get(id).getAge() == 1) {
                        users.get(id).setAge(0);
                        holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
                        holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
                        holder.followButton.setText("follow");
                        ((UsersListActivity) context).unfollowUser(holder.userId.getText().toString());

                    } else if (users.get(id).getAge() == 0) {
                        users.get(id).setAge(1);

                        holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_following));
                        holder.followButton.setTextColor(context.getResources().getColor(R.color.white));
                        holder.followButton.setText("following");
                        ((UsersListActivity) context).followUser(holder.userId.getText().toString());
                    } else {
                        return;
                    }

                    notifyItemChanged(id);

                }
            }
        });

        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, OtherUserProfile.class);
                // The profile screen receives a fixed start point of 144, 120 and the username as
                // displayed, which has already passed through Html.fromHtml.
                intent.putExtra("reveal_start_location", new int[]{144, 120});
                intent.putExtra("username", holder.username.getText().toString());
                context.startActivity(intent);

            }
        });

        holder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(context, OtherUserProfile.class);
                intent.putExtra("reveal_start_location", new int[]{144, 120});
                intent.putExtra("username", holder.username.getText().toString());
                context.startActivity(intent);

            }
        });


    }


    /**
     * Appends to the shared list and notifies only the new range: 20 users plus 10 new ones gives
     * inserts at positions 20 to 29.
     */
    public void addUsers(List<Account> items) {
        int sizeInitial = getItemCount();
        this.users.addAll(items);
        notifyItemRangeInserted(sizeInitial, items.size());
    }


    @Override
    public void onBindViewHolder(final UserViewHolder holder, int i) {

        // Out-of-range positions bind nothing and leave the recycled row as it was.
        if (i >= 0 && i < users.size()) {
            final Account user = users.get(i);
            // The account's email value is used as the photo source. A placeholder shows while it
            // loads and stays if the load fails.
            RequestCreator requestCreator = Picasso.get()
                    .load(user.getEmail());

            requestCreator.placeholder(R.mipmap.placeholder);
            requestCreator.error(R.mipmap.placeholder);
            requestCreator.fit();
            requestCreator.centerCrop();

            requestCreator.into(holder.photo);

            holder.username.setText(Html.fromHtml(user.getName()));
            holder.userId.setText(Html.fromHtml(String.valueOf(user.getUserId())));


            // A tag of null, "1" or empty counts as none and hides the view. Otherwise "editor"
            // shows as [editor]. Concatenation keeps only the plain text of the parsed HTML.
            if (user.getOccupation() != null && !(user.getOccupation()).equals("1") && !(user.getOccupation()).equals("")) {
                holder.count.setText("[" + Html.fromHtml(user.getOccupation()) + "]");
                holder.count.setVisibility(View.VISIBLE);
            } else {
                holder.count.setVisibility(View.GONE);
            }

            // The signed-in user gets no follow button
            if (holder.username.getText().toString().equals(String.valueOf(MyApplication.getInstance().getHelper().getUser().getUsername()))) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                // Setting VISIBLE in both known states undoes a GONE left by a recycled row of the
                // signed-in user. Any other age returns with the button as the recycled view had
                // it.
                if (user.getAge() == 0) {
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_follow_user_list));
                    holder.followButton.setTextColor(context.getResources().getColor(R.color.style_color_primary));
                    holder.followButton.setText("follow");

                } else if (user.getAge() == 1) {
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.followButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_following));
                    holder.followButton.setTextColor(Color.WHITE);
                    holder.followButton.setText("following");
                } else {
                    return;
                }
            }

        }


    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView;

        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_users_list, viewGroup, false);

        UserViewHolder h = new UserViewHolder(itemView);
        bindFollowListeners(itemView, h);
        return h;
    }


    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView username, count, userId;
        ImageView photo;
        Button followButton;

        UserViewHolder(View v) {
            super(v);
            username = (TextView) v.findViewById(R.id.username);
            count = (TextView) v.findViewById(R.id.count);
            userId = (TextView) v.findViewById(R.id.user_id);
            LinearLayout linearLayoutRoot = (LinearLayout) v.findViewById(R.id.linearLayoutRoot);
            photo = (ImageView) v.findViewById(R.id.photo);
            followButton = (Button) v.findViewById(R.id.btnFollow);
            // bindFollowListeners replaces these listeners right after construction, so the empty
            // onClick below does not receive photo or name taps.
            photo.setOnClickListener(this);
            username.setOnClickListener(this);
        }






        @Override
        public void onClick(View view) {





        }
    }
}
