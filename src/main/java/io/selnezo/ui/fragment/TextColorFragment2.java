/*
 * Offers one button that opens a color picker dialog and passes the color confirmed with the ok
 * button to the host activity's setTextColors. The dialog is built afresh on every click, so it
 * always opens at red rather than at the last color picked, and the fragment stores no color
 * itself.
 */
package io.selnezo.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewEntryPublishActivity;

public class TextColorFragment2 extends Fragment{
    ImageButton textColorButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.entry_text_color_fragment, container, false);
        textColorButton = (ImageButton)rootView.findViewById(R.id.color_selector_text);
        textColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity() supplies both the dialog context and, later, the cast target, so
                // the fragment must still be attached to NewEntryPublishActivity when ok is
                // pressed.
                com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(getActivity(), R.style.ColorPickerDialogTheme)
                        .setTitle("Choose text color") //title
                        .initialColor(Color.RED) //Default selected color
                        .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() { //on color selected listener
                            // Left empty, so moving through the wheel changes nothing; only the ok
                            // button applies a color.
                            @Override
                            public void onColorSelected(int selectedColor) {}
                        }).setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                    // selectedColor is the color confirmed in the dialog; allColors is not read.
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        ((NewEntryPublishActivity)getActivity()).setTextColors(selectedColor);
                    }
                }).setNegativeButton("cancel", new DialogInterface.OnClickListener() { //negative button
                    // Cancel applies nothing, so the host keeps its previous text color.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                }).build()
                        .show();
            }
        });

        return rootView;
    }
}
