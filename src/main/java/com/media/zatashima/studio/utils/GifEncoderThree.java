package com.media.zatashima.studio.utils;

import android.content.Context;

/**
 * GIF frame quantizer with its own state, so that it can run beside GifEncoderOne..Four on another
 * thread. init opens a temporary GIF at tmpPath; AddFrame reduces an ARGB frame of the init size to
 * a colour table and one index per pixel, writes it to the temporary GIF and returns
 * (delay << 8) | transparent (1 when init asked for transparency: index 0 is then the frame's
 * transparent colour); Close ends the temporary GIF.
 */
public final class GifEncoderThree {

    private static final GifFrameEncoder encoder = new GifFrameEncoder();

    private GifEncoderThree() {
    }

    /**
     * Drops anything left open by an earlier run.
     */
    public static void initialize(Context context) {
        encoder.close();
    }

    public static void init(Context context, String tmpPath, int width, int height, int quality, int delay, boolean transparent, boolean loop) {
        encoder.init(tmpPath, width, height, quality, delay, transparent, loop);
    }

    public static int AddFrame(int[] pixels, byte[] table, byte[] indexed) {
        return encoder.addFrame(pixels, table, indexed);
    }

    public static void Close() {
        encoder.close();
    }
}
