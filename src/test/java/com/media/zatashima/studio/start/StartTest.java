/*
 * Covers the main start-up paths of StudioActivity: a plain launch, a refused storage permission,
 * each kind of shared or viewed media and the screen it leads to, the settings round trip and the
 * back button on home. Each test builds its intent with the StartBase helpers, starts the activity
 * and then reads one of these: the container's fragment and its arguments, the activity started
 * for a result, or the shown dialogs and toasts. The input_type values and request codes are only
 * compared with what the activity produced.
 */
package com.media.zatashima.studio.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.media.zatashima.studio.SettingActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.EditorFragment;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.fragment.RateUsDialog;
import com.media.zatashima.studio.fragment.TutorialDialogFragment;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.TrimmerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The jobs of the start: launch, the storage permission, opening shared media, settings, back. */
public class StartTest extends StartBase {

    @Test
    public void launchShowsHomeWithTutorialBehindVersionWarning() {
        StudioActivity activity = start(launcherIntent());
        assertTrue(shown(activity) instanceof HomeFragment);
        // On a first run the tutorial dialog fragment is already added, while the version warning
        // shows up later and has to be polled for.
        assertTrue("tutorial on a first run", hasDialog(activity, TutorialDialogFragment.class));
        waitFor("version warning", 5000, () -> dialogWith(app.getString(R.string.version_warning_title)) != null);
        AlertDialog warning = (AlertDialog) dialogWith(app.getString(R.string.version_warning_title));
        // The warning's negative button is hidden, so the store button is the only way on.
        assertFalse("no Later past a refused licence", warning.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button opens the store page for this app's package and leaves the warning
        // showing, so the activity keeps running.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue("the store button leaves the warning up", warning.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedStoragePermissionFinishes() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StudioActivity activity = start(launcherIntent());
        // The launch asks for the storage permission alone and shows the permission layout
        // meanwhile.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        assertTrue(activity.findViewById(R.id.permission_layout).isShown());
        // Answering with PERMISSION_DENIED (-1) under the request's own code finishes the activity
        // before any fragment is shown.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertTrue(activity.isFinishing());
        assertNull(shown(activity));
    }

    @Test
    public void sharedGifOpensExportOptionsOnHome() throws Exception {
        File gif = Media.gif(storage("DCIM/clip.gif"), 32, 24, 100, 0xFFFF0000, 0xFF00FF00);
        // A single shared GIF stays on home, with the file and input type 4361 in its arguments,
        // and no tutorial is shown over it.
        StudioActivity activity = start(send(gif, "image/gif"));
        android.app.Fragment home = shown(activity);
        assertTrue(home instanceof HomeFragment);
        // The arguments hold file URIs of the shared files, as files() builds them.
        assertEquals(files(gif), home.getArguments().getParcelableArrayList("selected_list"));
        assertEquals(4361, home.getArguments().getInt("input_type"));
        assertFalse("no tutorial over the export options", hasDialog(activity, TutorialDialogFragment.class));
    }

    @Test
    public void severalSharedImagesOpenEditor() throws Exception {
        File one = Media.jpeg(storage("DCIM/one.jpg"), 64, 48, 0xFFFF0000);
        File two = Media.png(storage("DCIM/two.png"), 64, 48, 0xFF0000FF);
        // Two readable images shared together open the editor with both files, in order, and input
        // type 4359.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(app.getPackageName()).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        media.add(one, "image/jpeg", 0, 64, 48), media.add(two, "image/png", 0, 64, 48))));
        android.app.Fragment editor = shown(start(intent));
        assertTrue(editor instanceof EditorFragment);
        assertEquals(files(one, two), editor.getArguments().getParcelableArrayList("selected_list"));
        assertEquals(4359, editor.getArguments().getInt("input_type"));
    }

    @Test
    public void sharedVideoOpensTrimmer() throws Exception {
        File mp4 = Media.mp4(storage("Movies/clip.mp4"), 64, 48, 10, 0xFFFF0000, 0xFF0000FF);
        StudioActivity activity = start(send(mp4, "video/mp4"));
        assertTrue(shown(activity) instanceof HomeFragment);
        // A shared video keeps home showing and starts the trimmer for the file's path with
        // request code 4102, the same code as a returning recording.
        ShadowActivity.IntentForResult trimmer = lastStarted(activity);
        assertEquals(TrimmerActivity.class.getName(), trimmer.intent.getComponent().getClassName());
        assertEquals(mp4.getAbsolutePath(), trimmer.intent.getStringExtra("path"));
        assertEquals(4102, trimmer.requestCode);
    }

    @Test
    public void viewedMotionPhotoOpensEditor() throws Exception {
        File mp4 = Media.mp4(storage("Movies/inside.mp4"), 64, 48, 10, 0xFF00FF00);
        File photo = Media.motionPhoto(storage("DCIM/MVIMG_1.jpg"), 64, 48, 0xFF00FF00, mp4);
        // This JPEG is built with the MP4 inside it, so viewing it opens the editor with input
        // type 4358; a plain still JPEG only gets a toast.
        android.app.Fragment editor = shown(start(view(photo, "image/jpeg")));
        assertTrue(editor instanceof EditorFragment);
        assertEquals(files(photo), editor.getArguments().getParcelableArrayList("selected_list"));
        assertEquals(4358, editor.getArguments().getInt("input_type"));
    }

    @Test
    public void unreadableFileShowsHomeWithToast() throws Exception {
        File junk = storage("Download/notes.bin");
        junk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        }
        StudioActivity activity = start(view(junk, "image/*"));
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(app.getString(R.string.error_pay), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsFromMenuAndBack() {
        StudioActivity activity = start(launcherIntent());
        // The toolbar's settings button on home, then the options menu's entry.
        activity.findViewById(R.id.home_setting).performClick();
        // There are two routes to settings, and each round trip stores a different size (240, then
        // 480), so the second check cannot pass on the first one's value.
        settingsAndBack(activity, 240);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        settingsAndBack(activity, 480);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
    }

    /** The settings screen as started, a new output size stored there, back: the studio reads it. */
    private void settingsAndBack(StudioActivity activity, int size) {
        // Settings must have been started for a result with code 4371; the studio then receives
        // whatever result code and intent the settings activity set on back.
        ShadowActivity.IntentForResult request = lastStarted(activity);
        assertEquals(SettingActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(4371, request.requestCode);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, request.intent).setup();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("setting_resolutions_pro_v4", String.valueOf(size)).commit();
        settings.get().onBackPressed();
        idle();
        assertTrue(settings.get().isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(settings.get()).getResultCode(),
                shadowOf(settings.get()).getResultIntent());
        assertEquals(size, StudioUtils.maxOutputSize);
    }

    @Test
    public void backFromHomeOffersRatingOnlineAndFinishesOffline() throws Exception {
        StudioActivity activity = start(launcherIntent());
        // The prompt is rolled (one in four); the roll is made to come up.
        Field random = StudioUtils.class.getDeclaredField("random");
        random.setAccessible(true);
        // Seeds are tried from 0 until a fresh Random's first nextInt(100) is 75 or more; the
        // static generator is reseeded with that seed through reflection.
        long seed = 0;
        while (new Random(seed).nextInt(100) < 75) {
            seed++;
        }
        ((Random) random.get(null)).setSeed(seed);
        activity.onBackPressed();
        assertTrue(hasDialog(activity, RateUsDialog.class));
        assertFalse(activity.isFinishing());
        // Offline, the next back press shows no rating dialog and finishes the activity.
        goOffline();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
