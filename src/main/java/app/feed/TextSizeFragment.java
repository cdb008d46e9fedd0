/*
 * Builds a picker of fourteen rounded tiles labelled H1 to H14, each drawn as a TextDrawable in
 * the same Raleway font. Each tile's tap hands one fixed text size to the hosting
 * NewPostPublishEditActivity through setTextSize. The label drawn on a tile shrinks from H1 to
 * H14, so the row previews the order of sizes, while the number actually sent is a separate,
 * smaller value. All wiring happens once in onCreateView, and the fragment keeps only the tile
 * views and the loaded typeface. Every click handler casts the activity to
 * NewPostPublishEditActivity, so the fragment must be hosted by it.
 */
package app.feed;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;

import static com.amulyakhare.textdrawable.TextDrawable.builder;

public class TextSizeFragment extends Fragment {

    /**
     * Tile views ordered from largest to smallest text size; the number in each field name matches
     * its label and its view id, h1 to h14.
     */
    ImageView headingImage1,headingImage2,headingImage3,headingImage4,headingImage5,headingImage6,headingImage7,headingImage8,headingImage9,headingImage10,headingImage11,headingImage12,headingImage13,headingImage14;
    /**
     * Loaded once in onCreateView and shared by all fourteen tile builders, so the font asset is
     * read a single time per view creation.
     */
    Typeface typeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.text_size_fragment, container, false);
        // Reaching the assets needs an attached activity, which holds during onCreateView; the
        // font path must exist under the app's assets.
        typeface=Typeface.createFromAsset(getActivity().getAssets(),"fonts/Raleway/Raleway-Regular.ttf");

        headingImage1=(ImageView)rootView.findViewById(R.id.h1);

        // Each tile gets its own config builder from the statically imported builder(), so the
        // font size, typeface and black text colour set here affect only this tile's drawable.
        IConfigBuilder build = builder().beginConfig();
        build.fontSize(70);
        build.useFont(typeface);
        build.textColor(Color.BLACK);
        // The round-rect background uses the light_divider colour and a corner radius of 5 for
        // every tile; only the label text and its font size vary between tiles.
        TextDrawable drawable = build.
                endConfig().buildRoundRect("H1",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage1.setImageDrawable(drawable);
        // Tapping H1, the largest preview at 70, sends 38, the largest size this picker offers;
        // every later tile repeats this pattern with smaller numbers.
        headingImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(38);
            }
        });

        // H2 previews at 65 and sends 34. Previews step down by 5 through H5, while the sent size
        // drops by 4 here and then by 2 per tile.
        headingImage2=(ImageView)rootView.findViewById(R.id.h2);
        IConfigBuilder build2 = builder().beginConfig();
        build2.fontSize(65);
        build2.useFont(typeface);
        build2.textColor(Color.BLACK);
        TextDrawable drawable2 = build2.
                endConfig().buildRoundRect("H2",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage2.setImageDrawable(drawable2);
        headingImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(34);
            }
        });


        // H3 previews at 60 and sends 32.
        headingImage3=(ImageView)rootView.findViewById(R.id.h3);
        IConfigBuilder build3 = builder().beginConfig();
        build3.fontSize(60);
        build3.useFont(typeface);
        build3.textColor(Color.BLACK);
        TextDrawable drawable3 = build3.
                endConfig().buildRoundRect("H3",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage3.setImageDrawable(drawable3);
        headingImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(32);
            }
        });



        // H4 previews at 55 and sends 30.
        headingImage4=(ImageView)rootView.findViewById(R.id.h4);
        IConfigBuilder build4 = builder().beginConfig();
        build4.fontSize(55);
        build4.useFont(typeface);
        build4.textColor(Color.BLACK);
        TextDrawable drawable4 = build4.
                endConfig().buildRoundRect("H4",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage4.setImageDrawable(drawable4);
        headingImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(30);
            }
        });


        // H5 previews at 50 and sends 28; this is the last 5-step in the preview, and from H6 on
        // the preview shrinks by 2 per tile.
        headingImage5=(ImageView)rootView.findViewById(R.id.h5);
        IConfigBuilder build5 = builder().beginConfig();
        build5.fontSize(50);
        build5.useFont(typeface);
        build5.textColor(Color.BLACK);
        TextDrawable drawable5 = build5.
                endConfig().buildRoundRect("H5",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage5.setImageDrawable(drawable5);
        headingImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(28);
            }
        });


        // H6 previews at 48 and sends 26. From H5 through H12 the preview stays exactly 22 above
        // the sent size, so both scales fall in step.
        headingImage6=(ImageView)rootView.findViewById(R.id.h6);
        IConfigBuilder build6 = builder().beginConfig();
        build6.fontSize(48);
        build6.useFont(typeface);
        build6.textColor(Color.BLACK);
        TextDrawable drawable6 = build6.
                endConfig().buildRoundRect("H6",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage6.setImageDrawable(drawable6);
        headingImage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(26);
            }
        });


        // H7 previews at 46 and sends 24 (46 − 24 = 22).
        headingImage7=(ImageView)rootView.findViewById(R.id.h7);
        IConfigBuilder build7 = builder().beginConfig();
        build7.fontSize(46);
        build7.useFont(typeface);
        build7.textColor(Color.BLACK);
        TextDrawable drawable7 = build7.
                endConfig().buildRoundRect("H7",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage7.setImageDrawable(drawable7);
        headingImage7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(24);
            }
        });


        // H8 previews at 44 and sends 22.
        headingImage8=(ImageView)rootView.findViewById(R.id.h8);
        IConfigBuilder build8 = builder().beginConfig();
        build8.fontSize(44);
        build8.useFont(typeface);
        build8.textColor(Color.BLACK);
        TextDrawable drawable8 = build8.
                endConfig().buildRoundRect("H8",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage8.setImageDrawable(drawable8);
        headingImage8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(22);
            }
        });


        // H9 previews at 42 and sends 20.
        headingImage9=(ImageView)rootView.findViewById(R.id.h9);
        IConfigBuilder build9 = builder().beginConfig();
        build9.fontSize(42);
        build9.useFont(typeface);
        build9.textColor(Color.BLACK);
        TextDrawable drawable9 = build9.
                endConfig().buildRoundRect("H9",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage9.setImageDrawable(drawable9);
        headingImage9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(20);
            }
        });


        // H10 previews at 40 and sends 18; the two-digit label is drawn in the same way as the
        // single-digit ones.
        headingImage10=(ImageView)rootView.findViewById(R.id.h10);
        IConfigBuilder build10 = builder().beginConfig();
        build10.fontSize(40);
        build10.useFont(typeface);
        build10.textColor(Color.BLACK);
        TextDrawable drawable10 = build10.
                endConfig().buildRoundRect("H10",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage10.setImageDrawable(drawable10);
        headingImage10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(18);
            }
        });


        // H11 previews at 38 and sends 16. Its preview size equals the number H1 sends, which
        // shows the preview and the sent value are separate scales.
        headingImage11=(ImageView)rootView.findViewById(R.id.h11);
        IConfigBuilder build11 = builder().beginConfig();
        build11.fontSize(38);
        build11.useFont(typeface);
        build11.textColor(Color.BLACK);
        TextDrawable drawable11 = build11.
                endConfig().buildRoundRect("H11",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage11.setImageDrawable(drawable11);
        headingImage11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(16);
            }
        });


        // H12 previews at 36 and sends 14, the last tile with the 22 gap.
        headingImage12=(ImageView)rootView.findViewById(R.id.h12);
        IConfigBuilder build12 = builder().beginConfig();
        build12.fontSize(36);
        build12.useFont(typeface);
        build12.textColor(Color.BLACK);
        TextDrawable drawable12 = build12.
                endConfig().buildRoundRect("H12",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage12.setImageDrawable(drawable12);
        headingImage12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(14);
            }
        });


        // H13 previews at 34 and sends 13: the sent size now drops by only 1, so the gap narrows
        // to 21.
        headingImage13=(ImageView)rootView.findViewById(R.id.h13);
        IConfigBuilder build13 = builder().beginConfig();
        build13.fontSize(34);
        build13.useFont(typeface);
        build13.textColor(Color.BLACK);
        TextDrawable drawable13 = build13.
                endConfig().buildRoundRect("H13",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage13.setImageDrawable(drawable13);
        headingImage13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(13);
            }
        });


        // H14 previews at 32 and sends 12, the smallest size this picker can set; its gap is 20.
        headingImage14=(ImageView)rootView.findViewById(R.id.h14);
        IConfigBuilder build14 = builder().beginConfig();
        build14.fontSize(32);
        build14.useFont(typeface);
        build14.textColor(Color.BLACK);
        TextDrawable drawable14 = build14.
                endConfig().buildRoundRect("H14",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage14.setImageDrawable(drawable14);
        headingImage14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(12);
            }
        });


        // Returned with all fourteen listeners attached; the fragment records nothing about which
        // tile was tapped, so the chosen size exists only in the setTextSize call to the activity.
        return rootView;
    }
}
