/*
 * Draws one drawable cropped to fill a rectangle whose left, top, width and height move between
 * set ranges as setAnimationProgress runs from start to end. The range setters store a start and a
 * delta. setAnimationProgress interpolates them and invalidates. onDraw scales the drawable to
 * cover that rectangle, centres the overflowing axis and clips to it. It reads the cached
 * intrinsic size and the last interpolated rectangle, and draws nothing until a drawable is set.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.media.zatashima.studio.utils.ViewUtils;

public class ZoomInView extends View {
    /**
     * Each animated edge is stored as a start value and the signed distance to its end value.
     */
    private int startHeight;

    private int deltaHeight;
    private int startWidth;
    private int deltaWidth;

    private int startLeft;
    private int deltaLeft;
    private int startTop;
    private int deltaTop;

    /**
     * Current rectangle produced by setAnimationProgress and read by onDraw.
     */
    private int height;
    private int width;

    private int left;
    private int top;

    private int intrinsicWidth;
    private int intrinsicHeight;

    /**
     * Reset and reused on each draw.
     */
    private final Matrix transformMatrix = new Matrix();
    private Drawable imageDrawable = null;

    public ZoomInView(Context con, AttributeSet attrs) {
        super(con, attrs);
    }

    public void setHeightRange(int from, int to) {
        startHeight = from;
        deltaHeight = to - from;
    }

    public void setWidthRange(int from, int to) {
        startWidth = from;
        deltaWidth = to - from;
    }

    public void setLeftRange(int from, int to) {
        startLeft = from;
        deltaLeft = to - from;
    }

    public void setTopRange(int from, int to) {
        startTop = from;
        deltaTop = to - from;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (imageDrawable == null) return;
        // The save count lets finally undo the clip and matrix even when drawing throws.
        final int restoreCount = canvas.save();
        try {
            final int intrinsicWidth = this.intrinsicWidth;
            final int width = this.width;
            final int intrinsicHeight = this.intrinsicHeight;
            final int height = this.height;
            float sy;
            float tx = 0;
            float ty = 0;
            // Scale to fill the animated bounds, centering the overflowing axis
            if (intrinsicWidth * height > width * intrinsicHeight) {
                // Example: a 200x100 image in a 100x100 rectangle is wider, so scale is 100 / 100
                // = 1 and tx = (100 - 200) / 2 = -50, hiding 50 px on each side.
                final float sx = (float) height / intrinsicHeight;
                sy = sx;
                tx = (width - intrinsicWidth * sx) * 0.5f;
            } else {
                sy = (float) width / intrinsicWidth;
                ty = (height - intrinsicHeight * sy) * 0.5f;
            }

            transformMatrix.reset();
            transformMatrix.setScale(sy, sy);
            // The centring offset is added to the rectangle's position and rounded to whole
            // pixels.
            transformMatrix.postTranslate(Math.round(tx + left), Math.round(ty + top));
            // Clipping to the animated rectangle hides the part of the scaled image that overflows
            // it.
            canvas.clipRect(left, top, left + width, top + height);
            canvas.concat(transformMatrix);
            imageDrawable.draw(canvas);
        } catch (Exception e) {
            ViewUtils.logException(e);
        } finally {
            canvas.restoreToCount(restoreCount);
        }
    }

    @Keep
    public void setAnimationProgress(float animationProgress) {
        // Example: a left range of 10 to 30 at progress 0.5 gives 10 + 20 * 0.5 = 20; the casts
        // truncate toward zero.
        left = (int) (startLeft + deltaLeft * animationProgress);
        top = (int) (startTop + deltaTop * animationProgress);
        width = (int) (startWidth + deltaWidth * animationProgress);
        height = (int) (startHeight + deltaHeight * animationProgress);
        invalidate();
    }

    public void setImageDrawable(Drawable drawable){
        // The lock is the class object, shared by every instance; onDraw reads these fields
        // without taking it.
        synchronized (ZoomInView.class) {
            imageDrawable = drawable;
            if (imageDrawable != null) {
                intrinsicWidth = imageDrawable.getIntrinsicWidth();
                intrinsicHeight = imageDrawable.getIntrinsicHeight();
                // Bounds at the origin let onDraw's matrix alone place and scale the drawable.
                imageDrawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
            } else {
                intrinsicWidth = 0;
                intrinsicHeight = 0;
            }
        }
    }
}
