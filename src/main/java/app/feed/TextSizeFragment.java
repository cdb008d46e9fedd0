package app.feed;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import g.a.a.a;
import g.a.a.a.d_2;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;

import static g.a.a.a.a;

/**
 * Shows fourteen heading tiles, H1 to H14; tapping a tile sends a fixed text size to the hosting
 * NewPostPublishEditActivity.
 */
public class TextSizeFragment extends Fragment {

    ImageView headingImage1,headingImage2,headingImage3,headingImage4,headingImage5,headingImage6,headingImage7,headingImage8,headingImage9,headingImage10,headingImage11,headingImage12,headingImage13,headingImage14;
    Typeface typeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.text_size_fragment, container, false);
        // Loaded once here and shared by all fourteen tile builders below, rather than read from
        // assets for each tile.
        typeface=Typeface.createFromAsset(getActivity().getAssets(),"fonts/Raleway/Raleway-Regular.ttf");

        // Ids h1 to h14 must exist in text_size_fragment; if one is missing, findViewById returns
        // null and the setImageDrawable call below throws.
        headingImage1=(ImageView)rootView.findViewById(R.id.h1);

        // Each tile gets its own fresh builder with the same typeface, colour and label pattern,
        // so tiles differ only in their number and label.
        d_2 build = a().f();
        build.g(70);
        build.j(typeface);
        build.i(Color.BLACK);
        a drawable = build.
                b().d("H1",getActivity().getResources().getColor(R.color.light_divider),5);
        // The drawable only draws the label. The size applied on click is a separate literal in
        // the listener, so changing one does not change the other.
        headingImage1.setImageDrawable(drawable);
        // The cast means this fragment only works inside NewPostPublishEditActivity; any other
        // host throws ClassCastException on the first tap.
        headingImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(38);
            }
        });

        headingImage2=(ImageView)rootView.findViewById(R.id.h2);
        d_2 build2 = a().f();
        build2.g(65);
        build2.j(typeface);
        build2.i(Color.BLACK);
        a drawable2 = build2.
                b().d("H2",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage2.setImageDrawable(drawable2);
        // Click sizes fall from tile to tile: 38, 34, 32, 30, 28, 26, 24, 22, 20, 18, 16, 14, 13,
        // 12. Keep the labels in the same order when adding or removing a row.
        headingImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(34);
            }
        });


        headingImage3=(ImageView)rootView.findViewById(R.id.h3);
        d_2 build3 = a().f();
        build3.g(60);
        build3.j(typeface);
        build3.i(Color.BLACK);
        a drawable3 = build3.
                b().d("H3",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage3.setImageDrawable(drawable3);
        headingImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(32);
            }
        });



        headingImage4=(ImageView)rootView.findViewById(R.id.h4);
        d_2 build4 = a().f();
        build4.g(55);
        build4.j(typeface);
        build4.i(Color.BLACK);
        a drawable4 = build4.
                b().d("H4",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage4.setImageDrawable(drawable4);
        headingImage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(30);
            }
        });


        headingImage5=(ImageView)rootView.findViewById(R.id.h5);
        d_2 build5 = a().f();
        build5.g(50);
        build5.j(typeface);
        build5.i(Color.BLACK);
        a drawable5 = build5.
                b().d("H5",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage5.setImageDrawable(drawable5);
        headingImage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(28);
            }
        });


        headingImage6=(ImageView)rootView.findViewById(R.id.h6);
        d_2 build6 = a().f();
        build6.g(40);
        build6.j(typeface);
        build6.i(Color.BLACK);
        a drawable6 = build6.
                b().d("H6",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage6.setImageDrawable(drawable6);
        headingImage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(26);
            }
        });


        headingImage7=(ImageView)rootView.findViewById(R.id.h7);
        d_2 build7 = a().f();
        build7.g(46);
        build7.j(typeface);
        build7.i(Color.BLACK);
        a drawable7 = build7.
                b().d("H7",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage7.setImageDrawable(drawable7);
        headingImage7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(24);
            }
        });


        headingImage8=(ImageView)rootView.findViewById(R.id.h8);
        d_2 build8 = a().f();
        build8.g(44);
        build8.j(typeface);
        build8.i(Color.BLACK);
        a drawable8 = build8.
                b().d("H8",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage8.setImageDrawable(drawable8);
        headingImage8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(22);
            }
        });


        headingImage9=(ImageView)rootView.findViewById(R.id.h9);
        d_2 build9 = a().f();
        build9.g(42);
        build9.j(typeface);
        build9.i(Color.BLACK);
        a drawable9 = build9.
                b().d("H9",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage9.setImageDrawable(drawable9);
        headingImage9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(20);
            }
        });


        headingImage10=(ImageView)rootView.findViewById(R.id.h10);
        d_2 build10 = a().f();
        build10.g(40);
        build10.j(typeface);
        build10.i(Color.BLACK);
        a drawable10 = build10.
                b().d("H10",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage10.setImageDrawable(drawable10);
        headingImage10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(18);
            }
        });


        headingImage11=(ImageView)rootView.findViewById(R.id.h11);
        d_2 build11 = a().f();
        build11.g(38);
        build11.j(typeface);
        build11.i(Color.BLACK);
        a drawable11 = build11.
                b().d("H11",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage11.setImageDrawable(drawable11);
        headingImage11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(16);
            }
        });


        headingImage12=(ImageView)rootView.findViewById(R.id.h12);
        d_2 build12 = a().f();
        build12.g(36);
        build12.j(typeface);
        build12.i(Color.BLACK);
        a drawable12 = build12.
                b().d("H12",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage12.setImageDrawable(drawable12);
        headingImage12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(14);
            }
        });


        // The last two steps narrow to one unit each, 13 and then 12, so H13 and H14 look almost
        // the same when applied.
        headingImage13=(ImageView)rootView.findViewById(R.id.h13);
        d_2 build13 = a().f();
        build13.g(34);
        build13.j(typeface);
        build13.i(Color.BLACK);
        a drawable13 = build13.
                b().d("H13",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage13.setImageDrawable(drawable13);
        headingImage13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(13);
            }
        });


        headingImage14=(ImageView)rootView.findViewById(R.id.h14);
        d_2 build14 = a().f();
        build14.g(32);
        build14.j(typeface);
        build14.i(Color.BLACK);
        a drawable14 = build14.
                b().d("H14",getActivity().getResources().getColor(R.color.light_divider),5);
        headingImage14.setImageDrawable(drawable14);
        headingImage14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).setTextSize(12);
            }
        });


        // All listeners read getActivity() when tapped, not when built, so they always reach
        // whichever activity hosts the fragment at that moment.
        return rootView;
    }
}
