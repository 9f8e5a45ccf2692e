package com.media.zatashima.studio.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Writes the final GIF from frames already reduced by GifEncoderOne..Four, in the order AddFrame is
 * called: a GIF89a file that loops forever, each frame with its own delay (1/100 s) and, when
 * transparent, palette index 0 as its transparent colour. One file at a time.
 */
public final class GifWriter {

    private static GifStreamWriter writer;
    private static int defaultDelay;
    private static String outputPath;

    private GifWriter() {
    }

    /**
     * Opens path for a width x height GIF; delay is used for frames added with a delay of 0.
     */
    public static synchronized void Init(Context context, String path, int width, int height, int delay) {
        Close();
        defaultDelay = delay;
        outputPath = path;
        try {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            writer = new GifStreamWriter(path, width, height, true);
        } catch (IOException e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Adds the next frame. first marks the frame that opens the file; its colour table becomes
     * the file's global table (the first frame written always does).
     */
    public static synchronized void AddFrame(int width, int height, byte[] palette, byte[] indexed, boolean first, boolean transparent, int delay) {
        if (writer == null) return;
        try {
            writer.writeFrame(width, height, palette, indexed, transparent, delay > 0 ? delay : defaultDelay);
        } catch (IOException e) {
            StudioUtils.logError(e);
            Close();
            if (outputPath != null) new File(outputPath).delete();
        }
    }

    public static synchronized void Close() {
        if (writer == null) return;
        try {
            writer.close();
        } catch (IOException e) {
            StudioUtils.logError(e);
            if (outputPath != null) new File(outputPath).delete();
        }
        writer = null;
    }
}
