/*
 * Handles a "notification_action" broadcast. It counts the device's images and videos, stores both
 * counts in default SharedPreferences, and compares them with the previous counts. It posts one
 * notification that opens StudioActivity when either count grew, notifications are enabled, and
 * the app was opened less than three days ago. When StudioUtils.rollPercentage(25) returns true,
 * the broadcast is ignored before any of this.
 */
package com.media.zatashima.studio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.media.zatashima.studio.utils.StudioUtils;

import java.util.concurrent.TimeUnit;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class NotificationReceiver extends BroadcastReceiver {

    public void showNotification(Context context, String msg) {
        String appName = context.getString(R.string.app_name);
        Intent intent = new Intent(context, StudioActivity.class);
        // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with request code 0 instead of
        // creating a second one. FLAG_IMMUTABLE stops other apps from altering it.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StudioUtils.createNotificationChannel(context, notificationManager);

        // On Android 8 and later, the notification shows only if a channel with id "GIF" exists,
        // which is why createNotificationChannel runs first.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "GIF");
        builder.setSmallIcon(R.mipmap.icon);
        builder.setTicker(msg);
        builder.setContentTitle(appName);
        builder.setContentText((CharSequence) msg);
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        // A fixed id means a new notification replaces an earlier one that is still shown.
        notificationManager.notify(234324243, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing value reads as -1, so the three-day test below fails and no notification is
        // shown.
        final long last_time_opened = prefs.getLong("last_time_opened", -1);

        if(StudioUtils.rollPercentage(25))
            return;

        try {
            if (intent != null && intent.getAction() != null &&
                    "notification_action".equals(intent.getAction())) {
                // count current images and videos
                int countImage = StudioUtils.countImages(context);
                int countVideo = StudioUtils.countVideos(context);
                // A previous count of -1 (first run) or 0 never passes the > 0 tests, so the first
                // broadcast only records a baseline.
                int lastCountImage = prefs.getInt("no_of_image_key", -1);
                int lastCountVideo = prefs.getInt("no_of_video_key", -1);

                // save current
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("no_of_image_key", countImage);
                editor.putInt("no_of_video_key", countVideo);
                editor.apply();
                boolean isAllowedNotify = prefs.getBoolean("setting_notification", true);

                // Example: 10 stored images, 12 found, setting on and the app opened 2 days ago
                // gives a notification; the next broadcast then compares against 12.
                if (isAllowedNotify && ((lastCountImage > 0 && lastCountImage < countImage) ||
                        (lastCountVideo > 0 && lastCountVideo < countVideo)) &&
                        System.currentTimeMillis() - last_time_opened < TimeUnit.DAYS.toMillis(3))
                {
                    showNotification(context, context.getString(R.string.notification_msg));
                }
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }
}
