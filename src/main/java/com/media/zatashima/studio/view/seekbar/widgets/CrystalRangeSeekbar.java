/*
 * Draws a two-thumb range bar and keeps the chosen range as two whole numbers, selectedMin and
 * selectedMax, inside float bounds. The chained setters only store numbers, while apply rounds and
 * orders them into the selection, and drags change it through moveThumb. valueToX and xToValue map
 * between values and pixels over the same inset bar, so drawing and touch agree on where each
 * value lies. pressedThumb is shared by touch handling and onDraw: it picks which thumb a drag
 * moves and which one is drawn enlarged.
 */
package com.media.zatashima.studio.view.seekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * A bar with two thumbs that select a range of whole values between a minimum and a maximum.
 * It is set up with the chain setMinValue(..).setMaxValue(..).setMinStartValue(..)
 * .setMaxStartValue(..).apply(): apply places the thumbs and reports the range to the change
 * listener, as a drag does for every step. The final-value listener hears the range when a drag
 * ends.
 */
public class CrystalRangeSeekbar extends View {

    /**
     * Called with the two selected values, boxed as Integer, on each change made by apply or by a
     * drag step.
     */
    public interface OnRangeSeekbarChangeListener {
        void valueChanged(Number minValue, Number maxValue);
    }

    /**
     * Called once per touch that ends, with the range as it stands after the last position is
     * applied.
     */
    public interface OnRangeSeekbarFinalValueListener {
        void finalValue(Number minValue, Number maxValue);
    }

    /**
     * Values of pressedThumb; THUMB_NONE means no touch is in progress.
     */
    private static final int THUMB_NONE = -1;
    private static final int THUMB_MIN = 0;
    private static final int THUMB_MAX = 1;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float pressedThumbRadius;

    /**
     * The start values take effect only in apply, but the bounds are read by valueToX and xToValue
     * at once, even before apply.
     */
    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float maxStartValue = 100f;
    /**
     * apply and drags keep round(minValue) <= selectedMin <= selectedMax <= round(maxValue) for
     * the bounds in force when they run.
     */
    private int selectedMin = 0;
    private int selectedMax = 100;
    private int pressedThumb = THUMB_NONE;

    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;
        pressedThumbRadius = 10 * density;
        barPaint.setColor(0x66888888);
        barPaint.setStrokeWidth(3 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        int accent = context.getResources().getColor(R.color.colorAccent);
        rangePaint.setColor(accent);
        rangePaint.setStrokeWidth(3 * density);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(accent);
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    /**
     * Places the thumbs at the start values, kept within the bounds and in order, and reports the
     * range to the change listener.
     */
    public void apply() {
        // Equal bounds are allowed; the bar then holds a single value.
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        int low = Math.round(minValue);
        int high = Math.round(maxValue);
        selectedMin = Math.max(low, Math.min(high, Math.round(minStartValue)));
        // selectedMax is clamped from below by selectedMin, so start values given out of order
        // close up instead of crossing: with bounds 0 and 10 and starts 7 and 3, both thumbs land
        // on 7.
        selectedMax = Math.max(selectedMin, Math.min(high, Math.round(maxStartValue)));
        invalidate();
        notifyChanged();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.changeListener = listener;
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        this.finalValueListener = listener;
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.valueChanged(selectedMin, selectedMax);
        }
    }

    /**
     * The bar is inset by the pressed radius on both sides, so an enlarged thumb at either end
     * still fits inside the padding.
     */
    private float barLeft() {
        return getPaddingLeft() + pressedThumbRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - pressedThumbRadius;
    }

    private float valueToX(int value) {
        float span = maxValue - minValue;
        // With zero span every value maps to the left end instead of dividing by zero.
        float fraction = span <= 0 ? 0f : (value - minValue) / span;
        return barLeft() + fraction * (barRight() - barLeft());
    }

    private int xToValue(float x) {
        float width = barRight() - barLeft();
        // A view too narrow, or not yet laid out, maps every touch to the lower bound.
        if (width <= 0) {
            return Math.round(minValue);
        }
        // Touches past either end clamp to the bounds; with bounds 0 to 100 on a 200 px bar, a
        // touch 50 px in gives fraction 0.25 and value 25.
        float fraction = Math.max(0f, Math.min(1f, (x - barLeft()) / width));
        return Math.round(minValue + fraction * (maxValue - minValue));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = (int) (pressedThumbRadius * 2 + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(minHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Vertical centre of the padded content area, shared by the bar and both thumbs.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        canvas.drawLine(barLeft(), cy, barRight(), cy, barPaint);
        canvas.drawLine(minX, cy, maxX, cy, rangePaint);
        // Thumbs are drawn after the range line so they cover its ends.
        canvas.drawCircle(minX, cy, pressedThumb == THUMB_MIN ? pressedThumbRadius : thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, cy, pressedThumb == THUMB_MAX ? pressedThumbRadius : thumbRadius, thumbPaint);
    }

    /** The nearer thumb; where both sit on one value, the one that can move towards x. */
    private int thumbAt(float x) {
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        // Both thumbs at one value sit on the same spot, so distance cannot choose. With bounds 0
        // to 100 and both at 100 the min thumb is taken; both at 50, a touch to the left takes the
        // min thumb and one to the right the max thumb; both at 0, the max thumb is taken.
        if (selectedMin == selectedMax) {
            return selectedMax >= Math.round(maxValue) || x < minX && selectedMin > Math.round(minValue)
                    ? THUMB_MIN : THUMB_MAX;
        }
        return Math.abs(x - minX) <= Math.abs(x - maxX) ? THUMB_MIN : THUMB_MAX;
    }

    private void moveThumb(float x) {
        int value = xToValue(x);
        // Each thumb is stopped at the other, so the thumbs never cross; the listener hears only
        // real value changes, not every pixel of movement.
        if (pressedThumb == THUMB_MIN) {
            value = Math.min(value, selectedMax);
            if (value != selectedMin) {
                selectedMin = value;
                invalidate();
                notifyChanged();
            }
        } else if (pressedThumb == THUMB_MAX) {
            value = Math.max(value, selectedMin);
            if (value != selectedMax) {
                selectedMax = value;
                invalidate();
                notifyChanged();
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
                // thumbAt always returns one of the two thumbs, so every touch moves a thumb and
                // ends with a final-value report.
                pressedThumb = thumbAt(event.getX());
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking the gesture away in the middle of a
                    // drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // The chosen thumb jumps to the touch point at once, before any move event.
                moveThumb(event.getX());
                // Redraws so the pressed thumb is drawn enlarged even when the value did not
                // change.
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            // A cancel is handled like a lift: the thumb goes to the event's position and the
            // final range is reported.
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != THUMB_NONE) {
                    moveThumb(event.getX());
                    pressedThumb = THUMB_NONE;
                    invalidate();
                    if (finalValueListener != null) {
                        finalValueListener.finalValue(selectedMin, selectedMax);
                    }
                }
                return true;
            default:
                // Other actions, such as extra pointers going down or up, get the default View
                // handling.
                return super.onTouchEvent(event);
        }
    }
}
