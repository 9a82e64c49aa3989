/*
 * Signs in, opens settings from drawer item 57, and switches off the preference with key
 * prefCategory5 by clicking its row in the fragment's ListView. The change is then checked in
 * three places: the shared preferences, MainApp's preferences object, and the settings map the
 * stub server keeps for the user. That map holds every category flag and the city, and it is sent
 * as a whole after the change.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;


import org.junit.Test;

import java.util.Map;

/** Job 15: settings (drawer 57): a change is kept and sent to the server for the signed-in user. */
public class SettingsTest extends AppTest {

    @Test
    public void aChangedSettingIsKeptAndReachesTheServer() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class);
        // Clearing the started activities keeps the coin box out of the way, so follow finds the
        // settings screen next.
        shadowOf(main).clearNextStartedActivities();   // the coin box a new user gets
        clickDrawer(main, 57);
        PreferenceActivity settings = follow(main, PreferenceActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preferenceContainer);

        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The fragment's list mixes category headers and preferences, so the loop finds the row by
        // its key instead of by a fixed position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Preference && "prefCategory5".equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, i);   // switches "Техника и электроника" off
            }
        }
        // Reading with a default of true shows that a false value was actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("prefCategory5", true));
        assertFalse(MainApp.getPreferences().boolPrefCategory5);
        // The upload happens in the background; the server stores each category flag as the string
        // "true" or "false" under "notifcat" plus the number.
        idleUntil("the settings at the server", () -> "false".equals(server.user(EMAIL).settings.get("notifcat5")));
        Map<String, String> sent = server.user(EMAIL).settings;
        assertEquals("true", sent.get("notifcat4"));
        // Category 17 comes last, and the server must still receive it.
        assertEquals("true", sent.get("notifcat17"));   // the last category is sent too
        assertEquals("4400", sent.get("city_id"));
    }
}
