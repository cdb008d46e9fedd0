/*
 * Posts a system notification whose title, body and timestamp come from the caller, and whose tap
 * opens an activity through a PendingIntent. launchIntentNotification is the entry point for
 * intent-based messages. It flags the intent, wraps it in a PendingIntent keyed by a counter kept
 * in the application's helper, advances that counter and hands off to showNotification.
 * showNotification caches the NotificationManager, creates the notification channel on Android O
 * and later when it is missing, and posts the notification under an id derived from the clock.
 */
package io.mi.ra.kee.ui.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import io.mi.ra.kee.R;
import io.mi.ra.kee.ui.app.MyApplication;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class NotificationHelper {

    private static String TAG = "a";
    private Context context;
    private NotificationManager notificationManager;

    /**
     * Falls back to the application-wide context from MyApplication, so the helper can be built
     * outside an activity.
     */
    public NotificationHelper() {
        this.context = MyApplication.getInstance();
    }

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the device's default time zone into epoch
     * milliseconds; text that does not match the pattern yields 0, which showNotification passes
     * straight to setWhen.
     */
    public static long parseTimestamp(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }

        // Method getTime() returns the number of milliseconds since January 1, 1970, 00:00:00 GMT
        // represented by this Date object.
        long output = date.getTime();

        return output;

    }

    /**
     * Percent-decodes the title with the platform default charset, so "Hello%20World+now" becomes
     * "Hello World now"; a malformed escape such as "%2G" throws IllegalArgumentException, and the
     * title is then returned unchanged.
     */
    private static String decodeTitle(String title) {
        try {
            return URLDecoder.decode(title);
        } catch (IllegalArgumentException e) {
            return title;
        }
    }

    public void showNotification(final Context context, final PendingIntent pi, final String title,
                                 final String notificationBody, final String timeStamp) {

        // The manager is fetched from the first caller's context and reused for every later call
        // on this instance.
        if (notificationManager == null)
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {

            // Channels exist only from Android O on, and "channel_1" is created only when absent,
            // with high importance and vibration enabled.
            if(notificationManager.getNotificationChannel("channel_1") == null)
            {
                NotificationChannel channel = new NotificationChannel("channel_1", "Example App", NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            // The ticker shows the URL-decoded title rendered from HTML, while the content title
            // uses the raw title; the body is HTML-unescaped for both the collapsed text and the
            // expanded BigTextStyle.
            builder = new NotificationCompat.Builder(context, "channel_1").setSmallIcon(
                    R.drawable.notification_icon).setAutoCancel(true)
                    .setContentIntent(pi).setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setTicker(Html.fromHtml(decodeTitle(title)))
                    .setContentTitle((CharSequence) title).setDefaults(3)
                    .setWhen(parseTimestamp(timeStamp))
                    .setSound(
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(StringEscapeUtils.unescapeHtml4(notificationBody )))
                    .setLights(Color.RED, 0, 1)
                    .setContentText(StringEscapeUtils.unescapeHtml4(notificationBody));
        }else
        {
            // Same builder as above; on versions before O, NotificationCompat ignores the channel
            // id.
            builder = new NotificationCompat.Builder(context, "channel_1").setSmallIcon(
                    R.drawable.notification_icon).setAutoCancel(true)
                    .setContentIntent(pi).setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setTicker(Html.fromHtml(decodeTitle(title)))
                    .setContentTitle((CharSequence) title).setDefaults(3)
                    .setWhen(parseTimestamp(timeStamp))
                    .setSound(
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(StringEscapeUtils.unescapeHtml4(notificationBody)))
                    .setLights(Color.RED, 0, 1)
                    .setContentText(StringEscapeUtils.unescapeHtml4(notificationBody));
        }

        Notification notification = builder.build();
        // These flags are OR-ed into the built notification, so vibration and the default sound
        // apply whatever the builder set.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;

        // Ids range from 0 to 9999, so a clock reading ending in ...123456 ms gives 3456; two
        // notifications whose times share the last four digits get the same id, and the later one
        // replaces the earlier.
        int notificationId = (int) (System.currentTimeMillis() % 10000);

        notificationManager.notify(notificationId, notification);
    }

    public void notifyWithIntent(String msg, String url, String photo,
                                 String timeStamp, Intent intent) {

        // Skips silently when the application's helper is absent, since launchIntentNotification
        // reads the notification counter from it.
        if (MyApplication.getInstance().getHelper() != null) {
            launchIntentNotification(msg, url, photo, timeStamp, intent, null);
        }
    }

    public void launchIntentNotification(String msg, String url, String photo,
                                         String timeStamp, Intent intent, String from) {

        // Nothing is posted when url is null or empty; otherwise url becomes the notification body
        // and msg its title.
        if (TextUtils.isEmpty(url))
            return;

        // CLEAR_TOP brings an existing instance of the target activity forward, and NEW_TASK lets
        // the activity start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The counter value is the PendingIntent request code; incrementing it afterwards gives
        // the next notification a distinct PendingIntent, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of one still showing.
        int nId = MyApplication.getInstance().getHelper().getNotificationId();
        PendingIntent pi = PendingIntent.getActivity(context, nId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        MyApplication.getInstance().getHelper().incrementNotificationId();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        if (pi != null) {
            showNotification(context, pi, msg, url, timeStamp);
        }
    }
}
