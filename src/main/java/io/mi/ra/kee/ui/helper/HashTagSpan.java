package io.mi.ra.kee.ui.helper;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Colors a #tag or @mention and reports a tap on it. The text passed on includes the leading '#'
 * or '@'.
 */
public class HashTagSpan extends ClickableSpan {

    /**
     * Receives the tapped tag, with its leading '#' or '@'.
     */
    public interface HashTagListener {
        void onHashTagClicked(String hashTag);
    }

    private final int color;
    private final HashTagListener listener;

    public HashTagSpan(int color, HashTagListener listener) {
        this.color = color;
        this.listener = listener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Colored only: no underline.
        ds.setColor(color);
    }

    @Override
    public void onClick(View widget) {
        CharSequence text = ((TextView) widget).getText();
        Spanned spanned = (Spanned) text;
        int start = spanned.getSpanStart(this);
        int end = spanned.getSpanEnd(this);
        listener.onHashTagClicked(text.subSequence(start, end).toString());
    }
}
