/*
 * Shows a fixed set of nine sample badges in the same grid cell layout that BadgeAdapter uses,
 * with the locked overlay always hidden. The constructor builds the list itself, and nothing
 * outside the adapter can change it. Binding sets the name and info text. The icon is chosen as in
 * BadgeAdapter: a bundled drawable named after the lower-cased badge name if one exists, otherwise
 * the item's icon URL loaded through Picasso.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.BadgeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SampleBadgeAdapter extends RecyclerView.Adapter {

    private static final Random random = new Random();


    /**
     * The list starts empty and is filled only in the constructor; no method of this adapter adds,
     * removes or clears items.
     */
    private List<BadgeItem> badges = new ArrayList<>();


    private Context context;

    public SampleBadgeAdapter(Context context) {

        // The samples share the same info text, third value and two numeric values. Only the name
        // differs, and the name also selects the icon drawable.
        this.badges.add(new BadgeItem("Nature", "info", "booster", 1, 1));
        this.badges.add(new BadgeItem("Love", "info", "booster", 1, 1));
        this.badges.add(new BadgeItem("Travel", "info", "booster", 1, 1));
        this.badges.add(new BadgeItem("Life", "info", "booster", 1, 1));
        this.badges.add(new BadgeItem("Inspiration", "info", "booster", 1, 1));
        this.badges.add(new BadgeItem("Friendship", "info", "booster", 1, 1));
        this.badges.add(new BadgeItem("Poetry", "info", "booster", 1, 1));
        this.badges.add(new BadgeItem("Thoughts", "info", "booster", 1, 1));
        this.badges.add(new BadgeItem("Diary", "info", "booster", 1, 1));


        this.context = context;
        // This must be set before the adapter is registered with a RecyclerView, because changing
        // it while observers are registered throws.
        setHasStableIds(true);
    }

    public SampleBadgeViewHolder createSampleBadgeViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.grid_badges_item, parent, false);
        return new SampleBadgeViewHolder(view);
    }

    public void bindViewHolder(SampleBadgeViewHolder holder, int position) {

        final BadgeItem item = badges.get(position);
        holder.nameView.setText(item.getName());
        holder.infoView.setText(item.getInfo());
        holder.iconView.setTag(R.id.icon, item.getIconUrl());
        // Every sample is shown unlocked. The level and locked text views are not set here and
        // keep what the inflated layout holds.
        holder.lockedLayer.setVisibility(View.GONE);

        Integer resIdIcon = 0;

        try {
            // For "Nature" this looks up a drawable named "nature". getIdentifier returns 0 when
            // no such drawable exists, and an exception leaves the id at 0.
            resIdIcon = context.getResources().getIdentifier(item.getName().toLowerCase(), "drawable", context.getPackageName());
        } catch (Exception e) {
            // no bundled drawable: the icon URL is used below
        }

        if (resIdIcon != 0) {
            // The lookup runs again to get the resource id. Picasso's centerCrop needs the 100x100
            // resize, and the placeholder color shows if loading fails.
            Picasso.get().load(context.getResources().getIdentifier(item.getName().toLowerCase(), "drawable", context.getPackageName())).centerCrop().resize(100, 100).error(R.color.placeholder_color).into(holder.iconView);
        } else if (resIdIcon == 0) {
            Picasso.get().load(item.getIconUrl()).centerCrop().resize(100, 100).error(R.color.placeholder_color).into(holder.iconView);
        } else {
            return;
        }

    }

    public class SampleBadgeViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView, infoView,lockedView,levelView;
        RelativeLayout lockedLayer;
        /**
         * Field initializers run after super(view), so itemView already exists when both fonts are
         * loaded from assets for each holder.
         */
        Typeface boldTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/montserrat/Montserrat-Bold.otf");
        Typeface regularTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/montserrat/Montserrat-Regular.otf");
        SampleBadgeViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.name);
            infoView = (TextView) view.findViewById(R.id.info);
            iconView = (ImageView) view.findViewById(R.id.icon);
            levelView = (TextView) view.findViewById(R.id.level);
            lockedView = (TextView) view.findViewById(R.id.is_locked);
            lockedLayer = (RelativeLayout) view.findViewById(R.id.locked_layer);

            nameView.setTypeface(boldTypeface);
            levelView.setTypeface(regularTypeface);
        }
    }

    @Override public int getItemCount() {
        return badges != null ? badges.size() : 0;
    }

    @Override public long getItemId(int i) {
        // Stable ids are the BadgeItem hashCode values.
        return badges.get(i).hashCode();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((SampleBadgeViewHolder) viewHolder, i);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createSampleBadgeViewHolder(viewGroup, viewType);
    }
}
