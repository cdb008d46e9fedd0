/*
 * Keeps URLSpan's click handling and link colouring for links in text while turning off their
 * underline.
 */
package io.mi.ra.kee.ui.helper;

import android.text.TextPaint;
import android.text.style.URLSpan;

// link span drawn without an underline
public class UnderlinelessUrlSpan extends URLSpan {
	public UnderlinelessUrlSpan(String url) {
		super(url);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		// The superclass turns underlining on, so switching it off must come after this call.
		super.updateDrawState(paint);
		paint.setUnderlineText(false);
	}
}
