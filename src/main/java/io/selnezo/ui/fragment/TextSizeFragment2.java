/*
 * Builds a picker of fourteen heading tiles, H1 to H14, and reports the chosen text size to the
 * host activity when a tile is tapped. onCreateView inflates the layout and loads one bold font.
 * For each tile it then draws the label as a rounded-rectangle image with that font, black text
 * and the light_divider colour, and attaches a click listener. Both the drawn label size and the
 * size passed to setTextSizes fall from H1 to H14. The only state is the view fields and the font,
 * and all of them are set during onCreateView.
 */
package io.selnezo.ui.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewEntryPublishActivity;

/**
 * The fragment reads no arguments or saved state, so every onCreateView call rebuilds all fourteen
 * tiles the same way.
 */
public class TextSizeFragment2 extends Fragment {

    /**
     * Each field is taken from the ids h1 to h14 in order. If the layout lacked one of those ids,
     * findViewById would return null and the next setImageDrawable call would throw
     * NullPointerException.
     */
    ImageView heading1, heading2, heading3, heading4, heading5, heading6, heading7, heading8, heading9, heading10, heading11, heading12, heading13, heading14;
    /**
     * One Typeface instance is shared by all fourteen drawables, so the asset is read once per
     * view creation and not once per tile.
     */
    Typeface typeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself; passing true would add it twice.
        View view = inflater.inflate(R.layout.text_size_fragment, container, false);
        // getActivity() must be non-null here, which holds while the fragment's view is being
        // created. createFromAsset throws if the font path is not present in the app's assets.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto/Roboto-Bold.ttf");


