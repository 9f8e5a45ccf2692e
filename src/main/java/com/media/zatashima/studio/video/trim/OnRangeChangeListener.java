package com.media.zatashima.studio.video.trim;

import com.media.zatashima.studio.video.widget.RangeSeekBarView;

/**
 * Touch and drag events from a RangeSeekBarView, each passing the view that raised it.
 * They also pass the thumb (0 left, 1 right) and its value (a pixel position). A drag gives
 * onTouchStart, then onLeftChanged or onRightChanged for every move, then onRangeSeeked and
 * onTouchEnd when it ends.
 */
public interface OnRangeChangeListener {
    /** A thumb was pressed. */
    void onTouchStart(RangeSeekBarView rangeSeekBarView, int currentPoint, float value);

    /** The left thumb moved. */
    void onLeftChanged(RangeSeekBarView rangeSeekBarView, int thumb, float newPosition);

    /** The right thumb moved. */
    void onRightChanged(RangeSeekBarView rangeSeekBarView, int thumb, float newPosition);

    /** The drag ended, after onRangeSeeked. */
    void onTouchEnd(RangeSeekBarView rangeSeekBarView, int index, float value);

    /** A thumb settled on a value: at the end of a drag, and for both thumbs on refreshRange. */
    void onRangeSeeked(RangeSeekBarView rangeSeekBarView, int thumb, float value);
}
