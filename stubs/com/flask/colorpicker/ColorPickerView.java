// A small stand-in for QuadFlask's colorpicker ColorPickerView, written for this project. In
// place of the colour wheel it shows a grid of round swatches: first the initial colour, then
// three rows of hues (light, full, dark; "density" hues to a row) and a row of greys from white
// to black. A tap selects a swatch (it gets a ring) and tells the listeners.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    /** The look of the wheel in the library; the swatch grid has one look for every type. */
    public enum WHEEL_TYPE {
        FLOWER
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnColorSelectedListener> listeners = new ArrayList<>();
    private int[] colors = new int[0];
    private int columns = 1;
    private int selected;

    public ColorPickerView(Context context) {
        super(context);
        setColors(Color.WHITE, 10);
    }

    /** Rebuilds the swatches around the initial colour, with {@code density} hues to a row. */
    public void setColors(int initialColor, int density) {
        columns = Math.max(4, density);
        colors = new int[1 + 4 * columns];
        colors[0] = initialColor;
        float[][] shades = {{0.45f, 1f}, {1f, 1f}, {1f, 0.6f}};
        for (int row = 0; row < shades.length; row++) {
            for (int i = 0; i < columns; i++) {
                float hue = 360f * i / columns;
                colors[1 + row * columns + i] = Color.HSVToColor(new float[]{hue, shades[row][0], shades[row][1]});
            }
        }
        for (int i = 0; i < columns; i++) {
            int grey = Math.round(255f * (columns - 1 - i) / (columns - 1));
            colors[1 + 3 * columns + i] = Color.rgb(grey, grey, grey);
        }
        selected = 0;
        requestLayout();
        invalidate();
    }

    public int getSelectedColor() {
        return colors[selected];
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        listeners.add(listener);
    }

    private int rows() {
        return (colors.length + columns - 1) / columns;
    }

    private float cellSize() {
        return (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = Math.round(300 * getResources().getDisplayMetrics().density);
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? fallback : MeasureSpec.getSize(widthMeasureSpec);
        float cell = (float) (width - getPaddingLeft() - getPaddingRight()) / columns;
        int height = Math.round(cell * rows()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        float radius = cell * 0.4f;
        for (int i = 0; i < colors.length; i++) {
            float cx = getPaddingLeft() + (i % columns + 0.5f) * cell;
            float cy = getPaddingTop() + (i / columns + 0.5f) * cell;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            canvas.drawCircle(cx, cy, radius, paint);
            if (i == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(cell * 0.08f);
                paint.setColor(Color.DKGRAY);
                canvas.drawCircle(cx, cy, cell * 0.46f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float cell = cellSize();
        if (cell <= 0) {
            return true;
        }
        int column = (int) Math.floor((event.getX() - getPaddingLeft()) / cell);
        int row = (int) Math.floor((event.getY() - getPaddingTop()) / cell);
        int index = row * columns + column;
        if (column >= 0 && column < columns && row >= 0 && index < colors.length) {
            selected = index;
            invalidate();
            for (OnColorSelectedListener listener : listeners) {
                listener.onColorSelected(colors[index]);
            }
        }
        return true;
    }
}
