// A small stand-in for QuadFlask's colorpicker OnColorSelectedListener, written for this project:
// told each time the user taps a colour in a ColorPickerView.
package com.flask.colorpicker;

public interface OnColorSelectedListener {

    void onColorSelected(int selectedColor);
}
