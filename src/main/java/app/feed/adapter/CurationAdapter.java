/*
 * Shows pairs of competing entries in a RecyclerView, one row per Article, and sends a heart vote
 * for either entry to the hosting CuratorActivity. Each Article is spread across the row: footer
 * is the HTML question, title the game id, summary and author are entry one's text and id, and
 * body and category are entry two's. Click listeners are attached once per holder when it is
 * created. They read the entry ids from the row's TextViews at click time, so they act on whatever
 * the last bind put there. In mode 1 the rows are read-only: vote buttons are hidden and blank
 * entries get a placeholder text.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Article;
import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.game.CuratorActivity;

import java.util.ArrayList;
import java.util.List;

public class CurationAdapter extends RecyclerView.Adapter<CurationAdapter.CurationViewHolder> {
    /**
     * This is the same list object the caller passed in, so addItems also grows the caller's list.
     */
    private List<Article> items;
    private Context context;
    private int mode;// 1 -> entries are shown read-only, without vote buttons


    public CurationAdapter(Context context, List<Article> usersList, int mode) {
        this.items = usersList;
        this.context = context;
        new ArrayList<Article>();
        this.mode = mode;
    }

    /**
     * Called once per holder from onCreateViewHolder. A vote turns the tapped heart red, tags it
     * "voted", disables the other button so only one entry of the pair can be chosen, and passes
     * the tapped entry's id text to CuratorActivity.voteForEntry. The context must be that
     * activity, or the cast throws ClassCastException.
     */
    private void bindVoteListeners(View itemView, final CurationViewHolder holder) {

        holder.vote1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.getAdapterPosition();

                    holder.vote1Button.setImageResource(R.mipmap.ic_heart_red);
                ((CuratorActivity) context).voteForEntry(holder.entry1Id.getText().toString());
                    holder.vote1Button.setTag("voted");
                    holder.vote2Button.setEnabled(false);


            }
        });

        holder.vote2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    holder.vote2Button.setImageResource(R.mipmap.ic_heart_red);
                ((CuratorActivity) context).voteForEntry(holder.entry2Id.getText().toString());

                    holder.vote2Button.setTag("voted");
                    holder.vote1Button.setEnabled(false);


            }
        });

    }

    /**
     * Appends and announces only the new range: with 10 rows and 5 new ones, inserts are notified
     * at positions 10 to 14. Inside this method, items is the parameter, not the field. The
     * constructor's list must be non-null and modifiable.
     */
    public void addItems(List<Article> items) {
        int sizeInitial = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(sizeInitial, items.size());
    }


    @Override
    public void onBindViewHolder(final CurationViewHolder holder, int i) {

        if(i >= 0 && i < items.size()){
            final Article curation = items.get(i);


            holder.question.setText(Html.fromHtml(curation.getFooter()));
            holder.gameId.setText(curation.getTitle());
            // Hearts are reset to outline and both buttons re-enabled on every bind, because a
            // recycled holder may still carry the red heart and disabled button of an earlier
            // vote.
            holder.vote1Button.setImageResource(R.mipmap.ic_action_heart_outline);
            holder.vote2Button.setImageResource(R.mipmap.ic_action_heart_outline);
            holder.vote1Button.setEnabled(true);
            holder.vote2Button.setEnabled(true);

            // unescapeJava runs before unescapeHtml4. A summary holding a backslash-n and &amp;
            // ends up with a real line break and a plain ampersand.
            holder.entry1Body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(curation.getSummary())));
            holder.entry1Id.setText(curation.getAuthor());
            holder.entry2Body.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(curation.getBody())));
            holder.entry2Id.setText(curation.getCategory());
        }


        // This runs even when the position guard above fails, and then acts on the text the holder
        // already shows. An entry whose unescaped text is empty gets the placeholder instead.
        if(mode == 1){
            if(holder.entry1Body.getText().toString().isEmpty()){
                holder.entry1Body.setText("Entry not submitted");

            }
            if(holder.entry2Body.getText().toString().isEmpty()){
                holder.entry2Body.setText("Entry not submitted");

            }

            holder.vote1Button.setVisibility(View.GONE);
            holder.vote2Button.setVisibility(View.GONE);

        }

    }


    @Override
    public CurationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_curation_list, viewGroup, false);

        CurationViewHolder h = new CurationViewHolder(itemView);
        bindVoteListeners(itemView, h);
        return h;
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class CurationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Typeface typeface;
        TextView question, entry1Body, entry2Body, entry1Id, entry2Id, gameId;

        ImageButton vote1Button, vote2Button;


        CurationViewHolder(View itemView) {
            super(itemView);
            // The font asset is loaded once per holder and applied only to the question text.
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/montserrat/Montserrat-Regular.otf");
            question = (TextView) itemView.findViewById(R.id.question);
            gameId = (TextView) itemView.findViewById(R.id.game_id);
            entry1Body = (TextView) itemView.findViewById(R.id.entry_1_body);
            entry2Body = (TextView) itemView.findViewById(R.id.entry_2_body);
            vote1Button = (ImageButton) itemView.findViewById(R.id.vote_entry_1);
            vote2Button = (ImageButton) itemView.findViewById(R.id.vote_entry_2);
            entry1Id = (TextView) itemView.findViewById(R.id.entry_1_id);
            entry2Id = (TextView) itemView.findViewById(R.id.entry_2_id);

            question.setTypeface(typeface);
        }



        @Override
        public void onClick(View v) {

        }
    }
}
