/*
 * Checks search results, the paging of those results, and the recent queries kept as suggestions
 * by SearchableProvider. The helpers intent and search build an ACTION_SEARCH intent the way
 * SearchView would, with an optional category and a title packed into the app data bundle. Each
 * search a signed-in user makes adds a recent query, and suggestions reads these back straight
 * from the provider. The MainActivity tests type into the toolbar's SearchView on a category page,
 * check the suggestions cursor it shows, then clear the history from the menu.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 5: search results, the recent queries kept as suggestions, and clearing them. */
public class SearchTest extends AppTest {
    /**
     * SearchableProvider's authority, plus the standard suggestion path; queries pass the typed
     * text as the single selection argument.
     */
    private static final Uri SUGGESTIONS =
            Uri.parse("content://today.hotsale.app.providers.SearchableProvider/search_suggest_query");

    @Test
    public void searchShowsPagedResultsAndKeepsTheQuery() {
        signIn();
        // A null category leaves categoryId out of the app data, so the search covers more than
        // one category.
        SearchResultsActivity results = search("из", null);
        RecyclerView list = results.findViewById(R.id.recyclerview);
        // A page holds ten sales, so the first page fills exactly ten rows.
        idleUntil("the first page", () -> list.getAdapter().getItemCount() == 10);
        assertEquals("из", results.getSupportActionBar().getTitle());
        // The subtitle is the "title" passed in the app data bundle.
        assertEquals("Поиск в категории", results.getSupportActionBar().getSubtitle());

        results.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);   // 11 of Moscow's sales match: page 2 adds one
        idleUntil("the second page", () -> list.getAdapter().getItemCount() == 11);
        results.onRefresh(SwipyRefreshLayoutDirection.TOP);      // page 1 again replaces the list
        idleUntil("the first page again", () -> list.getAdapter().getItemCount() == 10);

        // The query is saved as a suggestion in the background, so the test waits for it.
        idleUntil("the recent query", () -> suggestions("").contains("из"));
        // Suggestions match on the start of a query, so "и" finds "из" and "плать" finds nothing.
        assertEquals(List.of("из"), suggestions("и"));
        assertEquals(List.of(), suggestions("плать"));
        results.onNewIntent(intent("платья", "101"));   // a new search starts again at page 1
        // Sale category 101 has three sales that match "платья", and they replace the eleven rows
        // of the earlier search.
        idleUntil("the new query's results", () -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void emptyFirstPageSaysNothingWasFound() {
        signIn();
        SearchResultsActivity results = search("дирижабль", "101");
        // When the first page comes back empty, the screen shows the "nothing found" message and
        // an empty list.
        idleUntil("the no results message", () -> shows(results, results.getString(R.string.no_search_sales)));
        assertEquals(0, ((RecyclerView) results.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void typingSuggestsRecentQueriesUntilTheHistoryIsCleared() throws Exception {
        signIn();
        SearchResultsActivity results = search("платья", "101");
        idleUntil("the results", () -> ((RecyclerView) results.findViewById(R.id.recyclerview)).getAdapter().getItemCount() == 3);
        idleUntil("the recent query", () -> suggestions("").contains("платья"));

        MainActivity main = categoryPage();
        SearchView searchView = (SearchView) searchItem(main).getActionView();
        // Passing false sets the text without submitting it, which only fills the suggestions
        // cursor.
        searchView.setQuery("пла", false);
        Cursor shown = searchView.getSuggestionsAdapter().getCursor();
        assertTrue(shown.moveToFirst());
        assertEquals("платья", shown.getString(shown.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // Only the one kept query starts with "пла", so the cursor holds exactly one row.
        assertEquals(1, shown.getCount());

        // The history is cleared at once, so the empty suggestions are asserted without waiting;
        // only the confirmation message needs idling.
        shadowOf(main).clickMenuItem(R.id.search_clear);
        assertEquals(List.of(), suggestions(""));
        idleUntil("the message", () -> shows(main, main.getString(R.string.search_history_clear)));
    }

    @Test
    public void typingWithoutAnAccountAsksToSignIn() throws Exception {
        // With no user signed in, typing a query starts LoginActivity instead of offering
        // suggestions.
        MainActivity main = categoryPage();
        ((SearchView) searchItem(main).getActionView()).setQuery("пла", false);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The results screen as SearchView starts it from a category's page. */
    private static SearchResultsActivity search(String query, String categoryId) {
        return start(SearchResultsActivity.class, intent(query, categoryId));
    }

    private static Intent intent(String query, String categoryId) {
        // The category id goes in only when one is given, while the title is always set.
        Bundle appData = new Bundle();
        if (categoryId != null) appData.putString("categoryId", categoryId);
        appData.putString("title", "Поиск в категории");
        return new Intent(Intent.ACTION_SEARCH)
                .setClass(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .putExtra(SearchManager.QUERY, query)
                .putExtra(SearchManager.APP_DATA, appData);
    }

    /** MainActivity on the drawer's first category, once its first sales page has its search item. */
    private static MainActivity categoryPage() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Drawer item 1 is the first category, and only its sales page adds the search item to the
        // toolbar.
        clickDrawer(main, 1);
        idleUntil("the search item", () -> searchItem(main) != null);
        return main;
    }

    private static MenuItem searchItem(MainActivity main) {
        // Returns null until the page's menu has been built, which is what categoryPage waits on.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
    }

    /** The suggestions SearchableProvider offers for what is typed. */
    private static List<String> suggestions(String typed) {
        List<String> out = new ArrayList<>();
        // The cursor is closed by try-with-resources; a typed prefix with no match gives an empty
        // list.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SUGGESTIONS, null, null, new String[]{typed}, null)) {
            while (cursor.moveToNext()) out.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return out;
    }
}
