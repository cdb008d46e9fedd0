/*
 * Shows Badge entries as template previews, with each Badge carrying styling: width is the title's
 * text color, index its background color, iconPath its text, label a font asset path, and height
 * the preview's background color. The list is used as passed and is not modified here.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Badge;
import io.mi.ra.kee.R;

import java.io.IOException;
import java.util.List;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {
    private List<Badge> items;
    private Context context;

    public TemplateAdapter(Context context, List<Badge> usersList) {
        this.items = usersList;
        this.context = context;
    }

    /**
     * Tests the path by opening and closing the asset, and uses the bundled Raleway font if that
     * throws IOException. The Typeface is created anew on each call.
     */
    public void loadFont(Context mContext, String fontPath, TextView text) {
        try {
            mContext.getAssets().open(fontPath)
                    .close();
        } catch (IOException e) {
            // Not an asset: fall back to the default font
            fontPath = "fonts/Raleway/Raleway-Regular.ttf";
        }
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), fontPath);
        text.setTypeface(typeface);
    }

    @Override
    public void onBindViewHolder(final TemplateViewHolder holder, int i) {
        // getWidth and getIndex are passed as packed ARGB colors, so 0xFF000000 gives black text.
        holder.titleText.setTextColor(items.get(i).getWidth());
        holder.titleText.setText(items.get(i).getIconPath());
        holder.titleText.setBackgroundColor(items.get(i).getIndex());
        // An unknown label falls back to Raleway instead of failing in createFromAsset.
        loadFont(context, items.get(i).getLabel(), holder.titleText);
        holder.templateView.setBackgroundColor(items.get(i).getHeight());

    }

    @Override
    public TemplateAdapter.TemplateViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView;

        itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_template, viewGroup, false);

        return new TemplateViewHolder(itemView);
    }


    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class TemplateViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView templateView;

        TemplateViewHolder(View itemView) {
            super(itemView);
            templateView = (ImageView) itemView.findViewById(R.id.template_view);
            titleText = (TextView) itemView.findViewById(R.id.title_template);

        }
    }
}
