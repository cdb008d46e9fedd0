package io.mi.ra.kee.ui.callouts;

/**
 * One suggested mention, as it is shown and inserted (for example "@ann").
 */
public class MentionSuggestion {

    private final String text;

    public MentionSuggestion(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
