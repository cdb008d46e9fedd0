// A small stand-in for amulyakhare's TextDrawable, written for this project: a Drawable that
// fills a rectangle, a circle or a rounded rectangle with one colour and draws a text centred
// on it. Made through builder(): optional beginConfig() ... endConfig(), then a build* call.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Extends plain Drawable, unlike the library's class, which extends ShapeDrawable, so
 * ShapeDrawable members such as getPaint() do not exist here.
 */
public class TextDrawable extends Drawable {

    private static final int RECT = 0;
    private static final int ROUND = 1;
    private static final int ROUND_RECT = 2;

    private final int shape;
    private final float radius;
    private final String text;
    private final int width;
    private final int height;
    private final int fontSize;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder, int shape, String text, int color, float radius) {
        this.shape = shape;
        this.radius = radius;
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        this.fontSize = builder.fontSize;
        shapePaint.setColor(color);
        shapePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(builder.font);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF area = new RectF(bounds);
        if (shape == ROUND) {
            canvas.drawOval(area, shapePaint);
        } else if (shape == ROUND_RECT) {
            canvas.drawRoundRect(area, radius, radius, shapePaint);
        } else {
            canvas.drawRect(area, shapePaint);
        }
        if (text == null || text.isEmpty()) {
            return;
        }
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Picks the shape and makes the drawable. */
    public interface IShapeBuilder {

        IConfigBuilder beginConfig();

        TextDrawable buildRect(String text, int color);

        TextDrawable buildRound(String text, int color);

        TextDrawable buildRoundRect(String text, int color, int radius);
    }

    /** Sets the text's look and the drawable's size (-1, the default, follows the bounds). */
    public interface IConfigBuilder {

        /**
         * The library's config builder also offers bold(), toUpperCase() and withBorder(), which
         * this stub lacks, so text is drawn just as given and no border is ever drawn.
         */
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IConfigBuilder textColor(int color);

        IConfigBuilder useFont(Typeface font);

        IConfigBuilder fontSize(int size);

        IShapeBuilder endConfig();
    }

    private static class Builder implements IShapeBuilder, IConfigBuilder {

        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        private Typeface font = Typeface.DEFAULT;
        private int fontSize = -1;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IConfigBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        @Override
        public IConfigBuilder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        @Override
        public IConfigBuilder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, RECT, text, color, 0);
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, ROUND, text, color, 0);
        }

        @Override
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            return new TextDrawable(this, ROUND_RECT, text, color, radius);
        }
    }
}
