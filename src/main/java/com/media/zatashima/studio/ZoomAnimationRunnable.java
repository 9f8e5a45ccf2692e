/*
 * Holds thirteen values captured at construction and, when run, hands them unchanged to the static
 * ImageSelectorActivity.zoomInItem in the same order. This lets the zoom be started later, for
 * example once layout has settled, while the numbers stay as they were when the runnable was
 * built. The view and item are held as references, so their current state is what zoomInItem sees.
 */
package com.media.zatashima.studio;

import android.view.View;

import com.media.zatashima.studio.model.MediaItem;

/**
 * Closes an open preview: animates the full image (now at the target frame) back into the
 * thumbnail frame it came from.
 */
class ZoomAnimationRunnable implements Runnable {

    private final ImageSelectorActivity activity;
    private final int targetWidth;
    private final int startWidth;
    private final int targetHeight;
    private final int startHeight;
    private final int targetLeft;
    private final int startLeft;
    private final int targetTop;
    private final int startTop;
    /**
     * Not read here; it only passes through to zoomInItem.
     */
    private final boolean hasCount;
    private final long duration;
    private final View view;
    private final MediaItem item;

    /** The target values are the preview's frame, the start values the thumbnail's. */
    ZoomAnimationRunnable(ImageSelectorActivity activity, int targetWidth, int startWidth,
                          int targetHeight, int startHeight, int targetLeft, int startLeft,
                          int targetTop, int startTop, boolean hasCount, long duration, View view,
                          MediaItem item) {
        this.activity = activity;
        this.targetWidth = targetWidth;
        this.startWidth = startWidth;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
        this.targetLeft = targetLeft;
        this.startLeft = startLeft;
        this.targetTop = targetTop;
        this.startTop = startTop;
        this.hasCount = hasCount;
        this.duration = duration;
        this.view = view;
        this.item = item;
    }

    @Override
    public void run() {
        // The argument order must match zoomInItem's parameters, each target value followed by its
        // start value. Swapping a pair would run that axis of the animation backwards.
        ImageSelectorActivity.zoomInItem(activity, targetWidth, startWidth, targetHeight, startHeight,
                targetLeft, startLeft, targetTop, startTop, hasCount, duration, view, item);
    }
}
