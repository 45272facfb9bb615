/*
 * Alerts the user either directly, with the default notification sound and a vibration pattern, or
 * by posting a notification that opens the given intent. Both helpers work from whatever Context
 * is passed in.
 */
package ua.com.alrato.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import ua.com.bebeep.R;

public class NotificationUtils {

    /**
     * Pattern in milliseconds, alternating wait and vibrate and starting with a 700 ms wait: three
     * 1000 ms pulses separated by 700 ms pauses.
     */
    public static final long[] VIBRATE_PATTERN = {700, 1000, 700, 1000, 700, 1000};

    public static void playNotificationSound(Context context) {

        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();

            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of -1 plays the pattern once.
            v.vibrate(VIBRATE_PATTERN, -1);

        } catch (Exception e) {
            // Any exception from the sound or vibration calls is printed and swallowed; a failure
            // in play() also skips the vibration.
            e.printStackTrace();
        }
    }

    public static void sendNotification(Context context, Intent intent, String message) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_launcher);

        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);

        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target activity and
        // delivers the intent to it instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT means each call updates the same
        // PendingIntent with the new intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                6 * 100 + 5 * 10 + 7,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's notifications, then posts under id 1, the same id
        // PassengerService uses.
        notificationManager.cancelAll();
        notificationManager.notify(1, mBuilder.build());
    }
}
