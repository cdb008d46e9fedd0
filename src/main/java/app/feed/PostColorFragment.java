/*
 * Builds a panel of colour and style controls for the hosting NewPostPublishEditActivity. Three
 * buttons each open a newly built colour-wheel dialog with its own title and starting colour. On
 * OK, the chosen colour goes to the host's setTextColor, resetBackground or setTextBgColor. Two
 * more buttons call the host directly: one clears styling through clearStyle and one opens
 * showPurchaseDialog. The fragment keeps only the button views, so all colour state lives in the
 * host, which must be a NewPostPublishEditActivity for any click to work.
 */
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

public class PostColorFragment extends Fragment {

    /**
     * Button views are found in onCreateView, and each gets its listener once per inflated view.
     */
    ImageButton textColorButton;
    ImageButton backgroundColorButton;
    ImageButton cardColorButton;
    ImageButton cancelColorButton;
    ImageButton purchaseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.text_color_fragment, container, false);
        textColorButton = (ImageButton) v.findViewById(R.id.color_selector_text);
        // Each click builds a new dialog, so the picker never remembers the previous choice and
        // always opens on the initial value set here.
        textColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                com.flask.colorpicker.builder.ColorPickerDialogBuilder colorPickerBuilder = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(getActivity(),
                        R.style.ColorPickerDialogTheme);
                colorPickerBuilder.setTitle("Choose text color");
                colorPickerBuilder.initialColor(0xffff0000);
                colorPickerBuilder.wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER);
                colorPickerBuilder.density(12);
                colorPickerBuilder.setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                });
                // Only OK calls setTextColor. The cancel listener is empty, so cancelling leaves
                // the host unchanged.
                colorPickerBuilder.setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        ((NewPostPublishEditActivity)getActivity()).setTextColor(selectedColor);
                    }
                });
                colorPickerBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                colorPickerBuilder.build().show();
            }
        });


        // The three colour buttons share the same dialog setup and differ only in title, starting
        // colour and the host method they call.
        backgroundColorButton = (ImageButton) v.findViewById(R.id.color_selector_bg);
        backgroundColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                com.flask.colorpicker.builder.ColorPickerDialogBuilder colorPickerBuilder = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(getActivity(),
                        R.style.ColorPickerDialogTheme);
                colorPickerBuilder.setTitle("Choose background color");
                // This starting value is opaque (alpha byte 0xff) and differs from the text
                // dialog's value, so the two pickers open on different colours.
                colorPickerBuilder.initialColor(0xff00ffff);
                colorPickerBuilder.wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER);
                colorPickerBuilder.density(12);
                colorPickerBuilder.setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                });
                // The picked value is passed as an ARGB int with whatever alpha the wheel
                // produced.
                colorPickerBuilder.setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        ((NewPostPublishEditActivity)getActivity()).resetBackground(selectedColor);
                    }
                });
                colorPickerBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                colorPickerBuilder.build().show();
            }
        });

        cardColorButton = (ImageButton) v.findViewById(R.id.color_selector_card);
        cardColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                com.flask.colorpicker.builder.ColorPickerDialogBuilder colorPickerBuilder = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(getActivity(),
                        R.style.ColorPickerDialogTheme);
                colorPickerBuilder.setTitle("Choose text background color");
                // This starting value has alpha byte 0x90, so, unlike the other two pickers, the
                // text background dialog opens on a partly transparent colour.
                colorPickerBuilder.initialColor(0x90ff8b8b);
                colorPickerBuilder.wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER);
                colorPickerBuilder.density(12);
                colorPickerBuilder.setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                });
                // The colour picked here goes through setTextBgColor, which is separate from the
                // value the background button sends to resetBackground.
                colorPickerBuilder.setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        ((NewPostPublishEditActivity)getActivity()).setTextBgColor(selectedColor);
                    }
                });
                colorPickerBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                colorPickerBuilder.build().show();
            }
        });

        cancelColorButton = (ImageButton) v.findViewById(R.id.text_bg_color_cancel);
        // clearStyle takes no colour and opens no dialog. What it resets is decided entirely by
        // the host.
        cancelColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).clearStyle();
            }
        });

        purchaseButton = (ImageButton) v.findViewById(R.id.design_purchase);
        // The fragment only triggers the purchase flow through showPurchaseDialog; the host
        // handles the rest.
        purchaseButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ((NewPostPublishEditActivity)getActivity()).showPurchaseDialog();
            }
        });

        // Every lookup above must find its id in text_color_fragment; otherwise assigning the
        // listener throws NullPointerException while the view is being created.
        return v;
    }
}
