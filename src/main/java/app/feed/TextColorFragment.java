/*
 * Inflates a row of five image buttons and turns each click into a call on the host activity.
 * Three of the buttons open a color picker dialog, each with its own title and starting color.
 * Only the color confirmed with "ok" is handed to the matching activity setter for text,
 * background or text background. The other two buttons go straight to the activity to reset the
 * text overlay or to show the design purchase dialog. The fragment keeps no state beyond its
 * button references, so every visible change happens in the activity.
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
import io.mi.ra.kee.ui.activity.NewChallengeEntryPublishActivity;

/**
 * Every handler casts the host activity to NewChallengeEntryPublishActivity, so this fragment must only be
 * attached to that activity; any other host makes a click throw ClassCastException.
 */
public class TextColorFragment extends Fragment {

    /**
     * Assigned in onCreateView each time the view is created, and used there only to attach click
     * listeners.
     */
    ImageButton textColorSelector,bgColorSelector,cardColorSelector,textBgCancel,designPurchase;


    /**
     * Kept public and argument-free because the fragment framework recreates fragments through
     * this constructor on restore; adding required arguments would break that.
     */
    public TextColorFragment() {

        // Required empty constructor
    }


    /**
     * Inflates the layout without attaching it, because the container adds the returned view
     * itself. It then finds each button by id and registers its handler. If the layout lacks an
     * id, findViewById returns null and the following setOnClickListener throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout for this fragment
        View v= inflater.inflate(R.layout.text_color_fragment, container, false);

        textColorSelector = (ImageButton)v.findViewById(R.id.color_selector_text);
        textColorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new builder is created on every click, so the picker always opens at the
                // initial color below rather than at the last color chosen.
                com.flask.colorpicker.builder.ColorPickerDialogBuilder colorSkyFilterDialoge = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(getActivity(),R.style.ColorPickerDialogTheme);
                colorSkyFilterDialoge.setTitle("Choose text color");

                // The alpha byte FF makes the starting color fully opaque.
                colorSkyFilterDialoge.initialColor(0xFF5EC1CF);


                // The flower wheel and density 12 are the same in all three pickers; changing them
                // here alone makes this picker look different from the others.
                colorSkyFilterDialoge.wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER);
                colorSkyFilterDialoge.density(12);
                // Left empty, so moving over the wheel changes nothing on screen; a color takes
                // effect only when the positive button fires.
                colorSkyFilterDialoge.setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                            }
                        });
                // The library passes the confirmed color as an int, which goes unchanged to
                // setTextColor on the activity.
                colorSkyFilterDialoge.setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int color, Integer[] allColors) {


                                ((NewChallengeEntryPublishActivity) getActivity()).setTextColor(color);
                            }
                        });
                // Cancel only closes the dialog and leaves the activity's current text color as it
                // was.
                colorSkyFilterDialoge.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });



                colorSkyFilterDialoge.build().show();
            }
        });


        bgColorSelector = (ImageButton)v.findViewById(R.id.color_selector_bg);
        bgColorSelector.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                com.flask.colorpicker.builder.ColorPickerDialogBuilder color2 = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(getActivity(),R.style.ColorPickerDialogTheme);
                color2.setTitle("Choose background color");

                color2.initialColor(0xFF9B72B3);


                color2.wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER);
                color2.density(12);
                color2.setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                            }
                        });
                // The confirmed color goes to setBgColor; cancel leaves the background unchanged.
                color2.setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int color, Integer[] allColors) {

                                ((NewChallengeEntryPublishActivity) getActivity()).setBgColor(color);


                            }
                        });
                color2.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });



                color2.build().show();

            }
        });


        cardColorSelector = (ImageButton)v.findViewById(R.id.color_selector_card);
        cardColorSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                com.flask.colorpicker.builder.ColorPickerDialogBuilder color3 = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(getActivity(),R.style.ColorPickerDialogTheme);
                color3.setTitle("Choose text background color");

                // Alpha 0x90 is 144 of 255, so unlike the other two pickers this one starts partly
                // transparent and lets what is behind the text show through.
                color3.initialColor(0x90FF8B8B);


                color3.wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER);
                color3.density(12);
                color3.setOnColorSelectedListener(new com.flask.colorpicker.OnColorSelectedListener() {
                            @Override
                            public void onColorSelected(int color) {
                            }
                        });
                // Although the field is named for the card button, the confirmed color goes to
                // setTextBgColor, matching the dialog title.
                color3.setPositiveButton("ok", new com.flask.colorpicker.builder.ColorPickerClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int color, Integer[] allColors) {




                                ((NewChallengeEntryPublishActivity) getActivity()).setTextBgColor(color);




                            }
                        });
                color3.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });



                color3.build().show();
            }
        });

        // Calls resetTextOverlay directly; what it clears is decided by the activity.
        textBgCancel = (ImageButton)v.findViewById(R.id.text_bg_color_cancel);
        textBgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((NewChallengeEntryPublishActivity) getActivity()).resetTextOverlay();
            }
        });


        designPurchase = (ImageButton)v.findViewById(R.id.design_purchase);

        designPurchase.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                ((NewChallengeEntryPublishActivity) getActivity()).showPurchaseDesignDialog();



            }
        });

        return v;
    }









}
