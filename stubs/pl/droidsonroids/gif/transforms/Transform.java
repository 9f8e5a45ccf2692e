// Replacement for android-gif-drawable (its JNI library can't load here): draws a GifDrawable's frame.
package pl.droidsonroids.gif.transforms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Set on a GifDrawable, it draws each frame in the drawable's place.
 */
public interface Transform {

    /** The drawable's bounds, when set and whenever they change. */
    void onBoundsChange(Rect bounds);

    /** Draws the current frame, in {@code buffer}, on the canvas. */
    void onDraw(Canvas canvas, Paint paint, Bitmap buffer);
}
