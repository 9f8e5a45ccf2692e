package com.media.zatashima.studio.decoder;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.media.zatashima.studio.utils.StudioUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a GIF file into full-size frames (Glide's GIF decoder). decode reads the file and
 * returns an iterator over its frames; getSessionCount and getLastStatus then give the width and
 * height of the last GIF decoded (the callers store them under those names).
 */
public class GifDecoder {

    private int width;
    private int height;

    /**
     * A file that cannot be read gives an iterator with no frames and a size of 0 x 0.
     */
    public FrameIterator decode(String path) {
        com.bumptech.glide.gifdecoder.GifDecoder decoder = new com.bumptech.glide.gifdecoder.GifDecoder(new BitmapProvider());
        width = 0;
        height = 0;
        try {
            byte[] data = readFile(path);
            GifHeader header = new GifHeaderParser().setData(data).parseHeader();
            int status = header.getStatus();
            if (status == com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK && header.getNumFrames() > 0) {
                // setData puts the decoder before the first frame, so each frame is advance then
                // getNextFrame
                decoder.setData(header, data);
                width = header.getWidth();
                height = header.getHeight();
                return new FrameIterator(decoder, header.getNumFrames());
            }
            StudioUtils.logMessage("GifDecoder", "cannot decode " + path + ", status " + status);
        } catch (IOException e) {
            StudioUtils.logError(e);
        }
        decoder.clear();
        return new FrameIterator(decoder, 0);
    }

    /**
     * Width of the last GIF decoded.
     */
    public int getSessionCount() {
        return width;
    }

    /**
     * Height of the last GIF decoded.
     */
    public int getLastStatus() {
        return height;
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0, n;
            while (offset < data.length && (n = in.read(data, offset, data.length - offset)) > 0) {
                offset += n;
            }
        }
        return data;
    }

    /**
     * Every frame gets a new bitmap, which belongs to whoever takes it from the iterator.
     */
    private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }
    }
}
