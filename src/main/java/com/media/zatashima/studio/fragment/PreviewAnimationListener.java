package com.media.zatashima.studio.fragment;

import android.view.animation.Animation;

class PreviewAnimationListener implements Animation.AnimationListener {

    final EditorFragment.PreviewHolder holder;

    PreviewAnimationListener(EditorFragment.PreviewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Only the end of the animation is acted on. Without a loading dialog nothing happens.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (holder.editor.loadingDialog != null) holder.editor.loadingDialog.dismiss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
