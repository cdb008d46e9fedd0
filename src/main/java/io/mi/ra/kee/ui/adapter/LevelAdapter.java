/*
 * Lists donors. Each row has the same bundled angel image, the donor's username, the donor's user
 * id and a button labelled "donate". Tapping the button calls launchPurchase on the hosting
 * DonorBadge activity with the user id text of that row.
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

import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.DonorBadge;
import io.mi.ra.kee.ui.model.Donor;

import java.util.List;

public class LevelAdapter extends RecyclerView.Adapter<LevelAdapter.LevelViewHolder> {

        /**
         * Must be a DonorBadge, because the button click casts it.
         */
        private Context context;

    private List<Donor> donors;
      public final String revealStartLocationKey = "reveal_start_location";


    public LevelAdapter(Context context, List<Donor> donors)   {
        this.donors = donors;
        this.context = context;

    }

    public class LevelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView username;
        ImageView photo;
        TextView userId;
        LinearLayout rootLayout;
        Button followButton;


        LevelViewHolder(View itemView) {
            super(itemView);
            username = (TextView) itemView.findViewById(R.id.username);
            userId = (TextView)  itemView.findViewById(R.id.user_id);
            rootLayout = (LinearLayout)  itemView.findViewById(R.id.linearLayoutRoot);
            photo = (ImageView)  itemView.findViewById(R.id.photo);
            followButton = (Button)  itemView.findViewById(R.id.btnFollow);




        }

        @Override
        public void onClick(View v) {


        }
    }


    /**
     * Set once per holder. The user id is read from the text view at tap time, so a reused holder
     * passes the id of the row it currently shows.
     */
    private void setDonateClick(final View v, final LevelViewHolder holder){
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {



                    ((DonorBadge) context).launchPurchase(holder.userId.getText().toString());




            }
        });

    }

    @Override
    public LevelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_level, parent, false);
        LevelViewHolder levelViewHolder =  new LevelViewHolder(v);


        setDonateClick(v, levelViewHolder);
        return levelViewHolder;
    }

    @Override
    public void onBindViewHolder(LevelViewHolder holder, int position) {
    if(position >= 0 && position < donors.size()) {

        Donor donor  = donors.get(position);

        // Loads a bundled drawable rather than a per-donor photo, with the placeholder shown while
        // loading and on error.
        Picasso.get().load(R.drawable.angel)
                .placeholder(R.mipmap.placeholder)
                .error(R.mipmap.placeholder)
                .fit()
                .centerCrop()
                .into(holder.photo);

        holder.username.setText(Html.fromHtml(donor.getUsername()));

        // The numeric id becomes text here, and this text is what the button passes to
        // launchPurchase.
        holder.userId.setText(Html.fromHtml(String.valueOf(donor.getUserId())));

        holder.followButton.setText("donate");





    }

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return donors != null ? donors.size() : 0;
    }

}
