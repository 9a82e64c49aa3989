/*
 * Keeps user, city, token, date-stamp, notification and seventeen category-filter settings as
 * public fields that mirror the device's default SharedPreferences. Fields hold their initializer
 * values until loadPreferences copies the stored ones in, so the working order is: construct,
 * load, change fields, then savePreferences to write them back in one commit. sendToServer reads
 * the same in-memory fields through getMap and posts the city, push id and notification flags
 * asynchronously with Retrofit, but only when an account of the app's type exists. Calling save or
 * send before load writes the initializer defaults.
 */
package today.hotsale.app.entities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import today.hotsale.app.MainApp;
import today.hotsale.app.api.ApiAuthenticator;
import today.hotsale.app.api.ApiHeaders;
import today.hotsale.app.api.ApiService;

public final class Preferences
{
    /**
     * A non-empty value here is what makes loadPreferences return true; the empty default means no
     * user id is stored.
     */
    public String strUserID = "";

    public String strUserGoogleID = "";

    public String strUserName = "";

    public String strEmail = "";

    public String strPushRegID = "";

    public String strCityID = "";

    public String strCityTitle = "";

    /**
     * Date fields stay opaque strings: this class only loads and saves them and never parses or
     * compares them.
     */
    public String strCheckNextDate = "";

    public String strShareFriendDate = "";

    public String strSetFeedBackDate = "";

    public boolean boolSetFeedBack = false;

    /**
     * The initializer is 1, but after loadPreferences a missing key gives 2, so the two paths
     * disagree on the default.
     */
    public int intDisplayListType = 1;

    public boolean boolUserInLaw = false;

    public String strBoxNextDate = "";

    /**
     * Starts false here, but loadPreferences gives true when its key is absent.
     */
    public boolean boolBoxUserInFirst = false;

    /**
     * Token fields are kept as plain strings; strExpiresIn is not turned into a number anywhere
     * here.
     */
    public String strAccessToken = "";

    public String strExpiresIn = "";

    public String strTokenType = "";

    public String strRefreshToken = "";

    public String strScope = "";

    /**
     * Saved under the key "strDateRefresh", which echoes the field name rather than the snake_case
     * used by the other token keys.
     */
    public String strDateRefresh = "";

    /**
     * Seventeen category flags, on by default and when their key is missing; flag N is saved as
     * prefCategoryN and sent to the server as notifcatN.
     */
    public boolean boolPrefCategory1 = true;
    public boolean boolPrefCategory2 = true;
    public boolean boolPrefCategory3 = true;
    public boolean boolPrefCategory4 = true;
    public boolean boolPrefCategory5 = true;
    public boolean boolPrefCategory6 = true;
    public boolean boolPrefCategory7 = true;
    public boolean boolPrefCategory8 = true;
    public boolean boolPrefCategory9 = true;
    public boolean boolPrefCategory10 = true;
    public boolean boolPrefCategory11 = true;
    public boolean boolPrefCategory12 = true;
    public boolean boolPrefCategory13 = true;
    public boolean boolPrefCategory14 = true;
    public boolean boolPrefCategory15 = true;
    public boolean boolPrefCategory16 = true;
    public boolean boolPrefCategory17 = true;

    /**
     * These four notification fields are read in loadPreferences from literal keys;
     * savePreferences does not write them back.
     */
    public String strNotifications_new_message_ringtone = "";

    public boolean boolNotifications_new_message_vibrate = true;

    public boolean boolNotifications_new_message = true;

    public boolean boolNotifications_no_sound = true;

    private static final String LOG_TAG = "Preferences";

    /**
     * Bound once in the constructor; load and save both go through it, so instances built from the
     * same app share one store.
     */
    private SharedPreferences settings;

