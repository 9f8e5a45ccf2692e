/*
 * Draws a trim range bar and handles dragging its two thumbs. onDraw shades the area outside the
 * thumbs, then draws the track lines, the progress marker and the thumb bitmaps. onTouchEvent
 * picks a thumb on ACTION_DOWN, moves it on each ACTION_MOVE within limits from minBound, the
 * other thumb, maxPosition and currentTime, and reports on release. Each thumb holds a position
 * and a value: setThumbPosition copies position to value and notifies listeners, while
 * setThumbValue copies value to position silently. refreshRange stores the current width as
 * thumbGap, and a drag outward past that width pulls the other thumb along.
 */
package com.media.zatashima.studio.video.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.ViewUtils;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.video.trim.OnRangeChangeListener;

import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Two-thumb range selector. Thumb 0 is the left edge and thumb 1 the right, and positions are
 * pixels between minBound and maxPosition. Most methods do nothing unless there are two thumbs.
 *
 * <p>Listeners hear, for a drag: onTouchStart, onLeftChanged or onRightChanged for each move
 * (also for a thumb the drag pulls along), then onRangeSeeked and onTouchEnd. refreshRange reports
 * both thumbs through onRangeSeeked.
 */
public class RangeSeekBarView extends View {

    /**
     * Strokes the two lines between the thumbs, barThickness wide with round caps.
     */
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shades the part of the bar left of the left thumb and right of the right thumb;
     * setShadowColor can replace its colour.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = ViewUtils.createPaint();
    /**
     * Used for the thumb under the finger; its SRC_ATOP color filter tints the bitmap's opaque
     * pixels with the active colour.
     */
    private final Paint selectedThumbPaint = ViewUtils.createPaint();
    /**
     * Draws the progress marker; drawThumbs switches its colour and width between two strokes on
     * every frame.
     */
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF segmentRect = new RectF();
    private final RectF thumbRect = new RectF();

    private int primaryColor;
    private int highlightColor;
    /**
     * Height of the area between the two barThickness bands, set in onSizeChanged and
     * setHasScrollBar; 0 until the first size change.
     */
    private int trackHeight;
    private int barThickness;
    private int lineWidth;
    /**
     * Leftmost position of the left thumb; onMeasure resets it to 0.
     */
    private float minBound;
    /**
     * Rightmost position of the right thumb: the screen width less the side padding at both ends.
     */
    private int maxPosition;
    private float thumbWidth;
    /**
     * Width of the range at the last refreshRange call, and 0 before it; pushThumb keeps an
     * outward drag from making the range wider than this.
     */
    private float thumbGap;
    private List<RangeThumb> thumbs;
    private List<OnRangeChangeListener> listeners;
    /**
     * Index of the thumb being dragged; reset to 0, not -1, after each gesture or a missed
     * ACTION_DOWN, so setCurrentTime then reports thumb 0.
     */
    private int activeThumb = 0;
    private boolean showHighlight = true;
    /**
     * Fraction of the marker span at which the marker sits, 0 at the left thumb and 1 at the
     * right.
     */
    private float currentProgress;
    /**
     * Side padding less thumb padding; shifts where the right thumb and its shade are drawn.
     */
    private int thumbOffset;
    private int viewWidth;
    /**
     * One dp by which the marker's span reaches into each thumb.
     */
    private int edgeGap;
    /**
     * Right-thumb limit in pixels, set to the content length by initDuration and replaceable
     * through setCurrentTime.
     */
    private long currentTime;
    /** Whether a scroll bar runs under the bar, whose height the bar leaves free. */
    private boolean hasScrollBar = false;
    /**
     * Thumb drawn with selectedThumbPaint, or -1 when none is pressed.
     */
    private int pressedThumb = -1;

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Moves the thumb to its stored value without notifying anyone; needs two thumbs and ignores
     * an index past the end.
     */
    private void syncThumbPosition(int index) {
        if (thumbs == null || thumbs.size() < 2 || index >= thumbs.size()) return;

        RangeThumb thumb = thumbs.get(index);
        thumb.setPosition(thumb.getValue());
    }

