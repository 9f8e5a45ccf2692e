/*
 * Tests the screen that turns a GIF into separate frames and the image share screen that opens
 * after saving, driving both through Robolectric as a user would. open() builds a four-frame 40x20
 * GIF in the colours red, green, blue and yellow, each with a black top-left block, starts
 * ExportImageActivity with its URI under "selected_list", and waits until the grid holds four
 * laid-out cells. saveFirstAndLast() selects cells 0 and 2, taps done and returns the
 * ShareImageFragment that opens. The saved PNGs are then found through the static
 * StudioUtils.selectedUris and checked by colour with nearest(). The last two tests check that
 * each screen closes when it has nothing to show.
 */
package com.media.zatashima.studio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.ExportImageActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.ShareImageFragment;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * GIF to frames (ExportImageActivity, started with the intent the app builds) and the image share screen.
 * The screen reads the test's clock (instrumented), so frames can decode within one millisecond.
 */
@Config(instrumentedPackages = "com.media.zatashima.studio.ExportImageActivity")
public class ExportImageTest extends ShareAppTest {
    /**
     * Set by open(); cell() and saveFirstAndLast() read these, so every test that uses them calls
     * open() first.
     */
    private ExportImageActivity activity;
    private RecyclerView grid;

    /** Starts the screen as HomeFragment's export option does, and waits for the frame grid. */
    private void open() throws Exception {
        // The four 40x20 frames at 100 ms each are red, green, blue and yellow in that order, so a
        // saved file's colour tells which frame it came from: index 0 is red and index 2 is blue.
        File in = gif("frames.gif", 40, 20, 100, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        Bundle extras = new Bundle();
        ArrayList<Uri> list = new ArrayList<>();
        list.add(Uri.fromFile(in));
        // The activity reads the GIF from the same "selected_list" key the share screens use; with
        // no extras it closes instead, as closesWithoutAGif shows.
        extras.putParcelableArrayList("selected_list", list);
        Intent intent = new Intent(app, ExportImageActivity.class).putExtras(extras);
        // setup() runs create, start and resume, so decoding has begun before the wait below.
        activity = Robolectric.buildActivity(ExportImageActivity.class, intent).setup().get();
        grid = activity.findViewById(R.id.folder_list);
        // the clock stands still while the frames decode, as when each takes under a millisecond
        waitFor("frames", 60000, () -> grid.getAdapter().getItemCount() == 4);
        // An adapter count of four does not mean the RecyclerView has bound its children; cell()
        // needs bound view holders, so this also waits for four child views.
        await("cells", () -> grid.getChildCount() == 4);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
     * throws unless the cell is on screen; after open() all four are.
     */
    private View cell(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Sends a down and then an up at (5,5) in the view's own coordinates, both stamped with the
     * same time so no press duration passes. idle() then runs whatever the click posted.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** Selects frames 1 and 3 and saves them; returns the image share screen that opens. */
    private ShareImageFragment saveFirstAndLast() {
        // Taps on cells 0 and 2 (red and blue) toggle their selection; the select-all checkbox
        // shows selected/total, hence "2/4".
        touch(cell(0));
        touch(cell(2));
        CheckBox all = activity.findViewById(R.id.checkbox_all);
        assertEquals("2/4", all.getText().toString());
        // Saving starts from done; the wait needs both the fragment added and its view created,
        // and the extra settle(500) comes before the caller reads its pages and texts.
        activity.findViewById(R.id.done_text).performClick();
        await("image share screen", () -> shown(activity, ShareImageFragment.class) != null
                && shown(activity, ShareImageFragment.class).getView() != null);
        settle(500);
        return shown(activity, ShareImageFragment.class);
    }

    /**
     * Samples the bottom-right quarter, away from the black top-left block; for a 40x20 frame that
     * is pixel (30,15). nearest() snaps palette drift to one of six known colours.
     */
    private static int color(File png) {
        Bitmap bitmap = BitmapFactory.decodeFile(png.getAbsolutePath());
        return nearest(bitmap.getPixel(bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4));
    }

    @Test
    public void savesTheChosenFramesAsPng() throws Exception {
        open();
        ShareImageFragment share = saveFirstAndLast();
        // The saved URIs are kept in selection order, red frame first and blue frame second.
        List<Uri> saved = StudioUtils.selectedUris;
        assertEquals(2, saved.size());
        File first = new File(saved.get(0).getPath());
        File last = new File(saved.get(1).getPath());
        // Each PNG lies one directory below the public Pictures directory, so it is the
        // grandparent whose name is checked.
        assertEquals(Environment.DIRECTORY_PICTURES, first.getParentFile().getParentFile().getName());
        assertEquals(0xFFFF0000, color(first));
        assertEquals(0xFF0000FF, color(last));
        // A width of 40 shows the frame was written at full size, not from its thumbnail.
        assertEquals(40, BitmapFactory.decodeFile(last.getAbsolutePath()).getWidth());
        // countText reads page/total, here the first of the two saved images.
        assertEquals("1/2", ((TextView) share.getView().findViewById(R.id.countText)).getText().toString());
        String resolution = ((TextView) share.getView().findViewById(R.id.resolution)).getText().toString();
        assertTrue(resolution, resolution.endsWith("40x20"));
    }

    @Test
    public void selectsAllAndZoomsIntoAFrame() throws Exception {
        open();
        // each frame's thumbnail has its own file, in the frames' order
        File[] thumbnails = new File(StudioUtils.imageCacheDirectory).listFiles();
        // listFiles() returns no set order, so the names are sorted; the colour list below then
        // shows that sorted names follow frame order.
        Arrays.sort(thumbnails);
        List<Integer> colors = new ArrayList<>();
        for (File thumbnail : thumbnails) {
            colors.add(color(thumbnail));
        }
        assertEquals(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW), colors);
        CheckBox all = activity.findViewById(R.id.checkbox_all);
        // Selecting all marks every frame, giving "4/4" and a visible check on each cell, and the
        // footer then lists one thumbnail per selected frame.
        all.performClick();
        idle();
        assertEquals("4/4", all.getText().toString());
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.check).getVisibility());
        RecyclerView footer = activity.findViewById(R.id.recycle_footer);
        assertEquals(4, footer.getAdapter().getItemCount());
        settle(500);
        // Removing the footer's first thumbnail unselects frame 0 (red), which leaves "3/4" and
        // hides cell 0's check mark.
        footer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_thumbnail).performClick();
        settle(500);
        assertEquals("3/4", all.getText().toString());
        assertEquals(View.GONE, cell(0).findViewById(R.id.check).getVisibility());