    /**
     * On-disk key names: changing a value strands data saved under the old name, and load then
     * falls back to its default for that key.
     */
    private String KEY_USER_ID = "user_id";
    private String KEY_USER_GOOGLE_ID = "user_google_id";
    private String KEY_USERNAME = "username";
    private String KEY_EMAIL = "email";
    private String KEY_PUSH_REGID = "pushregid";
    private String KEY_CITY_ID = "city_id";
    private String KEY_CiTY_TITLE = "city_title";
    private String KEY_ACCESS_TOKEN = "access_token";
    private String KEY_EXPIRES_IN = "expires_in";
    private String KEY_TOKEN_TYPE = "token_type";
    private String KEY_REFRESH_TOKEN = "refresh_token";
    private String KEY_SCOPE = "scope";
    private String KEY_DATE_REFRESH = "strDateRefresh";
    private String KEY_DISPLAY_LIST_TYPE = "displayListType";
    private String KEY_CHECK_NEXT_DATE = "check_next_date";
    private String KEY_SHARE_FRIEND_DATE = "share_friend_date";
    private String KEY_SET_FEEDBACK = "set_feedback";
    private String KEY_SET_FEEDBACK_DATE = "set_feedback_date";
    private String KEY_USER_IN_LAW = "user_in_law";
    private String KEY_BOX_NEXT_DATE = "strBoxNextDate";
    private String KEY_BOX_USER_FIRST = "boolBoxUserInFirst";

    /**
     * Category keys numbered 1 to 17, paired one to one with boolPrefCategory1 to
     * boolPrefCategory17.
     */
    private String KEY_PREF_CATEGORY_1 = "prefCategory1";
    private String KEY_PREF_CATEGORY_2 = "prefCategory2";
    private String KEY_PREF_CATEGORY_3 = "prefCategory3";
    private String KEY_PREF_CATEGORY_4 = "prefCategory4";
    private String KEY_PREF_CATEGORY_5 = "prefCategory5";
    private String KEY_PREF_CATEGORY_6 = "prefCategory6";
    private String KEY_PREF_CATEGORY_7 = "prefCategory7";
    private String KEY_PREF_CATEGORY_8 = "prefCategory8";
    private String KEY_PREF_CATEGORY_9 = "prefCategory9";
    private String KEY_PREF_CATEGORY_10 = "prefCategory10";
    private String KEY_PREF_CATEGORY_11 = "prefCategory11";
    private String KEY_PREF_CATEGORY_12 = "prefCategory12";
    private String KEY_PREF_CATEGORY_13 = "prefCategory13";
    private String KEY_PREF_CATEGORY_14 = "prefCategory14";
    private String KEY_PREF_CATEGORY_15 = "prefCategory15";
    private String KEY_PREF_CATEGORY_16 = "prefCategory16";
    private String KEY_PREF_CATEGORY_17 = "prefCategory17";



    /**
     * Copies each stored key into its field, using the getter's default when the key is missing,
     * then reports whether a user id is stored. On a fresh install strUserID becomes "", so it
     * returns false, while all seventeen category flags come back true.
     */
    public final Boolean loadPreferences()
    {
        strUserID = settings.getString(KEY_USER_ID, "");
        strUserGoogleID = settings.getString(KEY_USER_GOOGLE_ID, "");
        strUserName = settings.getString(KEY_USERNAME, "");
        strEmail = settings.getString(KEY_EMAIL, "");
        strPushRegID = settings.getString(KEY_PUSH_REGID, "");
        strCityID = settings.getString(KEY_CITY_ID, "");
        strCityTitle = settings.getString(KEY_CiTY_TITLE, "");

        intDisplayListType = settings.getInt(KEY_DISPLAY_LIST_TYPE, 2);

        strCheckNextDate = settings.getString(KEY_CHECK_NEXT_DATE, "");
        strShareFriendDate = settings.getString(KEY_SHARE_FRIEND_DATE, "");
        strSetFeedBackDate = settings.getString(KEY_SET_FEEDBACK_DATE, "");
        boolSetFeedBack = settings.getBoolean(KEY_SET_FEEDBACK, false);

        strAccessToken = settings.getString(KEY_ACCESS_TOKEN, "");
        strExpiresIn = settings.getString(KEY_EXPIRES_IN, "");
        strTokenType = settings.getString(KEY_TOKEN_TYPE, "");
        strRefreshToken = settings.getString(KEY_REFRESH_TOKEN, "");
        strScope = settings.getString(KEY_SCOPE, "");
        strDateRefresh = settings.getString(KEY_DATE_REFRESH, "");

        boolUserInLaw = settings.getBoolean(KEY_USER_IN_LAW, false);
        strBoxNextDate = settings.getString(KEY_BOX_NEXT_DATE, "");
        boolBoxUserInFirst = settings.getBoolean(KEY_BOX_USER_FIRST, true);

        strNotifications_new_message_ringtone = settings.getString("notifications_new_message_ringtone", "");
        boolNotifications_new_message_vibrate = settings.getBoolean("notifications_new_message_vibrate", true);
        boolNotifications_new_message = settings.getBoolean("notifications_new_message", true);
        boolNotifications_no_sound = settings.getBoolean("notifications_no_sound", true);

        boolPrefCategory1 = settings.getBoolean(KEY_PREF_CATEGORY_1, true);
        boolPrefCategory2 = settings.getBoolean(KEY_PREF_CATEGORY_2, true);
        boolPrefCategory3 = settings.getBoolean(KEY_PREF_CATEGORY_3, true);
        boolPrefCategory4 = settings.getBoolean(KEY_PREF_CATEGORY_4, true);
        boolPrefCategory5 = settings.getBoolean(KEY_PREF_CATEGORY_5, true);
        boolPrefCategory6 = settings.getBoolean(KEY_PREF_CATEGORY_6, true);
        boolPrefCategory7 = settings.getBoolean(KEY_PREF_CATEGORY_7, true);
        boolPrefCategory8 = settings.getBoolean(KEY_PREF_CATEGORY_8, true);
        boolPrefCategory9 = settings.getBoolean(KEY_PREF_CATEGORY_9, true);
        boolPrefCategory10 = settings.getBoolean(KEY_PREF_CATEGORY_10, true);
        boolPrefCategory11 = settings.getBoolean(KEY_PREF_CATEGORY_11, true);
        boolPrefCategory12 = settings.getBoolean(KEY_PREF_CATEGORY_12, true);
        boolPrefCategory13 = settings.getBoolean(KEY_PREF_CATEGORY_13, true);
        boolPrefCategory14 = settings.getBoolean(KEY_PREF_CATEGORY_14, true);
        boolPrefCategory15 = settings.getBoolean(KEY_PREF_CATEGORY_15, true);
        boolPrefCategory16 = settings.getBoolean(KEY_PREF_CATEGORY_16, true);
        boolPrefCategory17 = settings.getBoolean(KEY_PREF_CATEGORY_17, true);


        // The test is only on length, so any non-empty id, even whitespace, counts as a stored
        // user; the result is a boxed Boolean.
        if (strUserID.length() != 0)
            return true;
        else
            return false;

    }

