/*
 * Lists Hashtag search results, picking a row style from the first character of each name. Names
 * starting with "#" get a generated square tile holding their first letter in a random color;
 * other names load their image URL through Picasso and show that URL as the subtitle. In both
 * cases the title is the name parsed as HTML. randomColor supplies the color resource for the
 * tiles.
 */
package app.feed.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Hashtag;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.mi.ra.kee.R;

import java.util.List;
import java.util.Random;

/**
 * Adapter for displaying lists of hashtags.
 */
public class SearchAdapter extends RecyclerView.Adapter<HashtagViewHolder> {

    private final LayoutInflater inflater;
    private List<Hashtag> items;
    /**
     * A single generator shared across binds, so a tile's color can change each time the row is
     * rebound.
     */
    private final Random random = new Random();
    private Context context;

    public SearchAdapter(Context context, List<Hashtag> aItems) {
        inflater = LayoutInflater.from(context);
        items = aItems;
        this.context = context;
    }

    /**
     * nextInt(11) gives a value from 0 to 10, and 0 falls through to the default color.
     */
    public int randomColor() {
        switch (random.nextInt(11)) {
            default:
                return R.color.light_blue;
            case 1:
                return R.color.green;
            case 2:
                return R.color.purple;
            case 3:
                return R.color.deep_orange;
            case 4:
                return R.color.indigo;
            case 5:
                return R.color.blue;
            case 6:
                return R.color.red;
            case 7:
                return R.color.cyan;
            case 8:
                return R.color.pink;
            case 9:
                return R.color.orange;
            case 10:
                return R.color.deep_purple;
        }
    }

    @Override
    public void onBindViewHolder(HashtagViewHolder holder, final int position) {
        Hashtag item = items.get(position);

        // An empty name makes substring throw here.
        if (item.getName().substring(0, 1).equals("#")) {
            com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
            builder.height(200);
            builder.width(200);
            // For example, "#summer" becomes a 200x200 tile with the letter "S"; only the first
            // "#"-stripped character is used.
            com.amulyakhare.textdrawable.TextDrawable ic = builder.endConfig().buildRect(item.getName().replace("#", "").substring(0, 1).toUpperCase(), context.getResources().getColor(randomColor()));
            // Cancels any earlier image load on this recycled view so it can't overwrite the tile
            // when it finishes.
            Picasso.get().cancelRequest(holder.iconView);
            holder.iconView.setImageDrawable(ic);
            holder.subtitleView.setText("hashtag");
        } else {

            context.getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size_history);
            RequestCreator requestCreator = Picasso
                    .get()
                    .load(item.getImageUrl());
            // The placeholder shows while loading and again on error; fit waits for the view's
            // measured size before scaling, and centerCrop fills it.
            requestCreator.placeholder(R.mipmap.placeholder);
            requestCreator.error(R.mipmap.placeholder);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.into(holder.iconView);

            holder.subtitleView.setText(item.getImageUrl());
        }
        holder.titleView.setText(Html.fromHtml(item.getName()));
    }

    @Override
    public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_search, parent, false);
        return new HashtagViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The list has no null check, unlike the other adapters, so it must be non-null.
        return items.size();
    }


}
