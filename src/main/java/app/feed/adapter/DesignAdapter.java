/*
 * Fills a horizontal list with five fixed art style names, each paired with a preview image
 * fetched by Picasso. The image address is built from the row position, so the order of names in
 * the constructor decides which numbered remote image each style shows.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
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

import java.util.ArrayList;

public class DesignAdapter extends RecyclerView.Adapter<DesignAdapter.DesignViewHolder> {
    ArrayList<String> styles = new ArrayList<>();
    private Context context;

    public DesignAdapter(Context context) {
        this.context = context;
        // The row position indexes this list, and its size gives the item count.
        styles.add("Cubism");
        styles.add("Minimalism");
        styles.add("Surrealism");
        styles.add("Painting");
        styles.add("Scifi");

    }


    @Override
    public void onBindViewHolder(final DesignAdapter.DesignViewHolder holder, int i) {
        holder.titleView.setTextColor(Color.BLACK);
        holder.titleView.setText(styles.get(i));
        // A Typeface is created from the asset on every bind.
        holder.titleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/montserrat/Montserrat-Regular.otf"));
        holder.titleView.setBackgroundColor(Color.WHITE);
        // Position i maps to image number i + 1, so the first style loads image 1 and the fifth
        // loads image 5. The same address is logged before the load.
        Log.d("ai_image :", "https://assets.example/ai_images_styles/Untitled+design+(" + String.valueOf(i + 1) + ").png");

        RequestCreator requestCreator = Picasso.get()
                .load("https://assets.example/ai_images_styles/Untitled+design+(" + String.valueOf(i + 1) + ").png");

        requestCreator.resize(180, 180);
        // The image is scaled to 180 by 180 pixels. Skipping the memory cache, and through
        // NetworkPolicy.NO_CACHE the HTTP cache too, makes every bind fetch the image again from
        // the network.
        requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
        requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);

        // A flat color fills the image while it loads and stays there if the load fails.
        requestCreator.placeholder(R.color.placeholder_color);
        requestCreator.error(R.color.placeholder_color);
        requestCreator.into(holder.imageView);
    }

    @Override
    public DesignAdapter.DesignViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView;

        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_design, viewGroup, false);

        return new DesignAdapter.DesignViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return styles != null ? styles.size() : 0;
    }

    public static class DesignViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView imageView;

        DesignViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            titleView = (TextView) itemView.findViewById(R.id.title_image_view);

        }
    }
}
