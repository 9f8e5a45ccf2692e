/*
 * Hides the owner fragment's video overlay view once the animation this listener is attached to
 * finishes; start and repeat events do nothing.
 */
package com.media.zatashima.studio.fragment;

import android.view.View;
import android.view.animation.Animation;

import pro.gif.videotogif.gifeditor.gifmaker.R;

class OverlayHideListener implements Animation.AnimationListener
{

    final ShareVideoFragment owner;

    OverlayHideListener(ShareVideoFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // The overlay is looked up in the owner's rootView only at end time, so that view must
        // still be set then.
        owner.rootView.findViewById(R.id.video_overlay).setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }
}
