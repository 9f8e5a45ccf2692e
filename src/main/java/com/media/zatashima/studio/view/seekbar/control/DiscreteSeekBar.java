package com.media.zatashima.studio.view.seekbar.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * A seek bar over whole values from min to max (0 and 100 unless the layout sets dsb_min, dsb_max
 * and dsb_value), dragged by its thumb; while it is dragged the value is drawn above the thumb,
 * or beside it on a bar too low for that. Changes are reported to an OnProgressChangeListener,
 * with fromUser false for values set in code.
 */
public class DiscreteSeekBar extends View {

    /**
     * Told about value changes and about the drag: a drag starts with onStartTrackingTouch and ends
     * with onStopTrackingTouch, or with onTrackingCancelled when the touch is taken away (for
     * example by a scrolling parent) before it is lifted.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);

        void onTrackingCancelled(DiscreteSeekBar seekBar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float thumbRadius;
    private final float pressedThumbRadius;

    private int min = 0;
    private int max = 100;
    private int value = 0;
    private boolean dragging = false;
    private OnProgressChangeListener listener;

    public DiscreteSeekBar(Context context) {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 6 * density;
        pressedThumbRadius = 9 * density;

        int accent = context.getResources().getColor(R.color.colorAccent);
        trackPaint.setColor(0x66888888);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(accent);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(accent);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar, defStyleAttr, 0);
            try {
                min = a.getInteger(R.styleable.DiscreteSeekBar_dsb_min, min);
                max = Math.max(min, a.getInteger(R.styleable.DiscreteSeekBar_dsb_max, max));
                value = clamp(a.getInteger(R.styleable.DiscreteSeekBar_dsb_value, min));
            } finally {
                a.recycle();
            }
        }
        setFocusable(true);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    public int getMin() {
        return min;
    }

    /** Raises max and the value to min where they are below it. */
    public void setMin(int min) {
        this.min = min;
        if (max < min) {
            max = min;
        }
        applyValue(value, false);
        invalidate();
    }

    public int getMax() {
        return max;
    }

    /** Lowers min and the value to max where they are above it. */
    public void setMax(int max) {
        this.max = max;
        if (min > max) {
            min = max;
        }
        applyValue(value, false);
        invalidate();
    }

    public int getProgress() {
        return value;
    }

    /** The value is kept within min and max; the listener hears of a change with fromUser false. */
    public void setProgress(int progress) {
        applyValue(progress, false);
    }

    private int clamp(int v) {
        return Math.max(min, Math.min(max, v));
    }

    private void applyValue(int newValue, boolean fromUser) {
        newValue = clamp(newValue);
        if (newValue != value) {
            value = newValue;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, value, fromUser);
            }
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + pressedThumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - pressedThumbRadius;
    }

    private float valueToX(int v) {
        float fraction = max == min ? 0f : (v - min) / (float) (max - min);
        return trackLeft() + fraction * (trackRight() - trackLeft());
    }

    private int xToValue(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0 || max == min) {
            return min;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return min + Math.round(fraction * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = (int) (pressedThumbRadius * 2 + getPaddingTop() + getPaddingBottom());
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(Math.max(minHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float thumbX = valueToX(value);
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, trackPaint);
        canvas.drawLine(trackLeft(), cy, thumbX, cy, progressPaint);
        float radius = dragging ? pressedThumbRadius : thumbRadius;
        canvas.drawCircle(thumbX, cy, radius, progressPaint);
        if (dragging) {
            String label = String.valueOf(value);
            float above = cy - radius - 2 * density;
            if (above >= textPaint.getTextSize()) {
                // The value label sits above the thumb, inside the view's top edge.
                canvas.drawText(label, thumbX, above, textPaint);
            } else {
                // No room above the thumb inside the view: the label goes beside it, to the right
                // unless that runs past the right padding.
                float half = textPaint.measureText(label) / 2f;
                float offset = radius + 2 * density + half;
                float x = thumbX + offset + half <= getWidth() - getPaddingRight()
                        ? thumbX + offset : thumbX - offset;
                canvas.drawText(label, x, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                applyValue(xToValue(event.getX()), true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    applyValue(xToValue(event.getX()), true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    applyValue(xToValue(event.getX()), true);
                    dragging = false;
                    invalidate();
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    invalidate();
                    if (listener != null) {
                        listener.onTrackingCancelled(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
