/*
 * Tests drive MainActivity and BoxCoinActivity against the server that AppTest resets before each
 * test. Each pick's result is read from the latest MaterialDialog, and whether a tap sent a
 * request is read from a private field through reflection. The first test checks that resuming
 * MainActivity after signIn opens the box exactly once. The second test sets the lock date in the
 * preferences ninety seconds ahead and advances the looper past it. The third test checks the
 * tapped image's alpha once the result shows.
 */
package today.hotsale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/** Job 13: the coin box that a signed-in user gets once, its pick and its two-day lock. */
public class BoxCoinTest extends AppTest {
    /**
     * Format of strBoxNextDate: the second test writes a lock date with it and parses the app's
     * saved date back with it.
     */
    private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    @Test
    public void theMainScreenOpensTheBoxOnceAndAPickPaysThenLocks() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Before signIn there is no account, so MainActivity's setup must start no activity.
        assertNull("opened without an account", shadowOf(controller.get()).getNextStartedActivity());
        signIn();
        // Pausing and resuming reruns the resume path now that an account exists, and that is
        // where the box gets started.
        controller.pause().resume();
        BoxCoinActivity box = follow(controller.get(), BoxCoinActivity.class);
        // A second resume after the box was opened must start nothing, so the box opens only once
        // for this user.
        controller.pause().resume();
        assertNull("opened twice", shadowOf(controller.get()).getNextStartedActivity());

        box.findViewById(R.id.img1).performClick();
        MaterialDialog result = dialog();
        // The first pick pays 20 coins, and the OK button then finishes the box activity.
        assertEquals("В этом сундучке оказалось 20 монет :)", result.getContentView().getText().toString());
        result.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(box.isFinishing());

        // Reopened during the lock: the countdown, and a tap sends nothing.
        BoxCoinActivity again = start(BoxCoinActivity.class);
        TextView timer = again.findViewById(R.id.txtTimer);
        // The pick locks the box for two days, so right after it the countdown reads 1 day 23
        // hours and some minutes.
        idleUntil("the countdown", () -> timer.getText().toString().startsWith(" Будет доступно через 1 д 23 ч"));
        again.findViewById(R.id.img2).performClick();
        // Null in checkCoinSubscription means the tap during the lock started no server call, and
        // box_opened still counts only the one earlier pick.
        assertNull(request(again));
        assertEquals(1, server.user(EMAIL).box_opened);
    }

    @Test
    public void thePickLocksTheBoxForTwoDaysAndTheLockEndsAtItsDate() throws Exception {
        signIn();
        // The lock ends 90 seconds from now, so the countdown shows 0 d 0 h 1 min: 90 s is one
        // whole minute plus 30 seconds.
        MainApp.getPreferences().strBoxNextDate = DATE.format(new Date(System.currentTimeMillis() + 90_000));
        MainApp.getPreferences().savePreferences();
        BoxCoinActivity box = start(BoxCoinActivity.class);
        TextView timer = box.findViewById(R.id.txtTimer);
        idleUntil("the countdown", () -> timer.getText().toString().startsWith(" Будет доступно через 0 д 0 ч 1 мин"));
        box.findViewById(R.id.img1).performClick();
        assertNull(request(box));

        // Advancing the looper clock 91 s takes it past the lock date, and the timer must then be
        // INVISIBLE rather than GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals(View.INVISIBLE, timer.getVisibility());
        server.user(EMAIL).box_opened = 1;   // the second prize of the stand-in's turn: an empty box
        box.findViewById(R.id.img1).performClick();
        // Taken right after the click, so the two-day window below is measured from the pick.
        long picked = System.currentTimeMillis();
        assertEquals("К сожалению в этом сундучке пусто. В cледующий раз обязательно повезет ;)",
                dialog().getContentView().getText().toString());

        MainApp.getPreferences().loadPreferences();
        long next = DATE.parse(MainApp.getPreferences().strBoxNextDate).getTime();
        // Two days is 172,800,000 ms, and the saved date must fall within one minute either side
        // of picked plus that.
        long twoDays = 2L * 24 * 3600 * 1000;
        assertTrue(MainApp.getPreferences().strBoxNextDate, next > picked + twoDays - 60_000 && next <= picked + twoDays + 60_000);
    }

    @Test
    public void theBoxStopsPulsingOnceItsResultShows() {
        signIn();
        BoxCoinActivity box = start(BoxCoinActivity.class);
        View img = box.findViewById(R.id.img2);
        img.performClick();
        dialog();
        // Six 100 ms steps cover 600 ms of animation time, and the alpha must stay exactly 1 at
        // every step.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(1f, img.getAlpha(), 0f);
        }
    }

    /** The dialog that a pick shows a second after the server's answer. */
    private static MaterialDialog dialog() {
        idleUntil("the box's answer", () -> {
            // Each poll also advances the looper clock by 100 ms, so a delayed dialog shows within
            // a few polls instead of waiting on wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static Object request(BoxCoinActivity box) throws ReflectiveOperationException {
        // The private field is read by its name, so renaming it in BoxCoinActivity breaks these
        // tests.
        Field field = BoxCoinActivity.class.getDeclaredField("checkCoinSubscription");
        field.setAccessible(true);
        return field.get(box);
    }
}
