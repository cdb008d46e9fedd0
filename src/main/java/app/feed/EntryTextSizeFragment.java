package app.feed;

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
 * Lets the user pick one of fourteen heading sizes for NewEntryPublishActivity. It inflates the
 * same text_size_fragment layout and sends the same fourteen sizes as the post picker. Only the
 * font and the host method differ. A click sends one fixed size, and the fragment keeps no
 * selection between clicks.
 */
public class EntryTextSizeFragment extends Fragment {

    ImageView heading1, heading2, heading3, heading4, heading5, heading6, heading7, heading8, heading9, heading10, heading11, heading12, heading13, heading14;
    Typeface typeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Attaching it here too would give the view a second parent, and adding
        // it would fail.
        View view = inflater.inflate(R.layout.text_size_fragment, container, false);
        // Loaded once per view creation and shared by all fourteen labels. The bold font must
        // exist at this asset path, since createFromAsset throws when the file is missing.
        // getActivity() is non-null here because onCreateView only runs while the fragment is
        // attached.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto/Roboto-Bold.ttf");


        // Every id from h1 to h14 must exist in text_size_fragment. For a missing id, findViewById
        // returns null and the setImageDrawable call below throws.
        heading1 = view.findViewById(R.id.h1);
        g.a.a.a.d_2 builder1 = g.a.a.a.a().f();
        builder1.g(70);
        builder1.j(typeface);
        builder1.i(Color.BLACK);
        // The label text must match the entry's position, so the drawn name agrees with the size
        // that the click sends.
        g.a.a.a textDrawable1 = builder1.b().d("H1", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading1.setImageDrawable(textDrawable1);
        heading1.setOnClickListener(new View.OnClickListener() {
            // setTextSize here is the host activity's method, not a View method. The click only
            // works while the fragment is attached to a NewEntryPublishActivity. Any other host
            // throws ClassCastException at the cast, and a detached fragment leaves getActivity()
            // null.
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(38);
            }
        });
        // Same steps as H1. Only the g argument, the label and the size sent on click change from
        // entry to entry.
        heading2 = view.findViewById(R.id.h2);
        g.a.a.a.d_2 builder2 = g.a.a.a.a().f();
        builder2.g(65);
        builder2.j(typeface);
        builder2.i(Color.BLACK);
        g.a.a.a textDrawable2 = builder2.b().d("H2", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading2.setImageDrawable(textDrawable2);
        // Sizes sent on click fall strictly from H1 to H14: 38, 34, then steps of 2 down to 14,
        // then 13 and 12. Keep that order, and keep it equal to the post picker's list, so both
        // screens offer the same sizes.
        heading2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(34);
            }
        });


        heading3 = view.findViewById(R.id.h3);
        g.a.a.a.d_2 builder3 = g.a.a.a.a().f();
        builder3.g(60);
        builder3.j(typeface);
        builder3.i(Color.BLACK);
        g.a.a.a textDrawable3 = builder3.b().d("H3", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading3.setImageDrawable(textDrawable3);
        heading3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(32);
            }
        });
        heading4 = view.findViewById(R.id.h4);
        g.a.a.a.d_2 builder4 = g.a.a.a.a().f();
        builder4.g(55);
        builder4.j(typeface);
        builder4.i(Color.BLACK);
        g.a.a.a textDrawable4 = builder4.b().d("H4", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading4.setImageDrawable(textDrawable4);
        heading4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(30);
            }
        });

        heading5 = view.findViewById(R.id.h5);
        g.a.a.a.d_2 builder5 = g.a.a.a.a().f();
        builder5.g(50);
        builder5.j(typeface);
        builder5.i(Color.BLACK);
        g.a.a.a textDrawable5 = builder5.b().d("H5", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading5.setImageDrawable(textDrawable5);
        heading5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(28);
            }
        });
        heading6 = view.findViewById(R.id.h6);
        g.a.a.a.d_2 builder6 = g.a.a.a.a().f();
        builder6.g(40);
        builder6.j(typeface);
        builder6.i(Color.BLACK);
        g.a.a.a textDrawable6 = builder6.b().d("H6", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading6.setImageDrawable(textDrawable6);
        heading6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(26);
            }
        });
        heading7 = view.findViewById(R.id.h7);
        g.a.a.a.d_2 builder7 = g.a.a.a.a().f();
        builder7.g(46);
        builder7.j(typeface);
        builder7.i(Color.BLACK);
        g.a.a.a textDrawable7 = builder7.b().d("H7", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading7.setImageDrawable(textDrawable7);
        heading7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(24);
            }
        });
        heading8 = view.findViewById(R.id.h8);
        g.a.a.a.d_2 builder8 = g.a.a.a.a().f();
        builder8.g(44);
        builder8.j(typeface);
        builder8.i(Color.BLACK);
        g.a.a.a textDrawable8 = builder8.b().d("H8", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading8.setImageDrawable(textDrawable8);
        heading8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(22);
            }
        });
        heading9 = view.findViewById(R.id.h9);
        g.a.a.a.d_2 builder9 = g.a.a.a.a().f();
        builder9.g(42);
        builder9.j(typeface);
        builder9.i(Color.BLACK);
        g.a.a.a textDrawable9 = builder9.b().d("H9", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading9.setImageDrawable(textDrawable9);
        heading9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(20);
            }
        });
        heading10 = view.findViewById(R.id.h10);
        g.a.a.a.d_2 builder10 = g.a.a.a.a().f();
        builder10.g(40);
        builder10.j(typeface);
        builder10.i(Color.BLACK);
        g.a.a.a textDrawable10 = builder10.b().d("H10", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading10.setImageDrawable(textDrawable10);
        heading10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(18);
            }
        });
        heading11 = view.findViewById(R.id.h11);
        g.a.a.a.d_2 builder11 = g.a.a.a.a().f();
        builder11.g(38);
        builder11.j(typeface);
        builder11.i(Color.BLACK);
        g.a.a.a textDrawable11 = builder11.b().d("H11", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading11.setImageDrawable(textDrawable11);
        heading11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(16);
            }
        });
        heading12 = view.findViewById(R.id.h12);
        g.a.a.a.d_2 builder12 = g.a.a.a.a().f();
        builder12.g(36);
        builder12.j(typeface);
        builder12.i(Color.BLACK);
        g.a.a.a textDrawable12 = builder12.b().d("H12", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading12.setImageDrawable(textDrawable12);
        heading12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(14);
            }
        });
        // Below 14 the step shrinks to 1, so H13 sends 13 and H14 sends 12.
        heading13 = view.findViewById(R.id.h13);
        g.a.a.a.d_2 builder13 = g.a.a.a.a().f();
        builder13.g(34);
        builder13.j(typeface);
        builder13.i(Color.BLACK);
        g.a.a.a textDrawable13 = builder13.b().d("H13", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading13.setImageDrawable(textDrawable13);
        heading13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(13);
            }
        });
        heading14 = view.findViewById(R.id.h14);
        g.a.a.a.d_2 builder14 = g.a.a.a.a().f();
        builder14.g(32);
        builder14.j(typeface);
        builder14.i(Color.BLACK);
        g.a.a.a textDrawable14 = builder14.b().d("H14", getActivity().getResources().getColor(R.color.light_divider), 5);
        heading14.setImageDrawable(textDrawable14);
        heading14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEntryPublishActivity) getActivity()).setTextSize(12);
            }
        });


        // This view is the fragment's root, and the fourteen ImageView fields keep pointing into
        // it until the next onCreateView replaces them.
        return view;
    }


}