    /**
     * Stores the thumb's position as its value and reports it through onLeftChanged for index 0 or
     * onRightChanged otherwise.
     */
    private void syncThumbValue(int index) {
        if (thumbs == null || thumbs.size() < 2 || index >= thumbs.size()) return;

        RangeThumb thumb = thumbs.get(index);
        thumb.setValue(thumb.getPosition());
        notifyRangeChanged(this, index, thumb.getValue());
    }

    /**
     * Pulls the other thumb when an outward move would widen the range past thumbGap, leaving the
     * width equal to thumbGap. For the left thumb moving left, activeThumb is the left thumb; for
     * the right thumb moving right the caller swaps the arguments, so activeThumb is still the
     * left one and neighborThumb the right. Example: thumbGap 300, left at 100, right at 400,
     * delta -20: 400 - 80 = 320 > 300, so the right thumb goes to 380.
     */
    private void pushThumb(RangeThumb activeThumb, RangeThumb neighborThumb, float delta,
            boolean pushLeft) {
        if (pushLeft && delta < 0) {
            if (neighborThumb.getPosition() - (activeThumb.getPosition() + delta)
                    > thumbGap) {
                neighborThumb.setPosition(activeThumb.getPosition() + delta + thumbGap);
                // Index 1 is fixed because in this branch neighborThumb is always the right thumb;
                // setThumbPosition also reports its new value to listeners.
                setThumbPosition(1, neighborThumb.getPosition());
            }
        } else if (!pushLeft && delta > 0) {
            if (neighborThumb.getPosition() + delta - activeThumb.getPosition()
                    > thumbGap) {
                activeThumb.setPosition(neighborThumb.getPosition() + delta - thumbGap);
                // In this branch activeThumb is the left thumb, so the pulled position goes to
                // index 0.
                setThumbPosition(0, activeThumb.getPosition());
            }
        }
    }

    private void drawOutsideRanges(Canvas canvas) {
        try {
            if (thumbs != null && thumbs.size() == 2) {
                // The view height less any scroll bar space, since trackHeight excludes both bands
                // and the scroll bar.
                int bottomY = getPaddingTop() + trackHeight + 2 * barThickness;
                for (RangeThumb thumb : thumbs) {
                    segmentRect.setEmpty();
                    if (thumb.getIndex() == 0) {
                        // The left shade runs from the view's left edge to the middle of the left
                        // thumb.
                        segmentRect.set(0, getPaddingTop(),
                                thumb.getPosition() + thumbWidth / 2f, bottomY);
                    } else {
                        // The right shade starts at the right thumb's position shifted by
                        // thumbOffset and runs to the view's width.
                        segmentRect.set(thumb.getPosition() + thumbOffset, getPaddingTop(),
                                viewWidth, bottomY);
                    }
                    canvas.drawRect(segmentRect, shadowPaint);
                }
            }
        } catch (Exception e) {
            // The exception is logged, not thrown, so onDraw goes on to draw the track lines and
            // thumbs.
            ViewUtils.logException(e);
        }
    }

