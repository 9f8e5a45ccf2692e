// Replacement for android-gif-drawable (its JNI library cannot load here): GifDrawable on Glide 3.7 GifDecoder.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import pl.droidsonroids.gif.transforms.Transform;

/**
 * An animated GIF, decoded with Glide's pure-Java GifDecoder. It holds only the current frame:
 * frames are decoded in order, so seeking back decodes again from the first frame, as the
 * library does. It starts running when made; while running, each draw schedules the next frame
 * after the current frame's delay (divided by the speed), and the animation loops. A
 * {@link Transform}, when set, draws each frame instead of the drawable.
 */
public class GifDrawable extends Drawable implements Animatable {

    private final byte[] data;
    private final GifHeader header;
    private final GifDecoder decoder;
    private final int[] delays;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrameTask = this::showNextFrame;
    private Bitmap frame;
    private Bitmap spare;
    private int frameIndex = -1;
    private volatile boolean running = true;
    private volatile boolean recycled;
    private boolean scheduled;
    private float speed = 1f;
    private Transform transform;

    public GifDrawable(String filePath) throws IOException {
        this(new File(filePath));
    }

    public GifDrawable(File file) throws IOException {
        data = Files.readAllBytes(file.toPath());
        header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
            throw new IOException("Not a readable GIF: " + file);
        }
        decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                Bitmap reused = spare;
                spare = null;
                if (reused != null && !reused.isRecycled() && reused.getWidth() == width
                        && reused.getHeight() == height && reused.getConfig() == config) {
                    return reused;
                }
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
                if (bitmap != frame) {
                    bitmap.recycle();
                }
            }
        });
        decoder.setData(header, data);
        delays = new int[header.getNumFrames()];
        for (int i = 0; i < delays.length; i++) {
            delays[i] = decoder.getDelay(i);
        }
        decodeTo(0);
        if (frame == null) {
            throw new IOException("Cannot decode the first frame of " + file);
        }
    }

    /** Decodes up to the frame, from the first one when it lies behind the current one. */
    private synchronized void decodeTo(int index) {
        if (frameIndex < 0 || index < frameIndex) {
            decoder.setData(header, data);
            frameIndex = -1;
        }
        while (frameIndex < index) {
            decoder.advance();
            Bitmap next = decoder.getNextFrame();
            frameIndex = decoder.getCurrentFrameIndex();
            // A frame that fails to decode leaves the previous one on show.
            if (next != null) {
                if (frame != null) {
                    spare = frame;
                }
                frame = next;
            }
        }
    }

    private void showNextFrame() {
        scheduled = false;
        if (!running || recycled) {
            return;
        }
        decodeTo((frameIndex + 1) % getNumberOfFrames());
        invalidateSelf();
    }

    private void invalidateOnMain() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidateSelf();
        } else {
            handler.post(this::invalidateSelf);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        synchronized (this) {
            if (recycled || frame == null) {
                return;
            }
            if (transform != null) {
                transform.onDraw(canvas, paint, frame);
            } else {
                canvas.drawBitmap(frame, null, getBounds(), paint);
            }
        }
        if (running && !scheduled && getNumberOfFrames() > 1) {
            scheduled = true;
            handler.postDelayed(nextFrameTask, (long) (delays[Math.max(frameIndex, 0)] / speed));
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (transform != null) {
            transform.onBoundsChange(bounds);
        }
    }

    @Override
    public void start() {
        if (running || recycled) {
            return;
        }
        running = true;
        invalidateOnMain();
    }

    @Override
    public void stop() {
        running = false;
        scheduled = false;
        handler.removeCallbacks(nextFrameTask);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void pause() {
        stop();
    }

    public boolean isPlaying() {
        return running;
    }

    /** Shows the first frame again; a running animation goes on from there. */
    public void reset() {
        if (recycled) {
            return;
        }
        synchronized (this) {
            frameIndex = -1;
            decodeTo(0);
        }
        invalidateOnMain();
    }

    /** Shows the frame (the last one when past the end). */
    public void seekToFrame(int frameIndex) {
        if (frameIndex < 0) {
            throw new IndexOutOfBoundsException("Frame index is not positive");
        }
        if (recycled) {
            return;
        }
        decodeTo(Math.min(frameIndex, getNumberOfFrames() - 1));
        invalidateOnMain();
    }

    /** Shows the frame and returns a copy of it. */
    public Bitmap seekToFrameAndGet(int frameIndex) {
        seekToFrame(frameIndex);
        return getCurrentFrame();
    }

    /** Shows the frame that is on screen {@code position} ms into the animation. */
    public void seekTo(int position) {
        if (position < 0) {
            throw new IllegalArgumentException("Position is not positive");
        }
        int elapsed = 0;
        int index = 0;
        while (index < delays.length - 1 && elapsed + delays[index] <= position) {
            elapsed += delays[index];
            index++;
        }
        seekToFrame(index);
    }

    /** A copy of the frame shown now; null once recycled. */
    public synchronized Bitmap getCurrentFrame() {
        if (recycled || frame == null) {
            return null;
        }
        return frame.copy(frame.getConfig(), frame.isMutable());
    }

    /** The time in ms at which the frame shown now starts. */
    public int getCurrentPosition() {
        int position = 0;
        for (int i = 0; i < frameIndex; i++) {
            position += delays[i];
        }
        return position;
    }

    /** The length of one loop in ms: the sum of the frame delays. */
    public int getDuration() {
        int duration = 0;
        for (int delay : delays) {
            duration += delay;
        }
        return duration;
    }

    public int getNumberOfFrames() {
        return delays.length;
    }

    /** Plays faster (factor above 1) or slower. */
    public void setSpeed(float factor) {
        if (!(factor > 0f)) {
            throw new IllegalArgumentException("Speed factor is not positive");
        }
        speed = factor;
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
        if (transform != null) {
            transform.onBoundsChange(getBounds());
        }
    }

    /** Stops and frees the frames; the drawable draws nothing after this. */
    public void recycle() {
        stop();
        synchronized (this) {
            recycled = true;
            decoder.clear();
            if (frame != null) {
                frame.recycle();
            }
            if (spare != null) {
                spare.recycle();
            }
            frame = null;
            spare = null;
        }
    }

    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public int getIntrinsicWidth() {
        return header.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return header.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateOnMain();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateOnMain();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
