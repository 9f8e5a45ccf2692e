/*
 * Hides the image selector activity's previewContainer when a view Animation ends, reaching it
 * from the ImageSelectorHolder through parent.activity. It does so only when built with hideOnEnd
 * true.
 */
package com.media.zatashima.studio;

import android.view.View;
import android.view.animation.Animation;

class ImageSelectorHideListener implements Animation.AnimationListener {

    final ImageSelectorHolder owner;
    final boolean hideOnEnd;

    ImageSelectorHideListener(ImageSelectorHolder owner, boolean hideOnEnd){
        this.owner = owner;
        this.hideOnEnd = hideOnEnd;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // With hideOnEnd false, the end of the animation changes nothing.
        if(hideOnEnd) {
            this.owner.parent.activity.previewContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
