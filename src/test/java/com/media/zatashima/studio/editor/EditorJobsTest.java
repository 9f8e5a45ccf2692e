/*
 * Drives the editor end to end under Robolectric. Each test registers generated PNGs, GIFs, videos
 * or a motion photo in the fake MediaStore, then opens the editor with a picker-style bundle
 * through the base class. It then works the UI with clicks, drags and seek-bar slides, and feeds
 * results back for the activities the editor starts: the picker, crop and drawing screens. Checks
 * read the player widget's state, the frame list taken by reflection, or the frames and delays of
 * a saved GIF decoded by ffmpeg and gifsicle. Every test begins with open(), except the refusal
 * case, which uses start() because no frames ever load.
 */
package com.media.zatashima.studio.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.uk.rushorm.core.RushSearch;

import com.media.zatashima.studio.CropActivity;
import com.media.zatashima.studio.ImageSelectorActivity;
import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.drawing.DrawingActivity;
import com.media.zatashima.studio.editmode.HistoryStore;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.FilterHelper;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** One test a job of the editor, each through StudioActivity opening it as the app does. */
public class EditorJobsTest extends EditorAppTest {

    @Test
    public void loadsPickedImages() throws Exception {
        // image() writes each source as a lossless 64x48 solid PNG, and colour() reads the
        // editor's own frame file back, so exact equality is expected here rather than assertNear.
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE));
        assertEquals(3, frameCount());
        assertEquals(Color.RED, colour(frames().get(0)));
        assertEquals(Color.GREEN, colour(frames().get(1)));
        assertEquals(Color.BLUE, colour(frames().get(2)));
    }

    @Test
    public void loadsGifFramesAtItsSpeed() throws Exception {
        // The widget's duration must come out as the 100 handed to Media.gif, which is how the
        // GIF's own speed is checked.
        File gif = Media.gif(storage("Pictures/in.gif"), 40, 30, 100, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE);
        open(4361, media.add(gif, "image/gif", 0, 40, 30));
        assertEquals(4, frameCount());
        // GIF palettes can shift colours, so these use assertNear, which allows less than 40 per
        // channel.
        assertNear(Color.RED, colour(frames().get(0)));
        assertNear(Color.WHITE, colour(frames().get(3)));
        assertEquals(100, widget().getDuration());
    }

    @Test
    public void loadsTrimmedVideoFrames() throws Exception {
        File mp4 = Media.mp4(storage("Movies/in.mp4"), 64, 48, 10, Color.RED, Color.BLUE);
        // As the trimmer hands it over: the video and the chosen part of it.
        Bundle bundle = bundle(4360, media.add(mp4, "video/mp4", 2000, 64, 48));
        // The start and end put into the bundle are the part the trimmer would hand over. Only at
        // least two frames, red first and blue last, are required, because how many are decoded
        // from that span is not fixed here.
        bundle.putLong("video_start", 0);
        bundle.putLong("video_end", 2000);
        open(bundle);
        List<BitmapInfo> frames = frames();
        assertTrue(frames.size() >= 2);
        assertNear(Color.RED, colour(frames.get(0)));
        assertNear(Color.BLUE, colour(frames.get(frames.size() - 1)));
    }

    @Test
    public void loadsMotionPhotoVideo() throws Exception {
        // The clip sits in the cache directory, not in MediaStore, and reaches the editor only
        // embedded in the red motion photo. Green and blue frames therefore show that the video
        // part was used, not the still.
        File mp4 = Media.mp4(new File(app.getCacheDir(), "clip.mp4"), 64, 48, 10, Color.GREEN, Color.BLUE);
        File photo = Media.motionPhoto(storage("DCIM/MVIMG_1.jpg"), 64, 48, Color.RED, mp4);
        open(4358, media.add(photo, "image/jpeg", 0, 64, 48));
        List<BitmapInfo> frames = frames();
        assertTrue(frames.size() >= 2);
        assertNear(Color.GREEN, colour(frames.get(0)));
        assertNear(Color.BLUE, colour(frames.get(frames.size() - 1)));
    }

    @Test
    public void playsAndScrubs() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE), image("d", Color.WHITE));
        GLAnimateWidget player = widget();
        // The first click starts playback and hides the control bar; the second stops it and
        // brings the bar back.
        player.performClick();
        settle(500);
        assertTrue(player.isRunning());
        assertEquals(View.GONE, view(R.id.control_bar).getVisibility());
        player.performClick();
        settle(500);
        assertFalse(player.isRunning());
        View bar = view(R.id.control_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("4", text(bar, R.id.text_total));
        // The seek bar counts frames from 1 and getCurrentIndex from 0, so sliding to 3 must land
        // on index 2 with "3" in the counter.
        slide(bar.findViewById(R.id.control_seekbar), 3);
        await("the scrubbed frame", () -> player.getCurrentIndex() == 2);
        assertEquals("3", text(bar, R.id.text_count));
    }

    @Test
    public void setsDirection() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN));
        // The direction submenu opens with forward selected. Backward maps to DECREASE and loop to
        // LOOP, and choosing loop deselects backward again.
        click(R.id.bottom_direction);
        assertEquals(View.VISIBLE, view(R.id.sub_menu_direction).getVisibility());
        assertTrue(view(R.id.direction_forward).isSelected());
        click(R.id.direction_backward);
        await("backward", () -> widget().getDirection() == GLAnimateWidget.Direction.DECREASE);
        assertTrue(view(R.id.direction_backward).isSelected());
        click(R.id.direction_loop);
        await("loop", () -> widget().getDirection() == GLAnimateWidget.Direction.LOOP);
        assertFalse(view(R.id.direction_backward).isSelected());
    }

    @Test
    public void setsSpeed() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE));
        // The wheel shows the duration divided by ten; for example, a progress of 10.0 stands for
        // a duration of 100, since Math.round(10.0 * 10) is 100.
        int before = widget().getDuration();
        click(R.id.bottom_speed);
        ManualControlsWheel wheel = (ManualControlsWheel) view(R.id.speed_seekbar);
        assertEquals(before, Math.round(wheel.getCurrentProgress() * 10));
        // The wheel is pulled to the left, to slower values.
        drag(wheel, wheel.getHeight() / 2f, wheel.getWidth() * 0.8f, wheel.getWidth() * 0.6f, wheel.getWidth() * 0.4f);
        settle(1500);
        int after = widget().getDuration();
        assertTrue(after > before);
        assertEquals(after, Math.round(wheel.getCurrentProgress() * 10));
        // The speed label prints the duration with one decimal and "ms", so 120 shows as
        // "120.0ms".
        assertTrue(text(view(R.id.sub_menu_speed), R.id.text_count).contains(after + ".0ms"));
    }

    @Test
    public void tapNearerTheNextTickThanThePointerSelectsIt() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE));
        click(R.id.bottom_speed);
        ManualControlsWheel wheel = (ManualControlsWheel) view(R.id.speed_seekbar);
        float speed = wheel.getCurrentProgress();
        // Sixteen cells, ticks at their centres: the pointer's is the eighth, the next the ninth.
        float item = (wheel.getWidth() - wheel.getPaddingLeft() - wheel.getPaddingRight()) / 16f;
        tap(wheel, wheel.getPaddingLeft() + 8.7f * item, wheel.getHeight() / 2f);
        settle(500);
        // Without drawn frames the wheel's scroller is never advanced, so computeScroll is called
        // once by hand to apply it.
        wheel.computeScroll(); // Robolectric draws no frames
        assertTrue(wheel.getCurrentProgress() > speed);
    }

    @Test
    public void managesFrames() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE));
        click(R.id.bottom_main_edit);
        click(R.id.manage_edit);
        assertEquals(View.VISIBLE, view(R.id.sub_menu_edit).getVisibility());
        RecyclerView grid = (RecyclerView) view(R.id.edit_gird);
        settle(500);
        // A long press picks the first frame up; it is dragged onto the second.
        View first = grid.getChildAt(0);
        View second = grid.getChildAt(1);
        // The press starts at the first cell's centre and ends three quarters across the second,
        // past its middle, so the drop swaps them. Afterwards green leads and the moved red frame
        // is numbered "2".
        dragAfterPress(grid, first.getHeight() / 2f, first.getWidth() / 2f, second.getLeft() + second.getWidth() * 0.75f);
        settle(500);
        assertEquals(Color.GREEN, colour(frames().get(0)));
        assertEquals(Color.RED, colour(frames().get(1)));
        assertEquals("2", text(grid.findViewHolderForAdapterPosition(1).itemView, R.id.count_txt));
        // A tap zooms the first frame; the remove button of the zoomed view takes it out.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(1000);
        assertEquals(View.VISIBLE, view(R.id.zoom_image).getVisibility());
        click(R.id.sub_edit_remove_item);
        settle(1000);
        assertEquals(2, frames().size());
        assertEquals(Color.RED, colour(frames().get(0)));
        assertEquals(Color.BLUE, colour(frames().get(1)));
        assertEquals(View.GONE, view(R.id.zoom_image).getVisibility());
        // Adding: the image picker is opened for the free slots and its result is added.
        activity.onBackPressed();
        settle(500);
        click(R.id.manage_image);
        Intent picker = started();
        assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // The picker's reply carries the same bundle keys as the editor's own opening bundle.
        deliver(picker, Activity.RESULT_OK, new Intent().putExtras(bundle(4359, image("d", Color.WHITE))));
        // The thumbnail is written before the frame itself, which reads back only once whole.
        await("the added frame", () -> frames().size() == 3 && frames().get(2).getThumbnailPath() != null
                && StudioUtils.transformBitmap(frames().get(2), true) != null);
        assertEquals(Color.WHITE, colour(frames().get(2)));
    }

    @Test
    public void cropsRotatesAndFlipsThroughCropResult() throws Exception {
        // Frames red on their left half and blue on their right.
        Bitmap halves = Media.solid(64, 48, Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(halves).drawRect(32, 0, 64, 48, blue);
        File file = storage("DCIM/halves.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(4359, media.add(file, "image/png", 0, 64, 48), image("b", Color.GREEN));
        click(R.id.bottom_adjustment);
        click(R.id.adjust_edit);
        Intent crop = started();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen is opened with the whole frame as a normalised rectangle.
        assertArrayEquals(new float[]{0, 0, 1, 1}, crop.getFloatArrayExtra("image_rect"), 0f);
        // The cached preview keeps the 64:48 aspect: its width times 48 divided by its height must
        // give 64 again.
        assertEquals(64, StudioUtils.getCachedBitmap().getWidth() * 48 / StudioUtils.getCachedBitmap().getHeight());
        // Turned a quarter clockwise (red on top), flipped upside down, cut to the top half.
        deliver(crop, Activity.RESULT_OK, new Intent().putExtra("image_rect", new float[]{0, 0, 1, 0.5f})
                .putExtra("flip_h", false).putExtra("flip_v", true).putExtra("degree", 90f));
        // Traced: turning the 64x48 frame a quarter clockwise gives 48x64 with red on top. The
        // vertical flip puts blue on top, and keeping the top half leaves 48x32 of blue, so its
        // centre (24, 16) is blue.
        Bitmap frame = StudioUtils.transformBitmap(frames().get(0), true);
        assertEquals(48, frame.getWidth());
        assertEquals(32, frame.getHeight());
        assertEquals(Color.BLUE, frame.getPixel(24, 16));
        // The same rotation and cut reach the second frame too, so its height also becomes 32.
        assertEquals(Color.GREEN, colour(frames().get(1)));
        assertEquals(32, StudioUtils.transformBitmap(frames().get(1), true).getHeight());
    }

    @Test
    public void trims() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE), image("d", Color.WHITE));
        click(R.id.bottom_trim);
        View panel = view(R.id.sub_menu_trim);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((ViewGroup) view(R.id.time_line)).getChildCount() > 0);
        View bar = view(R.id.trim_layout);
        // The strip is the screen width less 48 dp. The handles are grabbed at its very ends, 1 px
        // from each edge, before being dragged inward.
        float strip = activity.getResources().getDisplayMetrics().widthPixels - 48 * activity.getResources().getDisplayMetrics().density;
        // The left handle is pulled to 40% of the strip (frame 2), the right one back to 70% (frame 3).
        drag(bar, bar.getHeight() / 2f, 1, strip * 0.2f, strip * 0.4f);
        drag(bar, bar.getHeight() / 2f, strip - 1, strip * 0.85f, strip * 0.7f);
        // Start and end indices are 0-based, so the kept part is the second and third frames.
        assertEquals(1, widget().getStartIdx());
        assertEquals(2, widget().getEndIdx());
        assertEquals("2", text(panel, R.id.text_count));
        assertEquals("3", text(panel, R.id.text_total));
        assertEquals("3", text(view(R.id.control_bar), R.id.text_total));
        List<Bitmap> gif = gifFrames(save(true), new ArrayList<>());
        // Only the trimmed frames are written: green, then blue.
        assertEquals(2, gif.size());
        assertNear(Color.GREEN, centre(gif.get(0)));
        assertNear(Color.BLUE, centre(gif.get(1)));
    }

    @Test
    public void adjustsColours() throws Exception {
        // The second source is green on its top half and blue on its bottom half, so its two
        // halves can be told apart after saving.
        Bitmap halves = Media.solid(64, 48, Color.GREEN);
        new Canvas(halves).drawBitmap(Media.solid(64, 24, Color.BLUE), 0, 24, null);
        File b = Media.write(storage("DCIM/b.png"), halves, Bitmap.CompressFormat.PNG);
        open(4359, image("a", Color.RED), media.add(b, "image/png", 0, 64, 48));
        click(R.id.bottom_color);
        click(R.id.bottom_color_brightness);
        View bar = view(R.id.color_controlbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        DiscreteSeekBar seekBar = (DiscreteSeekBar) view(R.id.color_seekbar);
        // One seek bar serves every colour tool and is reloaded per tool: brightness starts at 50,
        // hue at 0.
        assertEquals(50, seekBar.getProgress());
        slide(seekBar, 80);
        assertEquals(80, widget().getBrightnessValue());
        click(R.id.bottom_color_hue);
        assertEquals(0, seekBar.getProgress());
        slide(seekBar, 30);
        assertEquals(30, widget().getHueValue());
        assertEquals(80, widget().getBrightnessValue());
        // Brightness 80 is above the neutral 50, so the value the player actually applies is
        // positive.
        assertTrue(widget().getBrightnessRealValue() > 0f);
        // Reset hides the bar and puts brightness back to 50, hue to 0 and the applied brightness
        // to zero.
        click(R.id.bottom_color_reset);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(50, widget().getBrightnessValue());
        assertEquals(0, widget().getHueValue());
        assertEquals(0f, widget().getBrightnessRealValue(), 0f);
        click(R.id.bottom_color_brightness);
        slide(seekBar, 90);
        List<Bitmap> gif = gifFrames(save(true), new ArrayList<>());
        assertEquals(2, gif.size());
        assertEquals(64, gif.get(0).getWidth());
        // With brightness at 90, red must still dominate green at the first frame's centre.
        assertTrue(Color.red(centre(gif.get(0))) > Color.green(centre(gif.get(0))));
        // The two halves of the second frame must stay green at y 8 and blue at y 40 within the
        // tolerance.
        assertNear(Color.GREEN, gif.get(1).getPixel(32, 8));
        assertNear(Color.BLUE, gif.get(1).getPixel(32, 40));
    }

    @Test
    public void appliesEffectOnFrameRange() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE));
        click(R.id.bottom_effect);
        RecyclerView list = (RecyclerView) view(R.id.effect_horizontal_recycler_view);
        settle(300);
        list.getChildAt(2).performClick();
        settle(300);
        // The third item in the list is expected to be the third filter that buildFilterList
        // returns.
        FilterHelper.FilterType chosen = FilterHelper.buildFilterList(activity).get(2).getType();
        assertEquals(chosen, widget().getEffectFilterType());
        assertEquals(chosen, editor.getEffectType());
        // The end handle moves from frame 3 to frame 2 out of 3. range() places frame n at inset +
        // width * (n - 1) / 2, so the handle goes from the right end to the middle.
        range(view(R.id.effect_rangeSeekbar), 3, 3, 2);
        assertEquals(0, widget().getStartEffectIdx());
        assertEquals(1, widget().getEndEffectIdx());
        assertEquals("2", text(view(R.id.sub_menu_effect), R.id.text_end));
    }

    @Test
    public void putsDecorativeFrameOnFrameRange() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE));
        click(R.id.bottom_frame);
        RecyclerView list = (RecyclerView) view(R.id.frame_horizontal_recycler_view);
        settle(300);
        // No decorative frame at first. Item 1 sets one, which arrives asynchronously and so is
        // awaited; item 0 clears it again.
        assertEquals(null, widget().getFrameBitmap());
        list.getChildAt(1).performClick();
        await("the frame picture", () -> widget().getFrameBitmap() != null);
        // The start handle moves from frame 1 to 2, so the frame covers indices 1 to 2.
        range(view(R.id.frame_rangeSeekbar), 3, 1, 2);
        assertEquals(1, widget().getStartFrameIdx());
        assertEquals(2, widget().getEndFrameIdx());
        list.getChildAt(0).performClick();
        settle(300);
        assertEquals(null, widget().getFrameBitmap());
    }

    @Test
    public void refusesUndecodableGif() throws Exception {
        start();
        File bad = storage("Pictures/bad.gif");
        bad.getParentFile().mkdirs();
        // The bytes start like a GIF but hold no image data. open() is not used because it waits
        // for frames that never come; the editor must toast the refusal, return home and close its
        // progress dialog.
        Files.write(bad.toPath(), "GIF89a, but not really".getBytes());
        activity.showFragment(2, bundle(4361, media.add(bad, "image/gif", 0, 40, 30)));
        await("the refusal", () -> activity.getString(R.string.unsupported_files).equals(ShadowToast.getTextOfLatestToast()));
        await("home", () -> activity.getCurrentFragment() instanceof HomeFragment);
        assertFalse(activity.getDialogController().getProgressDialog().isShowing());
    }

    @Test
    public void cameraStickerIsTakenIntoContentUri() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN));
        click(R.id.bottom_decoration);
        click(R.id.decoration_camera);
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A file:// URI here ends the app on Android 7 and later.
        assertEquals("content", camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getScheme());
    }

    @Test
    public void placesStickerOnFrameRange() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.RED), image("c", Color.RED));
        click(R.id.bottom_decoration);
        click(R.id.decoration_image);
        Intent picker = started();
        assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // The sticker comes from the picker's reply in the same bundle form as an opening pick.
        deliver(picker, Activity.RESULT_OK, new Intent().putExtras(bundle(4359, image("sticker", Color.GREEN))));
        ListView rows = (ListView) view(R.id.list_deco);
        await("the sticker's row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1 && rows.getChildCount() == 1);
        // Shown on the first two frames only.
        range(rows.getChildAt(0).findViewById(R.id.rangeSeekbar), 3, 3, 2);
        assertEquals("2", text(rows.getChildAt(0), R.id.text_end));
        List<Bitmap> gif = gifFrames(save(true), new ArrayList<>());
        assertEquals(3, gif.size());
        assertNear(Color.GREEN, centre(gif.get(0)));
        assertNear(Color.GREEN, centre(gif.get(1)));
        assertNear(Color.RED, centre(gif.get(2)));
        // The corner pixel stays red on a frame that has the sticker, so the sticker does not
        // cover the whole frame.
        assertNear(Color.RED, gif.get(1).getPixel(1, 1));
    }

    @Test
    public void addsText() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.RED));
        click(R.id.bottom_decoration);
        click(R.id.decoration_text);
        assertEquals(View.VISIBLE, view(R.id.add_text_root).getVisibility());
        ((EditText) view(R.id.add_text_overlay)).setText("Hello there");
        click(R.id.text_done_btn);
        StickerView stickers = (StickerView) view(R.id.sticker_container);
        await("the text sticker", () -> stickers.getStickList().size() == 1);
        StickerItem text = stickers.getStickList().get(0);
        assertEquals("Hello there", text.getTextInfo().getText());
        assertTrue(new File(text.getPath()).getName().startsWith("text_bmp_"));
        Bitmap picture = BitmapFactory.decodeFile(text.getPath());
        assertTrue(picture.getWidth() > picture.getHeight());
        assertEquals(View.GONE, view(R.id.add_text_root).getVisibility());
        // The text's style is also stored as a TextInfo row; it is polled until exactly one row
        // exists.
        await("the stored style", () -> new RushSearch().find(TextInfo.class).size() == 1);
        assertEquals("Hello there", new RushSearch().find(TextInfo.class).get(0).getText());
    }

    @Test
    public void drawsAndErasesThroughDrawingResult() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.RED), image("c", Color.RED));
        // Drawing: a blue square in the middle, on the first two frames.
        click(R.id.decoration_draw);
        click(R.id.drawing_edit);
        Intent drawing = started();
        assertEquals(DrawingActivity.class.getName(), drawing.getComponent().getClassName());
        // paint_mode is true for drawing and false for the eraser; the defaults passed are the
        // opposite, so an unset extra fails both checks.
        assertTrue(drawing.getBooleanExtra("paint_mode", false));
        // Before drawing, the first frame (red) is the picture handed to the drawing screen
        // through getFirstInfo.
        assertEquals(Color.RED, colour(StudioUtils.getFirstInfo()));
        // The blue square spans 24..40 by 16..32, which covers the 64x48 frame's centre (32, 24);
        // range() then limits it to frames 1 and 2.
        finishDrawing(drawing, 24, 16, 40, 32, Color.BLUE);
        assertNotNull(widget().getDrawingBitmapInfo());
        range(view(R.id.drawing_rangeSeekbar), 3, 3, 2);
        // Eraser: the top-left corner taken out of every frame.
        click(R.id.edit_remove_bg);
        click(R.id.eraser_edit);
        Intent eraser = started();
        assertFalse(eraser.getBooleanExtra("paint_mode", true));
        // The black square spans 0..16 on both axes, so the erased corner includes (4, 4) and
        // leaves (60, 44) red on every frame.
        finishDrawing(eraser, 0, 0, 16, 16, Color.BLACK);
        assertNotNull(widget().getRemoveBgBitmapInfo());
        List<Bitmap> gif = gifFrames(save(true), new ArrayList<>());
        assertEquals(3, gif.size());
        assertNear(Color.BLUE, centre(gif.get(0)));
        assertNear(Color.BLUE, centre(gif.get(1)));
        assertNear(Color.RED, centre(gif.get(2)));
        for (Bitmap frame : gif) {
            assertFalse(near(Color.RED, Media.rgb(frame.getPixel(4, 4))));
            assertNear(Color.RED, Media.rgb(frame.getPixel(60, 44)));
        }
    }

    /** What DrawingActivity does on done: the picture goes into a frame file, handed back. */
    private void finishDrawing(Intent started, int left, int top, int right, int bottom, int colour) {
        // The picture matches the 64x48 frames and is transparent apart from the drawn rectangle.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(colour);
        new Canvas(picture).drawRect(left, top, right, bottom, paint);
        BitmapInfo info = new BitmapInfo(null);
        // The drawing and eraser calls run seconds apart, so each gets a different time value
        // here.
        info.setFileHandler(System.currentTimeMillis());
        info.saveBitmap(picture, -1);
        // The editor reads the result through setFirstInfo; the delivered intent itself carries no
        // extras.
        StudioUtils.setFirstInfo(info);
        deliver(started, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void resetsAll() throws Exception {
        // Direction, brightness, effect and a crop to the left half (width 32) are all changed,
        // and then one reset must undo every one of them.
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE));
        int speed = widget().getDuration();
        click(R.id.bottom_direction);
        click(R.id.direction_loop);
        click(R.id.bottom_color);
        click(R.id.bottom_color_brightness);
        slide((DiscreteSeekBar) view(R.id.color_seekbar), 90);
        click(R.id.bottom_effect);
        settle(300);
        ((RecyclerView) view(R.id.effect_horizontal_recycler_view)).getChildAt(2).performClick();
        click(R.id.bottom_adjustment);
        click(R.id.adjust_edit);
        deliver(started(), Activity.RESULT_OK, new Intent()
                .putExtra("image_rect", new float[]{0, 0, 0.5f, 1}).putExtra("degree", 0f));
        // Awaiting the loop direction makes sure the earlier changes have landed before the reset
        // is pressed.
        await("the loop", () -> widget().getDirection() == GLAnimateWidget.Direction.LOOP);
        assertEquals(32, StudioUtils.transformBitmap(frames().get(0), true).getWidth());

        click(R.id.bottom_reset);
        await("forward again", () -> widget().getDirection() == GLAnimateWidget.Direction.INCREASE);
        assertEquals(50, widget().getBrightnessValue());
        assertEquals(FilterHelper.FilterType.NO_EFFECT, widget().getEffectFilterType());
        assertEquals(64, StudioUtils.transformBitmap(frames().get(0), true).getWidth());
        assertEquals(speed, widget().getDuration());
        assertEquals(3, frames().size());
        assertTrue(view(R.id.direction_forward).isSelected());
        // After the reset the history label shows the reset_new string.
        assertEquals(activity.getString(R.string.reset_new), text(editor.getView(), R.id.history_txt));
    }

    @Test
    public void undoesAndRedoes() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN), image("c", Color.BLUE));
        click(R.id.bottom_direction);
        click(R.id.direction_backward);
        await("backward", () -> widget().getDirection() == GLAnimateWidget.Direction.DECREASE);
        settle(600);
        // With a history store, undo puts the direction back to forward and the history label
        // reads the undo string joined to the tool name by " | ".
        menu(R.id.action_undo);
        if (HistoryStore.getStore() == null) {
            // No ObjectBox on this machine: history is off and undo leaves the edit alone.
            settle(300);
            assertEquals(GLAnimateWidget.Direction.DECREASE, widget().getDirection());
            return;
        }
        await("forward after undo", () -> widget().getDirection() == GLAnimateWidget.Direction.INCREASE);
        assertEquals(activity.getString(R.string.undo) + " | " + activity.getString(R.string.bottom_direction),
                text(editor.getView(), R.id.history_txt));
        Thread.sleep(500); // undo and redo take one tap each half second (wall clock)
        menu(R.id.action_redo);
        await("backward after redo", () -> widget().getDirection() == GLAnimateWidget.Direction.DECREASE);
    }

    @Test
    public void savesGifFramesColoursAndDelays() throws Exception {
        // Three 40x30 frames, and 100 is passed to Media.gif for the speed.
        open(4361, media.add(Media.gif(storage("Pictures/in.gif"), 40, 30, 100, Color.RED, Color.GREEN, Color.BLUE),
                "image/gif", 0, 40, 30));
        click(R.id.bottom_direction);
        click(R.id.direction_backward);
        await("backward", () -> widget().getDirection() == GLAnimateWidget.Direction.DECREASE);
        List<Integer> delays = new ArrayList<>();
        // Played backward, the saved file lists the frames in reverse: blue, green, red.
        List<Bitmap> gif = gifFrames(save(true), delays);
        assertEquals(3, gif.size());
        assertEquals(40, gif.get(0).getWidth());
        assertNear(Color.BLUE, centre(gif.get(0)));
        assertNear(Color.GREEN, centre(gif.get(1)));
        assertNear(Color.RED, centre(gif.get(2)));
        // gifsicle reports each delay in seconds, such as "delay 0.1s", which gifFrames turns into
        // 100 ms, so the source speed is kept.
        assertEquals(List.of(100, 100, 100), delays);
    }

    @Test
    public void asksToSaveBeforeExit() throws Exception {
        open(4359, image("a", Color.RED), image("b", Color.GREEN));
        // Back first asks whether to save. The positive answer opens the save dialog, which is
        // cancelled. A second back, answered negatively, leaves for HomeFragment without saving.
        activity.onBackPressed();
        settle(300);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(300);
        AlertDialog saveDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(saveDialog.findViewById(R.id.save_as_gif));
        saveDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(300);
        activity.onBackPressed();
        settle(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(1000);
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
    }

    /**
     * Each call writes a 64x48 solid PNG under DCIM with the given name and registers it as
     * image/png.
     */
    private Uri image(String name, int colour) throws Exception {
        File file = Media.png(storage("DCIM/" + name + ".png"), 64, 48, colour);
        return media.add(file, "image/png", 0, 64, 48);
    }
}
