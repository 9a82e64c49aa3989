package today.hotsale.app.api;

import android.accounts.AccountManager;
import android.app.Application;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import today.hotsale.app.MainApp;

/**
 * Sends the signed-in user's access token with each request ("Authorization: Bearer …"). Nothing
 * is added without an account of this app or without a stored token.
 */
public class ApiHeaders implements Interceptor {

    private final Application application;

    public ApiHeaders(Application application) {
        this.application = application;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String accessToken = MainApp.getPreferences().strAccessToken;

        if (!TextUtils.isEmpty(accessToken)
                && AccountManager.get(application).getAccountsByType("today.hotsale.app").length > 0) {
            request = request.newBuilder()
                    .header("Authorization", "Bearer " + accessToken)
                    .build();
        }
        return chain.proceed(request);
    }
}
