package io.mi.ra.kee.ui.helper;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Same tag scanning as HashTagHelper, but the first space-separated word is also made bold and
 * colored with color; tags after it use spanColor.
 */
public final class BoldHashTagHelper implements HashTagSpan.HashTagListener {

    private final List<Character> extraChars;

    private LinkCallback listener;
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
            // Rescans on every change. Empty text is skipped.
            if (s.length() > 0) {
                clearSpans(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private BoldHashTagHelper(int color, LinkCallback listener, int spanColor, char... extraChars) {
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
     * Exclusive end, as in HashTagHelper. For example, "#ab cd" from 0 gives 3.
     */
    private int findTagEnd(CharSequence s, int currentCharPosition) {
        int lastCharPosition = currentCharPosition + 1;
        for (int i = lastCharPosition; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean isPartOfTag = Character.isLetterOrDigit(c) || extraChars.contains(c);
            if (isPartOfTag) {
                lastCharPosition = i + 1;
            } else {
                lastCharPosition = i;
                break;
            }
        }
        return lastCharPosition;
    }

    private void applySpan(int charLocation, int lastCharLocation) {
        Spannable spannable = (Spannable) textView.getText();
        CharacterStyle span = listener != null ? new HashTagSpan(spanColor, this) : new ForegroundColorSpan(spanColor);
        spannable.setSpan(span, charLocation, lastCharLocation, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void clearSpans(CharSequence s) {
        Spannable spannable = (Spannable) textView.getText();
        // This also removes the bold StyleSpan, which highlightTags adds back.
        CharacterStyle[] spans = spannable.getSpans(0, s.length(), CharacterStyle.class);
        for (CharacterStyle span : spans) {
            spannable.removeSpan(span);
        }
        highlightTags(s);
    }

    private void applyBoldAndColor(int charLocation, int lastCharLocation) {
        Spannable spannable = (Spannable) textView.getText();
        // The first word gets both a bold span and a color span. With a listener it is clickable
        // like a tag.
        CharacterStyle span = listener != null ? new HashTagSpan(color, this) : new ForegroundColorSpan(color);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), charLocation, lastCharLocation, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(span, charLocation, lastCharLocation, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void highlightTags(CharSequence s) {
        // the first word is shown bold, the tags after it are colored
        String firstWord = s.toString().split(" ", -1)[0];
        applyBoldAndColor(0, firstWord.length());
        // Starts one past the separating space, so a '#' inside the first word is never treated as
        // a tag. It stops before the last character, as in HashTagHelper.
        for (int i = firstWord.length() + 1; i < s.length() - 1; ) {
            char c = s.charAt(i);
            lastChar = c;
            if (c == '#' || c == '@') {
                int currentCharPosition = i;
                int lastCharPosition = findTagEnd(s, currentCharPosition);
                applySpan(currentCharPosition, lastCharPosition);
                i = lastCharPosition;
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
        // Must come before any span work, because the span methods cast getText() to Spannable.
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
    public interface LinkCallback {
        void onHashTagClicked(String hashTag);
    }

    /**
     * Builder class for the helper. Use this to create a new HashTagHelper to add into your TextViews
     */
    public static final class LinkifierFactory {

        /**
         * @param color the color of the bold first word.
         * @param listener the callback for clicking the Mentions and HashTags.
         *                 If it is null the HashTags and Mentions are colored with a {@link ForegroundColorSpan},
         *                 but are not clickable; else a {@link HashTagSpan} is used.
         * @param spanColor the color of the HashTags and Mentions.
         * @param extraChars If you would like to customize what your HashTags look like you can add extra characters here.
         *                   For example if you put '.' and '-' in here, it would make #i.like.pie-it look like a single
         *                   HashTag. If you didn't put those, it will look like 3 separate HashTags.
         */
        public static BoldHashTagHelper create(int color, LinkCallback listener, int spanColor, char... extraChars) {
            return new BoldHashTagHelper(color, listener, spanColor, extraChars);
        }
    }
}
