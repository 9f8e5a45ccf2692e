/*
 * Robolectric tests that fill the GIF folder with generated files whose modification times are set
 * by hand, start the home screen, and check the grid that MainGridAdapter fills. The grid holds
 * one header row per day, labelled as dd/MM/yyyy plus a count, followed by that day's GIFs, newest
 * first. The @Before method empties the folder so that each test sees only the files it writes.
 * The list, row and preview helpers have to run in that order: rows exist only after the adapter
 * has reached its expected count and the views are bound. Tests also cover folding days, the
 * preview player, the details dialog, deletion and the spinner's switch to the gallery's GIFs.
 */
package com.media.zatashima.studio.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.MainGridAdapter;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.format.TimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;
import pro.gif.videotogif.gifeditor.gifmaker.R;

/** "My GIFs" and the gallery's GIFs as the home screen opens them: lists, preview, delete, details. */
public class MyGifsTest extends HomeAppTest {
    /**
     * DAY1 is one day after DAY2, so DAY1's group comes first. Both times are at noon, so moving
     * one a minute either way keeps it on the same day.
     */
    private static final long DAY1 = at(2024, Calendar.MARCH, 5);
    private static final long DAY2 = at(2024, Calendar.MARCH, 4);

    private static long at(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes the milliseconds and every other field, so the same date always
        // gives the same instant in the default time zone.
        calendar.clear();
        calendar.set(year, month, day, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Header text is this label followed by the day's count, for example "05/03/2024(2)" for two
     * GIFs saved on DAY1.
     */
    private static String label(long time) {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(time);
    }

    @Before
    public void emptyTheGifFolder() {
        // listFiles gives null when the folder does not exist, and the loop then runs over an
        // empty array.
        File[] old = new File(StudioUtils.GIF_DIR).listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
    }

    /**
     * Each colour becomes one frame of 40 by 30 pixels. The details test expects three colours to
     * give three frames and a duration of 300, which means 100 ms per frame.
     */
    private static File saved(String name, long modified, int... colors) throws Exception {
        File gif = Media.gif(new File(StudioUtils.GIF_DIR, name), 40, 30, 100, colors);
        // The listing order depends on this timestamp, so a failed set stops the test here.
        assertTrue(gif.setLastModified(modified));
        return gif;
    }

    private static RecyclerView grid(StudioActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /**
     * The rows count headers plus GIFs, so three GIFs on two days give 5. Waiting for that count
     * before settling lets view holders bind, which row() relies on.
     */
    private static MainGridAdapter list(StudioActivity activity, int button, int rows) {
        click(activity, button);
        await(rows + " rows", () -> grid(activity).getAdapter() instanceof MainGridAdapter
                && grid(activity).getAdapter().getItemCount() == rows);
        settle(500);
        return (MainGridAdapter) grid(activity).getAdapter();
    }

    private static View row(StudioActivity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a position that has not been laid out,
        // so callers must settle the grid first.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String header(StudioActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.header)).getText().toString();
    }

    /**
     * The tap opens the preview, which is ready only once its ImageView holds a GifDrawable.
     */
    private static GifDrawable preview(StudioActivity activity, int position) {
        tap(row(activity, position));
        settle(500);
        ImageView view = activity.findViewById(R.id.gif_preview);
        await("preview", () -> view.getDrawable() instanceof GifDrawable);
        return (GifDrawable) view.getDrawable();
    }

    /** The colour of the frame shown, as the strongest of red, green and blue. */
    private static int shownColour(GifDrawable gif) {
        Bitmap frame = gif.getCurrentFrame();
        // It samples only the centre pixel, which is enough because every generated frame is one
        // solid colour.
        int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // With pure red, green or blue frames, exactly one branch matches. Ties fall to green or
        // blue.
        return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
    }

    private static void menuAction(StudioActivity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The click goes to the item's action view rather than the menu item itself, and idle()
        // then runs the queued work.
        toolbar.getMenu().findItem(item).getActionView().performClick();
        idle();
    }

    @Test
    public void myGifsListsSavedGifsUnderDateHeaders() throws Exception {
        File newest = saved("b.gif", DAY1 + 60000, Color.RED, Color.GREEN);
        File older = saved("a.gif", DAY1, Color.RED, Color.GREEN);
        File dayBefore = saved("c.gif", DAY2, Color.RED, Color.GREEN);
        // A zero-length .gif and a PNG sit in the folder but are not listed: three GIFs and two
        // headers make the five rows.
        new File(StudioUtils.GIF_DIR, "empty.gif").createNewFile();
        Media.png(new File(StudioUtils.GIF_DIR, "still.png"), 10, 10, Color.RED);
        StudioActivity home = start(true);

        MainGridAdapter adapter = list(home, R.id.home_my_gif, 5);
        assertEquals(label(DAY1) + "(2)", header(home, 0));
        // b.gif is listed before a.gif because it is a minute newer, which shows that the order
        // follows time, not name.
        assertEquals(newest.getPath(), adapter.getItem(1).getPath());
        assertEquals(older.getPath(), adapter.getItem(2).getPath());
        assertEquals(label(DAY2) + "(1)", header(home, 3));
        assertEquals(dayBefore.getPath(), adapter.getItem(4).getPath());
        assertEquals("c.gif", adapter.getItem(4).getName());

        // a header folds its day away and opens it again
        row(home, 0).findViewById(R.id.header_layout).performClick();
        settle(500);
        // Folding DAY1 removes its two rows, 5 - 2 = 3, and DAY2's header moves up to position 1.
        assertEquals(3, adapter.getItemCount());
        assertEquals(label(DAY2) + "(1)", header(home, 1));
        row(home, 0).findViewById(R.id.header_layout).performClick();
        settle(500);
        assertEquals(5, adapter.getItemCount());
        assertEquals(older.getPath(), adapter.getItem(2).getPath());
    }

    @Test
    public void thePreviewPlaysPausesAndSeeks() throws Exception {
        saved("rgb.gif", DAY1, Color.RED, Color.GREEN, Color.BLUE);
        StudioActivity home = start(true);
        list(home, R.id.home_my_gif, 2);

        GifDrawable gif = preview(home, 1);
        // The preview starts paused on the first frame, which is red.
        assertFalse("opens paused", gif.isRunning());
        assertEquals(Color.RED, shownColour(gif));
        assertEquals(View.VISIBLE, home.findViewById(R.id.control_bar).getVisibility());
        // The total shows the frame count, which is 3 for three colours.
        assertEquals("3", ((TextView) home.findViewById(R.id.text_total)).getText().toString());

        home.findViewById(R.id.controlBtn).performClick();
        settle(50);
        assertTrue(gif.isRunning());
        // A tap on the image pauses playback, and the control bar stays visible.
        home.findViewById(R.id.gif_preview).performClick();
        settle(300);
        assertFalse(gif.isRunning());
        assertEquals(View.VISIBLE, home.findViewById(R.id.control_bar).getVisibility());

        // dragging the frame bar to its end shows the last frame
        View bar = home.findViewById(R.id.control_seekbar);
        assertTrue(bar.getWidth() > 0);
        // The drag goes down at 0, through the middle and up at width - 1. The counter then reads
        // 3, the last frame, and the blue frame is shown.
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1);
        settle(100);
        assertEquals("3", ((TextView) home.findViewById(R.id.text_count)).getText().toString());
        assertEquals(Color.BLUE, shownColour(gif));

        // Going back hides the preview, recycles its drawable and leaves the tapped row visible
        // again.
        home.onBackPressed();
        settle(1000);
        assertEquals(View.GONE, home.findViewById(R.id.gif_preview).getVisibility());
        assertTrue(gif.isRecycled());
        assertEquals(View.VISIBLE, row(home, 1).getVisibility());
    }

    @Test
    public void anUnreadableGifsPreviewClosesAgain() throws Exception {
        File broken = new File(StudioUtils.GIF_DIR, "broken.gif");
        // These bytes are not a GIF that can be decoded, so opening the file has to fail.
        Files.write(broken.toPath(), "GIF89a, but not really".getBytes());
        assertTrue(broken.setLastModified(DAY1));
        StudioActivity home = start(true);
        list(home, R.id.home_my_gif, 2);

        tap(row(home, 1));
        // The failure is shown as a toast with the error_pay string, and the preview then closes.
        await("the refusal", () -> home.getString(R.string.error_pay).equals(ShadowToast.getTextOfLatestToast()));
        settle(1000);
        assertEquals(View.GONE, home.findViewById(R.id.gif_preview).getVisibility());
        assertEquals(View.VISIBLE, row(home, 1).getVisibility());
    }

    @Test
    public void detailsTellTheGifsFacts() throws Exception {
        File gif = saved("facts.gif", DAY1, Color.RED, Color.GREEN, Color.BLUE);
        StudioActivity home = start(true);
        list(home, R.id.home_my_gif, 2);
        preview(home, 1);

        menuAction(home, R.id.action_detail);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertTrue(text(details, R.id.title).endsWith(": facts.gif"));
        assertTrue(text(details, R.id.noOfFrame).endsWith(": 3"));
        assertTrue(text(details, R.id.resolution_width).endsWith(": 40"));
        assertTrue(text(details, R.id.resolution_height).endsWith(": 30"));
        assertTrue(text(details, R.id.duration).endsWith(": " + TimeFormatter.formatDuration(300)));
        // The path line ends with the GIF folder's name rather than with the file name.
        assertTrue(text(details, R.id.path).endsWith("GIFMaker/"));
        // The expected size is formatted with the same Formatter call, so units and rounding match
        // the dialog.
        assertTrue(text(details, R.id.size).endsWith(": " + Formatter.formatFileSize(home, gif.length())));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void deleteOneFromItsPreviewAndSeveralBySelection() throws Exception {
        File first = saved("first.gif", DAY1 + 60000, Color.RED, Color.GREEN);
        File second = saved("second.gif", DAY1, Color.RED, Color.GREEN);
        File third = saved("third.gif", DAY2, Color.RED, Color.GREEN);
        StudioActivity home = start(true);
        MainGridAdapter adapter = list(home, R.id.home_my_gif, 5);

        preview(home, 1);
        // Deleting from the preview removes first.gif, the newest, and leaves DAY1 with one GIF.
        // The rows drop from 5 to 4.
        click(home, R.id.bottom_delete);
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await("first deleted", () -> !first.exists() && adapter.getItemCount() == 4);
        settle(1000);
        assertEquals(label(DAY1) + "(1)", header(home, 0));
        assertEquals(second.getPath(), adapter.getItem(1).getPath());

        // A long press starts selection, and a later tap adds row 3 to it.
        longPress(row(home, 1));
        tap(row(home, 3));
        assertTrue(adapter.getItem(1).isSelected() && adapter.getItem(3).isSelected());
        menuAction(home, R.id.action_delete);
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Removing both remaining GIFs also removes their headers, so the count reaches 0 and the
        // empty view appears.
        await("both deleted", () -> !second.exists() && !third.exists() && adapter.getItemCount() == 0);
        settle(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_item).getVisibility());
    }

    @Test
    public void aFoldedDayStaysListedWhenAnotherDaysGifIsDeleted() throws Exception {
        File deleted = saved("gone.gif", DAY1, Color.RED, Color.GREEN);
        File kept = saved("kept.gif", DAY1 - 60000, Color.RED, Color.GREEN);
        File folded = saved("folded.gif", DAY2, Color.RED, Color.GREEN);
        StudioActivity home = start(true);
        MainGridAdapter adapter = list(home, R.id.home_my_gif, 5);
        // Folding DAY2's header at position 3 leaves 4 rows: DAY1's header, gone.gif, kept.gif and
        // DAY2's header.
        row(home, 3).findViewById(R.id.header_layout).performClick();
        settle(500);
        assertEquals(4, adapter.getItemCount());

        preview(home, 1);
        click(home, R.id.bottom_delete);
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await("deleted", () -> !deleted.exists());
        settle(1500);
        // After gone.gif is deleted the rows are again 4: DAY1's header, kept.gif, DAY2's header
        // and folded.gif. DAY2's GIF is therefore listed again.
        assertEquals(4, adapter.getItemCount());
        assertEquals(kept.getPath(), adapter.getItem(1).getPath());
        assertEquals(label(DAY2) + "(1)", header(home, 2));
        assertEquals(folded.getPath(), adapter.getItem(3).getPath());
    }

    @Test
    public void theSpinnerSwitchesToTheGallerysGifs() throws Exception {
        File camera = Media.gif(storage("DCIM/Camera/cam.gif"), 40, 30, 100, Color.RED, Color.GREEN);
        File download = Media.gif(storage("Download/dl.gif"), 40, 30, 100, Color.BLUE, Color.GREEN);
        File still = Media.png(storage("DCIM/Camera/still.png"), 10, 10, Color.RED);
        camera.setLastModified(DAY1);
        download.setLastModified(DAY2);
        // The gallery entries are two GIFs and a PNG. My GIFs stays empty, which the no_item check
        // confirms.
        media.add(camera, "image/gif", 0, 40, 30);
        media.add(download, "image/gif", 0, 40, 30);
        media.add(still, "image/png", 0, 10, 10);
        StudioActivity home = start(true);
        click(home, R.id.home_my_gif);
        settle(1000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_item).getVisibility());

        MaterialSpinner spinner = home.findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, home.findViewById(R.id.spinner_container).getVisibility());
        spinner.expand();
        idle();
        // the list leaves out the chosen item (0, my GIFs), so its third row is the fourth item
        spinner.getListView().performItemClick(null, 2, 2);
        // The gallery list holds two GIFs on two days, giving 4 rows, and the PNG is left out.
        await("gallery", () -> grid(home).getAdapter() instanceof MainGridAdapter
                && grid(home).getAdapter().getItemCount() == 4);
        settle(500);
        MainGridAdapter adapter = (MainGridAdapter) grid(home).getAdapter();
        assertEquals(3, spinner.getSelectedIndex());
        assertEquals(camera.getPath(), adapter.getItem(1).getPath());
        assertEquals(label(DAY2) + "(1)", header(home, 2));
        assertEquals(download.getPath(), adapter.getItem(3).getPath());

        // Row 3 is dl.gif, whose first frame is blue.
        GifDrawable gif = preview(home, 3);
        assertEquals(Color.BLUE, shownColour(gif));
    }
}
