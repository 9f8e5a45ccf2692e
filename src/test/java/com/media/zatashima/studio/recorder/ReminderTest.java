package com.media.zatashima.studio.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.testing.AppTest;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * The reminder: StudioActivity's alarm broadcasts to NotificationReceiver, which counts the
 * images and videos MediaStore lists and tells of new ones.
 */
public class ReminderTest extends AppTest {
    private static final int REMINDER = 234324243;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    private int files;

    @Before
    public void setUpReminder() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @Test
    public void remindsOfNewMediaWhenTheAlarmComes() throws Exception {
        addImage();
        addVideo();
        // the app was last closed yesterday, and the last count saw one image and one video
        prefs.edit().putLong("last_time_opened", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
                .putInt("no_of_image_key", 1).putInt("no_of_video_key", 1).apply();
        addImage();

        fireReminder(2, 1);

        Notification reminder = shadowOf(notifications).getNotification(REMINDER);
        assertNotNull(reminder);
        assertEquals(app.getString(R.string.notification_msg), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(reminder.contentIntent).isImmutable());
        assertEquals(StudioActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void noReminderWhenTheSettingIsOff() throws Exception {
        addImage();
        prefs.edit().putBoolean("setting_notification", false)
                .putLong("last_time_opened", System.currentTimeMillis())
                .putInt("no_of_image_key", 1).putInt("no_of_video_key", 0).apply();
        addImage();

        fireReminder(2, 0);

        assertNull(shadowOf(notifications).getNotification(REMINDER));
    }

    @Test
    public void remindsOnlyOfGrowthSinceAnOpenWithinThreeDays() throws Exception {
        addImage();
        addImage();
        // the first count only sets the baseline
        prefs.edit().putLong("last_time_opened", System.currentTimeMillis()).apply();
        fireReminder(2, 0);
        assertNull(shadowOf(notifications).getNotification(REMINDER));
        // new media, but the app was last open four days ago
        prefs.edit().putLong("last_time_opened", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).apply();
        addVideo();
        addImage();
        fireReminder(3, 1);
        assertNull(shadowOf(notifications).getNotification(REMINDER));
        // a video more, with the app open within three days
        prefs.edit().putLong("last_time_opened", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).apply();
        addVideo();
        fireReminder(3, 2);
        assertNotNull(shadowOf(notifications).getNotification(REMINDER));
    }

    @Test
    public void theLaunchSetsTheReminderAt21EveryThreeDays() throws Exception {
        addImage();
        // the ad-supported build (this one turns ads off at start, and the launch then cancels it)
        StudioUtils.adsAllowed = true;
        StudioActivity studio = launch(launcherIntent()).get();
        ShadowAlarmManager alarms = shadowOf(studio.getSystemService(AlarmManager.class));
        waitFor("the reminder alarm", 5000, () -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(TimeUnit.DAYS.toMillis(3), alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        long now = System.currentTimeMillis();
        assertTrue(alarm.triggerAtTime > now - 60_000 && alarm.triggerAtTime <= now + TimeUnit.DAYS.toMillis(1));
        // the same PendingIntent as the one the setting's switch cancels
        assertEquals(StudioUtils.getReminderIntent(app), alarm.operation);
        // the baseline the receiver compares with
        assertEquals(1, prefs.getInt("no_of_image_key", -1));
        assertEquals(0, prefs.getInt("no_of_video_key", -1));
    }

    private void addImage() throws Exception {
        File file = Media.png(storage("DCIM/image" + files++ + ".png"), 8, 8, Color.RED);
        media.add(file, "image/png", 0, 8, 8);
    }

    private void addVideo() throws Exception {
        File file = Media.mp4(storage("DCIM/video" + files++ + ".mp4"), 32, 32, 5, Color.BLUE);
        media.add(file, "video/mp4", 1000, 32, 32);
    }

    /**
     * Delivers the alarm's broadcast until the receiver has counted (it skips a quarter of the
     * alarms at random before counting), and checks the counts it stored.
     */
    private void fireReminder(int images, int videos) throws Exception {
        PendingIntent alarm = StudioUtils.getReminderIntent(app);
        for (int i = 0; i < 100 && (prefs.getInt("no_of_image_key", -1) != images
                || prefs.getInt("no_of_video_key", -1) != videos); i++) {
            alarm.send();
            idle();
        }
        assertEquals(images, prefs.getInt("no_of_image_key", -1));
        assertEquals(videos, prefs.getInt("no_of_video_key", -1));
    }
}
