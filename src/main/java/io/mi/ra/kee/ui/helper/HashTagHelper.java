package io.mi.ra.kee.ui.helper;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class HashTagHelper implements HashTagSpan.HashTagListener {

    private final List<Character> extraChars;

    private OnLinkClickListener listener;
    private TextView textView;
    private int color;
    private char lastChar;
    private int spanColor;
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Spans are rebuilt from scratch on each change. Empty text is skipped.
            if (s.length() > 0) {
                clearSpans(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private HashTagHelper(int color, OnLinkClickListener listener, int spanColor, char... extraChars) {
        this.color = color;
        this.listener = listener;
        this.extraChars = new ArrayList<>();
        this.spanColor = spanColor;
        if (extraChars != null) {
            for (int i = 0, length = extraChars.length; i < length; i++) {
                this.extraChars.add(extraChars[i]);
            }
        }
    }

    /**
     * Returns an exclusive end. The tag runs over letters, digits and extraChars. For example,
     * "#ab cd" with start 0 gives 3, and a '#' followed by a space gives start+1, covering only
     * the '#'.
     */
    private int findTagEnd(CharSequence s, int tagStart) {
        int tagEnd = tagStart + 1;
        for (int i = tagEnd; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean isPartOfTag = Character.isLetterOrDigit(c) || extraChars.contains(c);
            if (isPartOfTag) {
                tagEnd = i + 1;
            } else {
                tagEnd = i;
                break;
            }
        }
        return tagEnd;
    }

    private void applySpan(int start, int end) {
        Spannable spannable = (Spannable) textView.getText();
        // With a listener the span is a clickable HashTagSpan; without one it only colors the
        // text.
        CharacterStyle span = listener != null ? new HashTagSpan(spanColor, this) : new ForegroundColorSpan(spanColor);
        spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void clearSpans(CharSequence s) {
        Spannable spannable = (Spannable) textView.getText();
        // Removes every CharacterStyle span in the text, including spans not set by this helper.
        CharacterStyle[] spans = spannable.getSpans(0, s.length(), CharacterStyle.class);
        for (CharacterStyle span : spans) {
            spannable.removeSpan(span);
        }
        highlightTags(s);
    }

    private void highlightTags(CharSequence str1) {
        String[] words = str1.toString().split(" ");
        // Stops before the last character, so a '#' or '@' in the final position is not
        // highlighted; for "hi #" only indices 0 to 2 are scanned.
        for (int i = 0; i < str1.length() - 1; ) {
            char c = str1.charAt(i);
            lastChar = c;
            if (c == '#' || c == '@') {
                int tagStart = i;
                int tagEnd = findTagEnd(str1, tagStart);
                applySpan(tagStart, tagEnd);
                // Resumes at the tag end, so "#a#b" gives two spans: [0,2) and [2,4).
                i = tagEnd;
            } else {
                i += 1;
            }
        }
    }

    /**
     * Attaches the HashTagHelper to the TextView that you specify
     *
     * @param textView the textview to attach the helper
     */
    public void attachTo(TextView textView) {
        // One helper per TextView; a second attach throws.
        if (this.textView != null) {
            throw new RuntimeException("TextView is not null. You need to create a unique HashTagHelper for every TextView");
        }
        this.textView = textView;
        this.textView.addTextChangedListener(watcher);
        // Must come before any span work, because applySpan and clearSpans cast getText() to
        // Spannable.
        this.textView.setText(this.textView.getText(), TextView.BufferType.SPANNABLE); // setting as spannable so we can apply the spans
        if (listener != null) {
            // Clickable spans receive taps only with LinkMovementMethod; the transparent highlight
            // hides the press color.
            this.textView.setMovementMethod(LinkMovementMethod.getInstance());
            this.textView.setHighlightColor(Color.TRANSPARENT);
        }
        highlightTags(this.textView.getText());
    }

    @Override
    public void onHashTagClicked(String hashTag) {
        // Only reached through a HashTagSpan, which is created only when listener is non-null.
        listener.onHashTagClicked(hashTag);
    }

    /**
     * Callback for when a HashTag/Mention is clicked
     */
    public interface OnLinkClickListener {
        void onHashTagClicked(String hashTag);
    }

    /**
     * Builder class for the helper. Use this to create a new HashTagHelper to add into your TextViews
     */
    public static final class Builder {

        /**
         * @param listener the callback for clicking the Mentions and HashTags.
         *                 If it is null the HashTags and Mentions are colored with a {@link ForegroundColorSpan},
         *                 but are not clickable; else a {@link HashTagSpan} is used.
         * @param spanColor the color of the HashTags and Mentions.
         * @param extraChars If you would like to customize what your HashTags look like you can add extra characters here.
         *                   For example if you put '.' and '-' in here, it would make #i.like.pie-it look like a single
         *                   HashTag. If you didn't put those, it will look like 3 separate HashTags.
         */
        public static HashTagHelper create(int color, OnLinkClickListener listener, int spanColor, char... extraChars) {
            return new HashTagHelper(color, listener, spanColor, extraChars);
        }
    }
}
