/*
 * Builds a four-frame 80x60 GIF with a coloured square moving right, then drives the app's dialogs
 * to compress it, turn it into an MP4, or quick-edit it into a rotated, reversed video, and checks
 * the file each share screen receives. The first three tests write the GIF with movingSquare
 * before start, and the export tests then click one button of the export dialog. ok confirms
 * whichever dialog latest finds, and shared waits for the share screen and returns its file. The
 * last test gives the compress dialog unreadable bytes and checks that a progress view appeared,
 * was closed again, and left no output.
 */
package com.media.zatashima.studio.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;
import com.media.zatashima.studio.fragment.QuickEditFragment;
import com.media.zatashima.studio.fragment.ShareFragment;
import com.media.zatashima.studio.fragment.ShareVideoFragment;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * A saved GIF compressed or made an MP4: from the studio's export dialog, from quick edit, and a
 * compress that fails.
 */
public class ExportDialogTest extends SaveAppTest {
    /**
     * Frame i draws its square in SQUARES[i], so the four colours also tell which frame is which.
     */
    static final int[] SQUARES = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /** 80x60 frames: white, with a 20x20 square of the frame's colour moving right 20 px a frame. */
    File movingSquare() throws IOException {
        File file = storage("GIFMaker/square.gif");
        // FileOutputStream cannot create missing folders, so the GIFMaker folder is made first.
        file.getParentFile().mkdirs();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        try (FileOutputStream out = new FileOutputStream(file)) {
            encoder.start(out);
            // A repeat of 0 makes the GIF loop forever.
            encoder.setRepeat(0);
            // 120 ms per frame; a GIF stores delays in 1/100 s, so read gives back 12.
            encoder.setDelay(120);
            for (int i = 0; i < SQUARES.length; i++) {
                Bitmap frame = Media.solid(80, 60, Color.WHITE);
                Paint paint = new Paint();
                paint.setColor(SQUARES[i]);
                // Frame i covers x from 20i to 20i+20 and y from 20 to 40; the last frame (i = 3)
                // covers x 60..80.
                new Canvas(frame).drawRect(i * 20, 20, i * 20 + 20, 40, paint);
                encoder.addFrame(frame);
            }
            // finish writes the GIF trailer before try-with-resources closes the stream.
            encoder.finish();
        }
        return file;
    }

    /** The dialog MainFragment shows for a GIF of the studio (its export button). */
    void export(File gif, int button) {
        dialogs().showExportDialog(gif.getAbsolutePath(), 4 * 1200, () -> { }, 80, 60);
        // Lets the dialog show, so that latest can find it.
        idle();
        latest().findViewById(button).performClick();
        idle();
    }

    @Test
    public void compressesIntoASmallerGifWithTheSameFrames() throws Exception {
        File in = movingSquare();
        start();
        export(in, R.id.compress_video);
        ok(latest());
        File out = shared(ShareFragment.class);
        assertNotEquals(in, out);
        assertEquals(new File(StudioUtils.savePath), out.getParentFile());
        assertTrue(out.length() + " < " + in.length(), out.length() < in.length());
        Gif gif = read(out);
        assertEquals(80, gif.width);
        assertEquals(60, gif.height);
        assertEquals(4, gif.frames.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(12, (int) gif.delays.get(i));
            Bitmap frame = gif.frames.get(i);
            // x = 20i + 10, y = 30 is the centre of frame i's square.
            assertTrue(near(SQUARES[i], frame.getPixel(i * 20 + 10, 30)));
            // x = 10 lies outside every square except frame 0's (x 0..20), so frame 0 is checked
            // at x = 30 instead.
            assertTrue(near(Color.WHITE, frame.getPixel(i == 0 ? 30 : 10, 30)));
        }
    }

    @Test
    public void convertsAGifToMp4() throws Exception {
        File in = movingSquare();
        start();
        export(in, R.id.export_video);
        ok(latest());
        File video = shared(ShareVideoFragment.class);
        assertEquals("Movies", video.getParentFile().getName());
        assertTrue(video.getName().endsWith(".mp4"));
        // One video frame for each of the four GIF frames.
        assertEquals(4, Media.countFrames(video));
    }

