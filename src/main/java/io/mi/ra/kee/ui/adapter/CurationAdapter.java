/*
 * Shows a list of Account items. Each item has a question and two entries, with a heart button to
 * vote for each entry. Tapping a heart turns it red, tags it "voted", disables the other heart and
 * calls voteForEntry on the hosting CuratorActivity with that entry's id. The id is read from the
 * row's id text view, which binding fills in. Binding resets both hearts to outline and enabled.
 * viewMode 1 hides both buttons. addCurations appends further items to the same list.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.game.CuratorActivity;
import io.mi.ra.kee.ui.model.Account;
import io.mi.ra.kee.ui.model.Placeholder;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.List;

public class CurationAdapter extends RecyclerView.Adapter<CurationAdapter.CurationViewHolder> {

        /**
         * Must be a CuratorActivity, because vote clicks cast it.
         */
        private Context context;

    private List<Account> curations;
      public final String revealStartLocationKey = "reveal_start_location";
    ArrayList<Placeholder> questions;
    /**
     * 1 hides both vote buttons in every row; the value is fixed at construction.
     */
    private int viewMode;

    /**
     * The list is kept by reference, and addCurations grows that same list.
     */
    public CurationAdapter(Context context, List<Account> curations, int viewMode)   {
        this.curations = curations;
        this.context = context;
        questions = new ArrayList<Placeholder>();
        this.viewMode = viewMode;

    }

    public class CurationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView questionText;
        TextView entry1Body;
        TextView entry2Body;

        ImageButton vote1Button;
        ImageButton vote2Button;

        TextView entry1Id;
        TextView entry2Id;


        CurationViewHolder(View itemView) {
            super(itemView);
            questionText = (TextView) itemView.findViewById(R.id.question);

            entry1Body = (TextView)  itemView.findViewById(R.id.entry_1_body);
            entry2Body = (TextView)  itemView.findViewById(R.id.entry_2_body);

            vote1Button = (ImageButton)  itemView.findViewById(R.id.vote_entry_1);
            vote2Button = (ImageButton)  itemView.findViewById(R.id.vote_entry_2);

            entry1Id = (TextView)  itemView.findViewById(R.id.entry_1_id);
            entry2Id = (TextView)  itemView.findViewById(R.id.entry_2_id);



        }

        @Override
        public void onClick(View v) {


        }
    }


    /**
     * Set once per holder. Each click reads the entry id from the text view at that moment, so a
     * reused holder votes for the row it currently shows.
     */
    private void setVoteClicks(final View v, final CurationViewHolder holder){
        holder.vote1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {




                int p1 = holder.getAdapterPosition();


                holder.vote1Button.setImageResource(R.mipmap.ic_heart_red);
                ((CuratorActivity) context).voteForEntry(holder.entry1Id.getText().toString());
                holder.vote1Button.setTag("voted");
                // Disabling the other heart limits each row to one vote until the row is bound
                // again.
                holder.vote2Button.setEnabled(false);


            }
        });

        holder.vote2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                holder.vote2Button.setImageResource(R.mipmap.ic_heart_red);
                ((CuratorActivity) context).voteForEntry(holder.entry2Id.getText().toString());

                holder.vote2Button.setTag("voted");
                holder.vote1Button.setEnabled(false);

            }
        });

    }

    /**
     * The count is taken before addAll so the insert notice starts at the first new position: with
     * 10 items and 5 new ones, positions 10 to 14 are inserted.
     */
    public void addCurations( List<Account> curations) {
        int size = getItemCount();
        this.curations.addAll(curations);

        this.notifyItemRangeInserted(size, curations.size());

    }

    @Override
    public CurationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_curation_list, parent, false);

        CurationViewHolder curationViewHolder =  new CurationViewHolder(v);


         setVoteClicks(v, curationViewHolder);
        return curationViewHolder;
    }

    @Override
    public void onBindViewHolder(CurationViewHolder holder, int position) {
    if(position >= 0 && position < curations.size()) {

        Account curation  = curations.get(position);

        // The question is parsed as HTML; the entry bodies below are only unescaped.
        holder.questionText.setText(Html.fromHtml(curation.getQuestion()));

        // Holders are reused, so both hearts are reset to outline and enabled on every bind.
        holder.vote1Button.setImageResource(R.mipmap.ic_action_heart_outline);
        holder.vote2Button.setImageResource(R.mipmap.ic_action_heart_outline);
        holder.vote1Button.setEnabled(true);
        holder.vote2Button.setEnabled(true);



        holder.entry1Body.setText(StringEscapeUtils.unescapeHtml4(curation.getEntryOneBody()));
        holder.entry2Id.setText(curation.getEntryTwoId());
        holder.entry2Body.setText(StringEscapeUtils.unescapeHtml4(curation.getEntryTwoBody()));
        // The ids go into the text views unchanged, because the vote clicks read them back from
        // there.
        holder.entry1Id.setText(curation.getEntryOneId());





    }

        // This check sits outside the range guard, so it runs for every position that is bound.
        if(viewMode == 1){
            holder.vote1Button.setVisibility(View.GONE);
            holder.vote2Button.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return curations != null ? curations.size() : 0;
    }

}
