// Stand-in for Firebase Cloud Messaging (firebase-messaging) FirebaseMessagingService: the app's
// push service extends it and overrides onMessageReceived. There is no push server here; a message
// is delivered with deliver(), which hands it to the app's service as the push service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Hands a message to the app's push service: makes the service on the application context,
     * runs onCreate, onMessageReceived and onDestroy, and returns when these are done (on the
     * caller's thread). The service is not attached by the system, so its getApplication() is
     * null; getApplicationContext() and the rest of Context work.
     */
    public static void deliver(Context context, Class<? extends FirebaseMessagingService> serviceClass,
                               RemoteMessage message) {
        FirebaseMessagingService service;
        try {
            service = serviceClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot make " + serviceClass.getName(), e);
        }
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        try {
            service.onMessageReceived(message);
        } finally {
            service.onDestroy();
        }
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