    /**
     * Quick edit's save as video: gifsicle turns and reverses the GIF (its rotate and '#-1-0'
     * arguments), then ffmpeg makes the MP4.
     */
    @Test
    public void quickSavesAsVideoTurnedAndBackward() throws Exception {
        File in = movingSquare();
        start();
        Bundle picked = new Bundle();
        picked.putParcelableArrayList("selected_list",
                new ArrayList<>(Collections.singletonList(Uri.fromFile(in))));
        picked.putInt("input_type", 4361);
        activity.showFragment(3, picked);
        // Waits until quick edit is the current fragment and its bottom controls are visible,
        // since the rotate button lives there.
        await("quick edit", () -> activity.getCurrentFragment() instanceof QuickEditFragment
                && activity.findViewById(R.id.main_bottom_container) != null
                && activity.findViewById(R.id.main_bottom_container).getVisibility() == View.VISIBLE);
        settle(1000);
        activity.findViewById(R.id.bottom_q_edit_rotate).performClick();
        settle(500);
        activity.findViewById(R.id.q_edit_sub_rotate_cw).performClick();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The save entry is a menu item with an action view, so the view itself is clicked rather
        // than the item.
        toolbar.getMenu().findItem(R.id.action_save).getActionView().performClick();
        idle();
        AlertDialog dialog = latest();
        // Backward makes the video start with the GIF's last frame, the yellow one.
        dialog.findViewById(R.id.q_direction_backward).performClick();
        dialog.findViewById(R.id.save_as_video).performClick();
        ok(dialog);
        File video = shared(ShareVideoFragment.class);
        assertEquals(4, Media.countFrames(video));
        File first = storage("first.png");
        // Pulls only the first video frame out as a PNG to read its pixels.
        Media.run(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-i", video.getAbsolutePath(),
                "-frames:v", "1", first.getAbsolutePath()));
        Bitmap frame = BitmapFactory.decodeFile(first.getAbsolutePath());
        // A quarter turn swaps the sides: 80x60 becomes 60 wide and 80 high.
        assertEquals(60, frame.getWidth());
        assertEquals(80, frame.getHeight());
        // the last frame's yellow square (x 60..80, y 20..40) turned a quarter clockwise
        assertTrue(Integer.toHexString(frame.getPixel(29, 70)), close(Color.YELLOW, frame.getPixel(29, 70)));
        // Turning clockwise maps (x, y) to (59 - y, x), so (29, 10) comes from the original (10,
        // 30), which is white in the last frame.
        assertTrue(Integer.toHexString(frame.getPixel(29, 10)), close(Color.WHITE, frame.getPixel(29, 10)));
    }

    /** Within what H.264's colour subsampling moves a flat colour. */
    static boolean close(int expected, int actual) {
        // Each channel may be off by up to 40, far looser than near's 8; alpha is not checked.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 40
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 40;
    }

    /** A file gifsicle can't read: no share screen, no output, the progress shown is closed again. */
    @Test
    public void failedCompressClosesTheProgress() throws Exception {
        File broken = storage("GIFMaker/broken.gif");
        broken.getParentFile().mkdirs();
        // Plain text in a .gif file, which the compressor cannot parse.
        Files.write(broken.toPath(), "not a gif".getBytes());
        File out = new File(StudioUtils.savePath, "out.gif");
        // An array, so the lambda can set the flag.
        boolean[] done = {false};
        start();
        dialogs().showCompressDialog(broken.getAbsolutePath(), out.getAbsolutePath(), false,
                () -> done[0] = true, 80, 60);
        idle();
        ok(latest());
        await("the compress callback", () -> done[0]);
        // Gives the progress dialog time to close after the callback.
        settle(1000);
        boolean progressShown = false;
        // The progress is closed by now, so every dialog ever shown is searched for its
        // rotateloading view.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progressShown |= dialog.findViewById(R.id.rotateloading) != null;
        }
        assertTrue(progressShown);
        assertFalse(dialogs().getProgressDialog().isShowing());
        assertFalse(out.exists());
        // No ShareFragment that shared has not already returned.
        assertNull(shown(ShareFragment.class));
    }
}
