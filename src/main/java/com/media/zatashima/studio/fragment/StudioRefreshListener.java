/*
 * When an animation ends, hides the preview on the current StudioActivity instance, skipping it
 * when no instance exists or the activity is finishing.
 */
package com.media.zatashima.studio.fragment;

import android.view.animation.Animation;

import com.media.zatashima.studio.StudioActivity;

class StudioRefreshListener implements Animation.AnimationListener {

    StudioRefreshListener(ShareFragment fragment) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Both checks keep the call away from an activity that is gone or closing.
        if (StudioActivity.getInstance() != null && !StudioActivity.getInstance().isFinishing()) {
            StudioActivity.getInstance().setPreviewVisible(false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
