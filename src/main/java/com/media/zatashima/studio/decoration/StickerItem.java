package com.media.zatashima.studio.decoration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.media.zatashima.studio.model.TextInfo;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A sticker placed by a StickerView: something drawn through a matrix (its position, size and
 * rotation on the view), shown on the frames from startFrame to endFrame (0-based, inclusive).
 * handler identifies it across undo and redo; updatedTime changes when its picture is replaced
 * (an edited text). A text sticker also carries the TextInfo it was rendered from.
 */
public abstract class StickerItem {

    private static final AtomicLong lastHandler = new AtomicLong();

    /** Identity of the sticker; the time it was made, kept unique. */
    public long handler;
    /** Time the picture was last replaced; 0 until then. */
    public long updatedTime;
    /** Small picture of the sticker for the list of stickers; null once released. */
    public Bitmap thumbnail;

    final Matrix matrix = new Matrix();
    /** Whether a StickerView has placed the sticker (its matrix is then kept when it is added again). */
    boolean placed;

    private String path;
    private int startFrame;
    private int endFrame;
    private TextInfo textInfo;

    protected StickerItem(String path, int startFrame, int endFrame) {
        this.path = path;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        long now = System.currentTimeMillis();
        // Two stickers made in the same millisecond still get different handlers.
        handler = lastHandler.updateAndGet(last -> Math.max(last + 1, now));
    }

    /** Replaces the picture with one saved to path (an edited text), so it is read back from there. */
    public void setBitmap(Bitmap bitmap, String path) {
        this.path = path;
        setBitmap(bitmap);
    }

    /** The file the sticker's picture was read from or saved to. */
    public String getPath() {
        return path;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(int startFrame) {
        this.startFrame = startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(int endFrame) {
        this.endFrame = endFrame;
    }

    /** Whether the sticker shows on the frame. */
    public boolean isVisibleAt(int frameIndex) {
        return frameIndex >= startFrame && frameIndex <= endFrame;
    }

    /** The text style of a text sticker; null for an image sticker. */
    public TextInfo getTextInfo() {
        return textInfo;
    }

    public void setTextInfo(TextInfo textInfo) {
        this.textInfo = textInfo;
    }

    /** Replaces the picture; the sticker keeps its centre, size scale and rotation. */
    public abstract void setBitmap(Bitmap bitmap);

    /** Width of the picture, before the matrix. */
    public abstract int getWidth();

    /** Height of the picture, before the matrix. */
    public abstract int getHeight();

    /** Draws the picture through the matrix; does nothing once released. */
    public abstract void draw(Canvas canvas, Paint paint);

    /** Frees the picture; the sticker draws nothing afterwards. Safe to call more than once. */
    public abstract void release();

    /** Whether the point (view coordinates) lies on the picture. */
    boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }

    /** The four corners of the picture on the view: top left, top right, bottom right, bottom left. */
    float[] corners() {
        float[] points = {0, 0, getWidth(), 0, getWidth(), getHeight(), 0, getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    /** The centre of the picture on the view. */
    float[] center() {
        float[] point = {getWidth() / 2f, getHeight() / 2f};
        matrix.mapPoints(point);
        return point;
    }

    /** The area the picture covers on the view. */
    RectF bounds() {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(rect);
        return rect;
    }
}