        // Every tile follows the same four steps: find the view, configure a fresh builder, build
        // the rounded drawable, and attach a listener that reports one fixed size.
        heading1 = view.findViewById(R.id.h1);
        // Each tile gets its own builder, so the fontSize set here affects only this tile's
        // drawable.
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder1 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder1.fontSize(70);
        builder1.useFont(typeface);
        builder1.textColor(Color.BLACK);
        // The label text is drawn at fontSize 70 over a rounded rectangle in light_divider with
        // corner radius 5. The same colour and radius are used for all fourteen tiles.
        com.amulyakhare.textdrawable.TextDrawable textDrawable1 = builder1.endConfig().buildRoundRect("H1", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading1.setImageDrawable(textDrawable1);
        // Tapping H1 reports 38, the largest size in the set. getActivity() is read when the tap
        // happens, not when the listener is created.
        heading1.setOnClickListener(new View.OnClickListener() {
            // setTextSizes here is the host activity's method, not a View method. The click only
            // works while the fragment is attached to a NewEntryPublishActivity. Any other host
            // throws ClassCastException at the cast, and a detached fragment leaves getActivity()
            // null.
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(38);
            }
        });
        // H2 repeats the H1 steps with drawable font 65 and reported size 34. From here each tile
        // lowers both numbers.
        heading2 = view.findViewById(R.id.h2);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder2 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder2.fontSize(65);
        builder2.useFont(typeface);
        builder2.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable2 = builder2.endConfig().buildRoundRect("H2", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading2.setImageDrawable(textDrawable2);
        // This listener has the same host requirement as H1's and sends 34.
        heading2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(34);
            }
        });


        // For H3 the drawn label is 60 and the reported size 32. Both fall again for H4: 55 and
        // 30.
        heading3 = view.findViewById(R.id.h3);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder3 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder3.fontSize(60);
        builder3.useFont(typeface);
        builder3.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable3 = builder3.endConfig().buildRoundRect("H3", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading3.setImageDrawable(textDrawable3);
        heading3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(32);
            }
        });
        heading4 = view.findViewById(R.id.h4);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder4 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder4.fontSize(55);
        builder4.useFont(typeface);
        builder4.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable4 = builder4.endConfig().buildRoundRect("H4", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading4.setImageDrawable(textDrawable4);
        heading4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(30);
            }
        });

        // From H5 the drawable font drops by 2 per tile instead of 5: 50, 48, 46 and so on, down
        // to 32 at H14.
        heading5 = view.findViewById(R.id.h5);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder5 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder5.fontSize(50);
        builder5.useFont(typeface);
        builder5.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable5 = builder5.endConfig().buildRoundRect("H5", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading5.setImageDrawable(textDrawable5);
        // H5 reports 28. The reported sizes keep falling by 2 per tile: 26, 24, 22, 20, 18, 16, 14
        // through H12.
        heading5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(28);
            }
        });
        heading6 = view.findViewById(R.id.h6);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder6 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder6.fontSize(48);
        builder6.useFont(typeface);
        builder6.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable6 = builder6.endConfig().buildRoundRect("H6", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading6.setImageDrawable(textDrawable6);
        heading6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(26);
            }
        });
        heading7 = view.findViewById(R.id.h7);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder7 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder7.fontSize(46);
        builder7.useFont(typeface);
        builder7.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable7 = builder7.endConfig().buildRoundRect("H7", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading7.setImageDrawable(textDrawable7);
        heading7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(24);
            }
        });
        heading8 = view.findViewById(R.id.h8);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder8 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder8.fontSize(44);
        builder8.useFont(typeface);
        builder8.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable8 = builder8.endConfig().buildRoundRect("H8", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading8.setImageDrawable(textDrawable8);
        heading8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(22);
            }
        });
        heading9 = view.findViewById(R.id.h9);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder9 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder9.fontSize(42);
        builder9.useFont(typeface);
        builder9.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable9 = builder9.endConfig().buildRoundRect("H9", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading9.setImageDrawable(textDrawable9);
        heading9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(20);
            }
        });
        // H10 to H14 draw a three-character label where earlier tiles drew two, while their font
        // keeps shrinking: 40, 38, 36, 34, 32.
        heading10 = view.findViewById(R.id.h10);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder10 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder10.fontSize(40);
        builder10.useFont(typeface);
        builder10.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable10 = builder10.endConfig().buildRoundRect("H10", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading10.setImageDrawable(textDrawable10);
        heading10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(18);
            }
        });
        heading11 = view.findViewById(R.id.h11);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder11 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder11.fontSize(38);
        builder11.useFont(typeface);
        builder11.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable11 = builder11.endConfig().buildRoundRect("H11", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading11.setImageDrawable(textDrawable11);
        heading11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(16);
            }
        });
        heading12 = view.findViewById(R.id.h12);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder12 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder12.fontSize(36);
        builder12.useFont(typeface);
        builder12.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable12 = builder12.endConfig().buildRoundRect("H12", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading12.setImageDrawable(textDrawable12);
        heading12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(14);
            }
        });
        // H13 and H14 lower the reported size by 1 (13, then 12) instead of 2. So label size and
        // reported size are not in a fixed ratio: H1 is 70 against 38, about 1.84, while H14 is 32
        // against 12, about 2.67.
        heading13 = view.findViewById(R.id.h13);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder13 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder13.fontSize(34);
        builder13.useFont(typeface);
        builder13.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable13 = builder13.endConfig().buildRoundRect("H13", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading13.setImageDrawable(textDrawable13);
        heading13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(13);
            }
        });
        heading14 = view.findViewById(R.id.h14);
        com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder14 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
        builder14.fontSize(32);
        builder14.useFont(typeface);
        builder14.textColor(Color.BLACK);
        com.amulyakhare.textdrawable.TextDrawable textDrawable14 = builder14.endConfig().buildRoundRect("H14", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading14.setImageDrawable(textDrawable14);
        // H14's listener sends 12, the smallest size offered. Like all the others, it only works
        // while the host is a NewEntryPublishActivity.
        heading14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSizes(12);
            }
        });


        // The returned view holds all fourteen tiles with drawables and listeners already set;
        // nothing else is prepared later in the fragment's life.
        return view;
    }


}
