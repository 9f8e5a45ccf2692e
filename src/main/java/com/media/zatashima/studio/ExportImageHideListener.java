/*
 * Hides the export activity's zoomTopBar when a view Animation ends, but only when the listener
 * was built with hideOnEnd true. Start and repeat do nothing.
 */
package com.media.zatashima.studio;

import android.view.View;
import android.view.animation.Animation;

class ExportImageHideListener implements Animation.AnimationListener {

    final ExportImageActivity owner;
    final boolean hideOnEnd;

    ExportImageHideListener(ExportImageActivity owner, boolean hideOnEnd){
        this.owner = owner;
        this.hideOnEnd = hideOnEnd;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A listener built with hideOnEnd false has no effect at all.
        if(hideOnEnd) {
            this.owner.zoomTopBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
