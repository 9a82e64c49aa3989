/*
 * Drives MainActivity from the drawer to the companies grid and checks two paths. The first rows
 * should list category headers and company names in order, and clicking a company row should start
 * CompanyActivity with that company's id, title and logo as extras. A pull from the top should
 * reload the grid for whatever city id is saved in the preferences at that moment. openShops waits
 * until the grid has at least one laid-out child before any test reads rows.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;

import java.util.Arrays;

/**
 * Job 2: the drawer's "shops" (55) → the city's companies in a grid under category headers (pull
 * to refresh reloads them) → a company opens CompanyActivity.
 */
public class CompaniesTest extends AppTest {

    @Test
    public void shopsShowCompaniesUnderCategoryHeadersAndOpenACompany() throws Exception {
        MainActivity main = start(MainActivity.class);
        RecyclerView grid = openShops(main);
        // The header "Одежда" comes before its two companies and the next header follows, so
        // subList(0, 4) checks headers and rows in a single order.
        assertEquals(Arrays.asList("Одежда", "Модный квартал", "Стиль и Ко", "Техника и электроника"),
                texts(grid).subList(0, 4));

        row(grid, "Стиль и Ко").findViewById(R.id.list_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CompanyActivity.class.getName(), next.getComponent().getClassName());
        // Company "Стиль и Ко" is expected to travel as id 2 together with its own title and logo.
        assertEquals(2, next.getIntExtra("ID", 0));
        assertEquals("Стиль и Ко", next.getStringExtra("companyTitle"));
        assertEquals("http://localhost:8090/pics/logo2.png", next.getStringExtra("companyLogo"));
    }

    @Test
    public void pullToRefreshReloadsForTheSavedCity() throws Exception {
        MainActivity main = start(MainActivity.class);
        RecyclerView grid = openShops(main);
        // The city changes after the first load, so the refresh must read the saved city again
        // rather than reuse the one it loaded with.
        MainApp.getPreferences().strCityID = "4926";   // Saint Petersburg, chosen since the last load
        MainApp.getPreferences().savePreferences();
        CompaniesFragment companies = null;
        // Keeps the last CompaniesFragment found among the attached fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CompaniesFragment) companies = (CompaniesFragment) f;
        }
        companies.onRefresh(SwipyRefreshLayoutDirection.TOP);
        idleUntil("Saint Petersburg's companies", () -> texts(grid).contains("Аптека Здоровье"));
        // The rows of the earlier city must be replaced, not kept beside the new city's rows.
        assertTrue(!texts(grid).contains("Стиль и Ко"));
    }

    private static RecyclerView openShops(MainActivity main) throws Exception {
        clickDrawer(main, 55);
        idleUntil("the companies", () -> {
            RecyclerView grid = main.findViewById(R.id.companies_list);
            // Checking for children rather than adapter items waits until rows are both loaded and
            // laid out.
            return grid != null && grid.getChildCount() > 0;
        });
        return main.findViewById(R.id.companies_list);
    }

    private static View row(RecyclerView grid, String title) {
        // Only children currently attached to the RecyclerView are searched, so a title scrolled
        // out of view is not found.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) return grid.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }
}
