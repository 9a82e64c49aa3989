/*
 * Opens AboutActivity from the drawer and registers fake handlers for two social links, so each
 * button's choice of target can be checked. It then goes on to FeedbackActivity and sends a
 * message. The fake server keeps each feedback it receives. This lets the test show that a blank
 * message is refused before any request, and that a real one arrives with the email taken from the
 * saved preferences.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 17: contacts (drawer 59): the social links, then a feedback message to the server. */
public class ContactsTest extends AppTest {

    @Test
    public void socialLinksPreferTheirAppsAndAFeedbackReachesTheServer() throws Exception {
        MainActivity main = start(MainActivity.class);
        clickDrawer(main, 59);
        AboutActivity about = follow(main, AboutActivity.class);

        // The VK link has a browser and the VK app as handlers; the OK link has only the browser.
        // The Facebook button's link gets no handler.
        canOpen("https://vk.com/shop.example", "com.android.browser", "com.vkontakte.android");
        canOpen("https://ok.ru/group/00000000000000", "com.android.browser");
        // With the VK app able to open the link, the intent is expected to name that app's
        // package.
        about.findViewById(R.id.vkBtn).performClick();   // in the VK app
        Intent vk = shadowOf(about).getNextStartedActivity();
        assertEquals("https://vk.com/shop.example", vk.getDataString());
        assertEquals("com.vkontakte.android", vk.getPackage());
        about.findViewById(R.id.okBtn).performClick();   // no OK app: any handler
        Intent ok = shadowOf(about).getNextStartedActivity();
        assertEquals("https://ok.ru/group/00000000000000", ok.getDataString());
        // A null package leaves the choice of handler to the system.
        assertNull(ok.getPackage());
        about.findViewById(R.id.fbBtn).performClick();   // nothing opens it: nothing starts
        assertNull(shadowOf(about).getNextStartedActivity());

        // The email is saved before FeedbackActivity starts, and the check below expects the email
        // field to be prefilled from it.
        MainApp.getPreferences().strEmail = "reader@example.com";
        MainApp.getPreferences().savePreferences();
        about.findViewById(R.id.btnWrite).performClick();
        FeedbackActivity feedback = follow(about, FeedbackActivity.class);
        assertEquals("reader@example.com", ((EditText) feedback.findViewById(R.id.edtFeedbackEmail)).getText().toString());
        EditText message = feedback.findViewById(R.id.edtFeedbackMessage);
        // Whitespace alone counts as an empty message.
        message.setText("   ");
        feedback.findViewById(R.id.btnSend).performClick();   // refused, nothing sent
        idleUntil("the refusal", () -> shows(feedback, feedback.getString(R.string.feedback_empty)));
        assertTrue(server.feedbacks().isEmpty());

        message.setText("Добавьте магазины Казани");
        feedback.findViewById(R.id.btnSend).performClick();
        idleUntil("the thanks", () -> feedback.getString(R.string.feedback_thanks).equals(ShadowToast.getTextOfLatestToast()));
        // After thanking the user, the activity finishes itself.
        assertTrue(feedback.isFinishing());
        Map<String, String> sent = server.feedbacks().get(0);
        assertEquals("Добавьте магазины Казани", sent.get("message"));
        assertEquals("reader@example.com", sent.get("email"));
    }

    /** Makes the given apps handle the link. */
    private static void canOpen(String url, String... packages) {
        for (String name : packages) {
            // One ResolveInfo per package is added for the same ACTION_VIEW intent, so the package
            // manager resolves the link to every listed package.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = name;
            info.activityInfo.name = name + ".Main";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
        }
    }
}
