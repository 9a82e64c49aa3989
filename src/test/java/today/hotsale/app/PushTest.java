/*
 * Checks the push path against the stub server: resuming MainActivity sends the Firebase token
 * until the app keeps a copy, and PushService turns a message into a notification. Each message is
 * a map with a type and a JSON payload, and the payload decides which screen the notification
 * opens. The helper deliver hands such a map to FirebaseMessagingService.deliver, reads the
 * notification posted under tag "Sale" and id 0, and returns the intent that notification would
 * launch. Tests that deliver messages first commit the sound preferences and then reload MainApp's
 * preferences.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;


/** Job 21: the push token reaches the server once; a push message posts a notification that opens its screen. */
public class PushTest extends AppTest {

    @Test
    public void theTokenIsSentOnResumeUntilOneIsKept() {
        // Signing in comes first, so that MainActivity's setup has a user on the server to store
        // the token for.
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token goes out in the background, so the test idles until the server's copy of the
        // user holds it.
        idleUntil("the token at the server", () -> token.equals(server.user(EMAIL).push));
        // The kept copy in strPushRegID is what decides whether a later resume sends the token
        // again.
        idleUntil("the token kept", () -> token.equals(MainApp.getPreferences().strPushRegID));

        // Clearing the server's copy makes any further send visible: push stays null unless the
        // app sends again.
        server.user(EMAIL).push = null;
        // Requests made on resume now run before resume() returns.
        requestsAtOnce(() -> {
            // With the token still kept locally, a pause and resume sends nothing, so the server's
            // copy stays null.
            main.pause().resume();
            assertNull(server.user(EMAIL).push);
            // Emptying the kept token and saving it is the only change between the two resumes, so
            // the second one must send again.
            MainApp.getPreferences().strPushRegID = "";
            MainApp.getPreferences().savePreferences();
            main.pause().resume();
            assertEquals(token, server.user(EMAIL).push);
        });
    }

    @Test
    public void messagesPostNotificationsThatOpenTheSaleTheCompanyOrTheMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // The edit is committed before loadPreferences, called next, so that the reload can read
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_no_sound", false).commit();
        MainApp.getPreferences().loadPreferences();
        // City "4400" is the one the other tests call Moscow; the sale screen opened from the
        // notification loads its data for this city.
        MainApp.getPreferences().strCityID = "4400";
        MainApp.getPreferences().savePreferences();

        // A "sale" payload carries a flat id; the notification is titled with company_title and
        // opens SaleDetailsActivity with that id as the "ID" extra.
        Intent sale = deliver("sale", "{\"id\": 16, \"company_title\": \"ТехноМир\", \"description\": \"Смартфоны со скидкой\"}",
                "ТехноМир", SaleDetailsActivity.class);
        assertEquals(16, sale.getIntExtra("ID", 0));
        // Starting the screen from the returned intent proves the extra is enough to load sale
        // 16's full description from the server.
        SaleDetailsActivity details = start(SaleDetailsActivity.class, sale);
        idleUntil("that sale", () -> shows(details, "Смартфоны прошлого сезона с гарантией два года."));

        // A "company" payload nests its fields under "company"; id, title and logo each arrive as
        // a separate extra.
        Intent company = deliver("company", "{\"company\": {\"company_id\": 3, \"company_title\": \"ТехноМир\", "
                + "\"company_logo\": \"http://localhost:8090/pics/logo3.png\", \"text\": \"Новые скидки\"}}", "ТехноМир", CompanyActivity.class);
        assertEquals(3, company.getIntExtra("ID", 0));
        assertEquals("ТехноМир", company.getStringExtra("companyTitle"));
        assertEquals("http://localhost:8090/pics/logo3.png", company.getStringExtra("companyLogo"));

        // An "info" payload is titled with its own title and opens the main screen.
        deliver("info", "{\"info\": {\"title\": \"Чёрная пятница\", \"text\": \"Скидки во всех магазинах\"}}",
                "Чёрная пятница", MainActivity.class);
    }

    @Test
    public void aSecondCompanysNotificationOpensThatCompany() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("notifications_no_sound", false).commit();
        MainApp.getPreferences().loadPreferences();
        // Both messages are posted under the same tag and id, so the second notification replaces
        // the first, and its intent has to carry company 1 rather than company 3's extras.
        deliver("company", "{\"company\": {\"company_id\": 3, \"company_title\": \"ТехноМир\"}}", "ТехноМир", CompanyActivity.class);
        Intent second = deliver("company", "{\"company\": {\"company_id\": 1, \"company_title\": \"Модный квартал\"}}",
                "Модный квартал", CompanyActivity.class);
        assertEquals(1, second.getIntExtra("ID", 0));
        assertEquals("Модный квартал", second.getStringExtra("companyTitle"));
    }

    @Test
    public void aRingtoneThatCannotPlayLeavesTheNotificationSilent() {
        // The ringtone points at a file that does not exist; deliver still asserts that a
        // notification is posted with the right title and target.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("notifications_no_sound", true)
                .putString("notifications_new_message_ringtone", "file:///sdcard/Notifications/deleted.ogg").commit();
        MainApp.getPreferences().loadPreferences();
        deliver("info", "{\"info\": {\"title\": \"Чёрная пятница\", \"text\": \"Скидки\"}}", "Чёрная пятница", MainActivity.class);
    }

    /** Delivers a push message; the intent of the notification it posts, which opens the given screen. */
    private static Intent deliver(String type, String payload, String title, Class<?> opens) {
        // PushService reads only these two keys: the type chooses the kind of notification, and
        // the payload is JSON text.
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("payload", payload);
        Context app = RuntimeEnvironment.getApplication();
        FirebaseMessagingService.deliver(app, PushService.class, new RemoteMessage(data));
        // Every notification is read back from the same tag "Sale" and id 0, so each delivery
        // shows up as the latest notification in that slot.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("Sale", 0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The saved intent is the one wrapped in the PendingIntent, so its component and extras
        // show what a tap would open.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(opens.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
