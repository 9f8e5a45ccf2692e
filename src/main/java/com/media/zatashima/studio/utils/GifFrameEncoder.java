package com.media.zatashima.studio.utils;

import java.io.File;
import java.io.IOException;

/**
 * One quantizing encoder, the state behind each of GifEncoderOne..Four: it reduces frames to a
 * colour table and indices for the caller and also writes them, in the order given, to its own
 * temporary GIF.
 */
final class GifFrameEncoder {

    private GifQuantizer quantizer;
    private GifStreamWriter writer;
    private int width;
    private int height;
    private int delay;
    private boolean transparent;

    synchronized void init(String tempPath, int width, int height, int quality, int delay, boolean transparent, boolean loop) {
        close();
        this.quantizer = new GifQuantizer(quality);
        this.width = width;
        this.height = height;
        this.delay = delay;
        this.transparent = transparent;
        if (tempPath != null) {
            try {
                File parent = new File(tempPath).getParentFile();
                if (parent != null && !parent.isDirectory()) parent.mkdirs();
                writer = new GifStreamWriter(tempPath, width, height, loop);
            } catch (IOException e) {
                // the frames still go back to the caller; only the temporary file is missing
                StudioUtils.logError(e);
            }
        }
    }

    /**
     * Fills table (768 bytes) and indexed (width x height bytes) from pixels and returns
     * (delay << 8) | 1 when the encoder was opened for transparency (index 0 is then the
     * transparent colour of the frame), (delay << 8) otherwise.
     */
    synchronized int addFrame(int[] pixels, byte[] table, byte[] indexed) {
        if (quantizer == null) quantizer = new GifQuantizer(100);
        quantizer.quantize(pixels, transparent, table, indexed);
        if (writer != null) {
            try {
                writer.writeFrame(width, height, table, indexed, transparent, delay);
            } catch (IOException e) {
                StudioUtils.logError(e);
                closeQuietly();
            }
        }
        return (delay << 8) | (transparent ? 1 : 0);
    }

    synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                StudioUtils.logError(e);
            }
            writer = null;
        }
    }

    private void closeQuietly() {
        try {
            writer.close();
        } catch (IOException ignored) {
            // already failing
        }
        writer = null;
    }
}
