/*
 * Restores the grid screen around the zoom-out animation played by animateZoomIn. At the start the
 * lists, the fade view and the notice come back and the overlay goes. At the end the queued
 * cleanup runs and the thumbnail reappears. The zoom views, controller, bitmap and pendingAction
 * are then released, which ends the preview state.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.model.MediaItem;
import com.media.zatashima.studio.utils.ViewUtils;

class ZoomOutListener extends AnimatorListenerAdapter {

    final ImageSelectorActivity activity;
    /**
     * Whether the notice was visible before the preview, so that it is shown again.
     */
    final boolean showCount;
    final View view;
    final MediaItem item;

    ZoomOutListener(ImageSelectorActivity activity, boolean showCount, View view, MediaItem item) {
        this.activity = activity;
        this.showCount = showCount;
        this.view = view;
        this.item = item;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // The fade view is reset to full alpha because the zoom-in left it at 0.
        ImageSelectorActivity.getFadeView(activity).setAlpha(1.0f);
        ImageSelectorActivity.getFadeView(activity).setVisibility(View.VISIBLE);
        if (ImageSelectorActivity.getSelectedRecycler(activity) != null) {
            ImageSelectorActivity.getSelectedRecycler(activity).setVisibility(View.VISIBLE);
        }
        RecyclerView gridView = ImageSelectorActivity.getGridView(activity);
        if (gridView != null) {
            gridView.setVisibility(View.VISIBLE);
        }
        ImageSelectorActivity.getOverlayView(activity).setVisibility(View.GONE);
        ImageSelectorActivity.getZoomView(activity).setVisibility(View.VISIBLE);
        ViewUtils.resetView(ImageSelectorActivity.getZoomImageView(activity));
        ImageSelectorActivity.getZoomImageView(activity).setVisibility(View.VISIBLE);
        if (showCount && ImageSelectorActivity.getCountText(activity) != null) {
            ImageSelectorActivity.getCountText(activity).setVisibility(View.VISIBLE);
        }
        ImageSelectorActivity.updateCountEnabled(activity, true);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The cleanup runs before the thumbnail reappears, so a selected item's check mark is
        // already hidden when its selection toggles.
        ImageSelectorActivity.finishZoomOut(activity, view, item);
        view.setVisibility(View.VISIBLE);
        if (ImageSelectorActivity.getZoomImageView(activity) != null) {
            ImageSelectorActivity.getZoomImageView(activity).setVisibility(View.GONE);
        }
        if (ImageSelectorActivity.getZoomView(activity) != null) {
            ImageSelectorActivity.getZoomView(activity).setVisibility(View.GONE);
            ImageSelectorActivity.getZoomView(activity).setImageDrawable(null);
        }
        if (ImageSelectorActivity.getZoomController(activity) != null) {
            ImageSelectorActivity.getZoomController(activity).cleanup();
        }
        ImageSelectorActivity.setZoomController(activity, null);
        // The preview bitmap is recycled only after the controller is cleaned up and the views are
        // hidden.
        ViewUtils.recycleBitmap(ImageSelectorActivity.getZoomBitmap(activity));
        ImageSelectorActivity.setZoomBitmap(activity, null);
        // Clearing pendingAction ends preview mode: proceedOrFinish goes back to clearing the
        // selection or closing, and the check button does nothing.
        ImageSelectorActivity.setPendingAction(activity, null);
        // animating was set by animateZoomIn and is cleared last.
        ImageSelectorActivity.setAnimating(activity, false);
    }
}
