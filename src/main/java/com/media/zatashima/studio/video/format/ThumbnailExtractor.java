/*
 * Extracts evenly spaced, scaled-down frames from a video on a background task and hands them to a
 * listener in batches. extractThumbnails reads the video's duration and derives a frame count and
 * spacing from intervalMs. It grabs each frame with MediaMetadataRetriever and scales it to
 * thumbSize pixels wide. It calls onFrame for the first frame, and onBatch for every five frames
 * plus any remainder. All listener calls run on the background thread.
 */
package com.media.zatashima.studio.video.format;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.media.zatashima.studio.utils.StudioUtils;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;

public class ThumbnailExtractor {

    /**
     * Computed once when the class loads, so AppContext must already hold a Context; a 1080-pixel
     * screen at density 3 gives (1080 - 60) / 10 = 102 pixels.
     */
    private static final int thumbSize = (DisplayUtil.getScreenWidth()-DensityUtil.dpToPx(20))/10;
    public interface ThumbnailListener<T, V> {
        void onFrame(long thumbCount, Bitmap bmp);
        void onBatch(T frames, V interval);
    }

    public static void extractThumbnails(final Context context, final Uri uri, final long intervalMs, final ThumbnailListener<ArrayList<Bitmap>, Integer> listener) {

        final ArrayList<Bitmap> frames = new ArrayList<>();

        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
                try {
                    mMMR.setDataSource(context, uri);
                    String d = mMMR.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long lengthMs = Long.parseLong(d);
                    // Ten thumbnails per intervalMs of video: 30,000 ms at 10,000 ms gives 30
                    // thumbnails spaced 1,000 ms apart. A count of 0 makes the division below
                    // throw, the catch logs it, and no callback runs.
                    long thumbCnt = (long) ((((float)lengthMs/intervalMs) * 10f));

                    StudioUtils.logMessage("TAG", "thumb: " + thumbCnt);

                    Matrix matrix = new Matrix();
                    long avgInterv = lengthMs / thumbCnt;
                    long i = 0;
                    while (i < thumbCnt) {
                        // Frame times are requested in microseconds, so the millisecond offset is
                        // multiplied by 1000; CLOSEST_SYNC returns the nearest sync frame rather
                        // than the exact one.
                        Bitmap bmp = mMMR.getFrameAtTime((i++ * avgInterv) * 1000 + 1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if(bmp != null && matrix.isIdentity()) {
                            //calculate the matrix only once
                            int i_height = (int) (thumbSize * ((float)bmp.getHeight() / bmp.getWidth()));
                            matrix.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()),
                                                 new RectF(0, 0, thumbSize, i_height),
                                                 Matrix.ScaleToFit.CENTER);
                        }
                        if(bmp != null) {
                            Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                            bmp.recycle();
                            // i was incremented on the fetch, so i == 1 means the first frame;
                            // onFrame fires only if that frame was decoded.
                            if(i==1){
                                listener.onFrame(thumbCnt, scaled);
                            }
                            frames.add(scaled);
                            if(frames.size() == 5) {
                                // The listener gets a copy because this list is cleared and reused
                                // right after.
                                listener.onBatch((ArrayList<Bitmap>) frames.clone(), (int) avgInterv);
                                frames.clear();
                            }
                        }
                    }
                    // Flushes the last partial batch, e.g. 2 frames when 32 were decoded.
                    if(frames.size() > 0) {
                        listener.onBatch((ArrayList<Bitmap>) frames.clone(), (int) avgInterv);
                        frames.clear();
                    }
                }
                catch (Exception ex) {
                    StudioUtils.logError(ex);
                }
                finally {
                    try {
                        mMMR.release();
                    } catch (Exception e) {
                        StudioUtils.logError(e);
                    }
                }
            }
        });

    }
}
