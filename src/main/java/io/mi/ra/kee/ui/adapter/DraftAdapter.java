/*
 * Binds a list of Listing drafts into grid cells inflated from grid_layout_draft_item, filling
 * each cell's text, colours, font and background image from one Listing. The list given to the
 * constructor is kept by reference, and clear and appendItems change it in place before sending
 * the matching RecyclerView notification. Stable ids are turned on and taken from each Listing's
 * hashCode, so RecyclerView can match cells to items across a full data refresh.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.Listing;

import java.io.IOException;
import java.util.List;

/**
 * Adapter inflating the draft item views of a grid.
 */
public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftViewHolder> {

    /**
     * Holds the typeface built by the latest loadFont call; it is rebuilt on every bind, so it
     * only reflects the most recently bound cell.
     */
    private Typeface typeface;
    private List<Listing> items = null;
    private Context context;


    public class DraftViewHolder extends RecyclerView.ViewHolder {
        TextView text, title, body, caption, postId;
        RelativeLayout relativeLayout;
        FrameLayout frameLayout;
        ImageView textureImage;
        LinearLayout innerLayout;

        /**
         * Looks up every child view once per inflated cell, so later binds of a recycled cell
         * reuse these references instead of searching the view tree again.
         */
        DraftViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            title = (TextView) view.findViewById(R.id.title);
            body = (TextView) view.findViewById(R.id.body);
            caption = (TextView) view.findViewById(R.id.caption);
            postId = (TextView) view.findViewById(R.id.post_id);
            relativeLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayout);
            frameLayout = (FrameLayout) view.findViewById(R.id.FrameLayout);
            textureImage = (ImageView) view.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) view.findViewById(R.id.linearLayoutInner);
        }
    }

    public DraftAdapter(Context context, List<Listing> feedItems) {
        this.items = feedItems;
        this.context = context;

        // This has to be set before the adapter is attached to a RecyclerView; the ids themselves
        // come from getItemId.
        setHasStableIds(true);
    }

    @Override
    public DraftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_layout_draft_item, parent, false);
        return new DraftViewHolder(view);
    }

    public Listing getItem(int position) {
        return items.get(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void loadFont(Context context, String fontLocation, TextView text) {
        try {
            // Opening and closing the asset only tests whether the path exists. An IOException,
            // such as for a missing file, swaps in the Raleway regular font, so createFromAsset
            // gets either the checked path or that fallback.
            context.getAssets().open(fontLocation).close();
        } catch (IOException e) {
            fontLocation = "fonts/Raleway/Raleway-Regular.ttf";
        }
        typeface = Typeface.createFromAsset(context.getAssets(), fontLocation);
        text.setTypeface(typeface);
    }

    @Override
    public void onBindViewHolder(DraftViewHolder holder, final int position) {
        Listing item = items.get(position);

        // Only a title of exactly "none" makes the body the main text. In every other case,
        // including a "none" body, the title is used.
        if (item.getTitle().equals("none")) {
            holder.text.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getBody()));
        } else if (item.getBody().equals("none")) {
            holder.text.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getTitle()));
        } else {
            holder.text.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getTitle()));
        }

        holder.title.setText(item.getTitle());
        holder.body.setText(item.getBody());
        holder.caption.setText(item.getCaption());
        // Colours and gravity are read straight from the item's numeric fields.
        holder.relativeLayout.setBackgroundColor(item.getBgColor());
        holder.text.setTextColor(item.getTextColor());
        holder.postId.setText(String.valueOf(item.getPostId()));
        holder.text.setGravity(item.getTextAlign());
        holder.innerLayout.setBackgroundColor(item.getTextBgColor());
        // The font is read from assets again on every bind; nothing is cached per path.
        loadFont(context, item.getTextFont(), holder.text);
        // fit makes Picasso size the image to the measured bounds of the texture view before
        // drawing it.
        com.squareup.picasso.Picasso.get().load(item.getBackgroundImageUrl()).fit().into(holder.textureImage);
    }

    public void appendItems(List<Listing> feedItems) {
        // The old size is read before addAll so the notified range starts at the first new item.
        // For example, with 10 items and 5 appended, positions 10 to 14 are reported as inserted.
        int initialSize = getItemCount();
        items.addAll(feedItems);
        notifyItemRangeInserted(initialSize, feedItems.size());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, so RecyclerView shows no cells.
        return (items != null ? items.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        return (long) items.get(position).hashCode();
    }
}
