/*
 * Holds the text styling of one item: text color, background color, font name, the text itself and
 * a text background color. Only textBgColor can change after construction, through its setter; the
 * rest change only by same-package field writes.
 */
package io.mi.ra.kee.ui.model;

public class Stats {

    int textColor;
    int backgroundColor;
    String textFont;
    String text;
    int textBgColor;

    /**
     * textBgColor is not a constructor argument. It stays 0 until setTextBgColor is called.
     */
    public Stats(int textColor, int backgroundColor, String textFont, String text) {
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.textFont = textFont;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextBgColor(int textBgColor) {
        this.textBgColor = textBgColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextFont() {
        return textFont;
    }

    public int getTextBgColor() {
        return textBgColor;
    }

}
