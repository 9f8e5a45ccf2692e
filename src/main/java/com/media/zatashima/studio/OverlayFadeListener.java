/*
 * Hides the preview overlay when a fade started by BitmapLoadTask's tap handler ends, but only if
 * the overlay was visible when that fade began.
 */
package com.media.zatashima.studio;

import android.view.View;
import android.view.animation.Animation;

class OverlayFadeListener implements Animation.AnimationListener {

    final BitmapLoadTask task;
    /**
     * True when the overlay was visible at the start, so the fade ran from 1 to 0.
     */
    final boolean fadeIn;

    OverlayFadeListener(BitmapLoadTask task, boolean fadeIn) {
        this.task = task;
        this.fadeIn = fadeIn;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (fadeIn && ImageSelectorActivity.getOverlayView(task.listener.activity) != null) {
            ImageSelectorActivity.getOverlayView(task.listener.activity).setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
