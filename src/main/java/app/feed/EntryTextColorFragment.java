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

/**
 * Text colour picker for NewEntryPublishActivity. It mirrors the text colour button of
 * PostColorFragment but targets a different host.
 */
public class EntryTextColorFragment extends Fragment {

    ImageButton textColorButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.entry_text_color_fragment, container, false);
        textColorButton = (ImageButton) v.findViewById(R.id.color_selector_text);
        textColorButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // A new dialog per click. Only "ok" changes anything, so closing with "cancel"
                // keeps the current colour.
                g.c.a.k.b colorPickerBuilder = g.c.a.k.b.n(getActivity(),
                        R.style.ColorPickerDialogTheme);
                colorPickerBuilder.l("Choose text color");
                colorPickerBuilder.g(0xffff0000);
                colorPickerBuilder.m(g.c.a.c.c_2.FLOWER);
                colorPickerBuilder.c(12);
                colorPickerBuilder.j(new g.c.a.e_2() {
                    @Override
                    public void a(int selectedColor) {

                    }
                });
                // The cast requires NewEntryPublishActivity as host. Any other host throws
                // ClassCastException here.
                colorPickerBuilder.k("ok", new g.c.a.k.a() {
                    @Override
                    public void a(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        ((NewEntryPublishActivity)getActivity()).setTextColor(selectedColor);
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
        return v;
    }
}
