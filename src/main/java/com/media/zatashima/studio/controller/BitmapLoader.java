package com.media.zatashima.studio.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.utils.StudioUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Decodes the editor's input into its frames: the placeholders the editor has put into the frame
 * list are filled, one by one on a worker thread, with the pictures of images, of a GIF's frames or
 * of frames taken from a video, each stored by BitmapInfo.saveBitmap into the work directory and
 * scaled down to at most StudioUtils.maxPixelArea pixels.
 *
 * <p>A batch is opened with startLoading(count), filled with load calls and closed with stop():
 * once the batch's work is done the completion listener gets, on the main thread, the list indices
 * of the frames that could not be decoded. Progress (0..100) goes to the progress listener on the
 * main thread.
 */
public class BitmapLoader {

    private static final String TAG = "BitmapLoader";

    /** Told on the main thread when a batch is done, with the indices of the frames that failed. */
    public interface OnLoadFinishedListener {
        void onFinished(ArrayList<Integer> failedIndices);
    }

    private final Context context;
    private final ArrayList<BitmapInfo> bitmapInfos;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private DialogHelper.ValueListener progressListener;
    private OnLoadFinishedListener completionListener;

    private volatile int total;
    private int done;
    private final ArrayList<Integer> failed = new ArrayList<>();

    public BitmapLoader(Context context, ArrayList<BitmapInfo> bitmapInfos) {
        this.context = context.getApplicationContext();
        this.bitmapInfos = bitmapInfos;
    }

    public void setProgressListener(DialogHelper.ValueListener listener) {
        progressListener = listener;
    }

    public void setCompletionListener(OnLoadFinishedListener listener) {
        completionListener = listener;
    }

    /** Number of frames the open batch is to decode. */
    public int getTotal() {
        return total;
    }

    /** Opens a batch of count frames. */
    public synchronized void startLoading(int count) {
        total = Math.max(0, count);
        done = 0;
        failed.clear();
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        postProgress(0f);
    }

    /**
     * Decodes the image at uri into the frame at index. type is the input kind: 4359 for picked
     * images, 4360 for frames extracted from a video; both are read as still images, turned
     * upright by their EXIF orientation.
     */
    public void loadImage(Uri uri, int index, int type) {
        submit(() -> {
            Bitmap bitmap = null;
            try {
                String path = ImageUtils.getPathFromUri(context.getContentResolver(), uri);
                bitmap = ImageUtils.decodeSampledBitmap(path, StudioUtils.maxPixelArea, true);
            } catch (OutOfMemoryError | RuntimeException e) {
                StudioUtils.logMessage(TAG, "type " + type + ": " + e);
            }
            store(bitmap, index);
        });
    }

    /**
     * Decodes every frame of the file at uri, from its first frame on, into the placeholders from
     * slot firstSlot to the end of the list: frame k goes to slot firstSlot + k and, if it cannot
     * be decoded, is reported as reportBase + k. type 4361 reads the file as a GIF; any other type
     * reads it as a video, taking the frames at even times over its whole length.
     */
    public void loadVideoFrameAt(Uri uri, int firstSlot, int reportBase, int type) {
        if (type == 4361) {
            submit(() -> decodeGif(uri, firstSlot, reportBase));
        } else {
            submit(() -> decodeVideo(uri, firstSlot, reportBase, 0L, -1L));
        }
    }

    /**
     * Fills the placeholders from slot firstSlot to the end of the list with frames of the video at
     * uri taken at even times from startMs to endMs. type names the input kind (4372, a video
     * range).
     */
    public void loadVideoFrame(Uri uri, int firstSlot, int type, long startMs, long endMs) {
        StudioUtils.logMessage(TAG, "video range " + type + ": " + startMs + "-" + endMs);
        submit(() -> decodeVideo(uri, firstSlot, firstSlot, startMs, endMs));
    }

