package com.media.zatashima.studio.decoration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A sticker showing a bitmap: an image, a GIF's first frame or a rendered text.
 */
public class BitmapSticker extends StickerItem {

    /** Longer side of the thumbnail shown in the sticker list, in pixels. */
    private static final int THUMBNAIL_SIZE = 96;

    private Bitmap bitmap;

    public BitmapSticker(Bitmap bitmap, String path, int startFrame, int endFrame) {
        super(path, startFrame, endFrame);
        this.bitmap = bitmap;
        thumbnail = makeThumbnail(bitmap);
    }

    private static Bitmap makeThumbnail(Bitmap source) {
        if (source == null || source.isRecycled() || source.getWidth() <= 0 || source.getHeight() <= 0) {
            return null;
        }
        float scale = Math.min(1f, THUMBNAIL_SIZE / (float) Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        return scaled == source ? source.copy(Bitmap.Config.ARGB_8888, false) : scaled;
    }

    @Override
    public synchronized void setBitmap(Bitmap newBitmap) {
        if (newBitmap == null || newBitmap == bitmap) {
            return;
        }
        float[] oldCenter = center();
        Bitmap old = bitmap;
        bitmap = newBitmap;
        // Keep the picture's centre where it was: move by the difference of the two centres.
        float[] newCenter = center();
        matrix.postTranslate(oldCenter[0] - newCenter[0], oldCenter[1] - newCenter[1]);
        if (old != null && !old.isRecycled()) {
            old.recycle();
        }
        // The old thumbnail is left to the garbage collector: a list row may still show it.
        thumbnail = makeThumbnail(newBitmap);
    }

    @Override
    public synchronized int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Override
    public synchronized int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    @Override
    public synchronized void draw(Canvas canvas, Paint paint) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @Override
    public synchronized void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        // Not recycled: a list row may still show it until the list is rebuilt.
        thumbnail = null;
    }
}
