/*
 * Opens a colour-wheel dialog from one button and sends the confirmed colour to the hosting
 * NewEntryPublishActivity through setTextColors. A new dialog is built on each click, so no picker
 * state carries over between openings. Only the positive button sends a colour back.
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
import io.mi.ra.kee.ui.activity.NewEntryPublishActivity;

public class EntryTextColorFragment extends Fragment {

    ImageButton textColorButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.entry_text_color_fragment, container, false);
        // The dialog builder uses getActivity() as its context, so the button only works while the
        // fragment is attached.
        textColorButton = (ImageButton) v.findViewById(R.id.color_selector_text);
        textColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                com.flask.colorpicker.builder.ColorPickerDialogBuilder colorPickerBuilder = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(getActivity(),
                        R.style.ColorPickerDialogTheme);
                colorPickerBuilder.setTitle("Choose text color");
                // The starting colour is an ARGB int with alpha byte 0xff, so the picker always
                // opens on this fixed opaque colour, not on the host's current text colour.
                colorPickerBuilder.initialColor(0xffff0000);
                colorPickerBuilder.wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER);
                colorPickerBuilder.density(12);
                colorPickerBuilder.setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                });
                // Only an OK press reaches the host. The cancel listener below is empty, so
                // cancelling leaves the text colour unchanged.
                colorPickerBuilder.setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        ((NewEntryPublishActivity)getActivity()).setTextColors(selectedColor);
                    }
                });
                colorPickerBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // build() reads every setting made above, so each setter has to run before this
                // call.
                colorPickerBuilder.build().show();
            }
        });
        return v;
    }
}
