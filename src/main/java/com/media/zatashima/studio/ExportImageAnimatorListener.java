/*
 * Handles the life cycle of the export screen's zoom animation, working directly on the
 * package-visible fields of the ExportImageActivity it is given. When the Animator starts, it
 * resets the zoom scale to 1 and swaps the zoom overlays. When it ends, it shows the wrapped view
 * again, hides and empties the zoom views, releases zoomAttacher and recycles zoomBitmap. It then
 * leaves zoomAttacher, zoomBitmap and exitAnimation null and zoomAnimating false, which is the
 * idle state the activity sees afterwards. Cancel and repeat do nothing.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.view.View;

import com.media.zatashima.studio.utils.StudioUtils;

class ExportImageAnimatorListener implements Animator.AnimatorListener{
    final ExportImageActivity activity;
    /**
     * The view that is made visible again when the animation ends.
     */
    final View view;

    ExportImageAnimatorListener(ExportImageActivity activity, View view){
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Exceptions from these view updates are logged and swallowed, so the animation callback
        // itself never throws.
        try {

            activity.bottomBar.setVisibility(View.VISIBLE);
            activity.zoomAttacher.setScale(1.0f);
            activity.zoomView.setVisibility(View.VISIBLE);
            activity.zoomImage.setVisibility(View.GONE);
            activity.zoomContainer.setVisibility(View.GONE);
            activity.zoomBackground.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            StudioUtils.logError(ex);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {

        try {
            view.setVisibility(View.VISIBLE);
            activity.zoomView.setVisibility(View.GONE);
            activity.zoomBackground.setVisibility(View.GONE);
            // Both drawable and bitmap references are cleared before zoomBitmap is recycled below,
            // so no view keeps drawing a recycled bitmap.
            activity.zoomView.setImageDrawable(null);
            activity.zoomView.setImageBitmap(null);
            activity.zoomImage.setImageDrawable(null);
            activity.zoomImage.setImageBitmap(null);
        } catch (Exception ex) {
            StudioUtils.logError(ex);
        }

        // This runs outside the try, so the attacher and bitmap are released even if a view update
        // above failed.
        if (activity.zoomAttacher != null) {
            activity.zoomAttacher.cleanup();
        }
        activity.zoomAttacher = null;
        // The isRecycled check keeps the bitmap from being recycled a second time.
        if (activity.zoomBitmap != null && !activity.zoomBitmap.isRecycled()) {
            activity.zoomBitmap.recycle();
        }
        activity.zoomBitmap = null;
        // The activity's zoom state is reset last, after all resources are released.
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
