/*
 * Binds a list of BadgeItem objects to grid cells for a RecyclerView. onCreateViewHolder and
 * onBindViewHolder forward to createBadgeViewHolder and bindViewHolder, which inflate the cell and
 * fill in its name, level, info and locked overlay. The icon comes from a bundled drawable named
 * after the lower-cased badge name when one exists, and otherwise from the item's icon URL through
 * Picasso. The list passed in is stored by reference, so clear empties the caller's list too.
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

import java.util.List;

public class BadgeAdapter extends RecyclerView.Adapter {
    private List<BadgeItem> badges;
    private Context context;

    public BadgeAdapter(Context context, List<BadgeItem> badges) {
        this.badges = badges;
        this.context = context;
        // This must be set before the adapter is attached to a RecyclerView, because changing it
        // while observers are registered throws.
        setHasStableIds(true);
    }

    public BadgeViewHolder createBadgeViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.grid_badges_item, parent, false);
        return new BadgeViewHolder(view);
    }

    public void clear() {
        badges.clear();
        // A full data-change notice makes the RecyclerView drop every bound cell, since no
        // positions remain.
        notifyDataSetChanged();
    }

    public void bindViewHolder(BadgeViewHolder holder, int position) {

        final BadgeItem currentItem = badges.get(position);

        holder.nameView.setText(currentItem.getName());
        // The level is appended to a fixed prefix, so level 3 shows "Level 3".
        holder.levelView.setText("Level " + String.valueOf(currentItem.getLevel()));
        holder.infoView.setText(currentItem.getInfo());
        holder.lockedView.setText(String.valueOf(currentItem.getLocked()));
        holder.iconView.setTag(R.id.icon, currentItem.getIconUrl());
        // Only 1 and 0 change the overlay. Any other value leaves the visibility that a recycled
        // holder kept from its previous item.
        if (currentItem.getLocked() == 1) holder.lockedLayer.setVisibility(View.VISIBLE);
        else if (currentItem.getLocked() == 0) holder.lockedLayer.setVisibility(View.GONE);
        Integer resIdIcon = 0;
        try {
            // getIdentifier returns 0 when no drawable has that name; for example, "Nature" looks
            // up the drawable "nature". The catch also covers exceptions such as a null name,
            // which leaves the id at 0.
            resIdIcon = context.getResources().getIdentifier(currentItem.getName().toLowerCase(), "drawable", context.getPackageName());
        } catch (Exception e) {
            // no bundled drawable: the icon URL is used below
        }
        // A nonzero id loads the bundled drawable. Picasso's centerCrop needs the 100x100 resize,
        // and the placeholder color is shown if loading fails.
        if (resIdIcon != 0) {
            Picasso.get().load(context.getResources().getIdentifier(currentItem.getName().toLowerCase(), "drawable", context.getPackageName())).centerCrop().resize(100, 100).error(R.color.placeholder_color).into(holder.iconView);
        } else if (resIdIcon == 0) {
            Picasso.get().load(currentItem.getIconUrl()).centerCrop().resize(100, 100).error(R.color.placeholder_color).into(holder.iconView);
        } else {
            return;
        }
    }

    public class BadgeViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, infoView, lockedView, levelView;
        RelativeLayout lockedLayer;
        ImageView iconView;

        /**
         * Field initializers run after super(view), so itemView is already set when each holder
         * loads both fonts from assets.
         */
        Typeface boldTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/montserrat/Montserrat-Bold.otf");
        Typeface regularTypeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/montserrat/Montserrat-Regular.otf");

        BadgeViewHolder(View view) {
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

    @Override
    public int getItemCount() {
        return badges != null ? badges.size() : 0;
    }

    @Override
    public long getItemId(int item) {
        // The stable id is the item's hashCode, so a row keeps its id only as long as that
        // BadgeItem's hashCode stays the same.
        return badges.get(item).hashCode();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because onCreateViewHolder only creates BadgeViewHolder instances.
        bindViewHolder((BadgeViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createBadgeViewHolder(viewGroup, viewType);
    }
}
