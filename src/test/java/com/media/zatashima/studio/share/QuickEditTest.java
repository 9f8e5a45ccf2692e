/*
 * Tests quick edit on a three-frame 40x20 GIF whose red, green and blue frames each carry a black
 * top-left block, so colour gives frame order and the block gives orientation. Each test applies
 * edits through the bottom bar (speed, rotate and flip, scale, direction), checks the preview,
 * then saves and decodes the file written. open() shows StudioActivity's fragment 3 with the GIF's
 * bundle. save() taps the toolbar save action, optionally picks a direction in the dialog,
 * confirms it, and returns the file named in the ShareFragment's arguments. preview() snapshots
 * the on-screen picture, and play() runs the preview to list frame colours in playback order.
 */
package com.media.zatashima.studio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.fragment.QuickEditFragment;
import com.media.zatashima.studio.fragment.ShareFragment;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** Quick edit (StudioActivity's fragment type 3) on a 3-frame 40x20 GIF, saved and read back. */
public class QuickEditTest extends ShareAppTest {
    private StudioActivity activity;

    /** Opens quick edit as HomeFragment does with a picked GIF (request 4105). */
    private void open() throws Exception {
        File in = gif("in.gif", 40, 20, 100, RGB);
        activity = start();
        // Quick edit is shown directly with the GIF's bundle; the wait below also needs the bottom
        // bar visible, since every later tap goes through it.
        activity.showFragment(3, selected(in, 4361, null));
        idle();
        await("quick edit", () -> activity.getCurrentFragment() instanceof QuickEditFragment
                && activity.findViewById(R.id.main_bottom_container).getVisibility() == View.VISIBLE);
        settle(1000);
    }

    /**
     * The id is looked up inside main_bottom_container, so ids are resolved within the bottom bar;
     * settle gives the sub-menu time to appear before it is used.
     */
    private void tapButton(int id) {
        click(activity.findViewById(R.id.main_bottom_container), id);
        settle(500);
    }

    /** Taps save, lets the dialog's direction be picked, OKs it, and returns the GIF it wrote. */
    private File save(Integer direction) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_save).getActionView().performClick();
        idle();
        AlertDialog dialog = alert();
        if (direction != null) {
            dialog.findViewById(direction).performClick();
        }
        ok(dialog);
        await("share screen", () -> shown(activity, ShareFragment.class) != null);
        // The output path comes back in the ShareFragment's arguments under the same
        // "selected_list" key used to open screens.
        ArrayList<Uri> out = shown(activity, ShareFragment.class).getArguments()
                .getParcelableArrayList("selected_list");
        // The wait lets quick edit hand back to HomeFragment before the test goes on.
        await("back from quick edit", () -> activity.getCurrentFragment() instanceof HomeFragment);
        File file = new File(out.get(0).getPath());
        // Every save is expected directly inside StudioUtils.savePath.
        assertEquals(new File(StudioUtils.savePath), file.getParentFile());
        return file;
    }

    /** What the preview shows: the colour at its centre-right and where the black block is. */
    private String preview() {
        View view = activity.findViewById(R.id.gif_preview);
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        int x = view.getWidth() / 2, y = view.getHeight() / 2;
        String[] names = {"TL", "TR", "BL", "BR"};
        int[][] at = {{x - 4, y - 4}, {x + 4, y - 4}, {x - 4, y + 4}, {x + 4, y + 4}};
        String block = "none";
        int color = 0;
        for (int i = 0; i < 4; i++) {
            int c = nearest(shot.getPixel(at[i][0], at[i][1]));
            if (c == android.graphics.Color.BLACK) {
                block = names[i];
            } else {
                color = c;
            }
        }
        return block + " " + Integer.toHexString(color);
    }

    /**
     * Plays the preview (its frames drawn as the screen draws them) and returns the colours of the
     * n frames after the one already showing.
     */
    private List<String> play(int n) {
        click(activity.findViewById(R.id.gif_preview).getRootView(), R.id.controlBtn);
        List<String> colors = new ArrayList<>();
        // Samples n+1 times 100 ms apart, matching the GIF's 100 ms delay, so each sample after
        // the first lands on the next frame; the button is tapped again afterwards to pause.
        for (int i = 0; i <= n; i++) {
            String shown = preview();
            // Keeps only the hex colour that follows the corner name.
            colors.add(shown.substring(shown.indexOf(' ') + 1));
            settle(100);
        }
        click(activity.findViewById(R.id.gif_preview).getRootView(), R.id.controlBtn);
        return colors.subList(1, colors.size());
    }

    /**
     * Reads the text_count label inside a sub-menu, which shows that menu's current setting.
     */
    private String label(int menu) {
        return ((TextView) activity.findViewById(menu).findViewById(R.id.text_count)).getText().toString();
    }

    @Test
    public void savesTheGifUnchangedAndOpensTheShareScreen() throws Exception {
        open();
        // Saving with no edits keeps three frames in order, the 40x20 size, the 100 ms delays and
        // the top-left block.
        Gif out = read(save(null));
        assertEquals(Arrays.asList(0xFFFF0000, 0xFF00FF00, 0xFF0000FF), out.colors());
        assertEquals(40, out.width());
        assertEquals(20, out.height());
        assertEquals(Arrays.asList(100, 100, 100), out.delays);
        assertEquals("TL", out.block(0));
    }

    @Test
    public void speedWheelSetsTheSavedFrameDelay() throws Exception {
        open();
        tapButton(R.id.bottom_q_edit_speed);
        ManualControlsWheel wheel = activity.findViewById(R.id.speed_seekbar);
        // The wheel index found for 20 shows "200ms" on the label and saves a 200 ms delay on
        // every frame.
        wheel.setSelectedItem(StudioUtils.findSpeedIndex(20));
        idle();
        assertTrue(label(R.id.q_edit_sub_menu_speed), label(R.id.q_edit_sub_menu_speed).contains("200ms"));
        assertEquals(Arrays.asList(200, 200, 200), read(save(null)).delays);
    }

    @Test
    public void rotatesPreviewAndSavedGif() throws Exception {
        open();
        tapButton(R.id.bottom_q_edit_rotate);
        // One clockwise turn moves the block from top-left to top-right and makes the 40x20 frames
        // 20x40, both in the preview and in the file.
        activity.findViewById(R.id.q_edit_sub_rotate_cw).performClick();
        assertTrue(preview(), preview().startsWith("TR"));
        Gif out = read(save(null));
        assertEquals(20, out.width());
        assertEquals(40, out.height());
        assertEquals("TR", out.block(0));
        assertEquals(3, out.frames.size());
    }

    @Test
    public void scaleBarSetsTheSavedSize() throws Exception {
        open();
        tapButton(R.id.bottom_q_edit_scale);
        DiscreteSeekBar bar = activity.findViewById(R.id.scale_seekbar);
        assertEquals(100, bar.getProgress());
        // A tap at the middle of the bar sets 55 percent; 55 percent of the 40 px width is 22,
        // which appears in the label and in the saved width.
        tap(bar, bar.getWidth() / 2f);
        assertEquals(55, bar.getProgress());
        assertEquals("55%(22x10)", label(R.id.q_edit_sub_menu_scale));
        Gif out = read(save(null));
        assertEquals(22, out.width());
        assertEquals(11, out.height());
    }

    @Test
    public void directionPlaysBackwardAndSavesAsTheDialogSays() throws Exception {
        open();
        tapButton(R.id.bottom_q_direction);
        // With backward chosen, play(4) starting from red gives blue, green, red, and then wraps
        // round to blue.
        activity.findViewById(R.id.q_direction_backward).performClick();
        assertTrue(activity.findViewById(R.id.q_direction_backward).isSelected());
        List<String> shown = play(4);
        assertEquals(Arrays.asList("ff0000ff", "ff00ff00", "ffff0000", "ff0000ff"), shown);
        // The save dialog has its own direction choice; picking backward there writes the frames
        // in reverse order.
        Gif out = read(save(R.id.q_direction_backward));
        assertEquals(Arrays.asList(0xFF0000FF, 0xFF00FF00, 0xFFFF0000), out.colors());
    }

    @Test
    public void resetUndoesEveryChange() throws Exception {
        // Changes every setting (turn, flip, scale, speed, direction) before reset, so each
        // assertion afterwards shows one of them undone: scale 100, block top-left, forward
        // playback, 40x20 and 100 ms delays.
        open();
        tapButton(R.id.bottom_q_edit_rotate);
        activity.findViewById(R.id.q_edit_sub_rotate_ccw).performClick();
        activity.findViewById(R.id.q_edit_sub_flip_v).performClick();
        tapButton(R.id.bottom_q_edit_scale);
        DiscreteSeekBar bar = activity.findViewById(R.id.scale_seekbar);
        tap(bar, bar.getWidth() / 2f);
        tapButton(R.id.bottom_q_edit_speed);
        ((ManualControlsWheel) activity.findViewById(R.id.speed_seekbar)).setSelectedItem(0);
        tapButton(R.id.bottom_q_direction);
        activity.findViewById(R.id.q_direction_backward).performClick();
        tapButton(R.id.bottom_q_edit_reset);
        assertEquals(100, bar.getProgress());
        assertTrue(preview(), preview().startsWith("TL"));
        assertEquals(Arrays.asList("ffff0000", "ff00ff00", "ff0000ff"), play(3));
        Gif out = read(save(null));
        assertEquals(40, out.width());
        assertEquals(20, out.height());
        assertEquals("TL", out.block(0));
        assertEquals(Arrays.asList(100, 100, 100), out.delays);
    }

    /** flip_v turns the frames upside down, flip_h mirrors them left to right. */
    @Test
    public void flipsMirrorTheWayTheirButtonsSay() throws Exception {
        open();
        tapButton(R.id.bottom_q_edit_rotate);
        // A vertical flip moves the block from top-left to bottom-left.
        activity.findViewById(R.id.q_edit_sub_flip_v).performClick();
        assertTrue(preview(), preview().startsWith("BL"));
        assertEquals("BL", read(save(null)).block(0));
    }

    /** A turn then a mirror saves as one of gifsicle's mirror-then-turn settings, as previewed. */
    @Test
    public void rotationAndMirrorCombineAsPreviewed() throws Exception {
        open();
        tapButton(R.id.bottom_q_edit_rotate);
        // Clockwise puts the block at top-right of a 20x40 frame, and mirroring left to right
        // brings it back to top-left, still as a 10x20 block.
        activity.findViewById(R.id.q_edit_sub_rotate_cw).performClick();
        activity.findViewById(R.id.q_edit_sub_flip_h).performClick();
        assertTrue(preview(), preview().startsWith("TL"));
        Gif out = read(save(null));
        assertEquals(20, out.width());
        assertEquals("TL", out.block(0));
        Bitmap frame = out.frames.get(0);
        // the block covers the top half's left quarter column: 10 px wide, 20 px tall
        assertEquals(0xFF000000, nearest(frame.getPixel(5, 15)));
        assertEquals(0xFFFF0000, nearest(frame.getPixel(15, 5)));
    }

    /** Loop plays there and back without repeating the ends; the saved loop has both halves. */
    @Test
    public void loopGoesThereAndBack() throws Exception {
        open();
        tapButton(R.id.bottom_q_direction);
        activity.findViewById(R.id.q_direction_loop).performClick();
        // Loop turns at each end without showing the end frame twice, so after blue comes green
        // and then red.
        assertEquals(Arrays.asList("ffff0000", "ff00ff00", "ff0000ff", "ff00ff00", "ffff0000"), play(5));
        // The saved loop has six frames: the forward three followed by the same three reversed, so
        // reversing frames 3 to 5 must give frames 0 to 2.
        List<Integer> saved = read(save(R.id.q_direction_loop)).colors();
        List<Integer> back = new ArrayList<>(saved.subList(3, 6));
        Collections.reverse(back);
        assertEquals(Arrays.asList(0xFFFF0000, 0xFF00FF00, 0xFF0000FF), saved.subList(0, 3));
        assertEquals(saved.subList(0, 3), back);
    }
}