    /**
     * Writes the fields through one Editor, so they land in the store together in a single commit
     * rather than key by key.
     */
    public final void savePreferences()
    {

        Log.d(LOG_TAG, " Preferences ====== savePreferences() start");
        SharedPreferences.Editor e = settings.edit();
        e.putString(KEY_USER_ID, strUserID);
        e.putString(KEY_USERNAME, strUserName);
        e.putString(KEY_USER_GOOGLE_ID, strUserGoogleID);
        e.putString(KEY_EMAIL, strEmail);
        e.putString(KEY_PUSH_REGID, strPushRegID);
        e.putString(KEY_CITY_ID, strCityID);
        e.putString(KEY_CiTY_TITLE, strCityTitle);

        e.putInt(KEY_DISPLAY_LIST_TYPE, intDisplayListType);

        e.putString(KEY_ACCESS_TOKEN, strAccessToken);
        e.putString(KEY_EXPIRES_IN,  strExpiresIn);
        e.putString(KEY_TOKEN_TYPE, strTokenType);
        e.putString(KEY_REFRESH_TOKEN, strRefreshToken);
        e.putString(KEY_SCOPE, strScope);
        e.putString(KEY_DATE_REFRESH, strDateRefresh);

        e.putString(KEY_CHECK_NEXT_DATE, strCheckNextDate);
        e.putString(KEY_SHARE_FRIEND_DATE, strShareFriendDate);
        e.putString(KEY_SET_FEEDBACK_DATE, strSetFeedBackDate);
        e.putBoolean(KEY_SET_FEEDBACK, boolSetFeedBack);

        e.putBoolean(KEY_USER_IN_LAW, boolUserInLaw);
        e.putString(KEY_BOX_NEXT_DATE, strBoxNextDate);
        e.putBoolean(KEY_BOX_USER_FIRST, boolBoxUserInFirst);

        e.putBoolean(KEY_PREF_CATEGORY_1, boolPrefCategory1);
        e.putBoolean(KEY_PREF_CATEGORY_2, boolPrefCategory2);
        e.putBoolean(KEY_PREF_CATEGORY_3, boolPrefCategory3);
        e.putBoolean(KEY_PREF_CATEGORY_4, boolPrefCategory4);
        e.putBoolean(KEY_PREF_CATEGORY_5, boolPrefCategory5);
        e.putBoolean(KEY_PREF_CATEGORY_6, boolPrefCategory6);
        e.putBoolean(KEY_PREF_CATEGORY_7, boolPrefCategory7);
        e.putBoolean(KEY_PREF_CATEGORY_8, boolPrefCategory8);
        e.putBoolean(KEY_PREF_CATEGORY_9, boolPrefCategory9);
        e.putBoolean(KEY_PREF_CATEGORY_10, boolPrefCategory10);
        e.putBoolean(KEY_PREF_CATEGORY_11, boolPrefCategory11);
        e.putBoolean(KEY_PREF_CATEGORY_12, boolPrefCategory12);
        e.putBoolean(KEY_PREF_CATEGORY_13, boolPrefCategory13);
        e.putBoolean(KEY_PREF_CATEGORY_14, boolPrefCategory14);
        e.putBoolean(KEY_PREF_CATEGORY_15, boolPrefCategory15);
        e.putBoolean(KEY_PREF_CATEGORY_16, boolPrefCategory16);
        e.putBoolean(KEY_PREF_CATEGORY_17, boolPrefCategory17);

        // commit writes synchronously on the calling thread and returns a success flag that is
        // ignored here. showLog runs afterwards and prints the in-memory fields, not a re-read of
        // the store.
        e.commit();

        showLog();
    }

