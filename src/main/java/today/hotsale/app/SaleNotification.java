package today.hotsale.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import today.hotsale.app.entities.Data;
import today.hotsale.app.entities.Sale;

/**
 * Helper class for showing and canceling Sale
 * notifications.
 */
public class SaleNotification {
    /**
     * The unique identifier for this type of notification.
     */
    private static final String NOTIFICATION_TAG = "Sale";

    /**
     * Shows the notification, or updates a previously shown notification of
     * this type, for the given sale.
     *
     * @param context  The context to use (e.g. the current page).
     * @param sale     The sale whose company title and description are shown.
     */
    public static void notifySale(final Context context, final Sale sale) {
        // Builds and posts a notification for one sale; tapping it opens that sale's details.
        // Posting goes through notify(), so it replaces any notification this class is showing.
        final Resources res = context.getResources();

        // This image is used as the notification's large icon (thumbnail).
        final Bitmap picture = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);

        final String ticker=res.getString(R.string.app_name);
        String title = sale.getCompanyTitle();

        final String text = sale.getDescription();
        Intent intent = new Intent(context, SaleDetailsActivity.class);
        // If SaleDetailsActivity is already in the task, the activities above it are cleared and
        // it receives this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle= new Bundle();
        // The sale id travels under the key "ID", the same key SalesFragment uses when it opens
        // SaleDetailsActivity.
        bundle.putInt("ID",sale.getId());
        intent.putExtras(bundle);
        // The sale id is the request code, so each sale gets its own PendingIntent. FLAG_ONE_SHOT
        // lets each one fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, sale.getId(), intent, PendingIntent.FLAG_ONE_SHOT);


        // The notification carries no sound of its own; any sound comes from beep() below.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)

                .setSound(null)

                // Set the small icon to use in the notification layouts.  Different classes of devices
                // may return different sizes. See the UX guidelines for more information on how to
                // design this icon.
                .setSmallIcon(R.mipmap.notification)

                // Set a title for the Style used by the expanded notification layout.
                // On devices running Android 4.1 or later, the title is shown only when
                // the notification is expanded.
                .setContentTitle(title)

                // Set the text for the Style used by the expanded notification layout.
                // On devices prior to Android 4.1, the text is shown only when the
                // notification has been expanded. On Android 4.1 and beyond, the text
                // is always shown.
                .setContentText(text)

                // Set the "ticker" text which is sent to accessibility services.
                .setTicker(ticker)

                // Default priority.
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                // Establishes the on click action.
                .setContentIntent(pendingIntent)

                // Set the large icon.
                .setLargeIcon(picture)

