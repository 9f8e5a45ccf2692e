/*
 * Checks the start-up rules of StudioActivity beyond the plain paths: asking for the storage
 * permission again or sending the user to the app's settings, shared files that fall back to home
 * with a toast, a screen recording returning to the trimmer, toolbar modes and fragment switches,
 * the preview overlay and its fade, and what start-up schedules and stores. Every launch goes
 * through StartBase.start, which first asserts that the manifest routes the intent to
 * StudioActivity. Results are read back through shown, dialogWith and lastStarted. The locale is
 * restored in a finally block, so later tests still run in en.
 */
package com.media.zatashima.studio.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.media.zatashima.studio.NotificationReceiver;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.fragment.MainFragment;
import com.media.zatashima.studio.fragment.QuickEditFragment;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.TrimmerActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The rules the start's jobs rest on: the permission paths, routing, screens, preview, start-up. */
public class StartRulesTest extends StartBase {

    @Test
    public void storagePermissionGrantedLaterOrRefusedAfterRationale() {
        // With the permission denied and no rationale flag set, the activity asks for it and shows
        // no fragment until the answer arrives.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Allowed at the prompt: the home screen comes up.
        StudioActivity asked = start(launcherIntent());
        assertNull(shown(asked));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is put in place before the result is delivered with code 513 and
        // PERMISSION_GRANTED (0), so the activity's recheck sees it too.
        asked.onRequestPermissionsResult(513, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(shown(asked) instanceof HomeFragment);
        // Refused before: a dialog leads to the app's settings; coming back still refused finishes.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the rationale flag is set, a new start shows the settings dialog instead of asking
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        StudioActivity refused = start(launcherIntent());
        String message = app.getString(R.string.unable_to_open_ps_go_to_settings_permissions_then_allow_the_following_permissions_and_try_again,
                app.getString(R.string.app_name));
        // button1 is the positive button of the platform alert layout.
        dialogWith(message).findViewById(android.R.id.button1).performClick();
        idle();
        // Picks up the settings screen that the positive button started for a result; the package
        // URI points it at this app.
        ShadowActivity.IntentForResult request = lastStarted(refused);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", request.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), request.intent.getData());
        // Coming back with RESULT_CANCELED (0) while the permission is still denied finishes the
        // activity.
        shadowOf(refused).receiveResult(request.intent, 0, null);
        assertTrue(refused.isFinishing());
        // The dialog's "no" finishes at once.
        StudioActivity declined = start(launcherIntent());
        // button2 is the dialog's negative button, which finishes the activity on its own.
        dialogWith(message).findViewById(android.R.id.button2).performClick();
        idle();
        assertTrue(declined.isFinishing());
    }

    @Test
    public void filesThatOpenNoScreenLeaveHomeWithAMessage() throws Exception {
        // A still image with no video inside: the motion-photo message.
        File still = Media.jpeg(storage("DCIM/still.jpg"), 64, 48, 0xFF808080);
        // The JPEG holds no video, so the activity stays on home and shows the motion-photo
        // message.
        assertTrue(shown(start(send(still, "image/jpeg"))) instanceof HomeFragment);
        assertEquals(app.getString(R.string.motion_photo_msg), ShadowToast.getTextOfLatestToast());
        // Several shared, one readable: not enough for the editor.
        Intent two = new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(app.getPackageName()).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        media.add(still, "image/jpeg", 0, 64, 48),
                        Uri.parse("content://media/external/images/media/999"))));
        // One readable image plus a content URI with no media row behind it still lands on home,
        // with the error_pay toast instead of the editor.
        assertTrue(shown(start(two)) instanceof HomeFragment);
        assertEquals(app.getString(R.string.error_pay), ShadowToast.getTextOfLatestToast());
        // A file that is gone.
        File gone = Media.png(storage("DCIM/gone.png"), 8, 8, 0xFF000000);
        // The intent is built while the file exists so the media store gets its row; deleting it
        // afterwards leaves a URI whose file is gone.
        Intent view = view(gone, "image/png");
        assertTrue(gone.delete());
        // The case before also ended with error_pay, so without the reset the assertion could pass
        // on that earlier toast.
        ShadowToast.reset();
        assertTrue(shown(start(view)) instanceof HomeFragment);
        assertEquals(app.getString(R.string.error_pay), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingReturnOpensTrimmer() throws Exception {
        File mp4 = Media.mp4(storage("ScreenRecorder/rec.mp4"), 64, 48, 10, 0xFF0000FF);
        // Started again by the recorder with the recording.
        ActivityController<StudioActivity> controller = launch(launcherIntent().putExtra("video_record", mp4.getAbsolutePath()));
        StudioActivity activity = controller.get();
        // The recorder's path arrives as a video_record extra on a launcher intent: home still
        // shows, and the trimmer is started for that path.
        assertTrue(shown(activity) instanceof HomeFragment);
        ShadowActivity.IntentForResult trimmer = lastStarted(activity);
        assertEquals(TrimmerActivity.class.getName(), trimmer.intent.getComponent().getClassName());
        assertEquals(mp4.getAbsolutePath(), trimmer.intent.getStringExtra("path"));
        // Once used, the activity overwrites the extra with an empty string.
        assertEquals("", activity.getIntent().getStringExtra("video_record"));
        // Brought to front with it while running: the current screen opens it.
        controller.newIntent(launcherIntent().putExtra("video_record", mp4.getAbsolutePath()));
        // newIntent delivers the same extra to the running activity, and the current screen starts
        // the trimmer again with request code 4102.
        trimmer = lastStarted(activity);
        assertEquals(mp4.getAbsolutePath(), trimmer.intent.getStringExtra("path"));
        assertEquals(4102, trimmer.requestCode);
    }

    @Test
    public void screensAndToolbarModes() throws Exception {
        StudioActivity activity = start(launcherIntent());
        // assertVisible walks the fixed list of seven menu ids: each listed id must be visible and
        // every other one hidden.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        TextView title = activity.findViewById(R.id.title);
        assertTrue(activity.findViewById(R.id.home_actionbar).isShown());
        assertFalse(title.isShown());
        // Edit mode shows save, undo and redo, sets the title to edit_new, hides the home bar and
        // pushes the fragment container down by the action bar height.
        activity.showEditToolbar(true);
        assertVisible(menu, R.id.action_save, R.id.action_undo, R.id.action_redo);
        assertEquals(app.getString(R.string.edit_new), title.getText().toString());
        assertFalse(activity.findViewById(R.id.home_actionbar).isShown());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.actionbar_height),
                ((RelativeLayout.LayoutParams) activity.findViewById(R.id.fragment).getLayoutParams()).topMargin);
        // Selection mode shows delete and cancel and fills countText from the plural string; here
        // the count is 3.
        activity.showSelectionToolbar(false);
        activity.setSelectedCount(3);
        assertVisible(menu, R.id.action_delete, R.id.action_cancel);
        assertEquals(app.getString(R.string.number_of_albums_selected_other, 3),
                ((TextView) activity.findViewById(R.id.countText)).getText().toString());
        assertFalse(title.isShown());
        // Main mode with both flags false hides all seven items and the support action bar; idle
        // runs posted work before the checks.
        activity.showMainToolbar(false, false);
        idle();
        assertVisible(menu);
        assertFalse(activity.getSupportActionBar().isShowing());
        // Screens switch with their arguments and remember the one before.
        android.os.Bundle gallery = new android.os.Bundle();
        gallery.putInt("current_screen", 3);
        // showFragment takes a screen type and a bundle that becomes the fragment's arguments:
        // type 1 gives MainFragment, 3 QuickEditFragment and 0 HomeFragment.
        activity.showFragment(1, gallery);
        assertTrue(shown(activity) instanceof MainFragment);
        assertEquals(3, shown(activity).getArguments().getInt("current_screen"));
        android.os.Bundle gif = new android.os.Bundle();
        gif.putParcelableArrayList("selected_list", files(Media.gif(storage("DCIM/q.gif"), 16, 16, 100, 0xFF00FF00)));
        activity.showFragment(3, gif);
        assertTrue(shown(activity) instanceof QuickEditFragment);
        assertEquals(gif.get("selected_list"), shown(activity).getArguments().get("selected_list"));
        // The previous type is the screen shown before the last switch: 1 after going from main to
        // quick edit, then 3 after going on to home.
        assertEquals(1, activity.getPreviousFragmentType());
        activity.showFragment(0, null);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(3, activity.getPreviousFragmentType());
    }

    /**
     * Only the seven ids in the list are checked, so menu items outside it are never asserted;
     * calling it with no ids asserts all seven hidden.
     */
    private static void assertVisible(Menu menu, int... ids) {
        int[] all = {R.id.action_undo, R.id.action_redo, R.id.action_detail, R.id.action_delete,
                R.id.action_cancel, R.id.action_save, R.id.action_settings};
        for (int id : all) {
            boolean expected = Arrays.stream(ids).anyMatch(i -> i == id);
            assertEquals(name(id), expected, menu.findItem(id).isVisible());
        }
    }

    /**
     * Gives the resource entry name, so a failing assertion names the menu item rather than its
     * number.
     */
    private static String name(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    @Test
    public void previewOverlayTakesTheBitmapAndHoldsBackWhileFading() {
        StudioActivity activity = start(launcherIntent());
        goOffline();
        Bitmap frame = Media.solid(40, 30, 0xFFFF0000);
        // showPreview puts a copy of the frame into hack_frame and recycles the bitmap it was
        // given, so the caller cannot use that bitmap afterwards; the copy keeps the red pixel.
        activity.showPreview(frame);
        ImageView preview = activity.findViewById(R.id.hack_frame);
        Bitmap copy = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertTrue(frame.isRecycled());
        assertTrue(preview.isShown());
        assertEquals(0xFFFF0000, copy.getPixel(20, 15));
        // Frames come only as the clock moves on, as on a device.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, animation frames only arrive when the main looper's clock
        // is moved on, so the 300 ms fade advances step by step through idleFor.
        activity.hidePreview(300, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A back press 100 ms into the 300 ms fade is held back and the activity keeps running.
        activity.onBackPressed();
        assertFalse("back waits for the fade", activity.isFinishing());
        // Thirty 16 ms steps add 480 ms, which together with the earlier 100 ms covers the whole
        // 300 ms fade.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertFalse(preview.isShown());
        // When the fade ends, the overlay is hidden and its copy recycled; after that, back
        // finishes the activity.
        assertTrue(copy.isRecycled());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startUpSchedulesTheReminderAndLoadsFfmpeg() throws Exception {
        // One PNG in the media store, so start-up stores an image count of 1 and a video count of
        // 0.
        media.add(Media.png(storage("DCIM/a.png"), 8, 8, 0xFF000000), "image/png", 0, 8, 8);
        StudioUtils.adsAllowed = true;
        long now = System.currentTimeMillis();
        AlarmManager alarms = (AlarmManager) start(launcherIntent()).getSystemService(Context.ALARM_SERVICE);
        // The alarm may appear after start returns, so waitFor polls for up to 5000 ms.
        waitFor("reminder", 5000, () -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(TimeUnit.DAYS.toMillis(3), alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The reminder repeats every three days at 21:00 local time, and its first trigger falls
        // within a day of now: started at 22:00, it first fires at 21:00 the next day.
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + TimeUnit.DAYS.toMillis(1));
        PendingIntent operation = alarm.operation;
        // The reminder's PendingIntent must be immutable and is aimed at NotificationReceiver.
        assertTrue(shadowOf(operation).isImmutable());
        assertEquals(NotificationReceiver.class.getName(),
                shadowOf(operation).getSavedIntent().getComponent().getClassName());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(1, preferences.getInt("no_of_image_key", -1));
        assertEquals(0, preferences.getInt("no_of_video_key", -1));
        // FFmpeg loading shows only in the log under the FFmpeg tag, so the test waits for a
        // message containing ready.
        waitFor("ffmpeg loaded", 5000, () -> ShadowLog.getLogsForTag("FFmpeg").stream()
                .anyMatch(log -> log.msg.contains("ready")));
    }

    @Test
    public void languageComesFromTheSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        StudioActivity first = start(launcherIntent());
        // On the first run the device language, here en, is stored under setting_language.
        assertEquals("the device language, stored on the first run", "en",
                preferences.getString("setting_language", null));
        assertEquals("en", first.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // commit writes at once, so the next start reads de.
        preferences.edit().putString("setting_language", "de").commit();
        // Applying the stored language can change the JVM's default locale, so it is saved here
        // and restored in finally.
        Locale device = Locale.getDefault();
        try {
            StudioActivity next = start(launcherIntent());
            assertEquals("de", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            Locale.setDefault(device);
        }
    }
}
