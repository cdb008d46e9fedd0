// A small stand-in for AndroidWM light's Watermark, written for this project: draws the
// watermark images and texts onto a copy of the background (the background itself is left
// as it was) and hands out the result.
package com.watermark.androidwm_light;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.watermark.androidwm_light.bean.WatermarkImage;
import com.watermark.androidwm_light.bean.WatermarkText;

import java.util.List;

public class Watermark {

    private final Context context;
    private final Bitmap outputImage;

    Watermark(Context context, Bitmap background, List<WatermarkImage> images,
              List<WatermarkText> texts, boolean tileMode) {
        this.context = context;
        outputImage = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(outputImage);
        for (WatermarkImage image : images) {
            drawImage(canvas, image, tileMode);
        }
        for (WatermarkText text : texts) {
            drawText(canvas, text, tileMode);
        }
    }

    public Bitmap getOutputImage() {
        return outputImage;
    }

    public void setToImageView(ImageView imageView) {
        imageView.setImageBitmap(outputImage);
    }

    private static int clampAlpha(int alpha) {
        return Math.max(0, Math.min(255, alpha));
    }

    private void drawImage(Canvas canvas, WatermarkImage image, boolean tileMode) {
        Bitmap mark = image.getImage();
        if (mark == null || mark.getWidth() == 0 || mark.getHeight() == 0) {
            return;
        }
        float width = (float) (canvas.getWidth() * image.getSize());
        float height = width * mark.getHeight() / mark.getWidth();
        if (width < 1 || height < 1) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(clampAlpha(image.getAlpha()));
        Rect source = new Rect(0, 0, mark.getWidth(), mark.getHeight());
        if (tileMode) {
            for (float y = 0; y < canvas.getHeight(); y += height) {
                for (float x = 0; x < canvas.getWidth(); x += width) {
                    canvas.drawBitmap(mark, source, new RectF(x, y, x + width, y + height), paint);
                }
            }
        } else {
            float x = (float) (canvas.getWidth() * image.getPositionX());
            float y = (float) (canvas.getHeight() * image.getPositionY());
            canvas.drawBitmap(mark, source, new RectF(x, y, x + width, y + height), paint);
        }
    }

    private void drawText(Canvas canvas, WatermarkText text, boolean tileMode) {
        String value = text.getText();
        if (value == null || value.isEmpty()) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(text.getTextColor());
        paint.setAlpha(clampAlpha(text.getTextAlpha()));
        paint.setTextSize(textSizePx(canvas, text.getTextSize()));
        if (text.getShadowRadius() > 0) {
            paint.setShadowLayer(text.getShadowRadius(), text.getShadowDx(), text.getShadowDy(), text.getShadowColor());
        }
        float width = paint.measureText(value);
        float height = paint.descent() - paint.ascent();
        if (tileMode) {
            float stepX = width * 1.5f + 1;
            float stepY = height * 2 + 1;
            for (float y = 0; y < canvas.getHeight(); y += stepY) {
                for (float x = 0; x < canvas.getWidth(); x += stepX) {
                    drawTextRotated(canvas, value, (float) text.getRotation(), x, y, width, height, paint);
                }
            }
        } else {
            float x = (float) (canvas.getWidth() * text.getPositionX());
            float y = (float) (canvas.getHeight() * text.getPositionY());
            drawTextRotated(canvas, value, (float) text.getRotation(), x, y, width, height, paint);
        }
    }

    private static void drawTextRotated(Canvas canvas, String value, float degrees, float x, float y,
                                        float width, float height, Paint paint) {
        canvas.save();
        canvas.rotate(degrees, x + width / 2, y + height / 2);
        canvas.drawText(value, x, y - paint.ascent(), paint);
        canvas.restore();
    }

    /** Text size in sp, scaled as if the background were shown across the screen's width. */
    private float textSizePx(Canvas canvas, double sizeSp) {
        if (context == null) {
            return Math.max(1, (float) sizeSp);
        }
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        float px = (float) sizeSp * scaledDensity;
        if (screenWidth > 0) {
            px = px * canvas.getWidth() / screenWidth;
        }
        return Math.max(1, px);
    }
}
