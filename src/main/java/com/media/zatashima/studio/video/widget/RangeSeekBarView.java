package com.media.zatashima.studio.video.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.video.trim.OnRangeChangeListener;

import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Two-thumb range selector laid over a strip of frames (the video trimmer's and the editor's trim
 * bar). Thumb 0 is the left edge and thumb 1 the right one; a thumb's value is its pixel position
 * on the strip, from 0 at the strip's left end, which lies HANDLE_INSET to the right of the view's
 * left padding (the handles are drawn in the insets). The parts of the strip outside the range are
 * shaded.
 *
 * <p>Listeners hear, for a drag: onTouchStart, onLeftChanged or onRightChanged for each move,
 * then onRangeSeeked with the settled value (also for a thumb the drag pulled along) and
 * onTouchEnd. refreshRange reports both thumbs through onRangeSeeked.
 */
public class RangeSeekBarView extends View {

    /** Width of the strip's inset on each side, where the handles are drawn, in dp. */
    private static final float HANDLE_INSET_DP = 24f;
    private static final float THUMB_WIDTH_DP = 16f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float inset;
    private final float thumbWidth;
    private final float barThickness;
    private final float scrollBarSize;

    private final float[] thumbValues = new float[2];
    private final List<OnRangeChangeListener> listeners = new ArrayList<>();

    /** Pixel length of the whole content (0 until initDuration): the right thumb stops there. */
    private long contentLength;
    /**
     * Largest span allowed between the thumbs, taken by refreshRange. Dragging one thumb past it
     * pulls the other one along.
     */
    private float maxGap = Float.MAX_VALUE;
    private int activeThumb = -1;
    /** Whether the drag in progress pulled the other thumb along. */
    private boolean otherMoved;
    private float lastTouchX;
    private boolean hasScrollBar = false;

    public RangeSeekBarView(Context context) {
        this(context, null);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        inset = HANDLE_INSET_DP * density;
        thumbWidth = THUMB_WIDTH_DP * density;
        barThickness = 2 * density;
        scrollBarSize = context.getResources().getDimension(R.dimen.frames_video_scrollbar_size);

        int accent = context.getResources().getColor(R.color.colorAccent);
        trackPaint.setColor(accent);
        trackPaint.setStrokeWidth(barThickness);
        thumbPaint.setColor(accent);
        pressedThumbPaint.setColor(context.getResources().getColor(R.color.active_color));
        shadowPaint.setColor(0x99000000);
        setFocusable(true);
    }

    public void addOnRangeChangeListener(OnRangeChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * duration is the length of the whole content (ms) and contentLength its length in pixels on
     * the strip; the right thumb can go no further than the strip or the content, whichever ends
     * first.
     */
    public void initDuration(long duration, long contentLength) {
        this.contentLength = contentLength;
        setContentDescription(TimeFormatter.formatDuration(duration));
    }

    /** Places a thumb (0 left, 1 right) at a pixel position on the strip, without telling listeners. */
    public void setThumbValue(int index, float value) {
        if (index < 0 || index > 1) {
            return;
        }
        thumbValues[index] = Math.max(0f, value);
        invalidate();
    }

    /**
     * Takes the span between the thumbs as the largest one a drag may select and reports both
     * thumbs through onRangeSeeked.
     */
    public void refreshRange() {
        maxGap = thumbValues[1] - thumbValues[0];
        if (maxGap <= 0) {
            maxGap = Float.MAX_VALUE;
        }
        for (OnRangeChangeListener listener : new ArrayList<>(listeners)) {
            listener.onRangeSeeked(this, 0, thumbValues[0]);
            listener.onRangeSeeked(this, 1, thumbValues[1]);
        }
        invalidate();
    }

    /** The selected times in ms, read out for accessibility as "start – end". */
    public void setStartEndTime(long start, long end) {
        setContentDescription(TimeFormatter.formatDuration(start) + " – " + TimeFormatter.formatDuration(end));
    }

    /** With a scroll bar under the strip, the bar leaves the scroll bar's height free at its bottom. */
    public void setHasScrollBar(boolean hasScrollBar) {
        this.hasScrollBar = hasScrollBar;
        invalidate();
    }

    private float stripLeft() {
        return getPaddingLeft() + inset;
    }

    private float stripWidth() {
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * inset);
    }

