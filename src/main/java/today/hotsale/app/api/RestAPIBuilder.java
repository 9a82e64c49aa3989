package today.hotsale.app.api;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import today.hotsale.app.MainApp;
import today.hotsale.app.R;

/**
 * Builds the app's ApiService against the server named by the api_base_url setting. Requests
 * carry the signed-in user's token (ApiHeaders) and a 401 refreshes it once (ApiAuthenticator).
 */
public class RestAPIBuilder {

    private static final String LOG_TAG = "RestAPIBuilder";

    public static ApiService buildRetrofitService() {
        Context context = MainApp.getAppContext();

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(httpLoggingInterceptor);
        httpClient.addInterceptor(new ApiHeaders((Application) context));
        httpClient.authenticator(new ApiAuthenticator((Application) context, AccountManager.get(context)));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                // Observable<T>: sent on subscribe, errors (HTTP ones included) go to onError.
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                // A plain T such as AccessToken: sent at once on the calling thread.
                .addCallAdapterFactory(new SynchronousCallAdapterFactory())
                .client(httpClient.build())
                .build();

        return retrofit.create(ApiService.class);
    }

    /**
     * For methods that return the answer's body itself (ApiService.getAccessToken,
     * refreshAccessToken): the call is executed synchronously when the method is called, so it
     * must not be called on the main thread. It returns the body, or null when the server answers
     * with an error (non-2xx) or cannot be reached.
     */
    static final class SynchronousCallAdapterFactory extends CallAdapter.Factory {

        @Override
        public CallAdapter<?, ?> get(final Type returnType, Annotation[] annotations, Retrofit retrofit) {
            // Generic types (Call<T>, Observable<T>) are left to the other factories.
            if (!(returnType instanceof Class) || returnType == Call.class) {
                return null;
            }
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    return returnType;
                }

                @Override
                public Object adapt(Call<Object> call) {
                    try {
                        Response<Object> response = call.execute();
                        if (response.isSuccessful()) {
                            return response.body();
                        }
                        Log.w(LOG_TAG, call.request().url().encodedPath() + " answered " + response.code());
                    } catch (IOException e) {
                        Log.e(LOG_TAG, call.request().url().encodedPath() + " failed: " + e);
                    }
                    return null;
                }
            };
        }
    }
}
