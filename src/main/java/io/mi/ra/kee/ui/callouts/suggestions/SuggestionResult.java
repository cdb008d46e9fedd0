package io.mi.ra.kee.ui.callouts.suggestions;

import java.util.ArrayList;
import java.util.List;

import io.mi.ra.kee.ui.callouts.MentionSuggestion;
import io.mi.ra.kee.ui.callouts.tokens.QueryToken;

/**
 * The suggestions found for one query. The list is copied, so the caller may reuse its own list.
 */
public class SuggestionResult {

    private final QueryToken queryToken;
    private final List<MentionSuggestion> suggestions;

    public SuggestionResult(QueryToken queryToken, List<MentionSuggestion> suggestions) {
        this.queryToken = queryToken;
        this.suggestions = new ArrayList<>(suggestions);
    }

    public QueryToken getQueryToken() {
        return queryToken;
    }

    public List<MentionSuggestion> getSuggestions() {
        return suggestions;
    }
}
