/*
 * Drives the editor screen under Robolectric through inherited helpers: each test opens generated
 * pictures or a GIF as input, acts on views by id, then waits for or checks the result in the
 * sticker list, the frame list, toasts, dialogs or the playback widget. Sticker geometry comes
 * from non-public methods reached by reflection, and those points are where the tests tap or drag.
 * The frame-limit and history-store tests change process-wide state before opening the editor: a
 * shared preference and a static field. The history test puts its field back in a finally block.
 */
package com.media.zatashima.studio.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.decoration.BitmapSticker;
import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.editmode.HistoryStore;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.view.GLAnimateWidget;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The rules the editor's jobs rest on: limits, error paths and what edits leave behind. */
public class EditorRulesTest extends EditorAppTest {

    @Test
    public void editedTextKeepsItsNewPicture() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.RED));
        click(R.id.bottom_decoration);
        StickerItem text = addText("One");
        // The first picture's path and width are kept so the edited sticker can be compared
        // against them once the text grows.
        String first = text.getPath();
        int firstWidth = BitmapFactory.decodeFile(first).getWidth();
        // The edit handle (top right) opens the text again; it is changed and put back.
        float[] corners = corners(text);
        // The corners helper lists corners in the order its javadoc gives, two entries each, so
        // indices 2 and 3 are the top right corner's x and y.
        tap(view(R.id.sticker_container), corners[2], corners[3]);
        // The text panel showing proves the tap reached the edit handle and did not merely select
        // the sticker.
        assertEquals(View.VISIBLE, view(R.id.add_text_root).getVisibility());
        ((EditText) view(R.id.add_text_overlay)).setText("One more word");
        click(R.id.text_done_btn);
        StickerView stickers = (StickerView) view(R.id.sticker_container);
        // Both conditions must hold. The list still has one sticker, so the edit replaced the old
        // one rather than adding a second, and that sticker carries the new text.
        await("the edited sticker", () -> stickers.getStickList().size() == 1
                && "One more word".equals(stickers.getStickList().get(0).getTextInfo().getText()));
        StickerItem edited = stickers.getStickList().get(0);
        // Undo and redo read a sticker back from its file: that file must be the new picture.
        assertNotEquals(first, edited.getPath());
        // Longer text renders wider, so a larger decoded width shows the new file holds the
        // re-rendered picture.
        assertTrue(BitmapFactory.decodeFile(edited.getPath()).getWidth() > firstWidth);
    }

    @Test
    public void movingStickerPausesPlaybackUntilLetGo() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE));
        click(R.id.bottom_decoration);
        click(R.id.decoration_image);
        // The decoration image picker is answered as if the user chose one white picture, which
        // becomes the only sticker.
        deliver(started(), Activity.RESULT_OK, new Intent().putExtras(bundle(4359, image("sticker", Color.WHITE))));
        StickerView stickers = (StickerView) view(R.id.sticker_container);
        await("the sticker", () -> stickers.getStickList().size() == 1);
        // Clicking the widget starts playback, and the settle gives it time to be running before
        // the check.
        widget().performClick();
        settle(300);
        assertTrue(widget().isRunning());
        float[] centre = centre(stickers.getStickList().get(0));
        // All three touch events share one down time, as the events of a single gesture do; the 30
        // px move to the right makes it a drag.
        long down = SystemClock.uptimeMillis();
        touch(stickers, down, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        touch(stickers, down, MotionEvent.ACTION_MOVE, centre[0] + 30, centre[1]);
        settle(100);
        // Playback is stopped while the finger is still down on the sticker.
        assertFalse(widget().isRunning());
        touch(stickers, down, MotionEvent.ACTION_UP, centre[0] + 30, centre[1]);
        settle(100);
        // Lifting the finger lets playback run again without another click.
        assertTrue(widget().isRunning());
    }

    @Test
    public void releasedStickerLeavesItsListThumbnailUsable() {
        // A bundled sticker, loaded as the sticker panel loads it: 96 px, so not scaled down.
        String path = "/android_asset/sticker/5/sticker_1.png";
        StickerItem sticker = new BitmapSticker(ImageUtils.loadAssetBitmap(app, path), path, 0, 0);
        // Taken before release, so the check below looks at the same Bitmap object the sticker
        // exposed as its thumbnail.
        Bitmap thumbnail = sticker.thumbnail;
        sticker.release();
        // At 96 px the asset is not scaled, so the thumbnail can be the bitmap the sticker itself
        // holds; release must still leave it unrecycled.
        assertFalse(thumbnail.isRecycled());
    }

    @Test
    public void unreadableFilesAreDroppedAndNoneLeftGoesBack() throws Exception {
        File broken = storage("DCIM/broken.png");
        broken.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Text bytes under a .png name give a file that exists and is indexed but fails to
            // decode.
            out.write("not a picture".getBytes());
        }
        // It is indexed with a declared 64×48 size like the good pictures, so only decoding shows
        // it is broken.
        Uri bad = media.add(broken, "image/png", 0, 64, 48);
        open(4359, image("a", Color.RED), bad, image("c", Color.BLUE));
        // Of three inputs, the broken middle one is dropped. Two frames remain, and the second is
        // the blue one, so the order of the rest is kept.
        assertEquals(2, frames().size());
        assertEquals(Color.BLUE, colour(frames().get(1)));
        assertEquals(activity.getString(R.string.unsupported_files), ShadowToast.getTextOfLatestToast());
        // Leaving without saving, then a pick of nothing readable: the editor goes back home.
        activity.onBackPressed();
        settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await("home", () -> activity.getCurrentFragment() instanceof HomeFragment);
        // The same index 2 as in the empty-selection test, but the bundle holds only the
        // unreadable picture; once it is dropped nothing is left, so the editor leaves at once.
        activity.showFragment(2, bundle(4359, bad));
        settle(50);
        await("home again", () -> activity.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void emptySelectionGoesBack() throws Exception {
        start();
        // A bundle with no media at all takes the same route back home as one whose files are all
        // unreadable.
        activity.showFragment(2, bundle(4359));
        await("home again", () -> activity.getCurrentFragment() instanceof HomeFragment);
    }

    @Test
    public void framesStayWithinLimits() throws Exception {
        // The frame limit as the settings screen stores it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("setting_frame_pro", 3).commit();
        // A GIF longer than the limit gives its first frames and says so.
        open(4361, media.add(Media.gif(storage("Pictures/long.gif"), 20, 20, 50,
                Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK), "image/gif", 0, 20, 20));
        // The GIF is built from five colours, more frames than the limit of 3, so only the first
        // three are kept.
        assertEquals(3, frames().size());
        // The toast is checked against the string formatted with that same limit, 3.
        assertEquals(activity.getString(R.string.unable_to_add_maximum_number_of_items_n_reached, 3),
                ShadowToast.getTextOfLatestToast());
        // Removing stops at two frames.
        click(R.id.bottom_main_edit);
        click(R.id.manage_edit);
        RecyclerView grid = (RecyclerView) view(R.id.edit_gird);
        // A RecyclerView returns no view holder for a position until it has laid out, hence the
        // wait before findViewHolderForAdapterPosition.
        settle(500);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_thumbnail).performClick();
        settle(500);
        // Position 0 is used twice because the first removal shifts the next frame into it. That
        // takes 3 frames to 2, and the second removal is refused at the two-frame minimum.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_thumbnail).performClick();
        settle(500);
        assertEquals(2, frames().size());
        assertEquals(activity.getString(R.string.minimum_number_of_images_in_agif_burst_shot_input),
                ShadowToast.getTextOfLatestToast());
        // The picker is asked for the one free slot only.
        activity.onBackPressed();
        settle(500);
        click(R.id.manage_image);
        // With 2 of 3 frames in use, the picker is started with MaxSelectNum 1, that is 3 − 2.
        assertEquals(1, started().getIntExtra("MaxSelectNum", 0));
    }

    @Test
    public void withoutHistoryStoreUndoLeavesEditsAlone() throws Exception {
        // The store as it is where ObjectBox's native library does not load.
        start();
        // The field is static, so get(null) and set(null, …) read and write it with no instance;
        // setAccessible opens the private field.
        Field store = HistoryStore.class.getDeclaredField("store");
        store.setAccessible(true);
        Object loaded = store.get(null);
        store.set(null, null);
        try {
            open(4359, image("a", Color.RED), image("b", Color.GREEN));
            click(R.id.bottom_direction);
            click(R.id.direction_backward);
            // Direction starts as forward in effect and is now backward, so there is an edit that
            // an undo could reverse.
            await("backward", () -> widget().getDirection() == GLAnimateWidget.Direction.DECREASE);
            // With no store there is no history to read, so undo changes nothing: the direction
            // stays backward and its button stays selected.
            menu(R.id.action_undo);
            settle(500);
            assertEquals(GLAnimateWidget.Direction.DECREASE, widget().getDirection());
            assertTrue(view(R.id.direction_backward).isSelected());
        } finally {
            // Restored even if an assertion fails, so the static field is not left null for code
            // that runs after this test.
            store.set(null, loaded);
        }
    }

    /**
     * Assumes the sticker list is empty beforehand: the wait looks for a size of one and returns
     * the first entry.
     */
    private StickerItem addText(String words) {
        click(R.id.decoration_text);
        ((EditText) view(R.id.add_text_overlay)).setText(words);
        click(R.id.text_done_btn);
        StickerView stickers = (StickerView) view(R.id.sticker_container);
        await("the text sticker", () -> stickers.getStickList().size() == 1);
        return stickers.getStickList().get(0);
    }

    /** The sticker's corners on the view (top left, top right, bottom right, bottom left). */
    private static float[] corners(StickerItem item) throws Exception {
        // The method is not public, so it is found by its declared name and opened with
        // setAccessible; a renamed method makes getDeclaredMethod throw NoSuchMethodException.
        Method corners = StickerItem.class.getDeclaredMethod("corners");
        corners.setAccessible(true);
        return (float[]) corners.invoke(item);
    }

    private static float[] centre(StickerItem item) throws Exception {
        // The non-public method named center gives x at index 0 and y at index 1, which the drag
        // in the playback test starts from.
        Method centre = StickerItem.class.getDeclaredMethod("center");
        centre.setAccessible(true);
        return (float[]) centre.invoke(item);
    }

    private Uri image(String name, int colour) throws Exception {
        // Writes a solid 64×48 PNG of the given colour under DCIM, indexes it with the same size
        // and returns its Uri.
        return media.add(Media.png(storage("DCIM/" + name + ".png"), 64, 48, colour), "image/png", 0, 64, 48);
    }
}
