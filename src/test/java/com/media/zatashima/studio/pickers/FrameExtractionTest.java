package com.media.zatashima.studio.pickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.FrameExtractor;
import com.media.zatashima.studio.controller.VideoExtractTask;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

/**
 * Frames for the editor, as the editor asks for them: from the range the trimmer returns, and
 * from the video inside a motion photo the picker returns. ffmpeg does the work.
 */
public class FrameExtractionTest extends PickerAppTest {

    private static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF};

    /** The editor's call for a picked video range: frames in a bundle, with the range it took. */
    static Bundle extract(StudioActivity studio, Uri video, long startMs, long endMs) {
        Bundle[] result = new Bundle[1];
        boolean[] finished = new boolean[1];
        new FrameExtractor(studio, video, startMs, endMs, 0, new FrameExtractor.ExtractCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinished(Bundle bundle, int videoDuration) {
                result[0] = bundle;
                finished[0] = true;
            }
        }).startExtraction();
        await("the frames", () -> finished[0]);
        return result[0];
    }

    static ArrayList<Uri> frames(Bundle bundle) {
        ArrayList<Uri> frames = bundle.getParcelableArrayList("selected_list");
        assertEquals("every frame written is handed over",
                new File(StudioUtils.videoCacheDirectory).list().length, frames.size());
        return frames;
    }

    static int color(Uri frame) {
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        return Media.rgb(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    static void assertColor(int expected, int actual) {
        assertTrue(String.format("%06X is not near %06X", actual & 0xFFFFFF, expected),
                Math.abs(Color.red(actual) - Color.red(expected)) < 40
                        && Math.abs(Color.green(actual) - Color.green(expected)) < 40
                        && Math.abs(Color.blue(actual) - Color.blue(expected)) < 40);
    }

    @Test
    public void videoRangeBecomesFramesInOneOrTwoRunsOfFfmpeg() throws Exception {
        File clip = video("DCIM/Camera", "clip.mp4", COLORS);
        StudioActivity studio = startApp();

        // 0.5 s widened by 2 s after (and by 0.5 s before, down to 0) at 10 fps is 25 frames: one run.
        Bundle short1 = extract(studio, Uri.fromFile(clip), 0, 500);
        assertEquals(0, short1.getLong("video_start"));
        assertEquals(2500, short1.getLong("video_end"));
        assertEquals(4360, short1.getInt("input_type"));
        ArrayList<Uri> frames = frames(short1);
        assertEquals(25, frames.size(), 2);
        assertColor(COLORS[0], color(frames.get(0)));
        assertColor(COLORS[2], color(frames.get(frames.size() - 1)));

        // 4 s widened to 5.5 s is 55 frames: two runs, one after the other, the later half's files sorted last.
        Bundle long1 = extract(studio, Uri.fromFile(clip), 1000, 5000);
        assertEquals(500, long1.getLong("video_start"));
        assertEquals(6000, long1.getLong("video_end"));
        frames = frames(long1);
        assertEquals(55, frames.size(), 3);
        assertTrue(frames.get(0).getLastPathSegment().startsWith("frame_0_"));
        assertTrue(frames.get(frames.size() - 1).getLastPathSegment().startsWith("frame_1_"));
        assertColor(COLORS[0], color(frames.get(0)));
        assertColor(COLORS[5], color(frames.get(frames.size() - 1)));
    }

    /** With room for 10 frames, the widened range is spread over 10 frames. */
    @Test
    public void theFrameLimitHoldsForTheWidenedRange() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("setting_frame_pro", 10).commit();
        File clip = video("DCIM/Camera", "clip.mp4", COLORS);
        Bundle range = extract(startApp(), Uri.fromFile(clip), 1000, 3000);
        assertEquals(10, frames(range).size(), 1);
    }

    @Test
    public void videoWithoutSizeOrLengthGivesNoFrames() throws Exception {
        // Not described: the retriever knows no size or length of it.
        File clip = Media.mp4(storage("DCIM/Camera/raw.mp4"), 64, 48, 10, COLORS[0]);
        assertNull(extract(startApp(), Uri.fromFile(clip), 0, 1000));
    }

    @Test
    public void motionPhotoVideoBecomesFrames() throws Exception {
        File clip = Media.mp4(storage("tmp/clip.mp4"), 64, 48, 10, COLORS[0], COLORS[1]);
        File motion = Media.motionPhoto(storage("DCIM/Camera/MVIMG_2.jpg"), 40, 30, Color.GRAY, clip);
        StudioActivity studio = startApp();
        Bundle[] result = new Bundle[1];
        boolean[] finished = new boolean[1];
        File temp = new File(StudioUtils.tempDirectory);
        new VideoExtractTask(studio, 0, new VideoExtractTask.ProgressListener() {
            @Override
            public void onResult(Bundle bundle) {
                result[0] = bundle;
                finished[0] = true;
            }

            @Override
            public void onProgress(float progress) {
            }
        }).execute(Uri.fromFile(motion));
        // The task writes the photo's video out before it hands it on: the test tells the
        // retriever about that file before the hand-over runs.
        File[] cut = new File[1];
        long end = System.currentTimeMillis() + 30_000;
        while (cut[0] == null && System.currentTimeMillis() < end) {
            File[] files = temp.listFiles((dir, name) -> name.endsWith(".mp4"));
            if (files != null && files.length == 1 && files[0].length() == clip.length()) {
                cut[0] = files[0];
            }
            Thread.sleep(20);
        }
        describe(cut[0]);
        await("the frames", () -> finished[0]);

        ArrayList<Uri> frames = frames(result[0]);
        assertEquals(20, frames.size(), 2);
        assertColor(COLORS[0], color(frames.get(0)));
        assertColor(COLORS[1], color(frames.get(frames.size() - 1)));
        assertTrue("the cut video is removed", !cut[0].exists());
    }
}
