/*
 * Builds a column of fourteen heading tiles, H1 to H14, each an image of its label drawn in bold
 * Roboto on a grey rounded rectangle, and sends a fixed text size to NewPostPublishEditActivity
 * when a tile is tapped. Two separate number sequences are involved: the preview font size falls
 * from 70 to 32, while the size sent to setTextSize falls from 38 to 12. Nothing is kept between
 * taps, since the host holds the chosen size. Every handler casts getActivity(), so the fragment
 * must be attached to that activity.
 */
package io.selnezo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;

public class TextSizeEditFragment extends Fragment{
    Typeface typeface;
    ImageView heading1View;
    ImageView heading2View;
    ImageView heading3View;
    ImageView heading4View;
    ImageView heading5View;
    ImageView heading6View;
    ImageView heading7View;
    ImageView heading8View;
    ImageView heading9View;
    ImageView heading10View;
    ImageView heading11View;
    ImageView heading12View;
    ImageView heading13View;
    ImageView heading14View;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // text_size_fragment must hold ImageViews with ids h1 through h14; TextSizeFragment
        // inflates the same layout.
        View rootView = inflater.inflate(R.layout.text_size_fragment,container,false);
        // Loaded once per view creation and shared by all fourteen drawables; the font has to
        // exist at this path under the app's assets.
        typeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto/Roboto-Bold.ttf");

        heading1View = (ImageView)rootView.findViewById(R.id.h1);
        // fontSize(70) only affects the drawn label, not the size applied on tap; the final 5 is
        // the corner radius passed to buildRoundRect, and grey is read from resources for each
        // tile.
        com.amulyakhare.textdrawable.TextDrawable TextDrawable1 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(70).useFont(typeface).endConfig().buildRoundRect("H1", getActivity().getResources().getColor(R.color.grey),5);
        heading1View.setImageDrawable(TextDrawable1);
        // H1 is the largest choice: a tap sends 38, which is 4 above H2's 34 and the only step of
        // 4 in the sent sizes.
        heading1View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(38);
            }
        });

        heading2View = (ImageView)rootView.findViewById(R.id.h2);
        // Preview sizes fall by 5 from H1 to H5 (70, 65, 60, 55, 50) and then by 2 from H6 on.
        com.amulyakhare.textdrawable.TextDrawable TextDrawable2 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(65).useFont(typeface).endConfig().buildRoundRect("H2", getActivity().getResources().getColor(R.color.grey),5);
        heading2View.setImageDrawable(TextDrawable2);
        // H2 sends 34; from here down to H12, each tile sends 2 less than the tile above.
        heading2View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(34);
            }
        });

        heading3View = (ImageView)rootView.findViewById(R.id.h3);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable3 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(60).useFont(typeface).endConfig().buildRoundRect("H3", getActivity().getResources().getColor(R.color.grey),5);
        heading3View.setImageDrawable(TextDrawable3);
        // H3 is drawn at 60 and sends 32.
        heading3View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(32);
            }
        });

        heading4View = (ImageView)rootView.findViewById(R.id.h4);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable4 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(55).useFont(typeface).endConfig().buildRoundRect("H4", getActivity().getResources().getColor(R.color.grey),5);
        heading4View.setImageDrawable(TextDrawable4);
        // H4 is drawn at 55 and sends 30.
        heading4View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(30);
            }
        });

        heading5View = (ImageView)rootView.findViewById(R.id.h5);
        // H5 ends the 5-step run of preview sizes at 50; H6 below is drawn at 48, a drop of only
        // 2.
        com.amulyakhare.textdrawable.TextDrawable TextDrawable5 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(50).useFont(typeface).endConfig().buildRoundRect("H5", getActivity().getResources().getColor(R.color.grey),5);
        heading5View.setImageDrawable(TextDrawable5);
        // H5 sends 28, so preview and sent sizes are not proportional: 50 against 28 here, 70
        // against 38 for H1.
        heading5View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(28);
            }
        });

        heading6View = (ImageView)rootView.findViewById(R.id.h6);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable6 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(48).useFont(typeface).endConfig().buildRoundRect("H6", getActivity().getResources().getColor(R.color.grey),5);
        heading6View.setImageDrawable(TextDrawable6);
        // H6 is drawn at 48 and sends 26.
        heading6View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(26);
            }
        });

        heading7View = (ImageView)rootView.findViewById(R.id.h7);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable7 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(46).useFont(typeface).endConfig().buildRoundRect("H7", getActivity().getResources().getColor(R.color.grey),5);
        heading7View.setImageDrawable(TextDrawable7);
        // H7 is drawn at 46 and sends 24.
        heading7View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(24);
            }
        });

        heading8View = (ImageView)rootView.findViewById(R.id.h8);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable8 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(44).useFont(typeface).endConfig().buildRoundRect("H8", getActivity().getResources().getColor(R.color.grey),5);
        heading8View.setImageDrawable(TextDrawable8);
        // H8 is drawn at 44 and sends 22.
        heading8View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(22);
            }
        });

        heading9View = (ImageView)rootView.findViewById(R.id.h9);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable9 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(42).useFont(typeface).endConfig().buildRoundRect("H9", getActivity().getResources().getColor(R.color.grey),5);
        heading9View.setImageDrawable(TextDrawable9);
        // H9 is drawn at 42 and sends 20.
        heading9View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(20);
            }
        });

        heading10View = (ImageView)rootView.findViewById(R.id.h10);
        // H10 is drawn at 40 although its label has three characters instead of two.
        com.amulyakhare.textdrawable.TextDrawable TextDrawable10 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(40).useFont(typeface).endConfig().buildRoundRect("H10", getActivity().getResources().getColor(R.color.grey),5);
        heading10View.setImageDrawable(TextDrawable10);
        // H10 sends 18.
        heading10View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(18);
            }
        });

        heading11View = (ImageView)rootView.findViewById(R.id.h11);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable11 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(38).useFont(typeface).endConfig().buildRoundRect("H11", getActivity().getResources().getColor(R.color.grey),5);
        heading11View.setImageDrawable(TextDrawable11);
        // H11 is drawn at 38 and sends 16.
        heading11View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(16);
            }
        });

        heading12View = (ImageView)rootView.findViewById(R.id.h12);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable12 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(36).useFont(typeface).endConfig().buildRoundRect("H12", getActivity().getResources().getColor(R.color.grey),5);
        heading12View.setImageDrawable(TextDrawable12);
        // H12 sends 14, the last step of 2 in the sent sizes.
        heading12View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(14);
            }
        });
        heading13View = (ImageView)rootView.findViewById(R.id.h13);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable13 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(34).useFont(typeface).endConfig().buildRoundRect("H13", getActivity().getResources().getColor(R.color.grey),5);
        heading13View.setImageDrawable(TextDrawable13);
        // H13 sends 13, one below H12; from here the sent sizes step by 1.
        heading13View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(13);
            }
        });

        heading14View = (ImageView)rootView.findViewById(R.id.h14);
        com.amulyakhare.textdrawable.TextDrawable TextDrawable14 = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig().fontSize(32).useFont(typeface).endConfig().buildRoundRect("H14", getActivity().getResources().getColor(R.color.grey),5);
        heading14View.setImageDrawable(TextDrawable14);
        // H14 is the smallest choice, drawn at 32 and sending 12; tapping it after H1 moves the
        // host's size from 38 to 12 in a single call.
        heading14View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(12);
            }
        });

        // inflate used attachToRoot false, so the fragment framework adds this returned view to
        // the container.
        return rootView;
    }

}
