/*
 * Shows UnsplashPhoto items in a grid, copying each photo's id, links, photographer and download
 * link into text views of the row. The photo link is loaded into the row's image with Picasso,
 * skipping the caches. addPhotos appends to the same list object the constructor received and
 * reports the new range, and stable ids come from each photo's hashCode.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.UnsplashPhoto;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import io.mi.ra.kee.R;

import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {

    private List<UnsplashPhoto> photos;

    public PhotoGridAdapter(Context context, List<UnsplashPhoto> hashtags) {
        this.photos = hashtags;
        // With stable ids on, RecyclerView keys rows by getItemId, so photos with equal hashCodes
        // get equal ids.
        this.setHasStableIds(true);
    }

    public void addPhotos(List<UnsplashPhoto> photos) {
        // The start is taken before adding: with 20 items and 10 new ones, rows 20 to 29 are
        // reported as inserted.
        int insertedPosition = getItemCount();
        // The list is the one passed to the constructor, so the caller's list grows as well.
        this.photos.addAll(photos);
        this.notifyItemRangeInserted(insertedPosition, photos.size());
    }

    @Override
    public PhotoGridAdapter.PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_photo_item, viewGroup, false);
        PhotoGridAdapter.PhotoViewHolder photoViewHolder = new PhotoGridAdapter.PhotoViewHolder(view);

        return photoViewHolder;
    }

    @Override
    public void onBindViewHolder(PhotoGridAdapter.PhotoViewHolder holder, int position) {
        UnsplashPhoto photo = photos.get(position);


        // The caption gets the name with HTML entities decoded, so "a&amp;b" becomes "a&b", while
        // photographerName below keeps the raw text, and the caption is then hidden.
        holder.caption.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(photo.getPhotographerName()));
        holder.caption.setBackgroundColor(Color.WHITE);
        holder.caption.setVisibility(View.GONE);
        holder.photoId.setText(String.valueOf(photo.getPhotoId()));
        holder.photoLink.setText(String.valueOf(photo.getPhotoLink()));
        holder.photoLinkBigSize.setText(String.valueOf(photo.getPhotoLinkBigSize()));
        holder.photographerName.setText(String.valueOf(photo.getPhotographerName()));
        holder.photographerLink.setText(String.valueOf(photo.getPhotographerLink()));
        // Tagging the image with the photo link lets the link be read back from the view itself.
        holder.photoImage.setTag(photo.getPhotoLink());
        holder.downloadLink.setText(photo.getDownloadLink());

        RequestCreator builder = Picasso
                .get()
                .load(photo.getPhotoLink());

        // fit waits until the view is measured and scales the image to its bounds.
        builder.fit();
        // The two NO_CACHE policies skip the memory and disk cache lookups, so each bind loads the
        // image from the network again.
        builder.memoryPolicy(MemoryPolicy.NO_CACHE);
        builder.networkPolicy(NetworkPolicy.NO_CACHE);

        builder.into(holder.photoImage);
    }

    @Override
    public int getItemCount() {
        return photos != null ? photos.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The int hashCode is widened to the long id.
        return photos.get(position).hashCode();
    }


    /**
     * Holds the row's views, looked up once when the row is inflated.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        TextView caption, photoId, photoLink, photoLinkBigSize, photographerName,
                photographerLink, downloadLink;
        FrameLayout frameLayout;
        ImageView photoImage;

        PhotoViewHolder(View itemView) {
            super(itemView);
            caption = itemView.findViewById(R.id.text);
            photoId = itemView.findViewById(R.id.photo_id);
            photoLink = itemView.findViewById(R.id.photo_link);
            photoLinkBigSize = itemView.findViewById(R.id.photo_link_big_size);
            photographerName = itemView.findViewById(R.id.photographer_name);
            photographerLink = itemView.findViewById(R.id.photographer_link);
            downloadLink = itemView.findViewById(R.id.download_link);

            RelativeLayout relativeLayoutRoot = itemView.findViewById(R.id.RelativeLayout);
            frameLayout = itemView.findViewById(R.id.FrameLayout);
            photoImage = itemView.findViewById(R.id.textureImage);

            LinearLayout linearLayoutRoot = itemView.findViewById(R.id.linear_layout);
            LinearLayout linearLayout = itemView.findViewById(R.id.linearLayoutInner);
        }
    }
}
