package io.mi.ra.kee.ui.callouts.tokens;

/**
 * The mention being typed in a RichEditorView, with its leading '@' (for example "@ann").
 */
public class QueryToken {

    private final String tokenString;

    public QueryToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
