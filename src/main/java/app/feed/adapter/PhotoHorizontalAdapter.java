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

/**
 * Same binding as PhotoGridAdapter, but rows are inflated from grid_photo_item_horizontal. That
 * layout must contain every id looked up in HorizontalPhotoViewHolder, including the Facebook
 * library's text id.
 */
public class PhotoHorizontalAdapter extends RecyclerView.Adapter<PhotoHorizontalAdapter.HorizontalPhotoViewHolder> {

    private List<UnsplashPhoto> photos;

    /**
     * The list is kept by reference. Stable ids are on, so getItemId must stay the same for each
     * photo.
     */
    public PhotoHorizontalAdapter(Context context, List<UnsplashPhoto> hashtags) {
        this.photos = hashtags;
        this.setHasStableIds(true);
    }

    /**
     * Needs a non-null list from the constructor, because addAll on null throws. The first new
     * index is the old size, e.g. 12 items plus 6 gives start 12 and count 6.
     */
    public void addPhotos(List<UnsplashPhoto> photos) {
        int insertedPosition = getItemCount();
        this.photos.addAll(photos);
        this.notifyItemRangeInserted(insertedPosition, photos.size());
    }

    @Override
    public PhotoHorizontalAdapter.HorizontalPhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_photo_item_horizontal, viewGroup, false);
        PhotoHorizontalAdapter.HorizontalPhotoViewHolder photoViewHolder = new PhotoHorizontalAdapter.HorizontalPhotoViewHolder(view);

        return photoViewHolder;
    }

    @Override
    public void onBindViewHolder(PhotoHorizontalAdapter.HorizontalPhotoViewHolder holder, int position) {
        UnsplashPhoto photo = photos.get(position);


        // The caption is filled, then hidden with GONE so it takes no layout space.
        holder.caption.setText(org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(photo.getPhotographerName()));
        holder.caption.setBackgroundColor(Color.WHITE);
        holder.caption.setVisibility(View.GONE);
        // A null field becomes the text "null" through String.valueOf. downloadLink is set
        // directly.
        holder.photoId.setText(String.valueOf(photo.getPhotoId()));
        holder.photoLink.setText(String.valueOf(photo.getPhotoLink()));
        holder.photoLinkBigSize.setText(String.valueOf(photo.getPhotoLinkBigSize()));
        holder.photographerName.setText(String.valueOf(photo.getPhotographerName()));
        holder.photographerLink.setText(String.valueOf(photo.getPhotographerLink()));
        // The tag ties the image view to the link it is bound to.
        holder.photoImage.setTag(photo.getPhotoLink());
        holder.downloadLink.setText(photo.getDownloadLink());

        // into() cancels the view's previous Picasso request, so a recycled row does not show the
        // old image.
        RequestCreator builder = Picasso
                .get()
                .load(photo.getPhotoLink());

        builder.fit();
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
        // The hashCode int is widened to long. The id stays stable only while the item's hashCode
        // does not change.
        return photos.get(position).hashCode();
    }

    public class HorizontalPhotoViewHolder extends RecyclerView.ViewHolder {
        TextView caption, photoId, photoLink, photoLinkBigSize, photographerName,
                photographerLink, downloadLink;
        FrameLayout frameLayout;
        ImageView photoImage;

        HorizontalPhotoViewHolder(View itemView) {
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
