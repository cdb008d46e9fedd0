package io.mi.ra.kee.ui.callouts.tokens;

import java.util.List;

/**
 * Asked by a RichEditorView for suggestions whenever the mention being typed changes. Returns the
 * names of the buckets whose results will arrive later through the editor's SuggestionCallback.
 */
public interface QueryTokenReceiver {
    List<String> onQueryReceived(QueryToken queryToken);
}
