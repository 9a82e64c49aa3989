package today.hotsale.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import com.mikepenz.materialdrawer.Drawer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import today.hotsale.server.StubServer;

/**
 * Base of the app's tests: the stand-in server on this machine (reset before each test), and ways
 * to wait for answers that come back through the main looper.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {
    protected static final String EMAIL = "tester@example.com";
    protected static final String PASSWORD = "secret1";
    protected static StubServer server;

    @Before
    public void startServer() throws IOException {
        synchronized (AppTest.class) {
            if (server == null) server = StubServer.start(8090);
        }
        server.reset();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            pause();
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for half a second more, so that answers still on their way land too. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the requests that the steps make at once, so their answers wait on the main looper in order. */
    protected static void requestsAtOnce(Runnable steps) {
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        try {
            steps.run();
        } finally {
            RxJavaHooks.reset();
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The activity that the given one started last, started for real. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(type.getName()));
        return start(type, next);
    }

    /** Registers EMAIL through LoginActivity, as a user would, and waits for the account. */
    protected static void signIn() {
        MainApp.getPreferences().loadPreferences();
        MainApp.getPreferences().strCityID = "4400";   // as MainActivity's first run leaves it
        MainApp.getPreferences().strCityTitle = "Москва";
        MainApp.getPreferences().savePreferences();
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edtEmail)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(PASSWORD);
        ((EditText) login.findViewById(R.id.edtNickname)).setText("Тестер");
        login.findViewById(R.id.btnRegister).performClick();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        idleUntil("the account", () -> accounts.getAccountsByType("today.hotsale.app").length == 1);
    }

    /** Clicks the drawer item with this identifier, as the drawer does. */
    protected static void clickDrawer(MainActivity main, long id) throws ReflectiveOperationException {
        Field field = MainActivity.class.getDeclaredField("mainDrawer");
        field.setAccessible(true);
        ((Drawer) field.get(main)).setSelection(id, true);
    }

    /** Every shown text under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    protected static boolean shows(Activity activity, String text) {
        for (String shown : texts(activity.getWindow().getDecorView())) {
            if (shown.contains(text)) return true;
        }
        return false;
    }
}
