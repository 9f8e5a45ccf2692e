/*
 * Implements a horizontal ruler picker in which each entry of values is a tick spaced itemWidth
 * apart, and a scroll offset of itemWidth * index puts that index under the fixed centre
 * indicator. Touch moves go through overScrollBy. On release the wheel flings on flingScroller,
 * scrolls by the tapped offset on flingScroller, or snaps with snapScroller, and computeScroll
 * advances whichever scroller is running. A finished flingScroller run ends in onScrollFinished,
 * which snaps to the rounded index and reports onProgressSettled. Every scroll change reports the
 * value under the centre through onProgressChanged.
 */
package com.media.zatashima.studio.view.ruler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import androidx.core.graphics.ColorUtils;

import l4.AttrIds;
import l4.ColorIds;
import l4.DimenIds;

import s5.ViewUtils;

public class RulerControlsWheel extends View {

    /**
     * Callbacks receive the entry of values at the relevant index, or defaultValue when that index
     * is out of range. onProgressChanged fires on each scroll change, onProgressSettled after a
     * drag or fling has snapped, and onProgressTouchStart on each finger down with the value at
     * selectedIndex.
     */
    public interface ProgressListener {

        void onProgressChanged(float progress);

        void onProgressSettled(float progress);

        void onProgressTouchStart(float progress);
    }

    private final Paint mainDividerPaint = ViewUtils.createPaint();
    private final Paint subDividerPaint = ViewUtils.createPaint();
    private final int mainDividerColor;
    private final int subDividerColor;
    private final int subDividerWidth;
    private final float mainDividerLength;
    private final float subDividerLength;
    private final float baseOffset;
    private final float indicatorLength;
    private final OverScroller flingScroller;
    private final OverScroller snapScroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final int overscrollDistance;
    private final Rect itemBounds = new Rect();
    private final Rect clipBounds = new Rect();
    private final Rect visibleBounds = new Rect();
    private int layoutHeight;
    private ProgressListener progressListener;
    /**
     * Number of items visible on each side of the centre; the padded width is split into
     * sideItemCount * 2 cells.
     */
    private int sideItemCount = 8;
    /**
     * A long tick is drawn at every (linesBetweenMainDividers + 1)th index, so a value of 1
     * alternates long and short ticks starting with a long one at index 0.
     */
    private int linesBetweenMainDividers = 1;
    private float lastTouchX;
    /**
     * Last X applied from a scroller in continueScroll; Integer.MIN_VALUE means the current
     * scroller run has not taken its first step yet.
     */
    private int flingStartX;
    private float[] values;
    /**
     * Pixel distance between neighbouring ticks, and also the scroll distance per index; set by
     * updateItemWidth.
     */
    private float itemWidth;
    private float defaultValue;
    /**
     * Becomes true once a move passes touchSlop. A finger down that stops a running scroller
     * leaves it unchanged.
     */
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private int paddingLeft;
    private int paddingRight;
    private int paddingBottom;
    private boolean visuallyDisabled = false;

    private EdgeEffect leftEdgeEffect;
    private EdgeEffect rightEdgeEffect;

    /**
     * Index last chosen by a snap or setSelectedItem. getSelectedItem rounds the live scroll
     * offset instead, so the two can differ while a scroller runs.
     */
    private int selectedIndex;
    /**
     * True from finger down until up or cancel; it follows the touch, not the scroller animation.
     */
    private boolean isScrolling = false;
    private boolean skipComputeScroll;

