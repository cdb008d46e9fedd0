/*
 * Shows posts in a grid where each post carries its own styling: background colours, text colour,
 * gravity and a font asset path are read from post fields and applied on every bind. The list
 * passed to the constructor is kept by reference and changed in place by addItems, clearItems and
 * removeItemsById. Stable IDs are on and come from each post's hashCode. Each cell shows either
 * the title or the guid text, plus the author's photo when a link is present.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;

import app.model.Post;

import java.io.IOException;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

    private List<Post> items;
    private Context context;
    /**
     * Holds the most recently applied typeface and is overwritten on every bind.
     */
    private Typeface typeface;

    public GridAdapter(Context context, List<Post> items) {
        this.items = items;
        this.context = context;
        // With stable IDs on, RecyclerView matches rows by getItemId, which returns each post's
        // hashCode.
        setHasStableIds(true);
    }

    public void addItems(List<Post> items) {
        // Insertion starts at the old count: with 10 items and 5 new ones, rows 10 to 14 are
        // reported as inserted.
        int startIndex = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(startIndex, items.size());
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes every post whose getColor value equals id. Decrementing i after a removal rechecks
     * the index the next element shifted into, so adjacent matches are all removed. No change is
     * reported, so the caller has to refresh the view.
     */
    public void removeItemsById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == id) {
                items.remove(i--);
            }

        }
    }

    /**
     * Opening and closing the asset checks that the path exists. If opening throws, the bundled
     * Raleway regular path is used instead, and a new Typeface is created on every call.
     */
    public void applyFont(Context context, String fontUrl, TextView textView) {
        try {
            context.getAssets().open(fontUrl).close();
        } catch (IOException e) {
            fontUrl = "fonts/Raleway/Raleway-Regular.ttf";
        }
        typeface = Typeface.createFromAsset(context.getAssets(), fontUrl);
        textView.setTypeface(typeface);
    }

    public class GridViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView postIdText;
        RelativeLayout rootLayout;
        FrameLayout frameLayout;
        ImageView imageView;
        LinearLayout innerLayout;


        GridViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.text);
            postIdText = (TextView)itemView.findViewById(R.id.post_id);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.FrameLayout);

            imageView = (ImageView) itemView.findViewById(R.id.textureImage);

            LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout);

            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
        }
    }


    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_layout_item, parent, false);
        return new GridViewHolder(mView);

    }

    @Override
    public void onBindViewHolder(final GridViewHolder holder, int position) {
        final Post item = items.get(position);

        // When guid is the literal "none" the title is shown, and in both other cases the guid is
        // shown. The chosen text is Java-unescaped and then HTML-unescaped.
        if(item.getGuid().equals("none")) {
            holder.titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(item.getTitle())));
        } else if(item.getTitle().equals("none")) {
            holder.titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(item.getGuid())));
        } else {
            holder.titleText.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(item.getGuid())));
        }
        // These post values go straight to the setters as raw values: getLikes and getViews become
        // background colours, getTimestamp the text colour, getShares the gravity, and getText the
        // font asset path.
        holder.rootLayout.setBackgroundColor(item.getLikes());
        holder.titleText.setTextColor(item.getTimestamp());
        holder.postIdText.setText(String.valueOf(item.getColor()));
        holder.titleText.setGravity(item.getShares());
        applyFont(context, item.getText(), holder.titleText);
        holder.innerLayout.setBackgroundColor(item.getViews());
        final String imageUri = (String) holder.imageView.getTag();
        // The photo loads only when there is an author with a non-empty link, with backslashes
        // removed first. Otherwise the image and tag are cleared so a recycled cell does not keep
        // the previous post's picture.
        if (item.getAuthor() != null && !item.getAuthor().getPhotoLink().isEmpty()) {
            if (item.getAuthor().getPhotoLink() != null) {
                RequestCreator request = Picasso.get().load(item.getAuthor().getPhotoLink().replace("\\", ""));
                request.placeholder(R.color.placeholder_color);
                request.error(R.color.placeholder_color);
                request.fit();
                request.centerCrop();
                request.into(holder.imageView);
            }
        }
        else {

            holder.imageView.setImageDrawable(null);
            holder.imageView.setTag("");
        }
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The stable ID depends entirely on how Post defines hashCode.
        return items.get(position).hashCode();
    }
}
