package com.media.zatashima.studio.video.trim;

import com.media.zatashima.studio.video.widget.RangeSeekBarView;

/**
 * Touch and drag events from a RangeSeekBarView, each passing the view that raised it.
 */
public interface OnRangeChangeListener {
    void onTouchStart(RangeSeekBarView rangeSeekBarView, int currentPoint, float value);

    void onLeftChanged(RangeSeekBarView rangeSeekBarView, int thumb, float newPosition);

    void onRightChanged(RangeSeekBarView rangeSeekBarView, int thumb, float newPosition);

    void onTouchEnd(RangeSeekBarView rangeSeekBarView, int index, float value);

    void onRangeSeeked(RangeSeekBarView rangeSeekBarView, int thumb, float value);
}
