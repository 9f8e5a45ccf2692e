/*
 * Launches the main activity in Robolectric and checks where home's controls lead. After each
 * click it reads the intents Robolectric recorded, the dialogs shown or the current fragment.
 * Picker results fed back with receiveResult drive the share, quick edit, trimmer and editor
 * routes, and a GIF sent with ACTION_SEND drives the export options. The tutorial is paged to its
 * end. The rating sheet, shown only on a random roll, is asked for repeatedly until it appears.
 * The intent helpers drain Robolectric's queues so each check sees only what the latest action
 * started.
 */
package com.media.zatashima.studio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.media.zatashima.studio.ExportImageActivity;
import com.media.zatashima.studio.ImageSelectorActivity;
import com.media.zatashima.studio.SettingActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.EditorFragment;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.fragment.MainFragment;
import com.media.zatashima.studio.fragment.QuickEditFragment;
import com.media.zatashima.studio.fragment.RateUsDialog;
import com.media.zatashima.studio.fragment.ShareFragment;
import com.media.zatashima.studio.fragment.TutorialDialogFragment;
import com.media.zatashima.studio.model.RateUsManager;
import com.media.zatashima.studio.screenrecord.RecorderService;
import com.media.zatashima.studio.screenrecord.ScreenRecorderActivity;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.TrimmerActivity;
import com.media.zatashima.studio.video.VideoSelectorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The home screen's buttons, the results of its pickers, a shared GIF, the tutorial and rating. */
public class HomeScreenTest extends HomeAppTest {

    /** The latest activity started (Robolectric hands them back newest first); the rest are dropped. */
    private static Intent lastStarted(Activity activity) {
        Intent last = shadowOf(activity).getNextStartedActivity();
        // The loop body is empty on purpose: each condition call removes one more recorded intent
        // until the queue reports null.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        return last;
    }