    /**
     * Kept from the constructor for the AccountManager lookup and the base URL resource in
     * sendToServer.
     */
    private Context context;
    private AccountManager mAccountManager;
    /**
     * Package-private and refreshed on every sendToServer call.
     */
    Account[] accounts;

    public Preferences(Context context) {
        Log.d(LOG_TAG, " init Preferences ");
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    /**
     * Builds a fresh OkHttp client and Retrofit service on each call, then enqueues setSettings.
     * It returns at once and the reply reaches a callback that only logs it, so the caller never
     * learns whether the send worked.
     */
    public void sendToServer() {

        mAccountManager = AccountManager.get(context);
        // Only whether any account of this type exists matters; the accounts' contents are not
        // read.
        accounts = mAccountManager.getAccountsByType("today.hotsale.app");

        // Nothing to send without a signed-in account
        if (accounts.length == 0) return;

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs request and response lines with sizes, but not headers or bodies.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(httpLoggingInterceptor);
        // Headers and authenticator get the application context from MainApp rather than
        // this.context; OkHttp calls the authenticator when a response comes back 401.
        httpClient.addInterceptor(new ApiHeaders((Application) MainApp.getAppContext()));
        httpClient.authenticator(new ApiAuthenticator((Application) MainApp.getAppContext(), AccountManager.get(MainApp.getAppContext())));

        // The base URL comes from a string resource, and Gson converts the reply into Result.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(context.getString(today.hotsale.app.R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build());

        ApiService apiService = builder.build().create(ApiService.class);

        // getMap snapshots the fields now, so changing them after this line does not alter the
        // request.
        Call<Result> call = apiService.setSettings(getMap());

        call.enqueue(new Callback<Result>() {

            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {

                try {
                    // body() is null when the server answers with an error status, so toString
                    // throws and the catch logs the exception instead of letting it escape the
                    // callback.
                    Log.d(LOG_TAG, "response = " + response.body().toString());

                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }

            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                // Network and conversion failures land here; only the message is logged, with no
                // retry.
                Log.d(LOG_TAG, "response = " + t.getMessage());

            }
        });


    }

    /**
     * Builds the form values for setSettings, all as strings, with booleans as "true" or "false".
     * The notifcatN keys cover categories 1 to 17. HashMap order is not stable.
     */
    private Map<String, String> getMap() {

        // A new map is built on each call, so requests share no state.
        Map<String, String> map = new HashMap<>();
        map.put("city_id", strCityID);
        // String.valueOf leaves a non-null String unchanged and turns null into the text "null".
        map.put("push_id", String.valueOf(strPushRegID));
        // Only the new-message flag is sent; ringtone, vibrate and no-sound settings stay on the
        // device.
        map.put("notify", String.valueOf(boolNotifications_new_message));

        map.put("notifcat1", String.valueOf(boolPrefCategory1));
        map.put("notifcat2", String.valueOf(boolPrefCategory2));
        map.put("notifcat3", String.valueOf(boolPrefCategory3));
        map.put("notifcat4", String.valueOf(boolPrefCategory4));
        map.put("notifcat5", String.valueOf(boolPrefCategory5));

        map.put("notifcat6", String.valueOf(boolPrefCategory6));
        map.put("notifcat7", String.valueOf(boolPrefCategory7));
        map.put("notifcat8", String.valueOf(boolPrefCategory8));
        map.put("notifcat9", String.valueOf(boolPrefCategory9));
        map.put("notifcat10", String.valueOf(boolPrefCategory10));

        map.put("notifcat11", String.valueOf(boolPrefCategory11));
        map.put("notifcat12", String.valueOf(boolPrefCategory12));
        map.put("notifcat13", String.valueOf(boolPrefCategory13));
        map.put("notifcat14", String.valueOf(boolPrefCategory14));
        map.put("notifcat15", String.valueOf(boolPrefCategory15));

        map.put("notifcat16", String.valueOf(boolPrefCategory16));
        map.put("notifcat17", String.valueOf(boolPrefCategory17));
        return map;
    }

    /**
     * Prints fields at debug level and is called only from savePreferences, hence its closing
     * message. Display type, user-in-law, feedback, box and most date fields are not printed.
     */
    private void showLog()
    {
        Log.d(LOG_TAG, "strUserID :" + strUserID);
        Log.d(LOG_TAG, "strUserName " + strUserName);
        Log.d(LOG_TAG, "strUserGoogleID :" + strUserGoogleID);
        Log.d(LOG_TAG, "strEmail :" + strEmail);
        Log.d(LOG_TAG, "strPushRegID :" + strPushRegID);
        Log.d(LOG_TAG, "strCityID :" + strCityID);
        Log.d(LOG_TAG, "strCityTitle :" + strCityTitle);
        // Tokens are masked so they never reach the log
        Log.d(LOG_TAG, "strAccessToken :" + (TextUtils.isEmpty(strAccessToken) ? "" : "***"));
        Log.d(LOG_TAG, "strExpiresIn :" + strExpiresIn);
        Log.d(LOG_TAG, "strTokenType :" + strTokenType);
        Log.d(LOG_TAG, "strRefreshToken :" + (TextUtils.isEmpty(strRefreshToken) ? "" : "***"));
        Log.d(LOG_TAG, "strScope :" + strScope);
        Log.d(LOG_TAG, "strDateRefresh :" + strDateRefresh);

        Log.d(LOG_TAG, "strNotifications_new_message_ringtone :" + strNotifications_new_message_ringtone);
        Log.d(LOG_TAG, "boolNotifications_new_message_vibrate :" + boolNotifications_new_message_vibrate);
        Log.d(LOG_TAG, "boolNotifications_no_sound :" + boolNotifications_no_sound);

        Log.d(LOG_TAG, "boolPrefCategory1 :" + boolPrefCategory1);
        Log.d(LOG_TAG, "boolPrefCategory2 :" + boolPrefCategory2);
        Log.d(LOG_TAG, "boolPrefCategory3 :" + boolPrefCategory3);
        Log.d(LOG_TAG, "boolPrefCategory4 :" + boolPrefCategory4);
        Log.d(LOG_TAG, "boolPrefCategory5 :" + boolPrefCategory5);
        Log.d(LOG_TAG, "boolPrefCategory6 :" + boolPrefCategory6);
        Log.d(LOG_TAG, "boolPrefCategory7 :" + boolPrefCategory7);
        Log.d(LOG_TAG, "boolPrefCategory8 :" + boolPrefCategory8);
        Log.d(LOG_TAG, "boolPrefCategory9 :" + boolPrefCategory9);
        Log.d(LOG_TAG, "boolPrefCategory10 :" + boolPrefCategory10);
        Log.d(LOG_TAG, "boolPrefCategory11 :" + boolPrefCategory11);
        Log.d(LOG_TAG, "boolPrefCategory12 :" + boolPrefCategory12);
        Log.d(LOG_TAG, "boolPrefCategory13 :" + boolPrefCategory13);
        Log.d(LOG_TAG, "boolPrefCategory14 :" + boolPrefCategory14);
        Log.d(LOG_TAG, "boolPrefCategory15 :" + boolPrefCategory15);
        Log.d(LOG_TAG, "boolPrefCategory16 :" + boolPrefCategory16);
        Log.d(LOG_TAG, "boolPrefCategory17 :" + boolPrefCategory17);

        Log.d(LOG_TAG, "boolNotifications_new_message :" + boolNotifications_new_message);

        Log.d(LOG_TAG, " Preferences ====== savePreferences() good");
    }
}
