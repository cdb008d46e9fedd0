/*
 * Lists Account leaders in a RecyclerView, loading each photo with Picasso and showing name, user
 * id and a trophy line. onCreateViewHolder builds the row and then bindClickListeners puts click
 * handlers on the photo and the name. These replace the empty handler the view holder set on those
 * same views in its constructor, since a view keeps only one click listener. Either click opens
 * OtherUserProfile with the name as shown in the row.
 */
package app.feed.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Account;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.OtherUserProfile;

import java.util.List;

public class LeaderBoardAdapter extends RecyclerView.Adapter<LeaderBoardAdapter.LeaderViewHolder> {

    private List<Account> leaders;
    private Context context;

    public LeaderBoardAdapter(Context context, List<Account> leaders) {
        this.leaders = leaders;
        this.context = context;
    }

    @Override
    public LeaderBoardAdapter.LeaderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_leader_board, viewGroup, false);
        LeaderBoardAdapter.LeaderViewHolder leaderViewHolder = new LeaderViewHolder(view);

        bindClickListeners(view, leaderViewHolder);

        return leaderViewHolder;
    }

    /**
     * Both listeners capture the holder, not a position, so a recycled row opens the profile for
     * whatever name is bound to it at click time.
     */
    private void bindClickListeners(View view, final LeaderViewHolder leaderViewHolder) {
        leaderViewHolder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OtherUserProfile.class);
                intent.putExtra("reveal_start_location", new int[]{144, 120});
                // Sends the displayed, HTML-decoded name, e.g. a stored "a&amp;b" is sent as
                // "a&b".
                intent.putExtra("username", leaderViewHolder.username.getText().toString());
                context.startActivity(intent);
            }
        });

        leaderViewHolder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OtherUserProfile.class);
                intent.putExtra("reveal_start_location", new int[]{144, 120});
                intent.putExtra("username", leaderViewHolder.username.getText().toString());
                context.startActivity(intent);
            }
        });

    }

    @Override
    public void onBindViewHolder(LeaderBoardAdapter.LeaderViewHolder holder, final int position) {
        // Positions outside the list are skipped, which leaves the row showing whatever it was
        // last bound to.
        if (position >= 0 && position < leaders.size()) {
            Account leader = leaders.get(position);

            // Picasso is asked to load the value returned by getEmail(); the placeholder shows
            // while loading and on failure, and fit with centerCrop fills the view's measured
            // bounds.
            RequestCreator builder = Picasso
                    .get()
                    .load(leader.getEmail());

            builder.placeholder(R.mipmap.placeholder);
            builder.error(R.mipmap.placeholder);
            builder.fit();
            builder.centerCrop();

            builder.into(holder.photo);

            holder.username.setText(Html.fromHtml(leader.getName()));
            // The numeric user id is turned into a string and then parsed as HTML like the name.
            holder.userId.setText(Html.fromHtml(String.valueOf(leader.getUserId())));
            // The trophy text is built from getLocation() followed by " trophies".
            holder.trophyCount.setText(leader.getLocation() + " trophies");
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null, so an adapter built with null shows no rows.
        return leaders != null ? leaders.size() : 0;
    }

    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    public class LeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView username;
        TextView trophyCount;
        TextView userId;
        ImageView photo;

        LeaderViewHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.username);
            trophyCount = itemView.findViewById(R.id.trophy_count);
            userId = itemView.findViewById(R.id.user_id);
            LinearLayout linearLayoutRoot = itemView.findViewById(R.id.linearLayoutRoot);
            photo = itemView.findViewById(R.id.photo);
            photo.setOnClickListener(this);
            username.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
        }
    }

}