    private float maxPosition() {
        float width = stripWidth();
        return contentLength > 0 ? Math.min(width, contentLength) : width;
    }

    private float bottom() {
        return getHeight() - getPaddingBottom() - (hasScrollBar ? scrollBarSize : 0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = (int) (2 * inset) + getPaddingLeft() + getPaddingRight();
        int minHeight = (int) (4 * thumbWidth) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(minWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(minHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getPaddingTop();
        float bottom = bottom();
        float left = stripLeft() + thumbValues[0];
        float right = stripLeft() + thumbValues[1];

        // Shade the strip outside the range.
        canvas.drawRect(getPaddingLeft(), top, left - thumbWidth, bottom, shadowPaint);
        canvas.drawRect(right + thumbWidth, top, getWidth() - getPaddingRight(), bottom, shadowPaint);

        // Lines along the top and bottom of the selection.
        canvas.drawLine(left, top + barThickness / 2f, right, top + barThickness / 2f, trackPaint);
        canvas.drawLine(left, bottom - barThickness / 2f, right, bottom - barThickness / 2f, trackPaint);

        // The left handle sits just left of its value, the right handle just right of it.
        float radius = thumbWidth / 4f;
        rect.set(left - thumbWidth, top, left, bottom);
        canvas.drawRoundRect(rect, radius, radius, activeThumb == 0 ? pressedThumbPaint : thumbPaint);
        rect.set(right, top, right + thumbWidth, bottom);
        canvas.drawRoundRect(rect, radius, radius, activeThumb == 1 ? pressedThumbPaint : thumbPaint);
    }

    /** The thumb whose handle (widened by a thumb width each side) holds x, or -1. */
    private int thumbAt(float x) {
        float left = stripLeft() + thumbValues[0];
        float right = stripLeft() + thumbValues[1];
        boolean onLeft = x >= left - 2 * thumbWidth && x <= left + thumbWidth;
        boolean onRight = x >= right - thumbWidth && x <= right + 2 * thumbWidth;
        if (onLeft && onRight) {
            return Math.abs(x - left) <= Math.abs(x - right) ? 0 : 1;
        }
        return onLeft ? 0 : onRight ? 1 : -1;
    }

    private void notifyMoved(int thumb) {
        for (OnRangeChangeListener listener : new ArrayList<>(listeners)) {
            if (thumb == 0) {
                listener.onLeftChanged(this, 0, thumbValues[0]);
            } else {
                listener.onRightChanged(this, 1, thumbValues[1]);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeThumb = thumbAt(x);
                if (activeThumb == -1) {
                    return false;
                }
                lastTouchX = x;
                otherMoved = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                for (OnRangeChangeListener listener : new ArrayList<>(listeners)) {
                    listener.onTouchStart(this, activeThumb, thumbValues[activeThumb]);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (activeThumb == -1) {
                    return false;
                }
                float delta = x - lastTouchX;
                lastTouchX = x;
                int other = 1 - activeThumb;
                float value = thumbValues[activeThumb] + delta;
                if (activeThumb == 0) {
                    value = Math.max(0f, Math.min(value, thumbValues[1] - thumbWidth));
                } else {
                    value = Math.min(maxPosition(), Math.max(value, thumbValues[0] + thumbWidth));
                }
                thumbValues[activeThumb] = value;
                notifyMoved(activeThumb);
                // Keep the span within maxGap by pulling the other thumb along.
                if (thumbValues[1] - thumbValues[0] > maxGap) {
                    float pulled = activeThumb == 0 ? thumbValues[0] + maxGap : thumbValues[1] - maxGap;
                    thumbValues[other] = Math.max(0f, Math.min(maxPosition(), pulled));
                    otherMoved = true;
                    notifyMoved(other);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeThumb == -1) {
                    return false;
                }
                int thumb = activeThumb;
                activeThumb = -1;
                for (OnRangeChangeListener listener : new ArrayList<>(listeners)) {
                    if (otherMoved) {
                        listener.onRangeSeeked(this, 1 - thumb, thumbValues[1 - thumb]);
                    }
                    listener.onRangeSeeked(this, thumb, thumbValues[thumb]);
                    listener.onTouchEnd(this, thumb, thumbValues[thumb]);
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
