/*
 * Each edit is scanned for a mention being typed before the cursor, and every new one goes out as
 * a fresh QueryToken. Suggestions come back through onSuggestionsReceived and fill the popup only
 * while they belong to that same token object. Choosing one rewrites the typed word. currentToken
 * and tokenStart carry state across these steps, and the inserting flag keeps the editor's own
 * replacement from being read as typing.
 */
package io.mi.ra.kee.ui.callouts;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

import io.mi.ra.kee.ui.callouts.suggestions.SuggestionCallback;
import io.mi.ra.kee.ui.callouts.suggestions.SuggestionResult;
import io.mi.ra.kee.ui.callouts.tokens.QueryToken;
import io.mi.ra.kee.ui.callouts.tokens.QueryTokenReceiver;

/**
 * A text field with @mentions. While the word before the cursor is "@" followed by at least one
 * letter, digit, '_' or '.', that word is handed as a QueryToken to the QueryTokenReceiver. The
 * suggestions that come back for the latest token are listed under the field; choosing one
 * replaces the typed word with it and a space.
 */
public class RichEditorView extends AppCompatEditText implements SuggestionCallback {

    private QueryTokenReceiver queryTokenReceiver;
    private ListPopupWindow suggestionsPopup;
    private ArrayAdapter<String> suggestionsAdapter;

    /**
     * currentToken is the last token sent out, and results are compared with it by identity.
     * tokenStart is the index of its '@', or -1 while no mention is being typed.
     */
    private QueryToken currentToken;
    private int tokenStart = -1;
    private boolean inserting;

    private final TextWatcher mentionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!inserting) {
                onMentionTextChanged(s);
            }
        }
    };

    public RichEditorView(Context context) {
        super(context);
        init();
    }

    public RichEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from every constructor, so the popup and the watcher exist whether the view is built
     * in code or from a layout.
     */
    private void init() {
        suggestionsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        suggestionsPopup = new ListPopupWindow(getContext());
        suggestionsPopup.setAnchorView(this);
        suggestionsPopup.setAdapter(suggestionsAdapter);
        // The keyboard stays up and keeps typing into this field while the list shows.
        suggestionsPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
        suggestionsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                insertMention(suggestionsAdapter.getItem(position));
            }
        });
        addTextChangedListener(mentionWatcher);
    }

    public void setQueryTokenReceiver(QueryTokenReceiver queryTokenReceiver) {
        this.queryTokenReceiver = queryTokenReceiver;
    }

    private void onMentionTextChanged(CharSequence text) {
        // The backward scan over letters, digits, '_' and '.' stops start on the first other
        // character, or at -1 if it runs past the beginning; a cursor of -1 skips the loop.
        int cursor = getSelectionStart();
        int start = cursor - 1;
        while (start >= 0 && isMentionChar(text.charAt(start))) {
            start--;
        }
        // For "hi @an" with the cursor at 6, start stops at 3 on '@', which has a space before it,
        // so the token is "@an". A lone "@" fails start < cursor - 1, and "a@b" fails the
        // whitespace test.
        boolean isMention = cursor > 0 && start >= 0 && start < cursor - 1
                && text.charAt(start) == '@'
                && (start == 0 || Character.isWhitespace(text.charAt(start - 1)));
        if (!isMention) {
            currentToken = null;
            tokenStart = -1;
            dismissSuggestions();
            return;
        }
        String tokenString = text.subSequence(start, cursor).toString();
        // An edit that leaves the same word in the same place sends no new query.
        if (currentToken != null && tokenStart == start && tokenString.equals(currentToken.getTokenString())) {
            return;
        }
        // Each query gets a new object, so late results for an older token no longer match, even
        // when the text is the same.
        currentToken = new QueryToken(tokenString);
        tokenStart = start;
        if (queryTokenReceiver != null) {
            queryTokenReceiver.onQueryReceived(currentToken);
        }
    }

    private static boolean isMentionChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /**
     * Results for any token but the one being typed now are dropped.
     */
    @Override
    public void onSuggestionsReceived(SuggestionResult result, String bucket) {
        if (result == null || currentToken == null || result.getQueryToken() != currentToken) {
            return;
        }
        suggestionsAdapter.clear();
        for (MentionSuggestion suggestion : result.getSuggestions()) {
            suggestionsAdapter.add(suggestion.getText());
        }
        // A ListPopupWindow can show only while its anchor is attached to a window, so a detached
        // field or an empty list closes the popup instead.
        if (suggestionsAdapter.isEmpty() || getWindowToken() == null) {
            dismissSuggestions();
        } else {
            suggestionsPopup.show();
        }
    }

    private void insertMention(String mention) {
        Editable text = getText();
        int end = getSelectionStart();
        // These checks cover a cursor that has moved before the '@' and text that has shrunk since
        // the token was found.
        if (text != null && tokenStart >= 0 && end >= tokenStart && end <= text.length()) {
            inserting = true;
            // The whole typed word, '@' included, is replaced by the suggestion. With "hi @an" and
            // "@ann" the text becomes "hi @ann " and the cursor goes to 3 + 4 + 1 = 8, after the
            // space.
            text.replace(tokenStart, end, mention + " ");
            inserting = false;
            setSelection(tokenStart + mention.length() + 1);
        }
        currentToken = null;
        tokenStart = -1;
        dismissSuggestions();
    }

    private void dismissSuggestions() {
        if (suggestionsPopup.isShowing()) {
            suggestionsPopup.dismiss();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissed before detaching, so the popup does not outlive the field's window.
        dismissSuggestions();
        super.onDetachedFromWindow();
    }
}