    private static ShadowActivity.IntentForResult lastForResult(Activity activity) {
        // Drains the queue of activities started for a result in the same way; these entries also
        // carry the request code.
        ShadowActivity.IntentForResult last = shadowOf(activity).getNextStartedActivityForResult();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            continue;
        }
        return last;
    }

    /**
     * Clicks a home button and checks that the newest for-result start targets the expected screen
     * with the expected request code, then returns that intent so its extras can be checked.
     */
    private static Intent assertPicker(StudioActivity home, int button, Class<?> screen, int requestCode) {
        click(home, button);
        ShadowActivity.IntentForResult started = lastForResult(home);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /**
     * Finds a dialog by a view it contains: the first recorded dialog that is still showing and
     * has that id, or null.
     */
    private static Dialog showingWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void homeButtonsOpenTheirPickersScreensAndDialogs() {
        // true marks the tutorial as seen, so no tutorial dialog covers home while its buttons are
        // clicked.
        StudioActivity home = start(true);
        assertTrue(home.getCurrentFragment() instanceof HomeFragment);
        // picker button, request code of its result, kind of media it asks for
        int[][] pickers = {{R.id.home_image, 4101, 4359}, {R.id.home_live_photo, 4101, 4358},
                {R.id.home_edit, 4104, 4361}, {R.id.home_quick_edit, 4105, 4361},
                {R.id.home_to_video, 4112, 4361}, {R.id.home_compress, 4113, 4361},
                {R.id.home_to_image, 4114, 4361}};
        for (int[] picker : pickers) {
            // For example, the row for home_edit must start ImageSelectorActivity for result 4104
            // with ImageType 4361.
            Intent started = assertPicker(home, picker[0], ImageSelectorActivity.class, picker[1]);
            assertEquals(picker[2], started.getIntExtra("ImageType", 0));
            // only GIF to images has the picker go on to the frames screen itself
            assertEquals(picker[0] == R.id.home_to_image, started.getBooleanExtra("IsExportImage", false));
        }
        assertPicker(home, R.id.home_video, VideoSelectorActivity.class, 4102);
        assertPicker(home, R.id.home_setting, SettingActivity.class, 4371);

        click(home, R.id.home_record);
        ShadowActivity.IntentForResult camera = lastForResult(home);
        // The record button names no component, only the system video capture action, so the
        // action and request code are what is checked.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        assertEquals(4370, camera.requestCode);

        click(home, R.id.home_report);
        // The report intent wraps the real one in EXTRA_INTENT, and the inner intent is an
        // ACTION_SENDTO to a mailto address.
        Intent feedback = lastStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());

        // the system connects the recorder service it starts; the recorder's screen follows
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class),
                Robolectric.buildService(RecorderService.class).get().onBind(null));
        click(home, R.id.home_record_screen);
        // One click yields two starts, read from two queues: the service from the application's,
        // and the recorder screen from the activity's.
        assertEquals(RecorderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ScreenRecorderActivity.class.getName(), lastStarted(home).getComponent().getClassName());

        click(home, R.id.home_download);
        assertNotNull("download link dialog", showingWith(R.id.support_link));

        click(home, R.id.home_pro);
        // The pro button first asks for confirmation; its positive button opens the store page of
        // a fixed package id.
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=pro.gif.videotogif.gifeditor.gifmaker",
                lastStarted(home).getData().toString());

        click(home, R.id.home_my_gif);
        settle(500);
        assertTrue(home.getCurrentFragment() instanceof MainFragment);
        // My GIF and GIF studio both open MainFragment and differ only by the current_screen
        // argument, 0 and 3.
        assertEquals(0, home.getCurrentFragment().getArguments().getInt("current_screen"));
        home.onBackPressed();
        settle(500);
        assertTrue(home.getCurrentFragment() instanceof HomeFragment);
        click(home, R.id.home_gif_studio);
        settle(500);
        assertTrue(home.getCurrentFragment() instanceof MainFragment);
        assertEquals(3, home.getCurrentFragment().getArguments().getInt("current_screen"));
    }

    /**
     * Clicks a picker button and answers its newest for-result intent with the given code. With a
     * null file no data is sent, as from a cancelled picker; otherwise the data is a one-item
     * selected_list with input_type 4361.
     */
    private static void pick(StudioActivity home, int button, int resultCode, File gif) {
        click(home, button);
        Intent data = null;
        if (gif != null) {
            ArrayList<Uri> list = new ArrayList<>();
            list.add(Uri.fromFile(gif));
            data = new Intent().putParcelableArrayListExtra("selected_list", list).putExtra("input_type", 4361);
        }
        // receiveResult must get the very intent that was started, so the result is routed to the
        // request that started it.
        shadowOf(home).receiveResult(lastForResult(home).intent, resultCode, data);
        settle(500);
    }

    @Test
    public void pickedMediaOpenTheShareDialogsQuickEditTheTrimmerAndTheEditor() throws Exception {
        File gif = Media.gif(new File(StudioUtils.GIF_DIR, "picked.gif"), 40, 30, 100,
                Color.RED, Color.GREEN, Color.BLUE);
        StudioActivity home = start(true);
        // Compress and to-video open the same ShareFragment, told apart by its MODE argument, 1
        // and 2.
        int[][] shareModes = {{R.id.home_compress, 1}, {R.id.home_to_video, 2}};
        for (int[] mode : shareModes) {
            pick(home, mode[0], Activity.RESULT_OK, gif);
            ShareFragment share = shown(home, ShareFragment.class);
            assertNotNull(share);
            assertEquals(mode[1], share.getArguments().getInt("MODE"));
            assertEquals(Uri.fromFile(gif), share.getArguments().getParcelableArrayList("selected_list").get(0));
            // Dismissed before the next pick, since shown() returns the first ShareFragment it
            // finds and would otherwise keep finding this one.
            share.dismiss();
            settle(500);
        }
        // a cancelled picker leaves home as it was, its loading overlay hidden
        pick(home, R.id.home_quick_edit, Activity.RESULT_CANCELED, null);
        assertTrue(home.getCurrentFragment() instanceof HomeFragment);
        assertEquals(View.GONE, home.findViewById(R.id.hack_frame).getVisibility());

        pick(home, R.id.home_quick_edit, Activity.RESULT_OK, gif);
        assertTrue(home.getCurrentFragment() instanceof QuickEditFragment);
        assertEquals(Uri.fromFile(gif),
                home.getCurrentFragment().getArguments().getParcelableArrayList("selected_list").get(0));

        // a recorded video goes on to the trimmer
        File video = Media.mp4(storage("DCIM/Camera/clip.mp4"), 64, 48, 10, Color.RED);
        Uri recorded = media.add(video, "video/mp4", 1000, 64, 48);
        // A fresh activity, so intents and fragments recorded by the earlier picks play no part.
        StudioActivity camera = start(true);
        click(camera, R.id.home_record);
        // The camera result holds only the indexed Uri, yet the trimmer must receive the video's
        // file path as its path extra.
        shadowOf(camera).receiveResult(lastForResult(camera).intent, Activity.RESULT_OK, new Intent().setData(recorded));
        idle();
        ShadowActivity.IntentForResult trimmer = lastForResult(camera);
        assertEquals(TrimmerActivity.class.getName(), trimmer.intent.getComponent().getClassName());
        assertEquals(video.getPath(), trimmer.intent.getStringExtra("path"));
        assertEquals(4102, trimmer.requestCode);
        // The long settle gives the loading overlay time to be hidden again after the trimmer is
        // started.
        settle(4000);
        assertEquals(View.GONE, camera.findViewById(R.id.hack_frame).getVisibility());

        // Another fresh activity, so the quick edit fragment shown above does not decide what
        // becomes current.
        StudioActivity again = start(true);
        pick(again, R.id.home_edit, Activity.RESULT_OK, gif);
        assertTrue(again.getCurrentFragment() instanceof EditorFragment);
    }

    @Test
    public void aSharedGifOpensTheExportOptions() throws Exception {
        File gif = Media.gif(new File(StudioUtils.GIF_DIR, "shared.gif"), 40, 30, 100, Color.RED, Color.BLUE);
        Uri uri = media.add(gif, "image/gif", 0, 40, 30);
        // ACTION_SEND with the GIF as EXTRA_STREAM, addressed to StudioActivity, is how another
        // app shares a GIF into this one.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/gif").putExtra(Intent.EXTRA_STREAM, uri)
                .setClassName(app, StudioActivity.class.getName());

        StudioActivity toImages = start(send, false);
        // the options replace the first-run tutorial
        assertNull(shown(toImages, TutorialDialogFragment.class));
        // If the export options dialog is not showing, showingWith returns null and this line
        // fails with a NullPointerException.
        showingWith(R.id.export_image).findViewById(R.id.export_image).performClick();
        idle();
        Intent export = lastStarted(toImages);
        assertEquals(ExportImageActivity.class.getName(), export.getComponent().getClassName());
        // The shared Uri reaches the export screen as the file Uri of the same GIF.
        assertEquals(Uri.fromFile(gif), export.getParcelableArrayListExtra("selected_list").get(0));

        // Second launch, with the tutorial seen, takes the quick edit option instead.
        StudioActivity quickEdit = start(send, true);
        showingWith(R.id.q_edit_gif).findViewById(R.id.q_edit_gif).performClick();
        settle(500);
        assertTrue(quickEdit.getCurrentFragment() instanceof QuickEditFragment);
    }

    @Test
    public void theTutorialPagesThroughToDone() {
        StudioActivity home = start(false);
        TutorialDialogFragment tutorial = shown(home, TutorialDialogFragment.class);
        assertNotNull(tutorial);
        ViewPager pager = tutorial.getView().findViewById(R.id.tut_viewpager);
        Button next = tutorial.getView().findViewById(R.id.tut_next);
        int pages = pager.getAdapter().getCount();
        assertEquals(9, pages);
        // Each Next click must move exactly one page forward until the last page, where the button
        // reads Done.
        while (pager.getCurrentItem() < pages - 1) {
            int page = pager.getCurrentItem();
            next.performClick();
            settle(300);
            assertEquals(page + 1, pager.getCurrentItem());
        }
        assertEquals(home.getString(R.string.done), next.getText().toString());
        // The seen flag is still unset on the last page; only the final Done click writes it.
        assertFalse(app.getSharedPreferences("help", 0).getBoolean("helpClicked_v2", false));
        next.performClick();
        settle(300);
        assertTrue(app.getSharedPreferences("help", 0).getBoolean("helpClicked_v2", false));
        assertNull(shown(home, TutorialDialogFragment.class));
        // A new launch after Done shows no tutorial, because the flag persists in shared
        // preferences.
        assertNull(shown(launch(launcherIntent()).get(), TutorialDialogFragment.class));
    }

    /** Asks as the app does until the 75 % roll lets the sheet through; returns it. */
    private RateUsDialog rate(StudioActivity home, SharedPreferences prefs) {
        // A null return means the roll failed; a non-null one must be true and means the sheet is
        // up. At 75 % per try, 200 misses in a row have a chance of 0.25^200.
        for (int i = 0; i < 200; i++) {
            Boolean shown = RateUsManager.maybeShowRateDialog(home, false);
            // The settle lets the dialog fragment attach before shown() looks for it.
            settle(100);
            if (shown != null) {
                assertTrue(shown);
                return shown(home, RateUsDialog.class);
            }
        }
        throw new AssertionError("rating sheet never shown");
    }

    private static boolean everShown(StudioActivity home) {
        for (int i = 0; i < 60; i++) {
            // Boolean.TRUE.equals treats a null return as not shown. Over 60 rolls at 75 %, a
            // sheet that was not blocked would almost surely appear.
            if (Boolean.TRUE.equals(RateUsManager.maybeShowRateDialog(home, false))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theRatingSheetsYesNoLaterAndDontShow() {
        // Between cases the rate-us preferences are cleared, and that clears every flag and count
        // the sheet reads here.
        StudioActivity home = start(true);
        SharedPreferences prefs = app.getSharedPreferences("rateus", 0);

        RateUsDialog sheet = rate(home, prefs);
        // On a first rating the don't-show option is hidden.
        assertEquals(View.GONE, sheet.getDialog().findViewById(R.id.dont_show).getVisibility());
        sheet.getDialog().findViewById(R.id.later).performClick();
        settle(300);
        assertNull(shown(home, RateUsDialog.class));
        // Later starts nothing, keeps the app open and blocks a new sheet at once, as the 60 rolls
        // below show.
        assertNull(lastStarted(home));
        assertFalse(home.isFinishing());
        assertFalse("asked again right after", everShown(home));

        prefs.edit().clear().commit();
        // No leads to feedback: the newest start wraps a mailto intent.
        rate(home, prefs).getDialog().findViewById(R.id.no).performClick();
        settle(300);
        Intent feedback = lastStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", feedback.getData().getScheme());

        prefs.edit().clear().commit();
        rate(home, prefs).getDialog().findViewById(R.id.yes).performClick();
        settle(300);
        // Yes goes through a confirm alert to the store page of this package, and records both
        // that it was clicked and a count of 1.
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + app.getPackageName(), lastStarted(home).getData().toString());
        assertTrue(prefs.getBoolean("okclicked", false));
        assertEquals(1, prefs.getInt("NO_OF_CLICKED", 0));

        // after four ratings the sheet offers to stop asking
        prefs.edit().clear().putBoolean("okclicked", true).putInt("NO_OF_CLICKED", 4).commit();
        // With okclicked set and a count of 4, the don't-show option is visible on this sheet.
        View dontShow = rate(home, prefs).getDialog().findViewById(R.id.dont_show);
        assertEquals(View.VISIBLE, dontShow.getVisibility());
        dontShow.performClick();
        settle(300);
        assertTrue(prefs.getBoolean("notshow", false));
        // The first-launch date is set to 0 so that the check below rests on the notshow flag.
        prefs.edit().putLong("date_firstlaunch", 0).commit();
        assertFalse("asked after don't show", everShown(home));
    }

    @Test
    public void swipingTheRatingSheetAwayOnExitFinishesTheApp() {
        StudioActivity home;
        int tries = 0;
        // Each try is a fresh launch followed by back. Back finishes the activity when the roll
        // fails, so the loop stops at the first launch that stays open, which means the sheet came
        // up, or after 100 tries.
        do {
            // back on home rolls for the sheet, and finishes when it doesn't come up
            home = start(true);
            home.onBackPressed();
            settle(300);
        } while (home.isFinishing() && ++tries < 100);
        View sheet = shown(home, RateUsDialog.class).getDialog()
                .findViewById(com.google.android.material.R.id.design_bottom_sheet);
        // Setting STATE_HIDDEN on the sheet's behavior acts as a swipe away.
        BottomSheetBehavior.from(sheet).setState(BottomSheetBehavior.STATE_HIDDEN);
        settle(1000);
        assertNull(shown(home, RateUsDialog.class));
        // Dismissing the sheet this way on exit finishes the activity as well as closing the
        // sheet.
        assertTrue(home.isFinishing());
    }
}
