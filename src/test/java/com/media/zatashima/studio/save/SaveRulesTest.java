package com.media.zatashima.studio.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.media.zatashima.studio.fragment.ShareFragment;
import com.media.zatashima.studio.fragment.ShareVideoFragment;
import com.media.zatashima.studio.testing.Media;

import org.junit.Test;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The rules the editor's saves rest on: colour tables, transparency, frames split across encoders. */
public class SaveRulesTest extends SaveAppTest {

    /** 128x128, every pixel its own colour: far more than a GIF colour table (or LZW table) holds. */
    static Bitmap gradient() {
        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                bitmap.setPixel(x, y, Color.rgb(x * 2, y * 2, x + y));
            }
        }
        return bitmap;
    }

    /** Mean distance per channel between the saved frame and the gradient. */
    static double error(Bitmap frame) {
        Bitmap source = gradient();
        long sum = 0;
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 128; x++) {
                int a = source.getPixel(x, y), b = frame.getPixel(x, y);
                sum += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                        + Math.abs(Color.blue(a) - Color.blue(b));
            }
        }
        return sum / (128.0 * 128 * 3);
    }

    /** Saves the pictures as the editor's frames (stored once it is open: opening clears its work folder). */
    Gif save(int w, int h, int quality, Bitmap... pictures) throws Exception {
        openEditor();
        AlertDialog dialog = saveDialog(frames(pictures), w, h, 10, 1);
        dialog.findViewById(quality).performClick();
        ok(dialog);
        return read(shared(ShareFragment.class));
    }

    /** The quality sets the table size; a frame with more colours is reduced to the nearest ones. */
    @Test
    public void qualityPicksTheColourTableSize() throws Exception {
        Bitmap low = save(128, 128, R.id.very_low, gradient()).frames.get(0);
        int lowColors = Gif.distinctColors(low);
        assertTrue("very low: " + lowColors, lowColors > 16 && lowColors <= 32);
        assertTrue("very low error " + error(low), error(low) < 16);

        Bitmap high = save(128, 128, R.id.high, gradient()).frames.get(0);
        int highColors = Gif.distinctColors(high);
        assertTrue("high: " + highColors, highColors > 128 && highColors <= 256);
        assertTrue("high error " + error(high) + " vs " + error(low), error(high) < error(low) / 2);
    }

    /**
     * With the transparent background setting, what a frame leaves clear stays clear in the file,
     * and the next frame does not show through it the one before.
     */
    @Test
    public void transparentBackgroundStaysClear() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_background", "0").commit();
        for (int quality : new int[]{R.id.medium, R.id.very_high}) {
            Bitmap left = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            Bitmap right = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < 20; x++) {
                    left.setPixel(x, y, Color.RED);
                    right.setPixel(x + 20, y, Color.BLUE);
                }
            }
            Gif gif = save(40, 30, quality, left, right);
            assertEquals(2, gif.frames.size());
            assertTrue(near(Color.RED, gif.frames.get(0).getPixel(10, 15)));
            assertEquals(0, Color.alpha(gif.frames.get(0).getPixel(30, 15)));
            assertEquals(0, Color.alpha(gif.frames.get(1).getPixel(10, 15)));
            assertTrue(near(Color.BLUE, gif.frames.get(1).getPixel(30, 15)));
        }
    }

    /**
     * On a device with memory to spare, more than 35 frames are rendered by four encoders at once
     * (four frame writers for video); the file still has every frame in order. A looping video
     * also plays the frames back, without repeating the ends.
     */
    @Test
    public void longSavesSplitAcrossEncodersKeepTheOrder() throws Exception {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        int[] colors = new int[40];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{i * 9, 1, 1 - (i % 2) * 0.5f});
        }
        Bitmap[] pictures = new Bitmap[colors.length];
        for (int i = 0; i < colors.length; i++) {
            pictures[i] = Media.solid(16, 16, colors[i]);
        }
        Gif gif = save(16, 16, R.id.medium, pictures);
        assertEquals(40, gif.frames.size());
        for (int i = 0; i < 40; i++) {
            assertTrue(i + ": " + Integer.toHexString(gif.colors().get(i)), near(colors[i], gif.colors().get(i)));
            assertEquals(10, (int) gif.delays.get(i));
        }

        openEditor();
        AlertDialog dialog = saveDialog(solidFrames(16, 16, colors), 16, 16, 10, 0);
        dialog.findViewById(R.id.save_as_video).performClick();
        ok(dialog);
        assertEquals(78, Media.countFrames(shared(ShareVideoFragment.class)));
    }
}
