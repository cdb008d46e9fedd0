/*
 * Binds a list of Slot objects to rows through createItemViewHolder and bindImage, which the
 * RecyclerView overrides call directly. bindImage styles the title from the slot's stats, then
 * chooses between two image paths. The watermarked path loads the full bitmap into a Picasso
 * Target and draws a tiled text watermark over it. The plain path loads an 80x80 thumbnail. Each
 * ImageView's tag records which Target currently owns it, so an asynchronous result can tell
 * whether its row has since been rebound. addImages grows the held list and reports only the
 * inserted range.
 */
package io.mi.ra.kee.ui.testAndDelete;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.watermark.androidwm_light.WatermarkBuilder;
import com.watermark.androidwm_light.bean.WatermarkText;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.Slot;

import java.util.List;

/**
 * One row per Slot: a styled title, the slot's id as text, and an image loaded from the
 * slot's imageUrl.
 */
public class ImageAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference and extended in place by addImages. When it is null, the adapter reports
     * no items.
     */
    private List<Slot> images;
    private Context context;

    public ImageAdapter(Context context, List<Slot> images) {
        this.images = images;
        this.context = context;
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView imageId;

        ImageViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.image_view);
            title = (TextView) itemView.findViewById(R.id.title_image_view);
            imageId = (TextView) itemView.findViewById(R.id.id_image_view);

        }
    }

    public ImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image, parent, false);

        return new ImageViewHolder(view);
    }

    public void bindImage(final ImageViewHolder holder, int position) {
        holder.title.setTextColor(images.get(position).getStats().getTextColor());
        holder.title.setText(images.get(position).getStats().getText());
        // Builds a new Typeface from the assets on every bind, and the font path must name an
        // existing asset or createFromAsset throws.
        holder.title.setTypeface(Typeface.createFromAsset(context.getAssets(), images.get(position).getStats().getTextFont()));
        holder.title.setBackgroundColor(images.get(position).getStats().getBackgroundColor());

        // The id is shown as a plain number.
        holder.imageId.setText(String.valueOf(images.get(position).getId()));

        // A slot paid value of 1 gets the tiled watermark. Every other value goes through the plain
        // request below.
        if (Integer.valueOf(images.get(position).getPaid()) == 1){

        // Centers the fixed watermark text, rotates it 30 degrees and gives it a red shadow. Tile
        // mode then repeats it across the whole bitmap.
        WatermarkText border = new WatermarkText("Storyloom")
                .setPositionX(0.5)
                .setPositionY(0.5)
                .setTextColor(Color.WHITE)
                .setTextShadow(.1f, 5, 5, Color.RED)
                .setTextAlpha(150)
                .setRotation(30.0)
                .setTextSize(20.0);


        // Picasso keeps only a weak reference to a Target, so storing it as the view's tag is what
        // keeps it alive until the load finishes.
        Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // If the holder was rebound before the bitmap arrived, its tag now holds a
                        // different Target or null, so this stale result is dropped.
                        if (holder.image.getTag() != this) {
                            return;
                        }
                        WatermarkBuilder.create(context, bitmap)
                                .loadWatermarkText(border)
                                .setTileMode(true)
                                .getWatermark()
                                .setToImageView(holder.image);
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {}
                };
        // Marks this Target as the current owner of the ImageView, which the check in
        // onBitmapLoaded compares against.
        holder.image.setTag(target);
        Picasso.get()
                .load(images.get(position).getImageUrl())
                .into(target);
        } else if (Integer.valueOf(images.get(position).getPaid()) != 1) {
            // Clears any previous Target, so a watermarked load still in flight for this holder
            // discards its bitmap when it arrives.
            holder.image.setTag(null);
            // Downscales to 80x80 and shows the placeholder color both while loading and if the
            // load fails.
            Picasso.get()
                    .load(images.get(position).getImageUrl())
                    .resize(80, 80)
                    .placeholder(R.color.placeholder_color)
                    .error(R.color.placeholder_color)
                    .into(holder.image);
        }
    }

    /**
     * Takes the old size before appending, so 10 existing slots plus 5 new ones report an insert
     * of 5 items starting at position 10. The list passed to the constructor must be non-null and
     * accept addAll.
     */
    public void addImages(List<Slot> images1) {
        int initialSize = getItemCount();
        images.addAll(images1);
        notifyItemRangeInserted(initialSize, images1.size());
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast is safe only because onCreateViewHolder always returns an ImageViewHolder.
        bindImage((ImageViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
