package com.media.zatashima.studio.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * One stroke of the drawing layer, in the layer's pixels: a pen line in a colour, or an eraser
 * line that clears what lies under it.
 */
public class DrawingItem {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private float lastX, lastY;

    DrawingItem(float x, float y, int color, float width, boolean eraser) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Math.max(1f, width));
        if (eraser) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setColor(color);
        }
        path.moveTo(x, y);
        // A tap alone leaves a dot: the round cap of a line this short.
        path.lineTo(x + 0.1f, y);
        lastX = x;
        lastY = y;
    }

    /** Continues the line to (x, y), smoothed through the midpoint of the last two points. */
    void lineTo(float x, float y) {
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    void finish() {
        path.lineTo(lastX, lastY);
    }

    void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
