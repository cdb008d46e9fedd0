// A small stand-in for dmytrodanylyk's ActionProcessButton (com.dd:processbutton), written for
// this project. Progress 0 is the normal state, 1..99 is in progress (the button is disabled
// and a bar runs along its bottom edge: a sliding bar in ENDLESS mode, a filling one in
// PROGRESS mode), 100 is complete (green tint) and -1 is error (red tint).
package com.dd.processbutton.iml;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

public class ActionProcessButton extends Button {

    public enum Mode {
        PROGRESS, ENDLESS
    }

    private static final long ENDLESS_CYCLE_MS = 1200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Mode mode = Mode.ENDLESS;
    private int progress;

    public ActionProcessButton(Context context) {
        super(context);
    }

    public ActionProcessButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        setEnabled(!isInProgress());
        invalidate();
    }

    private boolean isInProgress() {
        return progress > 0 && progress < 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (progress == 100 || progress == -1) {
            paint.setColor(progress == 100 ? Color.argb(70, 0, 160, 0) : Color.argb(70, 210, 0, 0));
            canvas.drawRect(0, 0, width, height, paint);
        } else if (isInProgress()) {
            float barHeight = Math.max(4, height / 12f);
            paint.setColor(Color.argb(160, 255, 255, 255));
            if (mode == Mode.PROGRESS) {
                canvas.drawRect(0, height - barHeight, width * progress / 100f, height, paint);
            } else {
                float phase = (SystemClock.uptimeMillis() % ENDLESS_CYCLE_MS) / (float) ENDLESS_CYCLE_MS;
                float barWidth = width / 3f;
                float left = -barWidth + phase * (width + barWidth);
                canvas.drawRect(left, height - barHeight, left + barWidth, height, paint);
                postInvalidateOnAnimation();
            }
        }
    }
}
