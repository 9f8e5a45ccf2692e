/*
 * Handles the life cycle of the image selector's zoom animation, working on the fields of the
 * ImageSelectorActivity it is given. At start it shows the zoom image, zoom view and zoom top bar
 * and hides the zoom background and bottom bar. At end it hides the zoom views, shows the wrapped
 * view again and clears the image views. It then releases zoomAttacher and recycles zoomBitmap.
 * Finally it leaves zoomAttacher, zoomBitmap and exitAnimation null and zoomAnimating false.
 * Cancel and repeat do nothing.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.view.View;

import com.media.zatashima.studio.utils.StudioUtils;

class ImageSelectorAnimatorListener implements Animator.AnimatorListener{
    final ImageSelectorActivity activity;
    final View view;

    ImageSelectorAnimatorListener(ImageSelectorActivity activity, View view){
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Exceptions from these view updates are logged, so the callback never throws.
        try {
            activity.zoomAttacher.b(1.0f);
            activity.zoomImage.setVisibility(View.VISIBLE);
            activity.zoomBackground.setVisibility(View.GONE);
            activity.bottomBar.setVisibility(View.GONE);
            activity.zoomView.setVisibility(View.VISIBLE);
            activity.zoomTopBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            StudioUtils.logError(ex);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {

        try {
            view.setVisibility(View.VISIBLE);
            activity.zoomImage.setVisibility(View.GONE);
            activity.zoomView.setVisibility(View.GONE);
            // Image references are cleared before zoomBitmap is recycled below, so no view draws a
            // recycled bitmap.
            activity.zoomImage.setImageDrawable(null);
            activity.zoomImage.setImageBitmap(null);
            activity.zoomBackground.setImageDrawable(null);
            activity.zoomBackground.setImageBitmap(null);
        } catch (Exception ex) {
            StudioUtils.logError(ex);
        }

        // This runs outside the try, so release and recycling still happen if a view update
        // failed.
        if (activity.zoomAttacher != null) {
            activity.zoomAttacher.j();
        }
        activity.zoomAttacher = null;
        // The isRecycled check keeps the bitmap from being recycled twice.
        if (activity.zoomBitmap != null && !activity.zoomBitmap.isRecycled()) {
            activity.zoomBitmap.recycle();
        }
        activity.zoomBitmap = null;
        activity.exitAnimation = null;
        activity.zoomAnimating = false;

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
