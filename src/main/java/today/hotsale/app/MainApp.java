/*
 * Runs once per process before any activity. It stores the application context and a loaded
 * Preferences in static fields, then starts the VK SDK, crash reporting, AppMetrica, a Picasso
 * singleton and mobile ads. The static getters return null if called before onCreate.
 */
package today.hotsale.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.splunk.mint.Mint;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.vk.sdk.VKSdk;
import com.yandex.metrica.YandexMetrica;

import today.hotsale.app.entities.Preferences;

public class MainApp extends Application {

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static Preferences mPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        mPreferences = new Preferences(this);
        mPreferences.loadPreferences();
        VKSdk.initialize(this);
        Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");

        // Инициализация AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), "00000000-0000-0000-0000-000000000000");
        // Отслеживание активности пользователей.
        YandexMetrica.enableActivityAutoTracking(this);
        Picasso.Builder builder = new Picasso.Builder(this);
        // OkHttp-backed downloader whose disk cache limit is Integer.MAX_VALUE bytes, so only free
        // storage bounds the cache.
        builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));
        // This must run before any Picasso.with call, because Picasso throws if a singleton
        // already exists.
        Picasso.setSingletonInstance(builder.build());
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here loads the secondary dex files before onCreate uses classes that
        // may live in them.
        MultiDex.install(this);
    }

    public static Context getAppContext() {
        return context;
    }

    public static final Preferences getPreferences() {
        return mPreferences;
    }

}
