package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour strip to pick from by touch: the hue runs from left to right, and from top to bottom
 * each hue goes from white through the pure colour (at mid height) to black. The picked point is
 * shown by a ring; each pick is reported with its colour and the point, which setPickerPosition
 * takes back to show the same pick again.
 */
public class ColorPickerView extends View {

    public interface OnColorUpdatedListener {
        void onColorUpdated(int color, Point position);
    }

    private static final int[] HUES = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF,
            0xFFFF00FF, 0xFFFF0000};

    private final Paint huePaint = new Paint();
    private final Paint whitePaint = new Paint();
    private final Paint blackPaint = new Paint();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float ringRadius;
    private final Point pointer = new Point(-1, -1);
    private OnColorUpdatedListener listener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        ringRadius = 6 * density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
    }

    public void setOnColorUpdated(OnColorUpdatedListener listener) {
        this.listener = listener;
    }

    /** The colour under the pointer (the centre of the strip until something is picked). */
    public int getCurrentColor() {
        Point p = getPickerPointer();
        return colorAt(p.x, p.y);
    }

    /** The picked point; the centre of the strip until something is picked. */
    public Point getPickerPointer() {
        if (pointer.x < 0 || pointer.y < 0) {
            return new Point(getWidth() / 2, getHeight() / 2);
        }
        return new Point(pointer);
    }

    /** Shows a pick made before (a point from getPickerPointer), without reporting it. */
    public void setPickerPosition(int x, int y) {
        pointer.set(x, y);
        invalidate();
    }

    /** Back to the centre of the strip, without reporting it. */
    public void reset() {
        pointer.set(-1, -1);
        invalidate();
    }

    private int colorAt(int x, int y) {
        int width = Math.max(1, getWidth() - 1);
        int height = Math.max(1, getHeight());
        float hue = 360f * Math.max(0, Math.min(width, x)) / width;
        int pure = Color.HSVToColor(new float[]{hue % 360f, 1f, 1f});
        float t = Math.max(0f, Math.min(1f, y / (float) height));
        if (t < 0.5f) {
            // Towards white above the middle.
            return blend(0xFFFFFFFF, pure, t * 2f);
        }
        // Towards black below it.
        return blend(pure, 0xFF000000, (t - 0.5f) * 2f);
    }

    private static int blend(int from, int to, float f) {
        int r = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f);
        int g = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f);
        int b = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f);
        return Color.rgb(r, g, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        whitePaint.setShader(new LinearGradient(0, 0, 0, h / 2f, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        blackPaint.setShader(new LinearGradient(0, h / 2f, 0, h, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, huePaint);
        canvas.drawRect(0, 0, w, h / 2f, whitePaint);
        canvas.drawRect(0, h / 2f, w, h, blackPaint);

        Point p = getPickerPointer();
        float cx = Math.max(0, Math.min(w, p.x));
        float cy = Math.max(0, Math.min(h, p.y));
        // A ring that stays visible on light and dark colours: dark outside, light inside.
        ringPaint.setColor(0xFF000000);
        canvas.drawCircle(cx, cy, ringRadius, ringPaint);
        ringPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, ringRadius - ringPaint.getStrokeWidth(), ringPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // fall through: the touch point is picked at once
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int x = (int) Math.max(0, Math.min(getWidth() - 1, event.getX()));
                int y = (int) Math.max(0, Math.min(getHeight() - 1, event.getY()));
                pointer.set(x, y);
                invalidate();
                if (listener != null) {
                    listener.onColorUpdated(colorAt(x, y), new Point(pointer));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
