/*
 * Checks the main screen's dialogs and ads: the advertisers' dialog, the share and rate prompts
 * whose due dates are kept in Preferences, and the banner and interstitial. Prompt tests write the
 * dates with saveDates before starting MainActivity. Afterwards they reload Preferences to see
 * what the answers saved. Dates are strings in the DATES pattern, compared with a one-minute
 * margin.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The main screen's own jobs: 16, the advertisers' dialog (drawer 58) that opens the partner
 * site; 18, the share and rate prompts on start once their saved dates (seeded on a first start)
 * have passed; 19, the ads (banner hidden until an ad loads, an interstitial behind a loading
 * dialog on a tap).
 */
public class MainScreenTest extends AppTest {
    /**
     * Second-resolution pattern used both to write the prompt dates and to parse them back.
     */
    private static final SimpleDateFormat DATES = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * The positive button opens the partner site as an ACTION_VIEW intent but leaves the dialog
     * open; only the negative button closes it.
     */
    @Test
    public void advertisersDialogOpensThePartnerSite() throws Exception {
        MainActivity main = start(MainActivity.class);
        clickDrawer(main, 58);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Рекламодателям", dialog.getTitleView().getText().toString());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://shop-partner.example", site.getDataString());
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promptsShowOnceTheirDatesHavePassedAndAnswersPutThemOff() throws Exception {
        start(MainActivity.class);   // a fresh install's first start seeds both dates
        // The seeded dates lie ahead, share 7 days and rate 3 days, so nothing is shown on this
        // start.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        MainApp.getPreferences().loadPreferences();
        assertDaysAhead(7, MainApp.getPreferences().strShareFriendDate);
        assertDaysAhead(3, MainApp.getPreferences().strSetFeedBackDate);

        // Both dates a day past and not yet rated, so both prompts show. Accepting share starts a
        // chooser around an ACTION_SEND intent; declining rate pushes both dates forward again, by
        // 7 and 3 days, and leaves the rated flag false.
        saveDates(-1, -1, false);
        MainActivity main = start(MainActivity.class);
        MaterialDialog share = shown(main.getString(R.string.main_ac_share_us_title));
        MaterialDialog rate = shown(main.getString(R.string.main_ac_like_us_title));

        share.getActionButton(DialogAction.POSITIVE).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        rate.getActionButton(DialogAction.NEGATIVE).performClick();
        MainApp.getPreferences().loadPreferences();
        assertDaysAhead(7, MainApp.getPreferences().strShareFriendDate);
        assertDaysAhead(3, MainApp.getPreferences().strSetFeedBackDate);
        assertFalse(MainApp.getPreferences().boolSetFeedBack);
    }

    /**
     * A due rate prompt is skipped while boolSetFeedBack is true; once it is false that prompt is
     * the only dialog, and accepting it opens the store page and sets the flag.
     */
    @Test
    public void promptsWaitForTheirDatesAndRatingIsAskedUntilDone() throws Exception {
        saveDates(1, -1, true);   // share not yet due; rate due but already given
        start(MainActivity.class);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        saveDates(1, -1, false);
        MainActivity main = start(MainActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        shown(main.getString(R.string.main_ac_like_us_title)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=today.hotsale.app", shadowOf(main).getNextStartedActivity().getDataString());
        MainApp.getPreferences().loadPreferences();
        assertTrue(MainApp.getPreferences().boolSetFeedBack);
    }

    /**
     * Once the main looper idles no ad has loaded, so the banner is GONE. A tap on rlAds shows a
     * loading dialog that closes when the interstitial fails. The banner's listener is then read
     * from AdView's adListener field by reflection, and calling its onAdLoaded must make the
     * banner VISIBLE.
     */
    @Test
    public void bannerStaysHiddenUntilAnAdLoadsAndATapWaitsForAnInterstitial() throws Exception {
        MainActivity main = start(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();   // the stand-in's answer: no ad
        AdView banner = main.findViewById(R.id.adView);
        assertEquals(View.GONE, banner.getVisibility());

        main.findViewById(R.id.rlAds).performClick();
        MaterialDialog loading = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.loading), loading.getTitleView().getText().toString());
        assertTrue(loading.isShowing());
        idleUntil("the failed interstitial", () -> !loading.isShowing());

        Field listener = AdView.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        ((AdListener) listener.get(banner)).onAdLoaded();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** Saves the prompts' dates, days from now, and whether the app was rated. */
    private static void saveDates(int shareDays, int rateDays, boolean rated) {
        // Loads first, so fields this method does not set are saved back with their stored values.
        MainApp.getPreferences().loadPreferences();
        MainApp.getPreferences().strShareFriendDate = daysAhead(shareDays);
        MainApp.getPreferences().strSetFeedBackDate = daysAhead(rateDays);
        MainApp.getPreferences().boolSetFeedBack = rated;
        MainApp.getPreferences().savePreferences();
    }

    private static String daysAhead(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, days);
        return DATES.format(date.getTime());
    }

    /**
     * The saved date and the expected one come from the clock at different moments, so a gap under
     * 60 000 ms, one minute, passes; the saved string is the failure message.
     */
    private static void assertDaysAhead(int days, String saved) throws Exception {
        Date expected = DATES.parse(daysAhead(days));
        assertTrue(saved, Math.abs(DATES.parse(saved).getTime() - expected.getTime()) < 60_000);
    }

    /**
     * Returns the first shown dialog that is still showing with exactly this title, or fails;
     * every shown dialog is cast to MaterialDialog.
     */
    private static MaterialDialog shown(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            MaterialDialog prompt = (MaterialDialog) dialog;
            if (prompt.isShowing() && title.equals(prompt.getTitleView().getText().toString())) return prompt;
        }
        throw new AssertionError("no prompt " + title);
    }
}
