// A small stand-in for QuadFlask's colorpicker ColorPickerClickListener, written for this
// project: the colour picker dialog's positive button, told the chosen colour.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {

    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
