/*
 * A horizontal ruler control that draws one tick per entry of a values array and selects the entry
 * whose tick sits under a fixed center indicator. Selection and scroll are tied by scrollX =
 * itemWidth * index, with itemWidth chosen so 2 * sideItems cells span the padded width. Drags
 * move the scroll directly through overScrollBy. Fast releases and taps away from center run
 * linearScroller, and when it ends the position snaps on decelerateScroller; computeScroll
 * advances whichever scroller is running. Committing sets selectedIndex and reports the entry
 * parsed as a float, with 30 as the fallback, and only that index survives instance-state saving.
 */
package com.media.zatashima.studio.view.ruler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import androidx.core.graphics.ColorUtils;


import java.util.Arrays;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class ManualControlsWheel extends View {

    /**
     * Started fires on every touch down with the committed selection. Changed fires on scroll
     * changes when updates during scrolling are on, and on setSelectedItem. Stopped fires only
     * when finishScrollAndNotify commits a snapped value.
     */
    public interface ProgressChangeListener {
        void onProgressStarted(float progress);

        void onProgressChanged(float progress);

        void onProgressStopped(float progress);
    }

    /**
     * Holds only the selected index. The Parcel constructor reads the int after the superclass
     * state, matching the order in which writeToParcel writes them.
     */
    public static class SelectedItemState extends BaseSavedState {
        public static final Creator<SelectedItemState> CREATOR = new Creator<SelectedItemState>() {
            @Override
            public SelectedItemState createFromParcel(Parcel in) {
                return new SelectedItemState(in);
            }

            @Override
            public SelectedItemState[] newArray(int size) {
                return new SelectedItemState[size];
            }
        };
        private int selectedItem;

        private SelectedItemState(Parcel in) {
            super(in);
            selectedItem = in.readInt();
        }

        public SelectedItemState(Parcelable superState) {
            super(superState);
        }

        @Override
        public String toString() {
            return "ManualControlsWheel.SavedState{" + Integer.toHexString(System.identityHashCode(this)) +
                    " selItem=" + selectedItem + "}";
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(selectedItem);
        }
    }

    private int sideItemsDefault = 1;       /* this is set by xml */
    /**
     * Cells on each side of the center; the padded width is split into 2 * sideItems cells, so
     * this value also sets itemWidth.
     */
    private int sideItems = 8;
    /**
     * Tick pos is drawn long when pos % (linesBetweenDividers + 1) == 0, so the value 1 makes
     * ticks 0, 2, 4 long and the ones between short.
     */
    private int linesBetweenDividers = 1;
    private boolean showOnlyValues = false;

    private EdgeEffect startEdgeEffect;
    private EdgeEffect endEdgeEffect;
    private VelocityTracker velocityTracker;
    /**
     * Updated only once a drag has begun, so the touch slop is measured from the down point.
     */
    private float lastTouchX;
    private boolean isDragging;
    private boolean skipNextComputeScroll;
    /**
     * Committed selection, set by snapping and by setSelectedItem; during a drag it can differ
     * from the live position that getSelectedItem reports.
     */
    private int selectedIndex;
    /**
     * Pixels per cell; stays 0 until values exist and updateItemWidth has run with a width.
     */
    private float itemWidth;
    private boolean visuallyDisabled = false;

    /**
     * Scratch rectangle reused by onDraw and both draw helpers; each reads it right after
     * getClipBounds, so its content depends on the canvas transform and clip at that moment.
     */
    private final Rect clipRect = new Rect();
    /**
     * Cell rectangle in cell-local coordinates; null until updateItemWidth runs with values set,
     * and onDraw uses it only when values is non-null.
     */
    private RectF itemBounds;
    private final Path trianglePath = new Path();
    /**
     * True from touch down through moves, false after up or cancel.
     */
    private boolean scrolling = false;
    private ProgressChangeListener progressListener;
    private boolean updateValueDuringScrolling = true;

    private CharSequence[] values;
    private CharSequence suffix;
    private final Paint trianglePaint;
    private final float triangleStrokeWidth;
    private final int activeColor;
    private final int lineStrokeWidth;
    private final float longLineHeight;
    private final float shortLineHeight;
    private final float lineMargin;
    private final float triangleBaseSize;
    private final float triangleHeight;
    private final Paint linePaint;
    private final int lineColor;
    private final int activeLineColor;
    /**
     * Runs flings and tap scrolls, and its completion triggers the commit; decelerateScroller runs
     * the 800 ms snap that follows.
     */
    private final OverScroller linearScroller;
    private final OverScroller decelerateScroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final int overscrollDistance;

    /**
     * Last scroll x taken from a scroller; Integer.MIN_VALUE means a new animation began and
     * continueScroll should start from the scroller's start x.
     */
    private int flingStartX;

    public ManualControlsWheel(Context context) {
        this(context, null);
    }

    public ManualControlsWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ManualControlsWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read into locals and fields here; the array is recycled only after every read at the end
        // of the constructor.
        final TypedArray styles = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ManualControlsWheel,
                defStyleAttr, 0);

        sideItems = styles.getInt(7, sideItems);
        final boolean showOnlyValues = styles.getBoolean(6, false);
        getResources().getColor(R.color.edit_hint);

        trianglePaint = new Paint();
        triangleStrokeWidth = getResources().getDimension(R.dimen.manual_controls_wheel_triangle_stroke);
        trianglePaint.setStrokeWidth(triangleStrokeWidth);
        activeColor = styles.getColor(8,
                getResources().getColor(R.color.active_color));
        trianglePaint.setColor(activeColor);
        trianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        trianglePaint.setAntiAlias(true);
        trianglePaint.setStrokeCap(Paint.Cap.ROUND);
        trianglePaint.setStrokeJoin(Paint.Join.ROUND);
        lineStrokeWidth = getResources().getDimensionPixelSize(R.dimen.manual_controls_wheel_line_stroke);
        longLineHeight = getResources().getDimensionPixelSize(R.dimen.manual_controls_wheel_long_line_height);
        shortLineHeight = getResources().getDimensionPixelSize(R.dimen.manual_controls_wheel_short_line_height);
        lineMargin = getResources().getDimensionPixelSize(R.dimen.manual_controls_wheel_line_margin);
        triangleBaseSize = getResources().getDimension(R.dimen.manual_controls_wheel_triangle_base_size);
        triangleHeight = getResources().getDimension(R.dimen.manual_controls_wheel_triangle_height);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        lineColor = styles.getColor(2,
                getResources().getColor(R.color.colorPrimary));
        activeLineColor = styles.getColor(2,
                getResources().getColor(R.color.colorPrimary));
        linePaint.setStrokeWidth(lineStrokeWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        final int defaultSideItems = sideItems;
        linearScroller = new OverScroller(context);
        decelerateScroller = new OverScroller(context, new DecelerateInterpolator(2.5f));

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // Flings are capped at one sixth of the platform maximum velocity.
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity() / 6;
        overscrollDistance = configuration.getScaledOverscrollDistance();
        flingStartX = Integer.MIN_VALUE;

        setValues(values);
        // setSideItems records sideItemsDefault, which setShowOnlyValues then halves or keeps, so
        // these two calls must stay in this order.
        setSideItems(defaultSideItems);
        setShowOnlyValues(showOnlyValues);
        styles.recycle();
    }

    /**
     * Maps a touch x to an index by removing the left padding and sideItems + 0.5 cells and adding
     * the scroll. With padding 10, itemWidth 20, sideItems 8 and scrollX 0, x = 190 gives 10 px,
     * which rounds to index 1.
     */
    private int scrollPosToIndex(float scrollPos) {
        return pixelsToIndex((int) (getScrollX() - getPaddingLeft() - itemWidth * (sideItems + 0.5f) + scrollPos));
    }

    /**
     * Requires non-null values. Example: itemWidth 20 and scrollX 47 round to item 2, so the snap
     * moves -7 px to 40 over 800 ms; out-of-range items from overscroll are clamped to the first
     * or last entry.
     */
    private void snapToNearestItem() {
        final int currentScrollPos = getScrollX();
        int targetItem = pixelsToIndex(currentScrollPos);

        if (targetItem < 0) {
            targetItem = 0;
        } else if (targetItem > values.length - 1) {
            targetItem = values.length - 1;
        }
        selectedIndex = targetItem;

        final int goToScroll = (int) (itemWidth * targetItem);
        final int distance = goToScroll - currentScrollPos;

        flingStartX = Integer.MIN_VALUE;
        decelerateScroller.startScroll(currentScrollPos, 0, distance, 0, 800);
        invalidate();
    }

    /**
     * Each cell is the padded width over 2 * sideItems. For a 340 px view with 10 px padding on
     * each side and sideItems 8, that is 320 / 16 = 20. The scroll is then reset so selectedIndex
     * stays under the center.
     */
    private void updateItemWidth(int width) {
        if (values == null) {
            return;
        }
        itemWidth = (float) (width - getPaddingLeft() - getPaddingRight()) / (sideItems * 2);
        itemBounds = new RectF(0f, 0f, Math.round(itemWidth), Math.round(
                longLineHeight * 2 + lineMargin + lineStrokeWidth + getPaddingBottom()));
        scrollToItem(selectedIndex);
    }

    /**
     * The clip bounds are in scrolled coordinates, so their center is the middle of the visible
     * area and the indicator stays fixed on screen while the ticks move. It is a vertical stroke
     * triangleHeight tall with round caps.
     */
    private void drawIndicator(Canvas canvas) {
        canvas.getClipBounds(clipRect);
        float toCenterY = clipRect.bottom - getPaddingBottom() - (triangleHeight / 2) + (triangleBaseSize * 5);

        trianglePath.reset();
        trianglePath.setFillType(Path.FillType.EVEN_ODD);
        trianglePath.moveTo(clipRect.exactCenterX(), toCenterY);
        trianglePath.lineTo(clipRect.exactCenterX(), toCenterY - triangleHeight);
        trianglePath.close();

        trianglePaint.setColor(adjustForDisabled(activeColor));
        trianglePaint.setStrokeWidth(triangleStrokeWidth + 2);
        canvas.drawPath(trianglePath, trianglePaint);
    }

    /**
     * Both tick kinds end at the same upper y, bottom - lineMargin - longLineHeight -
     * paddingBottom. A long tick runs down to bottom - lineMargin - paddingBottom, and a short one
     * stops longLineHeight - shortLineHeight above that, so it is shortLineHeight long. x is the
     * center of the current cell clip.
     */
    private void drawTick(Canvas canvas, int pos, boolean draw, boolean active) {
        if (draw) {
            final float x = clipRect.exactCenterX();
            final float y1;
            final float y2;
            float height = longLineHeight - shortLineHeight;

            if (!showOnlyValues && pos % (linesBetweenDividers + 1) != 0) {
                linePaint.setColor(adjustForDisabled(active ? activeLineColor : lineColor));
                linePaint.setStrokeWidth(lineStrokeWidth);
                y1 = clipRect.bottom - lineMargin - height - getPaddingBottom();
                y2 = clipRect.bottom - lineMargin - shortLineHeight;
            } else {    //--- set long line
                linePaint.setColor(adjustForDisabled(active ? activeLineColor : lineColor));
                linePaint.setStrokeWidth(lineStrokeWidth);
                y1 = clipRect.bottom - lineMargin - getPaddingBottom();
                y2 = clipRect.bottom - lineMargin;
                height = longLineHeight;
            }

            canvas.drawLine(x, y1, x, y2 - height - getPaddingBottom(), linePaint);
        }
    }

    /**
     * Only the end of linearScroller commits. The snap started by the commit runs on
     * decelerateScroller, so its end does not start another snap.
     */
    private void onScrollerFinished(OverScroller scroller) {
        if (scroller == linearScroller) {
            finishScrollAndNotify();
        }
    }

    /**
     * Columns are counted from the left padding in whole item widths, each centered on its tick.
     */
    private int indexAtX(float x) {
        return Math.round((x - getPaddingLeft()) / itemWidth);
    }

    /**
     * Prefers linearScroller and falls back to decelerateScroller, returning when both are idle.
     * Each frame applies the step from the last applied x to the current x and absorbs edge
     * effects when the scroller crosses 0 or the range.
     */
    private void continueScroll() {
        OverScroller scroller = linearScroller;

        if (scroller.isFinished()) {
            scroller = decelerateScroller;
            if (decelerateScroller.isFinished()) {
                return;
            }
        }
        if (scroller.computeScrollOffset()) {
            final int x = scroller.getCurrX();

            if (flingStartX == Integer.MIN_VALUE) {
                flingStartX = scroller.getStartX();
            }

            final int range = getScrollRange();
            final boolean isScrollingLeft = flingStartX >= 0 && x < 0;
            final boolean isScrollingPastEnd = flingStartX <= range && x > range;
            if (isScrollingLeft && startEdgeEffect != null) {
                startEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
            } else if (isScrollingPastEnd && endEdgeEffect != null) {
                endEdgeEffect.onAbsorb((int) scroller.getCurrVelocity());
            }
            // Uses flingStartX rather than getScrollX as the current position, so the applied
            // scroll follows the scroller's own path; onOverScrolled performs the actual move.
            overScrollBy(x - flingStartX, 0, flingStartX, getScrollY(), getScrollRange(), 0, overscrollDistance, 0, false);
            flingStartX = x;

            if (scroller.isFinished()) {
                onScrollerFinished(scroller);
            }
            // Requests the next frame so computeScroll keeps being called while the scroller runs.
            postInvalidate();
        }
    }

    /**
     * Flings within 0..(int) itemWidth * (values.length - 1) and allows overshoot of half the view
     * width. The commit happens when continueScroll sees the fling finish.
     */
    private void fling(int velocity) {
        flingStartX = Integer.MIN_VALUE;

        OverScroller linearScroller = this.linearScroller;
        final int scrollPos = getScrollX();

        // Negated because a finger moving right has positive velocity but must lower scrollX.
        linearScroller.fling(scrollPos, getScrollY(), -velocity, 0, 0, (int) itemWidth * (values.length - 1),
                0, 0, getWidth() / 2, 0);
        invalidate();
    }

    /**
     * Keeps a scroll x between 0 and the position of the last entry.
     */
    private int clampScrollX(int x) {
        if (x < 0) {
            x = 0;
        } else if (x > itemWidth * (values.length - 1)) {
            x = (int) (itemWidth * (values.length - 1));
        }
        return x;
    }

    /*
     * Called when the scrolling should stop and the resulting value should be committed.
     */
    private void finishScrollAndNotify() {
        // Snapping first updates selectedIndex before the listener reads the value.
        snapToNearestItem();
        isDragging = false;
        if (progressListener != null) {
            float intValue = 30f;
            try {
                // A null array, an out-of-range index or non-numeric text all raise an exception
                // here and leave the fallback 30.
                intValue = Float.parseFloat(values[selectedIndex].toString());
            } catch (Exception ignore) {
            }
            progressListener.onProgressStopped(intValue);
        }
    }

    /**
     * Rounds to the nearest cell: 47 / 20 = 2.35 gives 2, and 50 / 20 = 2.5 gives 3.
     */
    private int pixelsToIndex(int pixels) {
        return Math.round(pixels / itemWidth);
    }

    private void settleScroll() {
        snapToNearestItem();
    }

    /**
     * Trims a delta so the target stays in range. With scrollX 40, a 100 px range and delta 80,
     * the target 120 clamps to 100, so 60 is returned.
     */
    private int clampRelativeScroll(int delta) {
        final int offset = getScrollX();
        final int clampedScroll = clampScrollX(offset + delta);
        return clampedScroll - offset;
    }

    /**
     * Alpha 76 of 255 draws disabled colors at about 30% opacity.
     */
    private int adjustForDisabled(int color) {
        return this.visuallyDisabled ? ColorUtils.setAlphaComponent(color, 76) : color;
    }

    private void scrollToItem(int index) {
        scrollTo((int) (itemWidth * index), 0);
    }

    /**
     * Zero for null or empty values; otherwise the scroll x of the last entry.
     */
    private int getScrollRange() {
        if (values == null || values.length == 0) {
            return 0;
        } else {
            return Math.max(0, (int) (itemWidth * (values.length - 1)));
        }
    }

    /**
     * item is an offset in cells from the current position, not an absolute index. Two cells of 20
     * px give a 40 px scroll, clamped to the range, that commits when it ends.
     */
    private void smoothScrollToItem(int item) {
        final int delta = clampRelativeScroll((int) (itemWidth * item));
        flingStartX = Integer.MIN_VALUE;
        linearScroller.startScroll(getScrollX(), 0, delta, 0);
        invalidate();
    }

    /**
     * Arrays are compared by reference, so passing the same array after changing its contents does
     * not relayout or redraw. The suffix is only stored.
     */
    public void setValuesWithSuffix(CharSequence[] values, String suffix) {
        if (this.suffix != suffix) {
            this.suffix = suffix;
        }
        if (this.values != values) {
            this.values = values;
            updateItemWidth(getWidth());
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // A set flag skips exactly one scroll step and is cleared.
        if (skipNextComputeScroll) {
            skipNextComputeScroll = false;
            return;
        }
        continueScroll();
    }

    /**
     * Reads the committed selectedIndex, not the live scroll, and returns 30 when the entry is
     * missing or not a number.
     */
    public float getCurrentProgress() {
        float intValue = 30f;
        try {
            intValue = Float.parseFloat(values[selectedIndex].toString());
        } catch (Exception ignore) {
        }
        return intValue;
    }

    public boolean getIsScrolling() {
        return scrolling;
    }

    /**
     * Derived from the live scroll and not clamped, so during overscroll it can be -1 or
     * values.length.
     */
    public int getSelectedItem() {
        return pixelsToIndex(getScrollX());
    }

    public CharSequence[] getValues() {
        return this.values;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.getClipBounds(clipRect);
        // Captured before save so restoreToCount drops the padding clip before the indicator is
        // drawn.
        int saveCount = canvas.getSaveCount();
        canvas.save();
        canvas.getClipBounds(clipRect);
        // Narrows the clip to the padded content so ticks do not draw over the padding.
        clipRect.set(clipRect.left + getPaddingLeft(), clipRect.top, clipRect.right - getPaddingRight(), clipRect.bottom);
        canvas.clipRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);

        if (values != null) {
            for (int pos = 0; pos < values.length; pos++) {
                int innerSaveCount = canvas.getSaveCount();
                canvas.save();
                // Places cell pos so that item i sits at the content center when scrollX equals
                // itemWidth * i. Example: itemWidth 20, sideItems 8, padding 10 gives item 0 a
                // cell from 160 to 180, centered at 170 in a 340 px view. The place is rounded to
                // whole pixels, so the clip of a fully visible cell equals itemBounds.
                canvas.translate(Math.round(getPaddingLeft() - itemWidth / 2.0f +
                                (sideItems * itemWidth) + (itemWidth * pos)),
                        getHeight() - getPaddingBottom() - itemBounds.height());
                canvas.getClipBounds(clipRect);
                canvas.clipRect(itemBounds);
                canvas.getClipBounds(clipRect);

                // A cell is drawn only when its clip still equals itemBounds, that is when it lies
                // fully inside the padded area; partly visible cells are skipped.
                boolean hidden = clipRect.left != Math.round(itemBounds.left)
                        || clipRect.right != Math.round(itemBounds.right)
                        || clipRect.top != Math.round(itemBounds.top)
                        || clipRect.bottom != Math.round(itemBounds.bottom);
                drawTick(canvas, pos, !hidden, false);

                canvas.restoreToCount(innerSaveCount);
            }
        }
        canvas.restoreToCount(saveCount);

        saveCount = canvas.getSaveCount();
        canvas.save();
        canvas.getClipBounds(clipRect);
        canvas.clipRect(clipRect);
        canvas.restoreToCount(saveCount);

        // Drawn outside the padding clip, using the full clip bounds for its center.
        drawIndicator(canvas);

        clipRect.set(clipRect.left + getPaddingLeft(), clipRect.top, clipRect.right - getPaddingRight(), clipRect.bottom);
        canvas.clipRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Unless the height is exact, it is top padding plus the tick cell height plus bottom padding,
        // capped by AT_MOST. The width is always taken as given.
        if (heightMode != MeasureSpec.EXACTLY) {
            int desired = (int) (getPaddingTop() +
                    Math.round(longLineHeight * 2 + lineMargin + lineStrokeWidth + getPaddingBottom()) +
                    getPaddingBottom());

            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, desired);
            } else {
                height = desired;
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Scroll changes from drags and scrollers both pass through overScrollBy and end up here.
        super.scrollTo(scrollX, scrollY);

        // When a fling hits an edge, springBack brings it back inside 0..range.
        if (!linearScroller.isFinished() && clampedX) {
            linearScroller.springBack(scrollX, scrollY, 0, getScrollRange(), 0, 0);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SelectedItemState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SelectedItemState ss = (SelectedItemState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Restores the position without animation and reports the value to any listener.
        setSelectedItem(ss.selectedItem);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcel = super.onSaveInstanceState();
        SelectedItemState ss = new SelectedItemState(parcel);
        // Saves the committed index, not a partial scroll position.
        ss.selectedItem = selectedIndex;
        return ss;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires for drags, flings and snaps alike. An overscrolled position gives an index outside
        // the array, which reports the fallback 30.
        if (updateValueDuringScrolling && this.progressListener != null) {
            int selIndex = pixelsToIndex(getScrollX());
            float intValue = 30f;
            try {
                intValue = Float.parseFloat(values[selIndex].toString());
            } catch (Exception ignore) {
            }
            progressListener.onProgressChanged(intValue);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cell width depends on the view width, so each resize recomputes it and re-centers the
        // selection.
        updateItemWidth(w);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Disabled views ignore touches without starting a velocity tracker; setVisuallyDisabled
        // alone does not block touches.
        if (!isEnabled()) {
            return false;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrolling = true;
                // A touch stops a running animation. isDragging is cleared only when nothing was
                // running, so a touch that catches an animation keeps the earlier drag state.
                if (!decelerateScroller.isFinished()) {
                    decelerateScroller.forceFinished(true);
                } else if (!linearScroller.isFinished()) {
                    linearScroller.forceFinished(true);
                } else {
                    isDragging = false;
                }

                lastTouchX = ev.getX();
                if (!isDragging) {
                    scrollPosToIndex(ev.getX());
                }
                invalidate();

                if (progressListener != null) {
                    float intValue = 30f;
                    try {
                        intValue = Float.parseFloat(this.values[selectedIndex].toString());
                    } catch (Exception ignore) {
                    }
                    progressListener.onProgressStarted(intValue);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                scrolling = true;
                final float x = ev.getX();
                // Positive when the finger moves left, which raises scrollX.
                int dx = (int) (lastTouchX - x);

                if (!isDragging) {
                    // The drag starts only after moving more than touchSlop with a non-empty
                    // array; before that no scroll happens.
                    if (Math.abs(dx) > touchSlop && values != null && values.length > 0) {
                        isDragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        // The movement that crossed the slop is dropped so the content does not
                        // jump by the slop distance.
                        dx = 0;
                    } else {
                        break;
                    }
                }

                final int range = getScrollRange();
                final int scrollX = getScrollX() + dx;
                // overScrollBy returns true when clamped at an edge; clearing the tracker keeps a
                // release there from flinging.
                if (overScrollBy(dx, 0, getScrollX(), 0, range, 0, overscrollDistance, 0, true)) {
                    velocityTracker.clear();
                }

                // Both edge effects are created or cleared together, so checking startEdgeEffect
                // covers endEdgeEffect too. The pull is dx as a share of the width.
                if (startEdgeEffect != null && scrollX < 0) {
                    startEdgeEffect.onPull((float) dx / getWidth());
                    if (!endEdgeEffect.isFinished()) {
                        endEdgeEffect.onRelease();
                    }
                } else if (startEdgeEffect != null && scrollX > range) {
                    endEdgeEffect.onPull((float) dx / getWidth());
                    if (!startEdgeEffect.isFinished()) {
                        startEdgeEffect.onRelease();
                    }
                }

                lastTouchX = x;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                scrolling = false;
                final VelocityTracker velocityTracker = this.velocityTracker;
                // Pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final int velocity = (int) velocityTracker.getXVelocity();

                if (isDragging && Math.abs(velocity) > minFlingVelocity) {
                    fling(velocity);
                } else if (values != null) {
                    final float x2 = ev.getX();
                    // A tap scrolls by its column's distance from center. With padding 10,
                    // itemWidth 20 and sideItems 8, x = 215 gives column round(10.25) = 10, so
                    // delta is 2; x = 170 gives column 8, so the tap only snaps.
                    final int item = indexAtX(x2);
                    if (!isDragging) {
                        final int delta = item - sideItems;
                        if (delta == 0) {
                            settleScroll();
                        } else {
                            smoothScrollToItem(delta);
                        }
                    } else if (isDragging) {
                        finishScrollAndNotify();
                    }
                }

                // Releasing the tracker here makes the following cancel branch skip its own settle
                // step.
                this.velocityTracker.recycle();
                this.velocityTracker = null;

                if (startEdgeEffect != null) {
                    startEdgeEffect.onRelease();
                    endEdgeEffect.onRelease();
                }
                //--- fall through
            case MotionEvent.ACTION_CANCEL:
                // A gesture cancelled before ACTION_UP still holds the tracker; settle and release it.
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                    if (values != null) {
                        if (isDragging) {
                            finishScrollAndNotify();
                        } else {
                            settleScroll();
                        }
                    }
                }
                scrolling = false;
                invalidate();
                if (startEdgeEffect != null) {
                    startEdgeEffect.onRelease();
                    endEdgeEffect.onRelease();
                }
                break;
        }

        return true;
    }

    /**
     * @param lines number of additional tick marks between main lines, higher value means more lines
     */
    public void setLinesCountBetweenMainDividerLines(int lines) {
        // For example, 4 makes every fifth tick long.
        this.linesBetweenDividers = lines;
        invalidate();
    }

    public void setOnProgressChangeListener(ProgressChangeListener listener) {
        progressListener = listener;
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Edge effects exist only when over-scroll is allowed; with OVER_SCROLL_NEVER the drag and
        // fling code skips them.
        if (mode != OVER_SCROLL_NEVER) {
            final Context context = getContext();
            startEdgeEffect = new EdgeEffect(context);
            endEdgeEffect = new EdgeEffect(context);
        } else {
            startEdgeEffect = null;
            endEdgeEffect = null;
        }
        super.setOverScrollMode(mode);
    }

    /**
     * No range check and no animation. When scrollTo changes the position, onScrollChanged can
     * also report, so a listener may get two onProgressChanged calls.
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedIndex = selectedItem;
        scrollToItem(selectedItem);
        if (progressListener != null) {
            float intValue = 30f;
            try {
                intValue = Float.parseFloat(this.values[selectedIndex].toString());
            } catch (Exception ignore) {
            }
            progressListener.onProgressChanged(intValue);
        }
        invalidate();
    }

    /**
     * Show-only-values mode halves the side count from the recorded default with integer division,
     * so 9 becomes 4, and draws every tick long.
     */
    public void setShowOnlyValues(boolean showValues) {
        this.showOnlyValues = showValues;
        sideItems = showValues ? sideItemsDefault / 2 : sideItemsDefault;
        updateItemWidth(getWidth());
    }

    /**
     * Records the resulting count as the default that setShowOnlyValues derives from.
     */
    public void setSideItems(int sideItems) {
        if (this.sideItems < 0) return;

        if (this.sideItems != sideItems) {
            this.sideItems = sideItems;
            updateItemWidth(getWidth());
        }
        sideItemsDefault = this.sideItems;
    }

    public void setUpdateValueDuringScrolling(boolean updateValueDuringScrolling) {
        this.updateValueDuringScrolling = updateValueDuringScrolling;
    }

    public void setValues(float[] values) {
        // Arrays.toString gives text such as "[1.0, 2.5]"; removing the brackets and splitting on
        // commas gives entries "1.0" and "2.5". Each call builds a new array, so the view always
        // relayouts.
        setValuesWithSuffix(Arrays.toString(values).replaceAll("[\\[\\]]", "").split("\\s*,\\s*"), "");
    }

    public void setValues(int[] values) {
        setValuesWithSuffix(Arrays.toString(values).replaceAll("[\\[\\]]", "").split("\\s*,\\s*"), "");
    }

    public void setValues(CharSequence[] values) {
        setValuesWithSuffix(values, "");
    }

    /**
     * Affects only colors, through adjustForDisabled, and redraws only when the state changes.
     */
    public void setVisuallyDisabled(boolean disabled) {
        if (disabled != this.visuallyDisabled) {
            this.visuallyDisabled = disabled;
            invalidate();
        }
    }

}
