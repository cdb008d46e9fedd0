/*
 * Lists fonts for selection, each row showing the font's label and a rounded tile with the label's
 * first letter drawn in that font. Paths and labels are parallel arrays matched by index, and each
 * bind checks whether the font asset opens, falling back to a default font when it does not. The
 * path actually used is stored as the image's tag.
 */
package io.mi.ra.kee.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.mi.ra.kee.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
    /**
     * Paths and labels are fixed-size lists backed by the arrays and matched by index; labels must
     * be at least as long as paths or onBindViewHolder throws.
     */
    private List<String> fontPaths;
    private List<String> fontLabels;
    private Context context;

    public FontAdapter(Context context, String fontPaths[], String fontLabels[]) {
        this.fontPaths = Arrays.asList(fontPaths);
        this.fontLabels = Arrays.asList(fontLabels);
        this.context = context;
    }

    /**
     * Opening and closing the asset only tests that it exists. The tag set on the image is the
     * font actually used, so a missing path leaves the default path in the tag, replacing the one
     * set in onBindViewHolder.
     */
    public void loadFontPreview(Context context, String fontPath, ImageView imageView, String name) {
        String mFontPath = "fonts/Raleway/Raleway-Regular.ttf";

        try {
            context.getAssets().open(fontPath).close();
            mFontPath = fontPath;
        } catch (IOException e) {
            // missing asset: keep the default font
        }
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder.useFont(Typeface.createFromAsset(this.context.getAssets(), mFontPath));
        builder.textColor(Color.BLACK);

        // The label must be non-empty; an empty name throws in substring.
        String previewLetter = name.substring(0, 1);
        // The letter is drawn in black on the light divider color with a corner radius of 9.
        com.amulyakhare.textdrawable.TextDrawable previewDrawable = builder.endConfig().buildRoundRect(previewLetter,this.context.getResources().getColor(R.color.light_divider), 9);

        imageView.setTag(mFontPath);
        imageView.setImageDrawable(previewDrawable);
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        String fontPath = fontPaths.get(position);
        String fontName = fontLabels.get(position);

        // This tag is final only when the font asset exists; otherwise loadFontPreview overwrites
        // it with the default path.
        holder.fontImage.setTag(fontPath);
        holder.fontName.setText(fontName);

        loadFontPreview(context, fontPath, holder.fontImage, fontName);
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_font_type, parent, false);
        return new FontViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows; the lists are built in the constructor, so this only guards
        // against them being reset.
        return fontPaths != null ? fontPaths.size() : 0;
    }


    /**
     * Static holder that finds the preview image and label once per inflated row.
     */
    public static class FontViewHolder extends RecyclerView.ViewHolder {
        TextView fontName;
        ImageView fontImage;

        FontViewHolder(View itemView) {
            super(itemView);
            fontImage = (ImageView) itemView.findViewById(R.id.typeFace);
            fontName = (TextView) itemView.findViewById(R.id.typeText);
        }
    }
}
