/*
 * Opens the editor on a picked picture, calls the editor's save dialog directly with solid-colour
 * frames, changes one control (resize bar, quality, video box or lower-size box) and confirms.
 * Each test then checks the file the share screen receives. Loop saves (direction 0) are checked
 * with assertThereAndBack, which expects the three colours forward and then backward, six ticks in
 * all.
 */
package com.media.zatashima.studio.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import com.media.zatashima.studio.fragment.ShareFragment;
import com.media.zatashima.studio.fragment.ShareVideoFragment;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The editor's save dialog: the edited frames saved as GIF (below and at quality 100) and as MP4. */
public class SaveDialogTest extends SaveAppTest {
    /**
     * One frame per colour, in this order; assertThereAndBack indexes into it.
     */
    static final int[] RGB = {Color.RED, Color.GREEN, Color.BLUE};

    @Test
    public void savesGifBelowQuality100() throws Exception {
        openEditor();
        // A delay of 7 (1/100 s) and direction 1, which plays the frames once forward.
        AlertDialog dialog = saveDialog(solidFrames(40, 30, RGB), 40, 30, 7, 1);
        ((DiscreteSeekBar) dialog.findViewById(R.id.resize_seekbar)).setProgress(50);
        ok(dialog);
        File file = shared(ShareFragment.class);
        assertEquals(new File(StudioUtils.savePath), file.getParentFile());
        Gif gif = read(file);
        assertEquals(20, gif.width);
        assertEquals(14, gif.height);
        // The delay given to the dialog comes back unchanged for all three frames.
        assertEquals(Arrays.asList(7, 7, 7), gif.delays);
        for (int i = 0; i < 3; i++) {
            assertTrue(Integer.toHexString(gif.colors().get(i)), near(RGB[i], gif.colors().get(i)));
        }
    }

    /** Very high quality goes through ffmpeg's palette; loop (direction 0) then through gifsicle. */
    @Test
    public void savesLoopAtQuality100ThroughThePalette() throws Exception {
        openEditor();
        AlertDialog dialog = saveDialog(solidFrames(40, 30, RGB), 40, 30, 10, 0);
        dialog.findViewById(R.id.very_high).performClick();
        ok(dialog);
        Gif gif = read(shared(ShareFragment.class));
        assertEquals(40, gif.width);
        assertEquals(30, gif.height);
        // At ticks of 10, each of the six frames of the loop fills one tick.
        assertThereAndBack(gif.timeline(10));
    }

    @Test
    public void savesAsMp4() throws Exception {
        openEditor();
        AlertDialog dialog = saveDialog(solidFrames(40, 30, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE),
                40, 30, 10, 1);
        dialog.findViewById(R.id.save_as_video).performClick();
        ok(dialog);
        File video = shared(ShareVideoFragment.class);
        assertEquals("Movies", video.getParentFile().getName());
        assertTrue(video.getName().endsWith(".mp4"));
        assertEquals(4, Media.countFrames(video));
        // ffprobe prints the first video stream's width and height as "40,30"; trim drops the
        // trailing newline.
        assertEquals("40,30", Media.run(Arrays.asList("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height", "-of", "csv=p=0", video.getAbsolutePath())).trim());
    }

    /** Loop (direction 0) and the lower-size box hand the GIF to gifsicle: there and back, optimised. */
    @Test
    public void savesLoopWithLowerSize() throws Exception {
        openEditor();
        AlertDialog dialog = saveDialog(solidFrames(40, 30, RGB), 40, 30, 7, 0);
        dialog.findViewById(R.id.compress).performClick();
        // Counted before saving, so the check at the end sees exactly one more GIF.
        int before = gifs().length;
        ok(dialog);
        File file = shared(ShareFragment.class);
        assertEquals(new File(StudioUtils.savePath), file.getParentFile());
        Gif gif = read(file);
        // -O3 joins the two equal middle frames into one shown twice as long
        assertEquals(5, gif.frames.size());
        assertThereAndBack(gif.timeline(7));
        // gifsicle wrote a new file and the first one is gone
        assertEquals(before + 1, gifs().length);
    }

    static File[] gifs() {
        File[] gifs = new File(StudioUtils.savePath).listFiles(f -> f.getName().endsWith(".gif"));
        // listFiles returns null when the folder is missing; an empty array lets the count start
        // at 0.
        return gifs == null ? new File[0] : gifs;
    }

    static void assertThereAndBack(List<Integer> shown) {
        // Frame indexes of a loop: forward 0, 1, 2, then back 2, 1, 0.
        int[] order = {0, 1, 2, 2, 1, 0};
        assertEquals(6, shown.size());
        for (int i = 0; i < 6; i++) {
            assertTrue(i + ": " + Integer.toHexString(shown.get(i)), near(RGB[order[i]], shown.get(i)));
        }
    }
}
