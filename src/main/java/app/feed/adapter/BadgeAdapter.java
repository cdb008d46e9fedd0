/*
 * Binds a list of Theme badges into grid cells showing name, level, info, a locked flag with
 * overlay, and an icon. The icon is loaded through Picasso, first from a drawable resource looked
 * up by the lowercased badge name, where any name containing "marathon" shares one drawable, and
 * otherwise from the badge's image URL. The adapter holds the caller's list by reference, so
 * clearItems empties that same list. Stable ids are enabled and come from each Theme's hashCode.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.Theme;

import java.util.List;

public class BadgeAdapter extends RecyclerView.Adapter<BadgeAdapter.BadgeViewHolder> {
    private List<Theme> badges;
    /**
     * Reassigned at the start of every icon lookup in onBindViewHolder and read only within that
     * same bind.
     */
    private String drawableName;
    private Context context;
    public BadgeAdapter(Context context, List<Theme> badges) {
        this.badges = badges;
        this.context = context;
        // With stable ids on, RecyclerView matches rows across data changes by getItemId, so each
        // item needs a consistent id.
        setHasStableIds(true);
    }

    /**
     * Empties the list instance passed to the constructor, so getItemCount drops to 0, then
     * redraws every row.
     */
    public void clearItems() {
        badges.clear();
        notifyDataSetChanged();
    }
    @Override
    public void onBindViewHolder(BadgeViewHolder holder, final int position) {
        Theme badge = badges.get(position);
        holder.nameView.setText(badge.getName());
        // For example, level 3 is shown as "Level 3".
        holder.levelView.setText("Level "+ String.valueOf(badge.getLevel()));
        holder.infoView.setText(badge.getInfo());
        holder.lockedText.setText(String.valueOf(badge.getLocked()));
        // Stores the URL on the icon view under the icon id key, keeping it separate from the
        // view's plain tag.
        holder.iconView.setTag(R.id.icon, badge.getImageUrl());
        // Only 0 and 1 change the overlay; any other value leaves whatever visibility the recycled
        // holder had last.
        if(badge.getLocked() == 1) {
            holder.lockedLayer.setVisibility(View.VISIBLE);
        } else if(badge.getLocked() == 0) {
            holder.lockedLayer.setVisibility(View.GONE);
        }
        RequestCreator requestCreator = null;
        // For example, "City Marathon" and "Marathon" both map to drawable "marathon", while
        // "Runner" maps to "runner".
        if(badge.getName().toLowerCase().contains("marathon")) {
            drawableName = "marathon";
        } else {
            drawableName = badge.getName().toLowerCase();
        }
        Integer localResourse = 0;
        try {
            // getIdentifier returns 0 when no drawable has that name, and on an exception the
            // value stays 0, so either way the URL branch runs.
            localResourse = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        } catch (Exception e) {
            Log.d("image_badge",e.toString());
        }
        if(localResourse != 0) {
            Log.d("image_badge","file found");
            if(drawableName == null) return;
            // A local drawable is loaded at 300x300 pixels, skipping both memory and network
            // caches, and shows the placeholder color if loading fails.
            requestCreator = Picasso
                        .get()
                        .load(context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName()));
            requestCreator.resize(300, 300);
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
            requestCreator.error(io.mi.ra.kee.R.color.placeholder_color);
        }
        else if(localResourse == 0){
            Log.d("image_badge","file not found");
            // With no URL (null or empty), any pending request is cancelled and the icon is
            // cleared before returning.
            if(badge.getImageUrl() == null || badge.getImageUrl().isEmpty()) {
                Picasso.get().cancelRequest(holder.iconView);
                holder.iconView.setImageDrawable(null);
                return;
            }
            // A remote image is scaled to fill 100x100 pixels with centre cropping, with no
            // caching and the placeholder color on error.
            requestCreator = Picasso
                    .get()
                    .load(badge.getImageUrl());
            requestCreator.centerCrop();
            requestCreator.resize(100, 100);
            requestCreator.error(io.mi.ra.kee.R.color.placeholder_color);
            requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        }
        // Every path that reaches here has set requestCreator, because the empty-URL case has
        // already returned.
        requestCreator.into(holder.iconView);
    }

    @Override
    public BadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(io.mi.ra.kee.R.layout.grid_badges_item, parent, false);
        return new BadgeAdapter.BadgeViewHolder(view);
    }

    /**
     * An inner class, so each holder keeps a reference to its adapter; the font fields are
     * initialised after super(view), which is why itemView is already set when the fonts load from
     * assets for every new holder.
     */
    public class BadgeViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView infoView;
        ImageView iconView;
        TextView levelView;

        //make text bold
        Typeface boldTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/montserrat/Montserrat-Bold.otf");
        Typeface regularTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/montserrat/Montserrat-Regular.otf");
        TextView lockedText;
        RelativeLayout lockedLayer;
        BadgeViewHolder(View view) {
            super(view);
            nameView = view.findViewById(io.mi.ra.kee.R.id.name);
            infoView = view.findViewById(R.id.info);
            iconView = view.findViewById(R.id.icon);
            levelView = view.findViewById(io.mi.ra.kee.R.id.level);
            lockedText = view.findViewById(io.mi.ra.kee.R.id.is_locked);
            lockedLayer = view.findViewById(io.mi.ra.kee.R.id.locked_layer);

            nameView.setTypeface(boldTypeface);
            levelView.setTypeface(regularTypeface);
        }
    }

    @Override
    public int getItemCount() {
        return (badges != null ? badges.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // Equal hash codes from two badges give them the same id.
        return badges.get(position).hashCode();
    }
}
