/*
 * Gives NewPostPublishActivity a colour toolbar, in which three buttons open com.flask.colorpicker
 * dialogs and two more call straight into the host. Each picker is rebuilt on every tap from a
 * fixed starting colour, and only its ok button acts, passing the chosen int to applyTextColor,
 * applyBackgroundColor or applyTextBackgroundColor. The remaining buttons call resetBackground and
 * showPurchaseDialog. Nothing is stored in the fragment, so every lasting colour lives in the
 * activity.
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
import io.mi.ra.kee.ui.activity.NewPostPublishActivity;

public class TextColorFragment extends Fragment {

    /**
     * These references are only used to attach listeners in onCreateView.
     */
    ImageButton textColorButton;
    ImageButton bgColorButton;
    ImageButton cardColorButton;
    ImageButton textBgColorCancelButton;
    ImageButton designPurchaseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This inflates the same text_color_fragment layout as TextColorEditFragment, so the ids
        // below must exist there.
        View view = inflater.inflate(R.layout.text_color_fragment, container, false);
        textColorButton = (ImageButton) view.findViewById(R.id.color_selector_text);
        textColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh builder on each tap means the dialog always opens at Color.RED, whatever
                // colour was applied before.
                com.flask.colorpicker.builder.ColorPickerDialogBuilder
                        .with(getActivity(), R.style.ColorPickerDialogTheme)
                        .setTitle("Choose text color")
                        .initialColor(Color.RED)
                        .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            // Selecting while dragging has no effect, so only ok applies a colour.
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                // The host is looked up when ok is pressed and must be
                                // NewPostPublishActivity at that point, or the cast throws.
                                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                                activity.applyTextColor(selectedColor);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            // Cancel leaves the activity's text colour untouched.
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
                // The background picker opens at Color.CYAN, and pressing ok sends the chosen
                // colour to applyBackgroundColor.
                com.flask.colorpicker.builder.ColorPickerDialogBuilder
                        .with(getActivity(), R.style.ColorPickerDialogTheme)
                        .setTitle("Choose background color")
                        .initialColor(Color.CYAN)
                        .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            // As above, live picks are ignored until ok is pressed.
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                                activity.applyBackgroundColor(selectedColor);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            // Cancelling keeps the current background.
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
                // This picker starts from the same fixed hex literal that TextColorEditFragment
                // uses for its text-background picker.
                com.flask.colorpicker.builder.ColorPickerDialogBuilder
                        .with(getActivity(), R.style.ColorPickerDialogTheme)
                        .setTitle("Choose text background color")
                        .initialColor(0x90FF8B8B)
                        .wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER)
                        .density(12)
                        .setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            // Changes during selection are not applied here either.
                            @Override
                            public void onColorSelected(int selectedColor) {
                            }
                        })
                        .setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                                // Paired with textBgColorCancelButton below, which undoes this
                                // choice through resetBackground.
                                activity.applyTextBackgroundColor(selectedColor);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            // Cancel leaves any earlier text-background choice in place.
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
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                // resetBackground is called with no argument here, while the host in
                // TextColorEditFragment has its own resetBackground that takes the picked
                // background colour.
                activity.resetBackground();
            }
        });

        designPurchaseButton = (ImageButton) view.findViewById(R.id.design_purchase);
        designPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewPostPublishActivity activity = (NewPostPublishActivity) getActivity();
                // Purchase handling is left wholly to the host's showPurchaseDialog.
                activity.showPurchaseDialog();
            }
        });

        return view;
    }
}
