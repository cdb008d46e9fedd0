package io.mi.ra.kee.ui.callouts.suggestions;

/**
 * Receives the suggestions found for a query, under the bucket name the receiver returned.
 */
public interface SuggestionCallback {
    void onSuggestionsReceived(SuggestionResult result, String bucket);
}
