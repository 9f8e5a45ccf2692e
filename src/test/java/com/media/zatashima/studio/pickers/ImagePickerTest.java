/*
 * Drives the image picker as a user does, opened from the home screen or through
 * openImageSelectorDefault, over images created in folders, and checks the Intent it finishes with
 * or starts. grid waits for the media grid to fill, cell scrolls a position into view and returns
 * its row, and chooseFolder clicks a folder in the spinner's drop-down; tests combine these with
 * tap, performClick and the back button. Grid positions count day headers as items, so images on
 * three days add three headers. Tests cover folders, sorting, preview, the system photo picker,
 * the selection limit, motion photos, folded days and storage access.
 */
package com.media.zatashima.studio.pickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.media.zatashima.studio.ExportImageActivity;
import com.media.zatashima.studio.ImageSelectorActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The image picker as the home screen opens it: folders, sorting, preview, selection, result. */
public class ImagePickerTest extends PickerAppTest {

    static RecyclerView grid(Activity picker) {
        RecyclerView grid = picker.findViewById(R.id.media_grid);
        // Waits until the grid's adapter has at least one item, so that callers read counts only
        // after the first load.
        await("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        return grid;
    }

    static View cell(RecyclerView grid, int position) {
        // Only laid-out rows have view holders, so the position is scrolled into view and given
        // time before its holder is read.
        grid.scrollToPosition(position);
        settle(50);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the folder of the spinner as a user does, from its drop-down list. */
    static void chooseFolder(MaterialSpinner spinner, String name) {
        // The index in the full item list. The drop-down leaves out the selected entry, so entries
        // after it move up one. Example: with the all-images entry (0) selected, Beta at 2 is
        // clicked as row 1.
        int index = spinner.getItems().indexOf(name);
        spinner.expand();
        int shown = index > spinner.getSelectedIndex() ? index - 1 : index;
        spinner.getListView().performItemClick(null, shown, shown);
        settle(400);
    }

    @Test
    public void imagesBrowsedByFolderSortedSelectedAndReturned() throws Exception {
        // The last argument groups images by day: Alpha has days 1 and 2 and Beta has day 3,
        // giving three headers for four images.
        image("DCIM/Alpha", "a1.png", Color.RED, 1);
        image("DCIM/Alpha", "a2.jpg", Color.GREEN, 2);
        File b1 = image("Pictures/Beta", "b1.png", Color.BLUE, 3);
        File b2 = image("Pictures/Beta", "b2.png", Color.YELLOW, 3);
        StudioActivity studio = startApp();
        ImageSelectorActivity picker = openFromHome(studio, R.id.home_image, ImageSelectorActivity.class);

        RecyclerView grid = grid(picker);
        MaterialSpinner folders = picker.findViewById(R.id.spinner);
        // The all-images entry comes first, then one entry per folder under the folder's own name.
        assertEquals(Arrays.asList(picker.getString(R.string.all_image), "Alpha", "Beta"), folders.getItems());
        assertEquals("4 images under 3 day headers", 7, grid.getAdapter().getItemCount());

        chooseFolder(folders, "Beta");
        // Beta's two images under their one day header.
        assertEquals(3, grid.getAdapter().getItemCount());
        picker.findViewById(R.id.sort_button).performClick();
        // The sort menu is the app's latest popup window; sorting by name, descending, drops the
        // headers and puts b2 before b1.
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.sort_name_dsc).performClick();
        settle(400);
        assertEquals("by name, without headers", 2, grid.getAdapter().getItemCount());

        // Taps b2 at position 0; done is then refused with the two-image minimum hint because only
        // one image is picked.
        tap(cell(grid, 0));
        settle(600);
        picker.findViewById(R.id.done_button).performClick();
        assertEquals(picker.getString(R.string.min_select_hint, 2), ShadowToast.getTextOfLatestToast());
        // b1 joins the strip; the picker then finishes with both images in tap order, b2 then b1.
        tap(cell(grid, 1));
        RecyclerView strip = picker.findViewById(R.id.selected_list);
        assertEquals(2, strip.getAdapter().getItemCount());
        settle(1000);
        picker.findViewById(R.id.done_button).performClick();
        await("the result", picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Uri> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected_list");
        assertEquals(Arrays.asList(Uri.fromFile(b2), Uri.fromFile(b1)), picked);
        assertEquals(4359, shadowOf(picker).getResultIntent().getIntExtra("input_type", 0));
        // The pick's snapshot is left for the home screen (NeedThumbnail).
        assertEquals(Color.YELLOW, StudioUtils.getCachedBitmap().getPixel(5, 5));
    }
    @Test
    public void sameNamedFoldersAreSeparateAlbums() throws Exception {
        image("DCIM/Trip", "d.png", Color.RED, 1);
        image("Pictures/Trip", "p.png", Color.BLUE, 1);
        ImageSelectorActivity picker = openFromHome(startApp(), R.id.home_image, ImageSelectorActivity.class);
        grid(picker);
        MaterialSpinner folders = picker.findViewById(R.id.spinner);
        // They stay two spinner entries with the same name rather than being merged into one
        // album.
        assertEquals(Arrays.asList(picker.getString(R.string.all_image), "Trip", "Trip"), folders.getItems());
    }

    @Test
    public void previewChecksAndUnchecksAnImageAndBackClosesItFirst() throws Exception {
        image("DCIM/Alpha", "a1.png", Color.RED, 1);
        StudioActivity studio = startApp();
        ImageSelectorActivity picker = openFromHome(studio, R.id.home_image, ImageSelectorActivity.class);
        RecyclerView grid = grid(picker);
        RecyclerView strip = picker.findViewById(R.id.selected_list);
        ImageView zoomed = picker.findViewById(R.id.zoom_image);
        ImageButton check = picker.findViewById(R.id.check_button);

        // Position 1 is the image; position 0 is its day header.
        View cell = cell(grid, 1);
        ImageView thumbnail = cell.findViewById(R.id.thumbnail);
        // The thumbnail must be loaded before the zoom control is clicked.
        await("the thumbnail", () -> thumbnail.getDrawable() != null && thumbnail.getDrawable().getIntrinsicWidth() > 0);
        cell.findViewById(R.id.zoom).performClick();
        await("the preview", () -> zoomed.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.RED, ((BitmapDrawable) zoomed.getDrawable()).getBitmap().getPixel(20, 15));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.preview_overlay).getVisibility());
        // An unselected image shows the framework's off checkbox drawable on the check button.
        assertEquals(android.R.drawable.checkbox_off_background, shadowOf(check.getDrawable()).getCreatedFromResId());

        // The check button closes the preview and selects the image, once the full image is in.
        View zoomIn = picker.findViewById(R.id.zoom_in_view);
        await("the full image", () -> zoomIn.getVisibility() == View.GONE);
        check.performClick();
        await("the grid again", () -> zoomed.getVisibility() == View.GONE);
        // The check added the image to the selected strip.
        assertEquals(1, strip.getAdapter().getItemCount());

        cell(grid, 1).findViewById(R.id.zoom).performClick();
        await("the preview", () -> zoomed.getDrawable() instanceof BitmapDrawable && zoomed.getVisibility() == View.VISIBLE);
        // Reopened on the selected image, the check button shows the on drawable.
        assertEquals(android.R.drawable.checkbox_on_background, shadowOf(check.getDrawable()).getCreatedFromResId());
        // Back closes the preview, then clears the selection, then leaves.
        await("the full image", () -> zoomIn.getVisibility() == View.GONE);
        picker.onBackPressed();
        await("the grid again", () -> zoomed.getVisibility() == View.GONE);
        assertEquals(1, strip.getAdapter().getItemCount());
        picker.onBackPressed();
        // The second back press empties the strip but leaves the picker open.
        assertEquals(0, strip.getAdapter().getItemCount());
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void gifChosenInExportModeOpensTheExportScreen() throws Exception {
        File gif = image("Pictures/Gifs", "loop.gif", Color.BLUE, 1);
        image("Pictures/Gifs", "still.png", Color.RED, 1);
        StudioActivity studio = startApp();
        ImageSelectorActivity picker = openFromHome(studio, R.id.home_to_image, ImageSelectorActivity.class);
        RecyclerView grid = grid(picker);
        // still.png in the same folder is left out, leaving a header and the GIF.
        assertEquals("one GIF under its day", 2, grid.getAdapter().getItemCount());

        // A single tap is enough: the GIF goes straight to ExportImageActivity as the selected
        // list, and the picker stays open.
        tap(cell(grid, 1));
        Intent export = shadowOf(picker).getNextStartedActivity();
        assertEquals(ExportImageActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(Arrays.asList(Uri.fromFile(gif)), export.getParcelableArrayListExtra("selected_list"));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void systemPhotoPickerResultsAreAddedOrReturned() throws Exception {
        image("DCIM/Alpha", "a1.png", Color.RED, 1);
        // Content Uris of the kind the system photo picker returns; the picker hands them back
        // unchanged.
        Uri first = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/11");
        Uri second = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/12");
        StudioActivity studio = startApp();
        ImageSelectorActivity picker = openFromHome(studio, R.id.home_image, ImageSelectorActivity.class);
        grid(picker);
        picker.findViewById(R.id.picker_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        // The multi-image system pick uses request code 4376; the single pick below uses 4375.
        assertEquals(4376, pick.requestCode);
        // The system picker's limit is the smaller of its own maximum and the app's frame size.
        assertEquals(Math.min(MediaStore.getPickImagesMaxLimit(), StudioUtils.frameSize),
                pick.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        Intent picked = new Intent();
        // Two items in ClipData, the multi-select form of the result; both are added to the
        // selected strip before done.
        ClipData clip = ClipData.newRawUri(null, first);
        clip.addItem(new ClipData.Item(second));
        picked.setClipData(clip);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        idle();
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.selected_list)).getAdapter().getItemCount());
        settle(600);
        picker.findViewById(R.id.done_button).performClick();
        await("the result", picker::isFinishing);
        assertEquals(Arrays.asList(first, second),
                shadowOf(picker).getResultIntent().getParcelableArrayListExtra("selected_list"));

        // A screen that takes one image gets the system picker's single pick straight back.
        ImageSelectorActivity single = openFromHome(studio, R.id.home_edit, ImageSelectorActivity.class);
        single.findViewById(R.id.picker_button).performClick();
        pick = shadowOf(single).getNextStartedActivityForResult();
        // Opened from home_edit, the picker takes one image: a single Uri in the result's data is
        // returned at once, without done.
        assertEquals(4375, pick.requestCode);
        shadowOf(single).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(first));
        await("the result", single::isFinishing);
        assertEquals(Arrays.asList(first), shadowOf(single).getResultIntent().getParcelableArrayListExtra("selected_list"));
    }

    @Test
    public void selectionStopsAtTheMaximum() throws Exception {
        image("DCIM/Alpha", "a1.png", Color.RED, 1);
        image("DCIM/Alpha", "a2.png", Color.GREEN, 1);
        image("DCIM/Alpha", "a3.png", Color.BLUE, 1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opened with 2 as the maximum, which the toast repeats; the started intent is then
        // replayed into a fresh picker.
        StudioUtils.openImageSelectorDefault(host, null, 2, 1, true, true, false, 0, false);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ImageSelectorActivity picker = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
        RecyclerView grid = grid(picker);
        // Positions 1 to 3 are the three images under their shared header at position 0; the third
        // tap is refused.
        for (int position = 1; position <= 3; position++) {
            tap(cell(grid, position));
        }
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.selected_list)).getAdapter().getItemCount());
        assertEquals(picker.getString(R.string.unable_to_add_maximum_number_of_items_n_reached, 2),
                ShadowToast.getTextOfLatestToast());
        // No free slot is left for the system photo picker either.
        ShadowToast.reset();
        picker.findViewById(R.id.picker_button).performClick();
        // No system pick is started once the limit is reached.
        assertEquals(null, shadowOf(picker).getNextStartedActivityForResult());
        assertEquals(picker.getString(R.string.unable_to_add_maximum_number_of_items_n_reached, 2),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void motionPhotoPickReturnsWhereItsVideoStarts() throws Exception {
        image("DCIM/Camera", "plain.jpg", Color.RED, 1);
        // A one-colour red clip becomes the video of a 40x30 green motion photo in the Camera
        // folder.
        File clip = Media.mp4(storage("tmp/clip.mp4"), 64, 48, 10, 0xFF0000);
        File motion = Media.motionPhoto(storage("DCIM/Camera/MVIMG_1.jpg"), 40, 30, Color.GREEN, clip);
        // The motion photo is registered by hand as a 40x30 JPEG.
        media.add(motion, "image/jpeg", 0, 40, 30);
        StudioActivity studio = startApp();
        ImageSelectorActivity picker = openFromHome(studio, R.id.home_live_photo, ImageSelectorActivity.class);
        RecyclerView grid = grid(picker);
        MaterialSpinner folders = picker.findViewById(R.id.spinner);
        chooseFolder(folders, "Camera");
        picker.findViewById(R.id.sort_button).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sort_name_dsc).performClick();
        settle(400);

        // By name, descending, plain.jpg sorts before MVIMG_1.jpg; tapping it, a photo without
        // video, gives the motion-photo message and the picker stays open.
        tap(cell(grid, 0));
        await("the check", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(picker.getString(R.string.motion_photo_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // Tapping the motion photo returns it at once.
        tap(cell(grid, 1));
        await("the result", picker::isFinishing);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Arrays.asList(Uri.fromFile(motion)), result.getParcelableArrayListExtra("selected_list"));
        assertEquals(4358, result.getIntExtra("input_type", 0));
        // The start index is the motion photo's size minus the clip's size, the byte offset where
        // the video begins.
        assertEquals(motion.length() - clip.length(), result.getIntExtra("live_photo_start_idx", 0));
    }

    /** With a day folded away above, the next day's header box and pictures still act on that day. */
    @Test
    public void aFoldedDayLeavesTheNextDaysHeaderInStep() throws Exception {
        image("DCIM/Alpha", "a1.png", Color.RED, 1);
        image("DCIM/Alpha", "a2.png", Color.GREEN, 1);
        image("DCIM/Alpha", "b1.png", Color.BLUE, 2);
        image("DCIM/Alpha", "b2.png", Color.YELLOW, 2);
        ImageSelectorActivity picker = openFromHome(startApp(), R.id.home_image, ImageSelectorActivity.class);
        RecyclerView grid = grid(picker);
        // Two days with two images each: two headers plus four pictures.
        assertEquals(6, grid.getAdapter().getItemCount());
        // Clicking the first header folds day 1, hiding its two pictures.
        cell(grid, 0).findViewById(R.id.header_layout).performClick();
        settle(500);
        assertEquals(4, grid.getAdapter().getItemCount());

        // Position 1 is now day 2's header; its checkbox selects both of that day's pictures.
        CompoundButton day = cell(grid, 1).findViewById(R.id.checkbox);
        day.performClick();
        settle(500);
        assertEquals(2, ((RecyclerView) picker.findViewById(R.id.selected_list)).getAdapter().getItemCount());
        // Position 3 is day 2's second picture; tapping it unselects it, so the day's box must
        // clear.
        tap(cell(grid, 3));
        settle(500);
        assertFalse(((CompoundButton) cell(grid, 1).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void accessDecidesWhetherThePickerOpensAndOffersMore() throws Exception {
        image("DCIM/Alpha", "a1.png", Color.RED, 1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The maximum here is 9; the intent is reused for each access state below.
        StudioUtils.openImageSelectorDefault(host, null, 9, 1, true, true, false, 0, false);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With both storage permissions denied, the picker finishes as soon as it is set up.
        assertTrue(Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get().isFinishing());

        // Some photos only: the picker opens with a notice that asks for the rest.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        ImageSelectorActivity picker = Robolectric.buildActivity(ImageSelectorActivity.class, intent).setup().get();
        grid(picker);
        View notice = picker.findViewById(R.id.permission_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button starts the app's details settings page for a result, with
        // request code 514.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(514, settings.requestCode);
        // Allowed there: the notice goes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A cancelled return from settings still checks access again, and the notice is hidden
        // once full access is granted.
        shadowOf(picker).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.GONE, notice.getVisibility());
    }
}
