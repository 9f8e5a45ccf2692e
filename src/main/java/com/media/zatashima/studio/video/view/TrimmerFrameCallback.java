/*
 * Applies thumbnail extraction results to the owning VideoTrimmerView's strip adapter. The first
 * callback sets the placeholder frame and the item count, and each later batch appends its
 * bitmaps. Every update is reposted through KeyedHandler with zero delay. An update is skipped
 * once the view has been released (adapter or context null) or once its activity is finishing.
 */
package com.media.zatashima.studio.video.view;

import android.app.Activity;
import android.graphics.Bitmap;

import com.media.zatashima.studio.video.format.KeyedHandler;
import com.media.zatashima.studio.video.format.ThumbnailExtractor;

import java.util.ArrayList;

class TrimmerFrameCallback implements ThumbnailExtractor.ThumbnailListener<ArrayList<Bitmap>, Integer> {

    final VideoTrimmerView trimmerView;

    TrimmerFrameCallback(VideoTrimmerView view) {
        this.trimmerView = view;
    }


    @Override
    public void onFrame(long frameCount, Bitmap firstFrame) {
        KeyedHandler.postDelayed("", () -> {
            // The context is cast to Activity, so the trimmer view has to be created with an
            // Activity context.
            if (trimmerView.thumbAdapter != null && trimmerView.context != null
                    && !((Activity) trimmerView.context).isFinishing()) {
                trimmerView.thumbAdapter.setPlaceholderBitmap(firstFrame);
                trimmerView.thumbAdapter.setFrameCount((int) frameCount);
                trimmerView.thumbAdapter.notifyDataSetChanged();
            }
        }, 0L);
    }

    @Override
    public void onBatch(ArrayList<Bitmap> bitmapList, Integer frameCount) {
        KeyedHandler.postDelayed("", () -> {
            if (trimmerView.thumbAdapter != null && trimmerView.context != null
                    && !((Activity) trimmerView.context).isFinishing()) {
                // The bitmaps are appended in arrival order, so batch order decides which strip
                // position each bitmap fills.
                trimmerView.thumbAdapter.getThumbBitmaps().addAll(bitmapList);
                trimmerView.thumbAdapter.notifyDataSetChanged();
            }
        }, 0L);
    }
}
