/*
 * Starts the launcher's SplashActivity, checks that it finishes itself at once, follows it to
 * MainActivity, and waits until that screen's company list has at least one row and its title is
 * the city's name.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

/** Job 1: the launcher's SplashActivity seeds the database and opens the main screen. */
public class StartTest extends AppTest {
    @Test
    public void splashOpensMainTitledWithTheCityAndItsCompanies() {
        SplashActivity splash = start(SplashActivity.class);
        // The splash finishes during start, before any waiting, so it passes control on at once.
        assertTrue(splash.isFinishing());
        MainActivity main = follow(splash, MainActivity.class);
        idleUntil("the companies", () -> {
            // The list view and its adapter may not exist yet at first, so each check guards
            // against null before counting rows.
            RecyclerView list = main.findViewById(R.id.companies_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        assertEquals("Москва", main.getSupportActionBar().getTitle().toString());
    }
}
