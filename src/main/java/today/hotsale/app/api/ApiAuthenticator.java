package today.hotsale.app.api;

import android.accounts.AccountManager;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import today.hotsale.app.MainApp;
import today.hotsale.app.R;
import today.hotsale.app.entities.AccessToken;
import today.hotsale.app.entities.Preferences;

/**
 * Answers a 401 by exchanging the stored refresh token for new tokens, storing them in the
 * preferences and repeating the request once with the new access token. It gives up (the 401
 * stays) without an account, without a refresh token, when the exchange fails, or when the
 * repeated request is refused again.
 */
public class ApiAuthenticator implements Authenticator {

    private static final String LOG_TAG = "ApiAuthenticator";

    // One refresh at a time: requests refused together wait for it and reuse its token.
    private static final Object LOCK = new Object();

    private final Application application;
    private final AccountManager mAccountManager;

    public ApiAuthenticator(Application application, AccountManager accountManager) {
        this.application = application;
        this.mAccountManager = accountManager;
    }

    @Override
    public Request authenticate(Route route, Response response) {
        // The request was already repeated with a new token and still refused.
        if (responseCount(response) >= 2) return null;
        if (mAccountManager.getAccountsByType("today.hotsale.app").length == 0) return null;

        Preferences preferences = MainApp.getPreferences();
        synchronized (LOCK) {
            String sent = response.request().header("Authorization");
            // The token changed since this request was sent (another request refreshed it):
            // repeat with the current one.
            if (!TextUtils.isEmpty(preferences.strAccessToken)
                    && !("Bearer " + preferences.strAccessToken).equals(sent)) {
                return withToken(response.request(), preferences.strAccessToken);
            }

            if (TextUtils.isEmpty(preferences.strRefreshToken)) return null;

            AccessToken token = buildRefreshService().refreshAccessToken(preferences.strRefreshToken,
                    application.getString(R.string.api_client_id),
                    application.getString(R.string.api_client_secret));
            if (token == null || TextUtils.isEmpty(token.getAccessToken())) {
                Log.w(LOG_TAG, "refresh failed");
                return null;
            }

            preferences.strAccessToken = token.getAccessToken();
            // The server may keep the refresh token it had.
            if (!TextUtils.isEmpty(token.getRefreshToken())) {
                preferences.strRefreshToken = token.getRefreshToken();
            }
            preferences.strExpiresIn = orEmpty(token.getExpiresIn());
            preferences.strTokenType = orEmpty(token.getTokenType());
            preferences.strScope = orEmpty(token.getScope());
            preferences.strDateRefresh = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            preferences.savePreferences();

            return withToken(response.request(), token.getAccessToken());
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static Request withToken(Request request, String accessToken) {
        return request.newBuilder()
                .header("Authorization", "Bearer " + accessToken)
                .build();
    }

    /**
     * 1 for the first answer to a request, 2 once it was repeated, and so on.
     */
    private static int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    /**
     * The refresh goes through its own client without this authenticator, so a refused refresh
     * cannot start another one.
     */
    private ApiService buildRefreshService() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();

        return new Retrofit.Builder()
                .baseUrl(application.getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(new RestAPIBuilder.SynchronousCallAdapterFactory())
                .client(client)
                .build()
                .create(ApiService.class);
    }
}
