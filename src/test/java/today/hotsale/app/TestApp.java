package today.hotsale.app;

import static org.robolectric.Shadows.shadowOf;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The app under Robolectric. Yandex Metrica binds to Google Play services' advertising-id service;
 * Robolectric's default bindService "connects" with a null IBinder and Yandex then fails on the
 * main looper. Declaring the action unbindable makes bindService return false, as on a device
 * without Play services. Picasso's singleton outlives a test's application in Robolectric's class
 * loader, so it is cleared before MainApp sets it again.
 */
public class TestApp extends MainApp {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
