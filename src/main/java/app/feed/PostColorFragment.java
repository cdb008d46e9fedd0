package app.feed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;

/**
 * Colour toolbar for NewPostPublishEditActivity. Three buttons each open a dialog for the text,
 * background or text-background colour. The others reset the text background or open the purchase
 * dialog.
 */
public class PostColorFragment extends Fragment {

    ImageButton textColorButton;
    ImageButton backgroundColorButton;
    ImageButton cardColorButton;
    ImageButton cancelColorButton;
    ImageButton purchaseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fields hold the views of the latest onCreateView only. Every handler casts
        // getActivity(), so this fragment must be attached to NewPostPublishEditActivity when a
        // button is clicked.
        View v = inflater.inflate(R.layout.text_color_fragment, container, false);
        textColorButton = (ImageButton) v.findViewById(R.id.color_selector_text);
        textColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A fresh dialog is built on every click, so no choice carries over from an
                // earlier dialog.
                g.c.a.k.b colorPickerBuilder = g.c.a.k.b.n(getActivity(),
                        R.style.ColorPickerDialogTheme);
                colorPickerBuilder.l("Choose text color");
                colorPickerBuilder.g(0xffff0000);
                colorPickerBuilder.m(g.c.a.c.c_2.FLOWER);
                colorPickerBuilder.c(12);
                // This callback ignores its argument. Only the "ok" handler below changes the
                // activity.
                colorPickerBuilder.j(new g.c.a.e_2() {
                    @Override
                    public void a(int selectedColor) {

                    }
                });
                // Only confirming with "ok" applies the colour, here as the text colour.
                colorPickerBuilder.k("ok", new g.c.a.k.a() {
                    @Override
                    public void a(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        ((NewPostPublishEditActivity)getActivity()).setTextColor(selectedColor);
                    }
                });
                // "cancel" does nothing, so the activity keeps its previous colour.
                colorPickerBuilder.i("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                colorPickerBuilder.b().show();
            }
        });


        backgroundColorButton = (ImageButton) v.findViewById(R.id.color_selector_bg);
        backgroundColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Same flow as the text colour button, but "ok" applies the colour through
                // setBackgroundColor.
                g.c.a.k.b colorPickerBuilder = g.c.a.k.b.n(getActivity(),
                        R.style.ColorPickerDialogTheme);
                colorPickerBuilder.l("Choose background color");
                colorPickerBuilder.g(0xff00ffff);
                colorPickerBuilder.m(g.c.a.c.c_2.FLOWER);
                colorPickerBuilder.c(12);
                colorPickerBuilder.j(new g.c.a.e_2() {
                    @Override
                    public void a(int selectedColor) {

                    }
                });
                colorPickerBuilder.k("ok", new g.c.a.k.a() {
                    @Override
                    public void a(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        ((NewPostPublishEditActivity)getActivity()).setBackgroundColor(selectedColor);
                    }
                });
                colorPickerBuilder.i("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                colorPickerBuilder.b().show();
            }
        });

        cardColorButton = (ImageButton) v.findViewById(R.id.color_selector_card);
        cardColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Same flow again, but "ok" applies the colour through setTextBackgroundColor. The
                // cancel button below undoes this via resetTextBackground.
                g.c.a.k.b colorPickerBuilder = g.c.a.k.b.n(getActivity(),
                        R.style.ColorPickerDialogTheme);
                colorPickerBuilder.l("Choose text background color");
                colorPickerBuilder.g(0x90ff8b8b);
                colorPickerBuilder.m(g.c.a.c.c_2.FLOWER);
                colorPickerBuilder.c(12);
                colorPickerBuilder.j(new g.c.a.e_2() {
                    @Override
                    public void a(int selectedColor) {

                    }
                });
                colorPickerBuilder.k("ok", new g.c.a.k.a() {
                    @Override
                    public void a(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        ((NewPostPublishEditActivity)getActivity()).setTextBackgroundColor(selectedColor);
                    }
                });
                colorPickerBuilder.i("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                colorPickerBuilder.b().show();
            }
        });

        cancelColorButton = (ImageButton) v.findViewById(R.id.text_bg_color_cancel);
        cancelColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).resetTextBackground();
            }
        });

        // Purchasing is left entirely to the host activity.
        purchaseButton = (ImageButton) v.findViewById(R.id.design_purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).showPurchaseDialog();
            }
        });

        return v;
    }
}