    public RulerControlsWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerControlsWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewUtils.initView(this);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttrIds.RulerControlsWheel, defStyleAttr, 0);

        sideItemCount = a.getInt(AttrIds.RulerControlsWheel_sideItemCount, sideItemCount);

        mainDividerPaint.setStrokeWidth(getResources().getDimension(DimenIds.MainDividerWidth) + 2.0f);
        mainDividerColor = a.getColor(AttrIds.RulerControlsWheel_mainDividerColor, ViewUtils.getThemeColor(getContext(), ColorIds.MainDividerColor));
        mainDividerPaint.setColor(mainDividerColor);
        mainDividerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mainDividerPaint.setStrokeCap(Paint.Cap.ROUND);
        mainDividerPaint.setStrokeJoin(Paint.Join.ROUND);
        subDividerWidth = getResources().getDimensionPixelSize(DimenIds.SubDividerWidth);
        mainDividerLength = getResources().getDimensionPixelSize(DimenIds.MainDividerLength);
        subDividerLength = getResources().getDimensionPixelSize(DimenIds.SubDividerLength);
        baseOffset = getResources().getDimensionPixelSize(DimenIds.BaseOffset);
        indicatorLength = getResources().getDimension(DimenIds.IndicatorLength);
        subDividerColor = a.getColor(AttrIds.RulerControlsWheel_subDividerColor, ViewUtils.getThemeColor(getContext(), ColorIds.SubDividerColor));
        subDividerPaint.setStrokeWidth(subDividerWidth);
        subDividerPaint.setStrokeCap(Paint.Cap.ROUND);
        flingScroller = new OverScroller(context);
        snapScroller = new OverScroller(context, new DecelerateInterpolator(2.5f));
        final ViewConfiguration slopConfig = ViewConfiguration.get(context);
        touchSlop = slopConfig.getScaledTouchSlop();
        minFlingVelocity = slopConfig.getScaledMinimumFlingVelocity();
        // Caps fling speed at one eighth of the platform maximum; ACTION_UP passes this cap to
        // computeCurrentVelocity.
        maxFlingVelocity = slopConfig.getScaledMaximumFlingVelocity() / 8;
        overscrollDistance = slopConfig.getScaledOverscrollDistance();
        // Sentinel telling continueScroll to take its first X from the scroller's start.
        flingStartX = Integer.MIN_VALUE;
        // setValues compares by reference and values is still null here, so this call changes
        // nothing; a real array comes from later setValues calls.
        setValues(values);
        setSideItems(sideItemCount);
        ViewUtils.recycleArray(a);
    }

    /**
     * Clamps the rounded scroll index to 0..values.length - 1, stores it as selectedIndex and
     * animates the remaining distance on snapScroller over 800 ms. Example: itemWidth 18.75 and
     * scrollX 30 round to index 2, so the snap moves by (int) 37.5 - 30 = 7 pixels. values must be
     * non-null.
     */
    private void snapToNearestItem() {
        final int scrollX = getScrollX();
        int target = scrollXToIndex(scrollX);
        if (target < 0) {
            target = 0;
        } else if (target > values.length - 1) {
            target = values.length - 1;
        }
        selectedIndex = target;
        final int deltaX = ((int) (itemWidth * target)) - scrollX;
        // Resetting the sentinel makes continueScroll measure from the new scroller's start X, not
        // from a previous run.
        flingStartX = Integer.MIN_VALUE;
        snapScroller.startScroll(scrollX, 0, deltaX, 0, 800);
        invalidate();
    }

    private void updateItemWidth(int w) {
        if (values == null) {
            return;
        }
        // Example: width 340 with 20 px padding on each side and 8 side items gives 300 / 16 =
        // 18.75 px per item.
        final float itemWidth = this.itemWidth = (float) (w - getPaddingLeft() - getPaddingRight()) / (this.sideItemCount * 2);
        // The cell height equals the content height onMeasure asks for; onDraw uses it to rest
        // each cell on the bottom padding.
        itemBounds.set(0, 0, Math.round(itemWidth), Math.round(subDividerWidth + baseOffset + mainDividerLength * 2 + getPaddingBottom()));
        // Re-scrolling keeps selectedIndex under the centre after the item spacing changes.
        scrollToIndex(selectedIndex);
    }

    /**
     * Advances flingScroller if it is running, otherwise snapScroller, and moves the view by the
     * difference since the last applied X. Exceptions are logged and that step is dropped.
     */
    private void continueScroll() {
        try {
            OverScroller overScroller = flingScroller;
            if (overScroller.isFinished()) {
                overScroller = snapScroller;
                if (overScroller.isFinished()) {
                    return;
                }
            }

            if (overScroller.computeScrollOffset()) {
                int currX = overScroller.getCurrX();
                if (flingStartX == Integer.MIN_VALUE) {
                    flingStartX = overScroller.getStartX();
                }

                final int range = getScrollRange();
                // An edge effect absorbs the scroller's speed only on the step that crosses from
                // inside the range to past 0 or past range.
                if (flingStartX >= 0 && currX < 0) {
                    leftEdgeEffect.onAbsorb((int) overScroller.getCurrVelocity());
                } else if (flingStartX <= range && currX > range) {
                    rightEdgeEffect.onAbsorb((int) overScroller.getCurrVelocity());
                }

                final int deltaX = currX - flingStartX;
                // With isTouchEvent false, overScrollBy lets the position run up to
                // overscrollDistance past either end; onOverScrolled applies it.
                overScrollBy(deltaX, 0, flingStartX, getScrollY(), getScrollRange(), 0, overscrollDistance, 0, false);
                flingStartX = currX;
                // Only a finished flingScroller run leads on to a snap and a settled report.
                if (overScroller.isFinished()) {
                    onScrollerFinished(overScroller);
                }
                // Another invalidate keeps computeScroll stepping each frame until the scroller
                // finishes.
                postInvalidate();
            }
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
    }

    /**
     * Runs after onDraw has restored the canvas, so the clip is the whole view in scrolled
     * coordinates and its centre stays at the screen centre for any scrollX.
     */
    private void drawIndicator(Canvas canvas){
        canvas.getClipBounds(clipBounds);
        // The line rises indicatorLength from a point mainDividerLength below the cell height.
        float top = clipBounds.top + itemBounds.height() + mainDividerLength;
        float bottom = top - indicatorLength;
        mainDividerPaint.setColor(applyDisabledAlpha(mainDividerColor));
        float centerX = clipBounds.exactCenterX();
        canvas.drawLine(centerX, top, centerX, bottom, mainDividerPaint);
    }

    /**
     * Called with the canvas translated and clipped to one cell, so clipBounds is that cell and
     * its centre is the tick's X.
     */
    private void drawItemDivider(Canvas canvas, int position) {
        float centerX = clipBounds.exactCenterX();
        // Both tick kinds end at the same top Y. Short ticks start mainDividerLength -
        // subDividerLength higher, so the difference shows only at the bottom.
        if (position % (linesBetweenMainDividers + 1) == 0) {
            subDividerPaint.setColor(applyDisabledAlpha(subDividerColor));
            subDividerPaint.setStrokeWidth(subDividerWidth);
            float y = clipBounds.bottom - baseOffset - paddingBottom;
            float startY = y;
            float stopY = startY - mainDividerLength;
            canvas.drawLine(centerX, startY, centerX, stopY, subDividerPaint);
        } else {
            float offset = mainDividerLength - subDividerLength;
            subDividerPaint.setColor(applyDisabledAlpha(subDividerColor));
            subDividerPaint.setStrokeWidth(subDividerWidth);
            float y = clipBounds.bottom - baseOffset - offset - paddingBottom;
            float startY = y;
            float stopY = startY - subDividerLength;
            canvas.drawLine(centerX, startY, centerX, stopY, subDividerPaint);
        }
    }

    /**
     * Ends a drag or fling by snapping to the nearest item. The value is reported as settled at
     * once, while the snap animation is still running.
     */
    private void onScrollFinished() {
        snapToNearestItem();
        dragging = false;
        if (progressListener != null) {
            progressListener.onProgressSettled(valueAt(selectedIndex));
        }
    }
    private void startFling(int velocityX) {
        flingStartX = Integer.MIN_VALUE;
        // The negated velocity turns a rightward swipe into a falling scroll X. The range runs
        // from index 0 to the last item, with half the view width allowed as overfling.
        flingScroller.fling(getScrollX(), getScrollY(), -velocityX, 0, 0, ((int) itemWidth) * (values.length - 1), 0, 0, getWidth() / 2, 0);
        invalidate();
    }

    /**
     * Scroll X of the last item, or 0 when there are no values.
     */
    private int getScrollRange() {
        if (values == null || values.length == 0) {
            return 0;
        }
        return Math.max(0, (int) (itemWidth * (values.length - 1)));
    }

    /**
     * Requires non-null values.
     */
    private int clampScrollX(int x) {
        if (x < 0) {
            x = 0;
        } else if (x > itemWidth * (values.length - 1)) {
            x = (int) ((values.length - 1) * itemWidth);
        }
        return x;
    }

    private int scrollXToIndex(int scrollX) {
        return Math.round(scrollX / itemWidth);
    }

    private int touchXToIndex(float touchX) {
        // Counts items from the left padding, rounding to the nearest item. Callers subtract
        // sideItemCount to get the offset from the centre item.
        return Math.round((touchX - getPaddingLeft()) / itemWidth);
    }

    /**
     * Turns a relative move into the part that stays within 0..range. Example: at scrollX 10, a
     * move of -50 is cut to -10.
     */
    private int clampScrollDelta(int targetScrollX) {
        final int scrollX = getScrollX();
        final int clampedX = clampScrollX(scrollX + targetScrollX);
        return clampedX - scrollX;
    }

    private int applyDisabledAlpha(int color) {
        // An alpha of 76 out of 255 draws at about 30% opacity.
        return visuallyDisabled ? ColorUtils.setAlphaComponent(color, 76) : color;
    }

    private float valueAt(int index){
        // Null values and out-of-range indexes fall back to defaultValue, so listeners always
        // receive a number.
        if (values == null || index < 0 || index >= values.length){
            return defaultValue;
        }
        return values[index];
    }

    private void onScrollerFinished(OverScroller scroller) {
        // A finished snap needs no further snap, so only flingScroller runs reach
        // onScrollFinished.
        if (scroller == flingScroller) {
            onScrollFinished();
        }
    }

    private void scrollToIndex(int index) {
        scrollTo((int) (itemWidth * index), 0);
    }

    private void snapToCurrentItem() {
        snapToNearestItem();
    }

    /**
     * index is an offset from the current position, because clampScrollDelta adds it to scrollX.
     * The scroll runs on flingScroller, so its end snaps and reports settled.
     */
    private void smoothScrollToItem(int index) {
        final int target = (int) (itemWidth * index);
        final int delta = clampScrollDelta(target);
        flingStartX = Integer.MIN_VALUE;
        flingScroller.startScroll(getScrollX(), 0, delta, 0);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (skipComputeScroll){
            skipComputeScroll = false;
            return;
        }
        continueScroll();
    }

    public float getCurrentProgress(){
        try {
            return valueAt(selectedIndex);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getIsScrolling() {
        return isScrolling;
    }

    public int getSelectedItem() {
        return scrollXToIndex(getScrollX());
    }

    public float[] getValues() {
        return values;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int saveCount = canvas.save();

        canvas.getClipBounds(clipBounds);
        clipBounds.set(clipBounds.left + paddingLeft, clipBounds.top, clipBounds.right - paddingRight, clipBounds.bottom);
        // Clipping off the padding makes ticks vanish at the padded edges.
        canvas.clipRect(clipBounds);

        if (values != null) {
            // Cell i's centre lands at paddingLeft + itemWidth * (sideItemCount + i); with scrollX
            // = itemWidth * i, that is the centre of the padded area.
            float max = paddingLeft - (itemWidth / 2);
            float x = max + (itemWidth * sideItemCount);
            int layoutY = layoutHeight - paddingBottom - itemBounds.height();
            // Every index is visited, but only cells lying fully inside the clip are drawn.
            for (int i = 0; i < values.length; i++) {
                int contentSaveCount = canvas.save();
                canvas.translate(itemWidth * i + x, layoutY);

                canvas.clipRect(itemBounds);
                canvas.getClipBounds(clipBounds);
                visibleBounds.set(clipBounds);
                // Widening the clip by 2 px tolerates rounding, while a cell cut by the padded
                // edge still fails the contains test and is skipped.
                visibleBounds.inset(-2, -2);

                if (visibleBounds.contains(itemBounds)) {
                    drawItemDivider(canvas, i);
                }

                canvas.restoreToCount(contentSaveCount);
            }
        }

        canvas.restoreToCount(saveCount);

        // The indicator is drawn after the padded clip is removed.
        drawIndicator(canvas);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Padding and height are cached here for onDraw.
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
        layoutHeight = bottom - top;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMode = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode != MeasureSpec.EXACTLY) {
            // The desired height is the item cell height plus vertical padding. AT_MOST caps it at
            // the parent's limit.
            int desiredHeight = Math.round(subDividerWidth + baseOffset + mainDividerLength * 2 + getPaddingBottom()) + getPaddingTop() + getPaddingBottom();

            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(heightSize, desiredHeight);
            } else {
                heightSize = desiredHeight;
            }
        }

        setMeasuredDimension(widthMode, heightSize);
    }

    @Override protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Applies the position overScrollBy computed; when a fling hits its clamp, springBack
        // pulls it back into 0..range.
        super.scrollTo(scrollX, scrollY);

        if (flingScroller != null && !flingScroller.isFinished() && clampedX) {
            flingScroller.springBack(scrollX, scrollY, 0, getScrollRange(), 0, 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        try {
            // Reports the value at the rounded index on each scroll change, including every frame
            // of a snap or fling, so listeners see intermediate values.
            if (progressListener != null) {
                int index  = scrollXToIndex(getScrollX());
                progressListener.onProgressChanged(valueAt(index));
            }
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes item spacing whenever the width changes.
        updateItemWidth(w);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // A disabled view ignores touches, unlike setVisuallyDisabled, which only fades
            // colours.
            if (!isEnabled()) {
                return false;
            }

            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);

            final int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    isScrolling = true;
                    // Stops whichever scroller is running, checking the snap first. dragging is
                    // cleared only when nothing was running, so a caught fling carries on as a
                    // drag without passing the slop again.
                    if (!snapScroller.isFinished()) {
                        snapScroller.forceFinished(true);
                    } else if (!flingScroller.isFinished()) {
                        flingScroller.forceFinished(true);
                    } else {
                        dragging = false;
                    }

                    lastTouchX = event.getX();
                    invalidate();
                    if (progressListener != null) {
                        progressListener.onProgressTouchStart(valueAt(selectedIndex));
                    }

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    isScrolling = true;
                    float x = event.getX();
                    // Positive when the finger moves left, which scrolls toward higher indexes.
                    int deltaX = (int) (lastTouchX - x);
                    if (dragging || (Math.abs(deltaX) > touchSlop && values != null && values.length > 0)) {
                        if (!dragging) {
                            dragging = true;
                            getParent().requestDisallowInterceptTouchEvent(true);
                            // Zeroing the first delta keeps the ruler from jumping by the slop
                            // distance.
                            deltaX = 0;
                        }

                        final int range = getScrollRange();
                        // Position before clamping, used to tell which edge is being pulled.
                        final int scrollX = getScrollX() + deltaX;
                        if (overScrollBy(deltaX, 0, getScrollX(), 0, range, 0, overscrollDistance, 0, true)) {
                            // Break our velocity if we hit a scroll barrier
                            velocityTracker.clear();
                        }

                        if (scrollX < 0) {
                            leftEdgeEffect.onPull((float) deltaX / getWidth());
                            if (!rightEdgeEffect.isFinished()) {
                                rightEdgeEffect.onRelease();
                            }
                        } else if (scrollX > range) {
                            rightEdgeEffect.onPull((float) deltaX / getWidth());
                            if (!leftEdgeEffect.isFinished()) {
                                leftEdgeEffect.onRelease();
                            }
                        }

                        // lastTouchX moves only while dragging, so the slop is measured from the
                        // down point.
                        lastTouchX = x;
                        invalidate();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    isScrolling = false;
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity in pixels per second, capped at maxFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

                    final int initialVelocity = (int) velocityTracker.getXVelocity();
                    if (dragging && Math.abs(initialVelocity) > minFlingVelocity) {
                        startFling(initialVelocity);
                    } else if (values != null) {
                        float x = event.getX();
                        if (dragging) {
                            onScrollFinished();
                        } else {
                            // Tap: the offset of the tapped cell from the centre cell. Example:
                            // with padding 20, itemWidth 18.75 and 8 side items, a tap at x 200
                            // gives round(9.6) - 8 = 2, scrolling two items forward.
                            int index = touchXToIndex(x) - sideItemCount;
                            if (index == 0) {
                                snapToCurrentItem();
                            } else {
                                smoothScrollToItem(index);
                            }
                        }
                    }

                    // The tracker is recycled and the field set to null, so falling through into
                    // ACTION_CANCEL skips its settle branch.
                    velocityTracker.recycle();
                    this.velocityTracker = null;
                    if (leftEdgeEffect != null) {
                        leftEdgeEffect.onRelease();
                        rightEdgeEffect.onRelease();
                    }
                    // fall through
                }

                case MotionEvent.ACTION_CANCEL: {
                    // A gesture cancelled before ACTION_UP still holds the tracker; settle and release it.
                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                        if (values != null) {
                            if (dragging) {
                                onScrollFinished();
                            } else {
                                snapToCurrentItem();
                            }
                        }
                    }
                    isScrolling = false;
                    invalidate();
                    if (leftEdgeEffect != null) {
                        leftEdgeEffect.onRelease();
                        rightEdgeEffect.onRelease();
                    }
                    break;
                }
            }

            // While enabled, touch events are always consumed, even after a logged exception.
            return true;

        } catch (Exception e) {
            ViewUtils.logException(e);
            return true;
        }
    }

    public void setDefaultValue(float defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setLinesCountBetweenMainDividerLines(int count) {
        linesBetweenMainDividers = count;
        invalidate();
    }

    public void setOnProgressChangeListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        // Edge effects are created fresh for any mode other than OVER_SCROLL_NEVER and set to null
        // for NEVER.
        if (overScrollMode != View.OVER_SCROLL_NEVER) {
            final Context context = getContext();
            leftEdgeEffect = new EdgeEffect(context);
            rightEdgeEffect = new EdgeEffect(context);
        } else {
            leftEdgeEffect = null;
            rightEdgeEffect = null;
        }
        super.setOverScrollMode(overScrollMode);
    }

    public void setSelectedItem(int selectedIndex) {
        // Jumps without animation. scrollTo can itself trigger onScrollChanged, so listeners may
        // hear the value twice.
        this.selectedIndex = selectedIndex;
        scrollToIndex(selectedIndex);
        if (progressListener != null) {
            progressListener.onProgressChanged(valueAt(this.selectedIndex));
        }
        invalidate();
    }

    public void setSideItems(int n) {
        // Takes effect only when the stored count is positive and differs from n.
        if (this.sideItemCount > 0 && this.sideItemCount != n) {
            this.sideItemCount = n;
            updateItemWidth(getWidth());
        }
    }

    public void setValues(float[] values) {
        // Compared by reference, so editing the same array in place triggers no relayout or redraw
        // here.
        if (this.values != values) {
            this.values = values;
            updateItemWidth(getWidth());
            requestLayout();
            invalidate();
        }
    }

    public void setVisuallyDisabled(boolean disabled) {
        if (disabled != this.visuallyDisabled) {
            this.visuallyDisabled = disabled;
            invalidate();
        }
    }
}
