/*
 * Lists KeyValue entries as donation rows, each with the same bundled image, the key as the name,
 * the value in the user-id field and a button labelled donate. Clicking the button reads the value
 * text back from the row and hands it to launchPurchaseFlow on the context. The adapter must
 * therefore be built with a DonorBadge as its context, or the click fails with a
 * ClassCastException.
 */
package app.feed.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.KeyValue;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DonorBadge;

import java.util.List;

public class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.LevelViewHolder> {

    private List<KeyValue> donors;
    private Context context;

    public LevelAdapter(Context context, List<KeyValue> donors) {
        this.donors = donors;
        this.context = context;
    }

    @Override
    public LevelAdapter.LevelViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_level, viewGroup, false);
        LevelAdapter.LevelViewHolder levelViewHolder = new LevelAdapter.LevelViewHolder(view);

        bindFollowClick(view, levelViewHolder);

        return levelViewHolder;
    }

    /**
     * The listener reads the holder's userId text at click time, so a recycled row acts on the
     * entry bound to it then.
     */
    private void bindFollowClick(View view, final LevelViewHolder levelViewHolder) {
        levelViewHolder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DonorBadge) context).launchPurchaseFlow(levelViewHolder.userId.getText().toString());
            }
        });
    }

    @Override
    public void onBindViewHolder(LevelAdapter.LevelViewHolder holder, final int position) {
        // Positions outside the list are skipped, leaving the row's previous content.
        if (position >= 0 && position < donors.size()) {
            KeyValue level = donors.get(position);

            // Every row loads the same drawable, with the placeholder shown while loading and on
            // error.
            RequestCreator builder = Picasso
                    .get()
                    .load(R.drawable.angel);

            builder.placeholder(R.mipmap.placeholder);
            builder.error(R.mipmap.placeholder);
            builder.fit();
            builder.centerCrop();

            builder.into(holder.photo);

            // Both texts are parsed as HTML, so tags are rendered and entities decoded, e.g.
            // "a&amp;b" shows as "a&b". The click later reads back this decoded text.
            holder.username.setText(Html.fromHtml(level.getKey()));
            holder.userId.setText(Html.fromHtml(String.valueOf(level.getValue())));
            holder.followButton.setText("donate");
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null, so an adapter built with null shows no rows.
        return donors != null ? donors.size() : 0;
    }

    /**
     * The holder registers itself on no view, so the only click handler is the one bindFollowClick
     * puts on the button.
     */
    public class LevelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView username;
        TextView userId;
        ImageView photo;
        Button followButton;

        LevelViewHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.username);
            userId = itemView.findViewById(R.id.user_id);
            LinearLayout linearLayoutRoot = itemView.findViewById(R.id.linearLayoutRoot);
            photo = itemView.findViewById(R.id.photo);
            followButton = itemView.findViewById(R.id.btnFollow);
        }

        @Override
        public void onClick(View v) {
        }
    }

}