    private void drawThumbs(Canvas canvas) {
        if (thumbs == null || thumbs.size() != 2) return;

        if (showHighlight) {
            // Progress marker between the two thumbs
            selectionPaint.setColor(primaryColor);
            selectionPaint.setStrokeWidth(lineWidth);
            float y = getPaddingTop() + barThickness + lineWidth / 2f;
            float yBottom = getPaddingTop() + trackHeight + 2 * barThickness - lineWidth;
            // x1 lies edgeGap inside the left thumb's right edge; x2 is the distance from x1 to
            // edgeGap past the right thumb's drawn left edge, so progress 0 to 1 sweeps that span.
            // Example: left at 100, right at 500, no padding, thumbWidth 48, thumbOffset 10,
            // edgeGap 3: x1 = 145, the right thumb's left edge is 486, x2 = 344, and progress 0.5
            // puts the marker at 317.
            float x1 = thumbs.get(0).getPosition() + getPaddingLeft() + thumbWidth - edgeGap;
            float x2 = thumbs.get(1).getPosition() - getPaddingRight() + thumbOffset
                    - thumbWidth / 2f + edgeGap - x1;
            float position = x1 + Math.abs(x2) * currentProgress;
            // The wide primary-colour stroke goes first and the highlight stroke, 2 px narrower,
            // over it, leaving a 1 px primary edge on each side.
            canvas.drawLine(position, y, position, yBottom, selectionPaint);
            selectionPaint.setColor(highlightColor);
            selectionPaint.setStrokeWidth(lineWidth - 2);
            canvas.drawLine(position, y, position, yBottom, selectionPaint);
        }

        for (RangeThumb thumb : thumbs) {
            thumbRect.setEmpty();
            if (thumb.getIndex() == 0) {
                // The left thumb's bitmap starts at its position; the right thumb's is centred on
                // its position plus thumbOffset.
                float thumbLeft = thumb.getPosition() + getPaddingLeft();
                float thumbTop = getPaddingTop();
                float thumbRight = thumbLeft + thumbWidth;
                // The rectangle is the whole view height, starting below the top padding.
                float thumbBottom = thumbTop + getHeight();
                thumbRect.set(thumbLeft, thumbTop, thumbRight, thumbBottom);
                canvas.drawBitmap(thumb.getBitmap(), null, thumbRect,
                        pressedThumb == 0 ? selectedThumbPaint : thumbPaint);
            } else {
                float thumbLeft = thumb.getPosition() - getPaddingRight() + thumbOffset
                        - thumbWidth / 2f;
                float thumbTop = getPaddingTop();
                float thumpRight = thumbLeft + thumbWidth;
                float thumbBottom = thumbTop + getHeight();
                thumbRect.set(thumbLeft, thumbTop, thumpRight, thumbBottom);
                canvas.drawBitmap(thumb.getBitmap(), null, thumbRect,
                        pressedThumb == 1 ? selectedThumbPaint : thumbPaint);
            }
        }
    }

    private void drawTrackLines(Canvas canvas) {
        // Lines run from the middle of the left thumb to the right thumb's position plus
        // thumbOffset, less the left padding.
        float x1 = getThumbs().get(0).getPosition() + thumbWidth / 2f;
        float x2 = getThumbs().get(1).getPosition() - getPaddingLeft() + thumbOffset;
        // Each line is centred in its band: the top one half a band below the top padding, the
        // bottom one in the middle of the band under the track.
        float y = getPaddingTop() + barThickness / 2f;
        canvas.drawLine(x1, y, x2, y, trackPaint);
        float y2 = getPaddingTop() + trackHeight + 3 * barThickness / 2f;
        canvas.drawLine(x1, y2, x2, y2, trackPaint);
    }

    private List<RangeThumb> getThumbs() {
        return thumbs;
    }

