package com.media.zatashima.studio.fragment;

import android.view.animation.Animation;

class ProgressResetListener implements Animation.AnimationListener {

    final QuickEditFragment host;

    ProgressResetListener(QuickEditFragment host) {
        this.host = host;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // reset progress
        host.updatePlayButton(false, true);
        // After the animation the seek bar spans 1 to the frame count and restarts at 1.
        host.frameSeekBar.setMin(1);
        host.frameSeekBar.setMax(host.gifDrawable.getNumberOfFrames());
        host.frameSeekBar.setProgress(1);
        host.exporter.getProgressDialog().dismiss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
