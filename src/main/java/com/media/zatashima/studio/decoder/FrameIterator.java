package com.media.zatashima.studio.decoder;

import android.graphics.Bitmap;

import com.media.zatashima.studio.utils.StudioUtils;

/**
 * The frames of a decoded GIF in order, each as a full-size ARGB bitmap that the caller owns and
 * recycles. close frees the decoder.
 */
public class FrameIterator {

    private final com.bumptech.glide.gifdecoder.GifDecoder decoder;
    private final int frameCount;
    private int index;

    FrameIterator(com.bumptech.glide.gifdecoder.GifDecoder decoder, int frameCount) {
        this.decoder = decoder;
        this.frameCount = frameCount;
    }

    public boolean hasNext() {
        return index < frameCount;
    }

    /**
     * The next frame; its bitmap is null when that frame cannot be decoded.
     */
    public Frame next() {
        if (!hasNext()) throw new java.util.NoSuchElementException();
        decoder.advance();
        index++;
        Bitmap bitmap = null;
        try {
            bitmap = decoder.getNextFrame();
        } catch (RuntimeException e) {
            StudioUtils.logError(e);
        }
        return new Frame(bitmap);
    }

    public void close() {
        index = frameCount;
        decoder.clear();
    }

    public static class Frame {
        public final Bitmap bitmap;

        Frame(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }
}