    /**
     * Each thumb's hit zone is its own width plus thumbWidth on either side, three thumb widths in
     * all. The loop does not stop at a hit, so where both zones contain x the right thumb wins.
     * Returns -1 on a miss or without exactly two thumbs.
     */
    private int thumbIndexAt(float x) {
        int index = -1;
        try {
            if (thumbs != null && thumbs.size() == 2) {
                for (int i = 0; i < thumbs.size(); i++) {
                    float right = thumbs.get(i).getPosition() + thumbWidth;
                    float left = thumbs.get(i).getPosition();
                    if (x >= left - thumbWidth && x <= right + thumbWidth) {
                        index = thumbs.get(i).getIndex();
                    }
                }
            }
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
        return index;
    }

    private void initView() {
        ViewUtils.setupCustomView(this);

        Resources res = getContext().getResources();
        int sidePadding = res.getDimensionPixelSize(R.dimen.trim_side_padding);
        // The bar's extent follows the screen width, not the view's measured width.
        maxPosition = ScreenUtils.getScreenWidth(getContext()) - sidePadding * 2;
        edgeGap = ScreenUtils.dpToPx(getContext(), 1.0F);
        thumbOffset = sidePadding - res.getDimensionPixelSize(R.dimen.trim_thumb_padding);
        thumbs = RangeThumb.createThumbs(getResources());
        thumbWidth = ScreenUtils.dpToPx(getContext(), 16.0F);

        barThickness = ScreenUtils.dpToPx(getContext(), 2.0F);

        setFocusable(true);
        setFocusableInTouchMode(true);

        trackPaint.setColor(ViewUtils.getThemeColor(getContext(), R.color.colorAccent));
        trackPaint.setStrokeWidth(barThickness);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        lineWidth = ScreenUtils.dpToPx(getContext(), 4.0F);
        highlightColor =  ViewUtils.getThemeColor(getContext(), R.color.white);
        primaryColor = ViewUtils.getThemeColor(getContext(), R.color.colorPrimary);
        selectionPaint.setColor(primaryColor);
        selectionPaint.setStrokeWidth(lineWidth);
        selectionPaint.setStyle(Paint.Style.FILL);
        selectionPaint.setStrokeCap(Paint.Cap.ROUND);

        shadowPaint.setColor(ViewUtils.getThemeColor(getContext(), R.color.trim_shadow));

        selectedThumbPaint.setColor(ViewUtils.getThemeColor(getContext(), R.color.colorAccent));
        selectedThumbPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        selectedThumbPaint.setColorFilter(new PorterDuffColorFilter(
                ViewUtils.getThemeColor(getContext(),
                        R.color.active_color), PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Same callback as notifyRangeUpdated, but a listener's exception is caught and logged, and
     * the listeners after it are then skipped.
     */
    private void notifyPositionChanged(RangeSeekBarView throttledSeekBarView, int thumbIndex,
            float value) {
        try {
            if (listeners == null) {
                return;
            }
            for (OnRangeChangeListener rangeListener : listeners) {
                rangeListener.onRangeSeeked(throttledSeekBarView,
                        thumbIndex, value);
            }
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
    }

    /**
     * Routes index 0 to onLeftChanged and any other index to onRightChanged.
     */
    private void notifyRangeChanged(RangeSeekBarView seekBarView, int thumbIndex, float value) {
        if (listeners == null) {
            return;
        }
        for (OnRangeChangeListener rangeListener : listeners) {
            if (thumbIndex == 0) {
                rangeListener.onLeftChanged(seekBarView, thumbIndex, value);
            } else {
                rangeListener.onRightChanged(seekBarView, thumbIndex, value);
            }
        }
    }

    private void notifyStartTracking(RangeSeekBarView rangeSeekBarView, int activeThumbIndex,
            float touchDownValue) {
        if (listeners == null) {
            return;
        }
        for (OnRangeChangeListener listener : listeners) {
            listener.onTouchStart(rangeSeekBarView, activeThumbIndex, touchDownValue);
        }
    }

    private void notifyRangeUpdated(RangeSeekBarView rangeSeekBarView, int thumbIndex, float value) {
        if (listeners == null) {
            return;
        }
        for (OnRangeChangeListener listener : listeners) {
            listener.onRangeSeeked(rangeSeekBarView, thumbIndex, value);
        }
    }

    private void notifyStopTracking(RangeSeekBarView rangeSeekBarView, int activeThumbIndex,
            float touchUpValue) {
        if (listeners == null) {
            return;
        }
        for (OnRangeChangeListener listener : listeners) {
            listener.onTouchEnd(rangeSeekBarView, activeThumbIndex, touchUpValue);
        }
    }

    /**
     * Moves a thumb, copies the position into its value, notifies onLeftChanged or onRightChanged
     * and schedules a redraw; used for the dragged thumb and for one pulled by pushThumb.
     */
    private void setThumbPosition(int index, float position) {
        if (thumbs == null || thumbs.size() < 2) return;

        thumbs.get(index).setPosition(position);
        syncThumbValue(index);
        invalidate();
    }

    /**
     * The list is created on first use; the same listener added twice is called twice.
     */
    public void addOnRangeChangeListener(OnRangeChangeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Returns 0 without two thumbs; an index outside the list also gives 0, since its exception is
     * caught and logged.
     */
    public float getThumbValue(int index) {
        try {
            return (thumbs == null || thumbs.size() < 2) ? 0f : thumbs.get(index).getValue();
        } catch (Exception e) {
            ViewUtils.logException(e);
            return 0f;
        }
    }

    /**
     * Call after placing the thumbs: the current distance becomes thumbGap, the widest range a
     * drag keeps, and both values are reported through onRangeSeeked, left first.
     */
    public void refreshRange() {
        try {
            if (thumbs != null && thumbs.size() >= 2) {
                thumbGap = thumbs.get(1).getPosition() - thumbs.get(0).getPosition();
                notifyRangeUpdated(this, 0, thumbs.get(0).getValue());
                notifyRangeUpdated(this, 1, thumbs.get(1).getValue());
            }
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
    }

    /**
     * Shades come first, then the track lines, then the marker and thumbs, so the thumbs are drawn
     * over everything else.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawOutsideRanges(canvas);
        drawTrackLines(canvas);
        drawThumbs(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Minimum width fits the padding and one thumb; minimum height fits the track and both
        // bands, using the trackHeight from the last size change, which is 0 before one.
        final int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth()
                + (int) thumbWidth;
        final int w = View.resolveSizeAndState(minw, widthMeasureSpec, 1);
        final int minh = barThickness * 2 + trackHeight + getPaddingBottom() + getPaddingTop();
        final int h = View.resolveSizeAndState(minh, heightMeasureSpec, 1);
        setMeasuredDimension(w, h);

        minBound = 0;
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        // trackHeight is what remains after a barThickness band at top and bottom and any scroll
        // bar. Example: 60 px high, barThickness 5, no scroll bar: trackHeight 50.
        trackHeight = yNew - 2 * barThickness;
        if (hasScrollBar) {
            trackHeight -= scrollBarSize();
        }
        viewWidth = xNew;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes the event even when disabled, so it does not pass on to the
        // parent.
        if (!isEnabled()) return true;

        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            activeThumb = thumbIndexAt(x);

            // Returning false on a miss means the rest of this gesture is not delivered to this
            // view.
            if (activeThumb == -1 || activeThumb > 1) {
                activeThumb = 0;
                return false;
            }
            if (thumbs == null || thumbs.size() < 2) {
                return false;
            }
            pressedThumb = activeThumb;
            RangeThumb thumb = thumbs.get(activeThumb);
            // Stores the touch point on the thumb before reporting onTouchStart with its current
            // value.
            thumb.setTouchX(x);
            thumb.setTouchY(y);
            notifyStartTracking(this, activeThumb, thumb.getValue());
            invalidate();
            return true;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
            if (activeThumb == -1) {
                activeThumb = 0;
                return false;
            }
            if (thumbs == null || thumbs.size() < 2) {
                activeThumb = 0;
                return false;
            }
            RangeThumb thumb1 = thumbs.get(activeThumb);
            // Release reports onRangeSeeked and then onTouchEnd with the same value, and clears
            // the pressed tint.
            notifyRangeUpdated(this, activeThumb, thumb1.getValue());
            notifyStopTracking(this, activeThumb, thumb1.getValue());
            pressedThumb = -1;
            activeThumb = 0;
            invalidate();
            return true;

        case MotionEvent.ACTION_MOVE:
            if (thumbs == null || thumbs.size() < 2 || activeThumb < 0) {
                return false;
            }
            // This local activeThumb is the RangeThumb and shadows the index field, which is
            // reached as this.activeThumb.
            RangeThumb activeThumb = thumbs.get(this.activeThumb);
            RangeThumb neighborThumb = thumbs.get(this.activeThumb == 0 ? 1 : 0);
            // pX is the finger's x less the thumb's touch offset, and it is added to the position
            // as the move's delta; pos is where that delta would put the thumb.
            float pX = x - activeThumb.getTouchOffset();
            float pos = activeThumb.getPosition() + pX;

            if (this.activeThumb == 0) {
                // Left thumb: it stops one thumbWidth left of the right thumb, then at minBound;
                // only a move that hits neither limit calls pushThumb and updates the stored touch
                // point.
                if (pos + thumbWidth >= neighborThumb.getPosition()) {
                    activeThumb.setPosition(neighborThumb.getPosition() - thumbWidth);
                } else if (pos <= minBound) {
                    activeThumb.setPosition(minBound);
                } else {
                    pushThumb(activeThumb, neighborThumb, pX, true);
                    activeThumb.setPosition(activeThumb.getPosition() + pX);
                    activeThumb.setTouchX(x);
                    activeThumb.setTouchY(y);
                }
            } else {
                // Right thumb: limits are checked in order, one thumbWidth right of the left
                // thumb, then maxPosition, then currentTime; only a move that hits none pulls the
                // left thumb and updates the stored touch point.
                if (pos <= neighborThumb.getPosition() + thumbWidth) {
                    activeThumb.setPosition(neighborThumb.getPosition() + thumbWidth);
                } else if (pos >= maxPosition) {
                    activeThumb.setPosition(maxPosition);
                } else if (pos >= currentTime) {
                    activeThumb.setPosition(currentTime);
                } else {
                    pushThumb(neighborThumb, activeThumb, pX, false);
                    activeThumb.setPosition(activeThumb.getPosition() + pX);
                    activeThumb.setTouchX(x);
                    activeThumb.setTouchY(y);
                }
            }
            // Whichever branch ran, this copies the new position into the value and reports it.
            setThumbPosition(this.activeThumb, activeThumb.getPosition());
            invalidate();

            return true;
        }
        return false;
    }

    /**
     * With refreshDraw false the change shows on the next redraw.
     */
    public void setHighlightEnabled(boolean enabled, boolean refreshDraw) {
        showHighlight = enabled;
        if (refreshDraw) {
            invalidate();
        }
    }

    /**
     * progress is the fraction of the marker span traced in drawThumbs, 0 at the left thumb and 1
     * at the right.
     */
    public void setCurrentProgress(float progress) {
        currentProgress = progress;
        invalidate();
    }

    /**
     * No invalidate here, so the colour shows from the next redraw.
     */
    public void setShadowColor(int color) {
        shadowPaint.setColor(color);
    }


    /**
     * Besides storing the right-thumb limit, reports the active thumb's value through
     * onRangeSeeked; outside a drag that is thumb 0.
     */
    public void setCurrentTime(long currentTime) {
        try {
            this.currentTime = currentTime;
            notifyPositionChanged(this, activeThumb, getThumbValue(activeThumb));
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
    }

    /**
     * Moves the thumb to the given value without notifying listeners, unlike setThumbPosition.
     */
    public void setThumbValue(int index, float value) {
        try {
            if (thumbs == null || thumbs.size() < 2) return;

            thumbs.get(index).setValue(value);
            syncThumbPosition(index);
            invalidate();
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
    }

    /**
     * duration is the length of the whole content (ms) and contentLength its length in pixels;
     * the right thumb goes no further than the content or the bar, whichever ends first.
     */
    public void initDuration(long duration, long contentLength) {
        // currentTime takes the content's pixel length and so becomes the right thumb's limit
        // while dragging; duration only feeds the content description.
        currentTime = contentLength;
        setContentDescription(TimeFormatter.formatDuration(duration));
    }

    /** The selected times in ms, read out for accessibility as "start – end". */
    public void setStartEndTime(long start, long end) {
        setContentDescription(TimeFormatter.formatDuration(start) + " – " + TimeFormatter.formatDuration(end));
    }

    /** With a scroll bar under the strip, the bar leaves the scroll bar's height free at its bottom. */
    public void setHasScrollBar(boolean hasScrollBar) {
        // Recomputes trackHeight as onSizeChanged does; before the first layout getHeight() is 0,
        // and onSizeChanged sets it again once the size arrives.
        this.hasScrollBar = hasScrollBar;
        trackHeight = getHeight() - 2 * barThickness - (hasScrollBar ? scrollBarSize() : 0);
        invalidate();
    }

    /**
     * Read from resources on each call.
     */
    private int scrollBarSize() {
        return getResources().getDimensionPixelSize(R.dimen.frames_video_scrollbar_size);
    }
}
