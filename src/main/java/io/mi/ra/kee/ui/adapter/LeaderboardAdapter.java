/*
 * Shows leaderboard users as rows with a photo, username, user id and trophy count, and opens
 * OtherUserProfile when a row's photo or username is tapped. Click handlers are attached once per
 * holder in onCreateViewHolder, while onBindViewHolder only fills in the views for the current
 * position. The handlers read the username from the view at the moment of the tap, so a recycled
 * holder sends the user it currently shows.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.OtherUserProfile;
import io.mi.ra.kee.ui.model.User;

import java.util.List;

/**
 * Adapter handling the display of leaderboard view.
 */
public class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {
    /**
     * This is the Intent extra key under which the profile screen receives the two-element start
     * point array.
     */
    public final String revealStartLocationKey = "reveal_start_location";

    private List<User> leaders = null;
    private Context context;

    public class LeaderboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView username, trophyCount, userId;
        LinearLayout rootLayout;
        ImageView photo;

        LeaderboardViewHolder(View view) {
            super(view);
            username = (TextView) view.findViewById(R.id.username);
            trophyCount = (TextView) view.findViewById(R.id.trophy_count);
            userId = (TextView) view.findViewById(R.id.user_id);
            rootLayout = (LinearLayout) view.findViewById(R.id.linearLayoutRoot);
            photo = (ImageView) view.findViewById(R.id.photo);
            // onCreateViewHolder replaces both of these listeners through bindClickListeners,
            // because a view keeps only one click listener.
            photo.setOnClickListener(this);
            username.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

    public LeaderboardAdapter(Context context, List<User> leaders) {
        this.leaders = leaders;
        this.context = context;
    }

    private void bindClickListeners(final View view, final LeaderboardViewHolder holder) {
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(context, OtherUserProfile.class);
                // A fixed pair of coordinates is sent, not the tapped view's position on screen.
                int[] startLocation = new int[]{144, 120};
                intent.putExtra(revealStartLocationKey, startLocation);
                // The extra is the rendered text of the username view, after Html.fromHtml, not
                // the raw username from the model.
                intent.putExtra("username", holder.username.getText().toString());
                context.startActivity(intent);
            }
        });

        // Builds the same intent as the photo tap, so both views open the same profile.
        holder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(context, OtherUserProfile.class);
                int[] startLocation = new int[]{144, 120};
                intent.putExtra(revealStartLocationKey, startLocation);
                intent.putExtra("username", holder.username.getText().toString());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leader_board, parent, false);
        final LeaderboardViewHolder LeaderboardViewHolder = new LeaderboardViewHolder(view);

        // Listeners are bound here rather than in onBindViewHolder, so they are created once per
        // holder instead of on every rebind.
        bindClickListeners(view, LeaderboardViewHolder);

        return LeaderboardViewHolder;
    }

    @Override
    public void onBindViewHolder(LeaderboardViewHolder holder, final int position) {

        // An out-of-range position returns early and leaves the holder showing its previous
        // content.
        if (position < 0 || position >= leaders.size()) {
            return;
        }

        User leader = leaders.get(position);

        // The placeholder appears both while the image loads and when the load fails. centerCrop
        // fills the view after fit has sized the request to it.
        com.squareup.picasso.Picasso.get().load(leader.getPhoto()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).fit().centerCrop().into(holder.photo);
        holder.username.setText(Html.fromHtml(leader.getUsername()));
        holder.userId.setText(Html.fromHtml(String.valueOf(leader.getUserId())));
        holder.trophyCount.setText(leader.getTrophiesCount() + " trophies");

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return (leaders != null ? leaders.size() : 0);
    }
}