        // Zooming cell 1 shows the green frame, sampled at the same bottom-right point as the
        // files.
        cell(1).findViewById(R.id.zoom).performClick();
        ImageView zoom = activity.findViewById(R.id.zoom_image);
        await("zoomed frame", () -> zoom.getVisibility() == View.VISIBLE && zoom.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) zoom.getDrawable()).getBitmap();
        assertEquals(0xFF00FF00, nearest(shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() * 3 / 4)));
        View topBar = activity.findViewById(R.id.zoom_top_bar);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        // A tap on the zoomed image toggles its top bar off.
        touch(zoom);
        await("a tap hides the zoom's top bar", () -> topBar.getVisibility() == View.GONE);
        // Back first closes the zoom rather than the activity, which is why the wait also checks
        // that the activity is not finishing.
        activity.onBackPressed();
        await("zoom closed", () -> zoom.getVisibility() == View.GONE && !activity.isFinishing());
    }

    /** The image share screen after saving: share, set as and delete, page by page. */
    @Test
    public void sharesAndDeletesTheSavedImages() throws Exception {
        installShareTarget("com.whatsapp", "image/*");
        open();
        View root = saveFirstAndLast().getView();
        File first = new File(StudioUtils.selectedUris.get(0).getPath());
        File last = new File(StudioUtils.selectedUris.get(1).getPath());

        click(root, R.id.bottom_share);
        click(root, R.id.whatsapp);
        // getNextStartedActivity takes started intents in the order they were started, so each
        // click's intent is read straight after that click.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("image/*", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The chooser wraps the plain send intent, which carries image/png for the saved frames.
        click(root, R.id.more);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        click(root, R.id.bottom_setas);
        Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());

        // The first delete removes the file on the page shown, the red frame, at once and leaves
        // the blue one.
        click(root, R.id.bottom_delete);
        assertFalse(first.exists());
        assertTrue(last.exists());
        settle(700);
        assertEquals("1/1", ((TextView) root.findViewById(R.id.countText)).getText().toString());
        Thread.sleep(650); // taps on delete within 600 ms of the last are ignored
        // With the last image gone there are no pages left, so the screen removes itself.
        click(root, R.id.bottom_delete);
        assertFalse(last.exists());
        await("closed", () -> shown(activity, ShareImageFragment.class) == null);
    }

    /** Started with no GIF named, the screen closes instead of decoding nothing. */
    @Test
    public void closesWithoutAGif() {
        // The intent carries no "selected_list", so there is no GIF to decode.
        activity = Robolectric.buildActivity(ExportImageActivity.class,
                new Intent(app, ExportImageActivity.class)).setup().get();
        idle();
        assertTrue(activity.isFinishing());
    }

    /** With no saved images to page through, the image share screen closes. */
    @Test
    public void imageShareScreenClosesWithoutImages() {
        StudioActivity studio = start();
        // A null list leaves the screen no pages, so it is gone again by the time show() has
        // idled.
        StudioUtils.selectedUris = null;
        show(studio, new ShareImageFragment(), null);
        assertNull(shown(studio, ShareImageFragment.class));
    }
}
