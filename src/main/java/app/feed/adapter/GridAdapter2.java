/*
 * Binds Posts to a grid of styled text cards that use Post fields as styling: likes and views are
 * background colors, timestamp is the text color, shares is the gravity, text is a font asset
 * path, and the author's photo link is a texture image. The text comes from guid, or from title
 * when guid is "none", after Java and HTML escapes are undone. A post without a photo has its
 * texture cleared, so a recycled card does not show an earlier post's image. The list is shared
 * with the caller. Posts can be removed by their color value, and stable ids come from hashCode.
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

import app.model.Post;
import io.mi.ra.kee.R;

import java.io.IOException;
import java.util.List;

public class GridAdapter2 extends RecyclerView.Adapter<GridAdapter2.GridViewHolder> {
    private List<Post> items;
    private Context context;

    /**
     * Holds the last font loaded. Each loadFont call overwrites it.
     */
    private Typeface typeface;


    public GridAdapter2(Context context, List<Post> usersList) {
        this.items = usersList;
        this.context = context;
        // Stable ids, supplied by getItemId, let RecyclerView match views to items across full
        // refreshes.
        setHasStableIds(true);
    }

    /**
     * Appends to the shared list and notifies only the new range: 8 rows plus 4 new ones gives
     * inserts at positions 8 to 11.
     */
    public void addItems(List<Post> items) {
        int sizeInitial = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(sizeInitial, items.size());
    }

    /**
     * Opens and closes the asset to test the path. On IOException the bundled Raleway font is used
     * instead.
     */
    public void loadFont(Context mContext, String fontPath, TextView text) {
        try {
            mContext.getAssets().open(fontPath)
                    .close();
        } catch (IOException e) {
            // Not an asset: fall back to the default font
            fontPath = "fonts/Raleway/Raleway-Regular.ttf";
        }
        typeface = Typeface.createFromAsset(mContext.getAssets(), fontPath);
        text.setTypeface(typeface);
    }

    public void clearItems() {


        items.clear();
        // Empties the shared list and redraws every row.
        notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(final GridViewHolder holder, int i) {
        final Post post = items.get(i);

        // guid must be non-null, and title too unless guid is "none". Both later branches show
        // guid.
        if (post.getGuid().equals("none")) {
            holder.text.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getTitle())));
        } else if (post.getTitle().equals("none")) {
            holder.text.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getGuid())));
        } else {
            holder.text.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getGuid())));
        }

        holder.container.setBackgroundColor(post.getLikes());
        holder.text.setTextColor(post.getTimestamp());
        // The Post's color value is shown as the id text. removeItemsById matches on the same
        // value.
        holder.postId.setText(String.valueOf(post.getColor()));
        holder.text.setGravity(post.getShares());

        loadFont(context, post.getText(), holder.text);


        holder.innerLayout.setBackgroundColor(post.getViews());

        String t = (String) holder.textureImage.getTag();
        // A photo is loaded only when an author exists with a non-empty link. Backslashes are
        // stripped, turning a\/b.png into a/b.png.
        if (post.getAuthor() != null && !post.getAuthor().getPhotoLink().isEmpty()) {

            if (post.getAuthor().getPhotoLink() != null) {

                RequestCreator requestCreator = Picasso.get()
                        .load(post.getAuthor().getPhotoLink().replace("\\", ""));

                requestCreator.placeholder(R.color.placeholder_color);
                requestCreator.error(R.color.placeholder_color);
                requestCreator.fit();
                requestCreator.centerCrop();

                requestCreator.into(holder.textureImage);

            }


        } else {
            // Clearing both the drawable and the tag keeps a recycled card from showing the
            // previous post's texture.
            holder.textureImage.setImageDrawable(null);
            holder.textureImage.setTag("");
        }

    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView;

        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_layout_item, viewGroup, false);

        return new GridViewHolder(itemView);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only as distinct as the Posts' hashCode values.
        return items.get(position).hashCode();
    }


    /**
     * Removes every post whose color value equals branchId. Stepping i back after a removal
     * rechecks the element that slid into slot i: for colors [5, 5, 7] and id 5, both 5s go,
     * leaving [7]. No notify call is made, so the caller must refresh the RecyclerView afterwards.
     */
    public void removeItemsById(int branchId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getColor() == (branchId)) {
                items.remove(i);
                i--;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class GridViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView textureImage;
        TextView postId;
        FrameLayout frame;
        RelativeLayout container;
        LinearLayout innerLayout;


        GridViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);

            postId = (TextView) itemView.findViewById(R.id.post_id);
            container = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            frame = (FrameLayout) itemView.findViewById(R.id.FrameLayout);

            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            LinearLayout linearyInner = (LinearLayout) itemView.findViewById(R.id.linear_layout);

            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);

        }




    }
}
