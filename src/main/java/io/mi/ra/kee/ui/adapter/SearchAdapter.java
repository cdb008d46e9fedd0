/*
 * Shows search results that are either hashtags or users, told apart by whether the item's name
 * starts with "#". Hashtags get a square letter tile in a randomly picked color and the subtitle
 * "hashtag". Other items load an image from getValue() through Picasso and show that same value as
 * the subtitle. The inflater is built once from the constructor's context and reused for every
 * row.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.Hashtag;

import java.util.List;
import java.util.Random;

public class SearchAdapter extends RecyclerView.Adapter {

    private List<Hashtag> items;
    private final LayoutInflater inflater;
    private final Random random = new Random();
    private Context context;
    private int avatarSize;

    public SearchAdapter(Context context, List<Hashtag> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    /**
     * nextInt(11) yields 0 to 10, one case each, so all eleven colors are equally likely; the
     * default label only shares case 0's color. The method returns a color resource id, which
     * bindSearchItem resolves with getColor. Because a new color is drawn on every bind, a
     * hashtag's tile can change color when its row is rebound.
     */
    public int randomColor() {
        switch (random.nextInt(11)) {
            default:
            case 0:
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

    public SearchViewHolder createSearchViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_search, parent, false);
        SearchViewHolder viewHolder = new SearchViewHolder(view);
        return viewHolder;
    }

    public void bindSearchItem(SearchViewHolder holder, int position) {
        Hashtag item = items.get(position);
        // The name must be non-empty for substring(0,1). The tile letter is taken after every "#"
        // is removed, so the name also needs at least one other character; for "#android" the tile
        // shows "A".
        if (item.getName().substring(0,1).equals("#")) {
            com.amulyakhare.textdrawable.TextDrawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder()
                    .beginConfig()
                    .width(200)
                    .height(200)
                    .endConfig()
                    .buildRect(item.getName().replace("#","").substring(0,1).toUpperCase(), context.getResources().getColor(randomColor()));
            // Cancels any Picasso load still pending for this recycled ImageView, which would
            // otherwise replace the tile when it finished.
            com.squareup.picasso.Picasso.get().cancelRequest(holder.photoView);
            holder.photoView.setImageDrawable(drawable);
            holder.userIdView.setText("hashtag");
        }else {
            avatarSize = context.getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size_history);
            com.squareup.picasso.Picasso.get()
                    .load(item.getValue())
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder)
                    .fit()
                    .centerCrop()
                    .into(holder.photoView);
            holder.userIdView.setText(item.getValue());
        }
        holder.usernameView.setText(Html.fromHtml(item.getName()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSearchItem((SearchViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       return createSearchViewHolder(parent, viewType);
    }
}
