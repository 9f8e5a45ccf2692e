package com.media.zatashima.studio.video.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * One handle of a RangeSeekBarView: its index (0 left, 1 right), its pixel position and value,
 * the x of the touch that last moved it, and the picture it is drawn with.
 */
class RangeThumb {

    private final int index;
    private final Bitmap bitmap;
    private float position;
    private float value;
    private float touchX;
    private float touchY;

    private RangeThumb(int index, Bitmap bitmap) {
        this.index = index;
        this.bitmap = bitmap;
    }

    /** The left and right handle, drawn as white rounded bars (the bar's paints tint them). */
    static List<RangeThumb> createThumbs(Resources resources) {
        float density = resources.getDisplayMetrics().density;
        int width = Math.max(1, Math.round(16 * density));
        int height = Math.max(1, Math.round(56 * density));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawRoundRect(new RectF(0, 0, width, height), 4 * density, 4 * density, paint);
        List<RangeThumb> thumbs = new ArrayList<>();
        thumbs.add(new RangeThumb(0, bitmap));
        thumbs.add(new RangeThumb(1, bitmap));
        return thumbs;
    }

    int getIndex() {
        return index;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    float getPosition() {
        return position;
    }

    void setPosition(float position) {
        this.position = position;
    }

    float getValue() {
        return value;
    }

    void setValue(float value) {
        this.value = value;
    }

    /** The x of the touch that last moved the thumb; a drag moves it by the distance from there. */
    float getTouchOffset() {
        return touchX;
    }

    void setTouchX(float touchX) {
        this.touchX = touchX;
    }

    void setTouchY(float touchY) {
        this.touchY = touchY;
    }
}
