package today.hotsale.app.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries and offers them as suggestions while typing
 * (content://AUTHORITY/search_suggest_query). Queries are saved with
 * SearchRecentSuggestions(context, AUTHORITY, MODE).saveRecentQuery.
 */
public class SearchableProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "today.hotsale.app.providers.SearchableProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchableProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
