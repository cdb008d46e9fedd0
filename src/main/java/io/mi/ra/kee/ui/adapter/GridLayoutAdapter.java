/*
 * Binds Listing items to cards in a RecyclerView, giving each card its text, colors, gravity, font
 * and a background texture image loaded by Picasso. bindViewHolder resolves the font through
 * applyFont, which falls back to a Raleway asset when the requested path cannot be opened. The
 * list passed in is kept by reference, so clear, addItems and removeByType all change the caller's
 * list. Of these, only clear and addItems notify the RecyclerView.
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

import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.Listing;

import java.io.IOException;
import java.util.List;

/**
 * Shows styled text cards.
 */
public class GridLayoutAdapter extends RecyclerView.Adapter {
    /**
     * Holds the background image URL of the card bound most recently, read back from the texture
     * view's tag.
     */
    private String boundTag;
    private List<Listing> items;
    private Context context;
    /**
     * One instance is shared by all cards and replaced on every applyFont call; each TextView
     * keeps the Typeface it was given.
     */
    private Typeface typeface;

    public GridLayoutAdapter(Context context, List<Listing> items) {
        this.items = items;
        this.context = context;
        setHasStableIds(true);
    }

    public GridItemViewHolder createGridItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.grid_layout_item, parent, false);
        return new GridItemViewHolder(view);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes items whose postId equals the argument. It sends no adapter notification, so callers
     * must notify or refresh.
     */
    public void removeByType(int postId) {
        // Decrementing i after a removal revisits the index that the next item shifted into, so
        // adjacent matches are not skipped: postIds [5, 5, 7] with argument 5 end as [7].
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPostId() == postId) {
                items.remove(i);
                i--;
            }
        }
    }

    public void applyFont(Context context, String fontt, TextView textView) {
        // fall back to Raleway when the requested font asset is missing
        try {
            // Opening and closing the asset only tests that the path exists; the stream is never
            // read.
            context.getAssets().open(fontt).close();
        } catch (IOException e) {
            fontt = "fonts/Raleway/Raleway-Regular.ttf";
        }
        // The path, either the one requested or the fallback, is turned into a typeface and
        // applied to the given view.
        typeface = Typeface.createFromAsset(context.getAssets(), fontt);
        textView.setTypeface(typeface);
    }

    public void bindViewHolder(GridItemViewHolder holder, int position) {

        final Listing item = items.get(position);
        // The title is shown unless it is "none", in which case the body is shown.
        if (item.getTitle().equals("none")) {
            // unescapeHtml4 turns HTML entities into characters, so "&amp;" becomes "&".
            holder.textView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getBody()));
        } else if (item.getBody().equals("none")) {
            holder.textView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getTitle()));
        } else {
            holder.textView.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(item.getTitle()));
        }
        holder.relativeLayout.setBackgroundColor(item.getBgColor());
        holder.textView.setTextColor(item.getTextColor());
        holder.postIdView.setText(String.valueOf(item.getPostId()));
        // The Listing's align value is passed straight to setGravity and read as Gravity flags.
        holder.textView.setGravity(item.getTextAlign());


        applyFont(context, item.getTextFont(), holder.textView);
        holder.innerLayout.setBackgroundColor(item.getTextBgColor());
        holder.textureImageView.setTag(item.getBackgroundImageUrl());
        this.boundTag = (String) holder.textureImageView.getTag();

        // fit() waits for the view's measured size before the texture is loaded and scaled into
        // it.
        Picasso.get().load(item.getBackgroundImageUrl()).fit().into(holder.textureImageView);
    }

    public void addItems(List<Listing> addItems) {
        // The old size is the start of the inserted range: 10 items plus 5 new ones report
        // positions 10 to 14.
        int lastListSize = getItemCount();
        this.items.addAll(addItems);
        notifyItemRangeInserted(lastListSize, addItems.size());
    }

    public class GridItemViewHolder extends RecyclerView.ViewHolder {
        TextView textView, postIdView;
        RelativeLayout relativeLayout;
        FrameLayout frameLayout;
        LinearLayout linearLayout;
        LinearLayout innerLayout;
        ImageView textureImageView;

        GridItemViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text);
            postIdView = (TextView) view.findViewById(R.id.post_id);
            relativeLayout = (RelativeLayout) view.findViewById(R.id.RelativeLayout);
            frameLayout = (FrameLayout) view.findViewById(R.id.FrameLayout);
            textureImageView = (ImageView) view.findViewById(R.id.textureImage);
            linearLayout = (LinearLayout) view.findViewById(R.id.linear_layout);
            innerLayout = (LinearLayout) view.findViewById(R.id.linearLayoutInner);
        }
    }

    @Override public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override public long getItemId(int i) {
        // Stable ids are the Listing hashCode values.
        return items.get(i).hashCode();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((GridItemViewHolder) viewHolder, i);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createGridItemViewHolder(viewGroup, viewType);
    }
}
