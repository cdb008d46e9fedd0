/*
 * Binds saved draft Posts to a grid of styled cards. Many Post fields carry styling: likes and
 * views are background colors, timestamp is the text color, shares is the text gravity, text is a
 * font asset path, and the author's photo link is a texture image. The main text comes from guid,
 * or from title when guid is the string "none", after Java and HTML escapes are undone. Stable ids
 * come from each Post's hashCode. The adapter shares its list with the caller, and addItems and
 * clearItems change that list and notify RecyclerView.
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

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftViewHolder> {
    private List<Post> items;
    private Context context;

    /**
     * Holds the last font loaded. Each loadFont call overwrites it.
     */
    private Typeface typeface;


    public DraftAdapter(Context context, List<Post> usersList) {
        this.items = usersList;
        this.context = context;
        // Stable ids let RecyclerView match views to items across notifyDataSetChanged. getItemId
        // supplies them.
        setHasStableIds(true);
    }


    public void addItems(List<Post> items) {
        int sizeInitial = getItemCount();
        this.items.addAll(items);
        notifyItemRangeInserted(sizeInitial, items.size());
    }

    /**
     * Probes the asset by opening and closing it. If the path cannot be opened as an asset, the
     * bundled Raleway font replaces it before createFromAsset is called.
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

    /**
     * Empties the shared list and redraws every row.
     */
    public void clearItems() {


        items.clear();
        notifyDataSetChanged();

    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public Post getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(final DraftViewHolder holder, int i) {
        final Post post = items.get(i);

        // guid must be non-null, and title too unless guid is "none". The last two branches both
        // show guid, so only a guid of "none" switches the text to title.
        if (post.getGuid().equals("none")) {
            holder.text.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getTitle())));
        } else if (post.getTitle().equals("none")) {
            holder.text.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getGuid())));
        } else {
            holder.text.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(org.apache.commons.lang3.StringEscapeUtils.unescapeJava(post.getGuid())));
        }
        // These three views get the raw values, without the unescaping applied to the main text.
        holder.title.setText(post.getGuid());
        holder.body.setText(post.getTitle());
        holder.caption.setText(post.getContent());
        // The int fields are used as packed ARGB colors and gravity flags, so a stored 0xFFFFFFFF
        // gives a white background.
        holder.container.setBackgroundColor(post.getLikes());
        holder.text.setTextColor(post.getTimestamp());
        holder.postId.setText(String.valueOf(post.getColor()));
        holder.text.setGravity(post.getShares());
        holder.innerLayout.setBackgroundColor(post.getViews());
        loadFont(context, post.getText(), holder.text);

        // A photo is loaded only when an author exists and the photo link is non-empty.
        if (post.getAuthor() != null && !post.getAuthor().getPhotoLink().isEmpty()) {

            if (post.getAuthor().getPhotoLink() != null) {

                // Backslashes are removed from the link, so an escaped a\/b.png becomes a/b.png.
                RequestCreator requestCreator = Picasso.get()
                        .load(post.getAuthor().getPhotoLink().replace("\\", ""));

                requestCreator.placeholder(R.color.placeholder_color);
                requestCreator.error(R.color.placeholder_color);
                // fit sizes the request to the ImageView, and centerCrop fills it by cropping the
                // overflow.
                requestCreator.fit();
                requestCreator.centerCrop();

                requestCreator.into(holder.textureImage);

            }


        }

    }

    @Override
    public DraftViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView;

        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_layout_draft_item, viewGroup, false);

        return new DraftViewHolder(itemView);
    }

    @Override
    public long getItemId(int position) {
        // Ids are only as distinct as the Posts' hashCode values.
        return items.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class DraftViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView textureImage;
        TextView postId;
        FrameLayout frame;
        TextView title;
        TextView body;
        TextView caption;
        RelativeLayout container;
        LinearLayout innerLayout;


        DraftViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text);
            title = (TextView) itemView.findViewById(R.id.title);
            body = (TextView) itemView.findViewById(R.id.body);
            caption = (TextView) itemView.findViewById(R.id.caption);

            postId = (TextView) itemView.findViewById(R.id.post_id);
            container = (RelativeLayout) itemView.findViewById(R.id.RelativeLayout);
            frame = (FrameLayout) itemView.findViewById(R.id.FrameLayout);

            textureImage = (ImageView) itemView.findViewById(R.id.textureImage);
            innerLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutInner);
        }




    }
}
