// Stand-in for Firebase Instance ID (firebase-iid) FirebaseInstanceId: the token is this install's
// own id, made once and kept in the app's SharedPreferences, with no Firebase server.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES_NAME = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * The app's context is found as Firebase finds it without being given one: it is the
     * process's application, read from android.app.ActivityThread.currentApplication() (a hidden
     * call, hence reflection).
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            try {
                Context application = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                instance = new FirebaseInstanceId(application);
            } catch (Exception e) {
                throw new IllegalStateException("No application to keep the instance id in", e);
            }
        }
        return instance;
    }

    /**
     * This install's id: made (a random UUID) on the first call, then the kept one.
     */
    public synchronized String getToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
