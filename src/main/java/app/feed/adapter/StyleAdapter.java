/*
 * Shows styles from an insertion-ordered map of name to image URL, where position i is the i-th
 * key. It tracks one selected position, with -1 meaning none. A click stores that row's position
 * and rebinds every row, so only the selected row keeps the highlight background. Images load
 * through Picasso without memory or network caching.
 */
package app.feed.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;

import java.util.LinkedHashMap;

public class StyleAdapter extends RecyclerView.Adapter<StyleAdapter.StyleViewHolder> {


    private LinkedHashMap<String, String> styles;


    /**
     * -1 never equals a real adapter position, so no row is highlighted.
     */
    private int selectedPosition = -1;


    public StyleAdapter(LinkedHashMap<String, String> styles) {

        this.styles = styles;


    }


    @Override
    public void onBindViewHolder(StyleViewHolder holder, final int position) {

        // Copies the keys into an array on every bind, so each bind costs time in proportion to
        // the number of styles; the order follows map insertion.
        String name = (String) styles.keySet().toArray()[position];
        String url = styles.get(name);

        RequestCreator placeholder = Picasso
                .get().load(url);
        placeholder.fit();
        // NO_CACHE skips reading from the memory cache and NO_STORE skips writing to it, so the
        // image is fetched again on every bind.
        placeholder.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        placeholder.networkPolicy(NetworkPolicy.NO_CACHE);
        placeholder.centerCrop();
        placeholder.into(holder.imageView);


        holder.nameView.setText(name);


        if (position == selectedPosition) {
            holder.itemView.setBackgroundResource(R.drawable.selected_background);
        } else {
            // Resource 0 removes the background, so a recycled row can't keep a previous row's
            // highlight.
            holder.itemView.setBackgroundResource(0);
        }


    }


    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_style, parent, false);
        return new StyleViewHolder(view);


    }

    /**
     * Rebinds every row because both the old and the new selected rows must redraw.
     */
    public void setSelected(int position) {
        selectedPosition = position;

        // Notify the adapter that the data set has changed
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedPosition = -1;

        // Notify the adapter that the data set has changed
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return styles.size();


    }

    public class StyleViewHolder extends RecyclerView.ViewHolder {


        public ImageView imageView;
        public TextView nameView;

        public StyleViewHolder(View itemView) {

            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            nameView = itemView.findViewById(R.id.textView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Change background color of the item view in the adapter

                    v.setBackgroundResource(R.drawable.selected_background);
                    // If an update is pending, this can be NO_POSITION (-1), which leaves no row
                    // selected.
                    int clickedPosition = getAdapterPosition();

                    setSelected(clickedPosition);
                    notifyDataSetChanged();
                }
            });

        }


    }


}
