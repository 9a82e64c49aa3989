/*
 * Tests open MainActivity on Moscow's companies, pick a city in the drawer's ChangeCityDialog and
 * then check each place the choice is written. Whether signIn runs first decides the case. With an
 * account, the account's user data, the default preferences and the server's record must all hold
 * the new city. Without one, only the preferences change and no account appears. In both cases the
 * title changes, and the list must show the new city's companies and no longer Moscow's.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import today.hotsale.app.utils.ChangeCityDialog;

/**
 * Job 14: drawer "Выбрать город" lists the local database's cities; the choice goes to the account,
 * the preferences and the server (only the preferences without an account), to the title, and the
 * open page reloads for the new city.
 */
public class ChangeCityTest extends AppTest {
    /**
     * The app's default SharedPreferences, where the city is kept under city_id and city_title.
     */
    private final SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void signedInUserMovesToAnotherCity() throws Exception {
        signIn();
        MainActivity main = companiesPage();

        pickCity(main, "Санкт-Петербург");

        idleUntil("the new title", () -> "Санкт-Петербург".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        AccountManager accounts = AccountManager.get(main);
        Account account = accounts.getAccountsByType("today.hotsale.app")[0];
        // The account's user data stores the city id as a string.
        assertEquals("4926", accounts.getUserData(account, "cityId"));
        assertEquals("Санкт-Петербург", accounts.getUserData(account, "cityTitle"));
        assertEquals("4926", saved.getString("city_id", ""));
        assertEquals("Санкт-Петербург", saved.getString("city_title", ""));
        // The server's copy is updated by a request answered later, so it is polled rather than
        // asserted at once.
        idleUntil("the server's city", () -> server.user(EMAIL).city_id == 4926);
        idleUntil("Petersburg's companies", () -> shows(main, "Аптека Здоровье") && !shows(main, "Стиль и Ко"));
    }

    @Test
    public void withoutAnAccountTheCityIsOnlySaved() throws Exception {
        MainActivity main = companiesPage();

        pickCity(main, "Новосибирск");

        idleUntil("the new title", () -> "Новосибирск".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        assertEquals("4529", saved.getString("city_id", ""));
        assertEquals("Новосибирск", saved.getString("city_title", ""));
        // Picking a city without an account must not create one.
        assertEquals(0, AccountManager.get(main).getAccountsByType("today.hotsale.app").length);
        idleUntil("Novosibirsk's companies", () -> shows(main, "ТехноМир") && !shows(main, "Стиль и Ко"));
    }

    /** MainActivity on its first page, Moscow's companies. */
    private static MainActivity companiesPage() {
        MainActivity main = start(MainActivity.class);
        idleUntil("the companies", () -> {
            RecyclerView list = main.findViewById(R.id.companies_list);
            // A Moscow company's name is required as well as a non-empty adapter, so the later
            // check that it is gone runs against a list that had really loaded.
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && shows(main, "Стиль и Ко");
        });
        return main;
    }

    /** Drawer item 60, then the city's row in the dialog and OK, as a user would. */
    private static void pickCity(MainActivity main, String title) throws Exception {
        // Drawer item 60 opens ChangeCityDialog, which is read back as the latest dialog.
        clickDrawer(main, 60);

        ChangeCityDialog dialog = (ChangeCityDialog) ShadowDialog.getLatestDialog();
        List<String> cities = new ArrayList<>();
        for (CharSequence city : dialog.getItems()) cities.add(city.toString());
        assertEquals(73, cities.size());                 // every seeded city, by title
        List<String> sorted = new ArrayList<>(cities);
        Collections.sort(sorted);
        // The titles must already be in the order that Collections.sort gives, so the dialog lists
        // the cities sorted by title.
        assertEquals(sorted, cities);
        assertEquals(4400, dialog.getSelectedIndex());   // the current city is checked

        // The index is looked up by title in the shown list, so the test does not depend on where
        // a city sits.
        dialog.setSelectedIndex(cities.indexOf(title));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }
}
