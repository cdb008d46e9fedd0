/*
 * Shows template previews in a RecyclerView. onCreateViewHolder inflates item_template into a
 * TemplateViewHolder holding the preview image and the title text. bindTemplate copies an item's
 * text, colors and font onto that holder each time a row is bound.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.model.Stats;

import java.io.IOException;
import java.util.List;

/**
 * Each Stats item styles one template preview: textBgColor is the title background,
 * backgroundColor the preview background, and textFont a font asset path.
 */
public class TemplateAdapter extends RecyclerView.Adapter {

    private List<Stats> items;
    private Context context;

    public TemplateAdapter(Context context, List<Stats> items) {
        this.items = items;
        this.context = context;
    }

    public TemplateViewHolder createTemplateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template, parent, false);
        TemplateViewHolder viewHolder = new TemplateViewHolder(view);
        return viewHolder;
    }

    public static class TemplateViewHolder extends RecyclerView.ViewHolder {

        ImageView templateView;
        TextView titleView;

        TemplateViewHolder(View itemView) {
            super(itemView);
            templateView = (ImageView) itemView.findViewById(R.id.template_view);
            titleView = (TextView) itemView.findViewById(R.id.title_template);
        }
    }

    /**
     * Opening and closing the asset only tests that the path exists; an IOException, such as for a
     * missing file, switches to the Raleway Regular asset. Typeface.createFromAsset then runs on
     * every call, so each bind builds a new Typeface.
     */
    public void applyFont(final Context context, final String font, final TextView my_Text)
    {
        String fontToLoad;
        try {
            context.getAssets().open(font).close();
            fontToLoad = font;
        } catch (IOException e) {
            fontToLoad = "fonts/Raleway/Raleway-Regular.ttf";
        }
        final Typeface tf = Typeface.createFromAsset(context.getAssets(), fontToLoad);
        my_Text.setTypeface(tf);
    }

    /**
     * All five style values are set on every bind, so a recycled holder shows none of an earlier
     * item's styling.
     */
    public void bindTemplate(TemplateViewHolder holder, int position) {
        holder.titleView.setTextColor(items.get(position).getTextColor());
        holder.titleView.setText(items.get(position).getText());
        holder.titleView.setBackgroundColor(items.get(position).getTextBgColor());
        applyFont(context, items.get(position).getTextFont(), holder.titleView);
        holder.templateView.setBackgroundColor(items.get(position).getBackgroundColor());
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty one.
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTemplate((TemplateViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTemplateViewHolder(parent, viewType);
    }
}