    /** Closes the open batch: the completion listener hears of it once its work is done. */
    public synchronized void stop() {
        if (executor == null || executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            final ArrayList<Integer> result;
            synchronized (BitmapLoader.this) {
                result = new ArrayList<>(failed);
            }
            mainHandler.post(() -> {
                OnLoadFinishedListener listener = completionListener;
                if (listener != null) {
                    listener.onFinished(result);
                }
            });
        });
    }

    /** Stops all work, also work not started yet, and drops the listeners. */
    public synchronized void shutdown() {
        progressListener = null;
        completionListener = null;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    private synchronized void submit(Runnable task) {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                StudioUtils.logError(e);
            }
        });
    }

    private void decodeGif(Uri uri, int firstSlot, int reportBase) {
        GifDrawable gif = null;
        int slots = Math.max(0, bitmapInfos.size() - firstSlot);
        int decoded = 0;
        try {
            String path = ImageUtils.getPathFromUri(context.getContentResolver(), uri);
            gif = new GifDrawable(path);
            int frames = Math.min(slots, gif.getNumberOfFrames());
            for (int k = 0; k < frames && !Thread.currentThread().isInterrupted(); k++) {
                Bitmap frame = gif.seekToFrameAndGet(k);
                storeAs(scaleDown(frame), firstSlot + k, reportBase + k);
                decoded++;
            }
        } catch (Exception | OutOfMemoryError e) {
            StudioUtils.logMessage(TAG, "gif: " + e);
        } finally {
            if (gif != null) {
                gif.recycle();
            }
        }
        // Placeholders the file had no frame for are reported as failed.
        for (int k = decoded; k < slots; k++) {
            storeAs(null, firstSlot + k, reportBase + k);
        }
    }

    private void decodeVideo(Uri uri, int firstSlot, int reportBase, long startMs, long endMs) {
        int slots = Math.max(0, bitmapInfos.size() - firstSlot);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int decoded = 0;
        try {
            retriever.setDataSource(context, uri);
            if (endMs < 0) {
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                endMs = duration == null ? 0L : Long.parseLong(duration);
            }
            long span = Math.max(0L, endMs - startMs);
            for (int k = 0; k < slots && !Thread.currentThread().isInterrupted(); k++) {
                long timeMs = startMs + (slots > 1 ? span * k / slots : 0L);
                Bitmap frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                storeAs(scaleDown(frame), firstSlot + k, reportBase + k);
                decoded++;
            }
        } catch (Exception | OutOfMemoryError e) {
            StudioUtils.logMessage(TAG, "video: " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                StudioUtils.logError(e);
            }
        }
        for (int k = decoded; k < slots; k++) {
            storeAs(null, firstSlot + k, reportBase + k);
        }
    }

    /** The bitmap scaled to at most maxPixelArea pixels (the same bitmap when it is small enough). */
    private static Bitmap scaleDown(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        float scale = StudioUtils.calculateScaleFactor(bitmap.getWidth(), bitmap.getHeight(), StudioUtils.maxPixelArea);
        if (scale <= 0f || scale >= 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private void store(Bitmap bitmap, int index) {
        storeAs(bitmap, index, index);
    }

    /** Saves bitmap into the frame at slot (which takes it over) and counts the frame as done. */
    private void storeAs(Bitmap bitmap, int slot, int reported) {
        boolean ok = false;
        if (bitmap != null && !bitmap.isRecycled() && slot >= 0 && slot < bitmapInfos.size()) {
            try {
                bitmapInfos.get(slot).saveBitmap(bitmap, slot);
                ok = true;
            } catch (Exception | OutOfMemoryError e) {
                StudioUtils.logMessage(TAG, "save " + slot + ": " + e);
            }
        }
        float progress;
        synchronized (this) {
            if (!ok) {
                failed.add(reported);
            }
            done++;
            progress = total > 0 ? Math.min(100f, done * 100f / total) : 100f;
        }
        postProgress(progress);
    }

    private void postProgress(float progress) {
        mainHandler.post(() -> {
            DialogHelper.ValueListener listener = progressListener;
            if (listener != null) {
                listener.onValueChanged(progress);
            }
        });
    }
}