                // We build a Style object for the expanded notification view, and set
                // the text and "big text" that will appear when the notification has
                // has been expanded.

                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text)
                        .setBigContentTitle(title))

                // Set the notification to automatically cancel when the user clicks it in
                // the panel.
                .setAutoCancel(true);

        // When this preference is true, the ringtone is played directly by beep(), separately from
        // the notification.
        if (MainApp.getPreferences().boolNotifications_no_sound) {

            beep(context);
        }
        if (MainApp.getPreferences().boolNotifications_new_message_vibrate) {
            // Vibration pattern in milliseconds: wait 1000 ms, then vibrate for 1000 ms, with no
            // repeat.
            builder.setVibrate(new long[]{1000, 1000});
        }


        // The notification is posted only after the vibration pattern is set, because
        // builder.build() captures the builder's state at that moment.
        notify(context, builder.build());
    }
    /**
     * Same layout as notifySale, built from data.getCompany(). Tapping it opens CompanyActivity
     * with the company id, title and logo.
     */
    public static void notifyCompany(final Context context, final Data data) {
        final Resources res = context.getResources();

        // This image is used as the notification's large icon (thumbnail).
        final Bitmap picture = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);

        final String ticker=res.getString(R.string.app_name);
        String title = data.getCompany().getCompanyTitle();

        final String text = data.getCompany().getText();
        Intent intent = new Intent(context, CompanyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle= new Bundle();
        bundle.putInt("ID",data.getCompany().getCompanyId());
        bundle.putString("companyTitle",data.getCompany().getCompanyTitle());
        bundle.putString("companyLogo",data.getCompany().getCompanyLogo());
        intent.putExtras(bundle);
        // The company id is the request code, so each company gets its own PendingIntent and its
        // own extras, as each sale does in notifySale.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, data.getCompany().getCompanyId(), intent, PendingIntent.FLAG_ONE_SHOT);


        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)

                .setSound(null)

                // Set the small icon to use in the notification layouts.  Different classes of devices
                // may return different sizes. See the UX guidelines for more information on how to
                // design this icon.
                .setSmallIcon(R.mipmap.notification)

                // Set a title for the Style used by the expanded notification layout.
                // On devices running Android 4.1 or later, the title is shown only when
                // the notification is expanded.
                .setContentTitle(title)

                // Set the text for the Style used by the expanded notification layout.
                // On devices prior to Android 4.1, the text is shown only when the
                // notification has been expanded. On Android 4.1 and beyond, the text
                // is always shown.
                .setContentText(text)

                // Set the "ticker" text which is sent to accessibility services.
                .setTicker(ticker)

                // Default priority.
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                // Establishes the on click action.
                .setContentIntent(pendingIntent)

                // Set the large icon.
                .setLargeIcon(picture)

                // We build a Style object for the expanded notification view, and set
                // the text and "big text" that will appear when the notification has
                // has been expanded.

                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text)
                        .setBigContentTitle(title))

                // Set the notification to automatically cancel when the user clicks it in
                // the panel.
                .setAutoCancel(true);

        if (MainApp.getPreferences().boolNotifications_no_sound) {

            beep(context);
        }
        if (MainApp.getPreferences().boolNotifications_new_message_vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }


        notify(context, builder.build());
    }
    /**
     * Same layout as notifySale, built from data.getInfo(). Tapping it opens MainActivity with an
     * empty bundle.
     */
    public static void notifyInfo(final Context context, final Data data) {
        final Resources res = context.getResources();

        // This image is used as the notification's large icon (thumbnail).
        final Bitmap picture = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);

        final String ticker=res.getString(R.string.app_name);
        String title = data.getInfo().getTitle();

        final String text = data.getInfo().getText();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle= new Bundle();
        intent.putExtras(bundle);
        // Fixed request code 125. The intent carries no extras, so a reused PendingIntent still
        // opens the same screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 125, intent, PendingIntent.FLAG_ONE_SHOT);


        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)

                .setSound(null)

                // Set the small icon to use in the notification layouts.  Different classes of devices
                // may return different sizes. See the UX guidelines for more information on how to
                // design this icon.
                .setSmallIcon(R.mipmap.notification)

                // Set a title for the Style used by the expanded notification layout.
                // On devices running Android 4.1 or later, the title is shown only when
                // the notification is expanded.
                .setContentTitle(title)

                // Set the text for the Style used by the expanded notification layout.
                // On devices prior to Android 4.1, the text is shown only when the
                // notification has been expanded. On Android 4.1 and beyond, the text
                // is always shown.
                .setContentText(text)

                // Set the "ticker" text which is sent to accessibility services.
                .setTicker(ticker)

                // Default priority.
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                // Establishes the on click action.
                .setContentIntent(pendingIntent)

                // Set the large icon.
                .setLargeIcon(picture)

                // We build a Style object for the expanded notification view, and set
                // the text and "big text" that will appear when the notification has
                // has been expanded.

                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text)
                        .setBigContentTitle(title))

                // Set the notification to automatically cancel when the user clicks it in
                // the panel.
                .setAutoCancel(true);

        if (MainApp.getPreferences().boolNotifications_no_sound) {

            beep(context);
        }
        if (MainApp.getPreferences().boolNotifications_new_message_vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }


        notify(context, builder.build());
    }

    /**
     * All three notify methods post into one slot: tag "Sale" with id 0, or the tag's hashCode on
     * older releases. Each new notification replaces the one currently shown.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private static void notify(final Context context, final Notification notification) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
            nm.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            nm.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }

    /**
     * Cancels any notifications of this type previously shown using
     * {@link #notifySale(Context, Sale)}.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public static void cancel(final Context context) {
        // Clears the single shared slot, so it removes whichever sale, company or info
        // notification was shown last.
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
            nm.cancel(NOTIFICATION_TAG, 0);
        } else {
            nm.cancel(NOTIFICATION_TAG.hashCode());
        }
    }
    /**
     * Plays the chosen ringtone through a MediaPlayer, outside the notification itself.
     */
    private  static void beep(Context context){

            // Preferences are reloaded first so that a ringtone changed in settings is picked up.
            MainApp.getPreferences().loadPreferences();// обновляемся

            // A null or empty ringtone string falls back to the system default notification sound.
            MediaPlayer mp = TextUtils.isEmpty(MainApp.getPreferences().strNotifications_new_message_ringtone)

                    ?MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    :MediaPlayer.create(context, Uri.parse(MainApp.getPreferences().strNotifications_new_message_ringtone));
            // create returns null for a sound that can't be played, e.g. a deleted file; the
            // notification is then posted without it. The player is released when the sound ends.
            if (mp != null) {
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }

    }
}
