/*
 * Gives NewPostPublishEditActivity a colour toolbar. Three buttons each open a
 * com.flask.colorpicker dialog, one clears styling, and one asks the host to show its purchase
 * dialog. A picker is built fresh on each tap from a fixed starting colour, and only its ok button
 * reaches the activity, handing the chosen int colour to setTextColor, resetBackground or
 * setTextBgColor. The fragment stores no colour, so the activity is the only place a choice lasts.
 */
package io.selnezo.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.activity.NewPostPublishEditActivity;

public class TextColorEditFragment extends Fragment {

    /**
     * The button references serve only to attach listeners, and nothing in this class reads them
     * after onCreateView.
     */
    ImageButton textColorButton;
    ImageButton bgColorButton;
    ImageButton cardColorButton;
    ImageButton textBgColorCancelButton;
    ImageButton designPurchaseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.text_color_fragment, container, false);
        // Each id must exist in text_color_fragment, which TextColorFragment also inflates, or a
        // null view makes the listener call throw.
        textColorButton = (ImageButton) view.findViewById(R.id.color_selector_text);
        textColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, so it always opens at Color.RED rather than
                // at the last pick, and its title, FLOWER wheel and density of 12 are fixed.
                com.flask.colorpicker.builder.ColorPickerDialogBuilder
                        .with(getActivity(), R.style.ColorPickerDialogTheme)
                        .setTitle("Choose text color")
                        .initialColor(Color.RED)
                        .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            // Picks made while dragging are ignored, so a colour only takes effect
                            // through the ok button.
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                // getActivity() is read when ok is pressed, not when the dialog
                                // opened, so the host must still be NewPostPublishEditActivity at
                                // that moment or the cast fails.
                                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                                activity.setTextColor(selectedColor);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            // Cancel calls nothing, so the activity keeps its previous text
                            // colour.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .build()
                        .show();
            }
        });

        bgColorButton = (ImageButton) view.findViewById(R.id.color_selector_bg);
        bgColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This picker starts at Color.CYAN, and pressing ok passes the chosen int to
                // resetBackground.
                com.flask.colorpicker.builder.ColorPickerDialogBuilder
                        .with(getActivity(), R.style.ColorPickerDialogTheme)
                        .setTitle("Choose background color")
                        .initialColor(Color.CYAN)
                        .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            // As with the text picker, changes made while dragging are not
                            // applied.
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                                activity.resetBackground(selectedColor);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .build()
                        .show();
            }
        });

        cardColorButton = (ImageButton) view.findViewById(R.id.color_selector_card);
        cardColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The starting colour here is a fixed hex literal rather than a Color constant.
                com.flask.colorpicker.builder.ColorPickerDialogBuilder
                        .with(getActivity(), R.style.ColorPickerDialogTheme)
                        .setTitle("Choose text background color")
                        .initialColor(0x90FF8B8B)
                        .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                // The text-background colour goes to setTextBgColor, while the
                                // button below calls clearStyle with no colour at all.
                                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                                activity.setTextBgColor(selectedColor);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            // Cancelling leaves the text background as it was.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .build()
                        .show();
            }
        });

        textBgColorCancelButton = (ImageButton) view.findViewById(R.id.text_bg_color_cancel);
        textBgColorCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                // clearStyle takes no argument, so all clearing is left to the activity.
                activity.clearStyle();
            }
        });

        designPurchaseButton = (ImageButton) view.findViewById(R.id.design_purchase);
        designPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishEditActivity activity = (NewPostPublishEditActivity) getActivity();
                // The fragment does nothing for purchases beyond asking the host to show its
                // dialog.
                activity.showPurchaseDialog();
            }
        });

        return view;
    }
}
