package com.media.zatashima.studio.fragment;

import android.animation.Animator;
import android.view.View;

import com.media.zatashima.studio.utils.StudioUtils;

/**
 * Shows the expanded image while it animates. At the end it releases its image state and performs
 * any removal that was deferred during the animation.
 */
class ImageSwitchAnimatorListener implements Animator.AnimatorListener {

    final EditorFragment owner;
    final View placeholderView;
    final int index;

    ImageSwitchAnimatorListener(EditorFragment owner, View placeholderView, int index) {
        this.owner = owner;
        this.placeholderView = placeholderView;
        this.index = index;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // A null lastDecodedInfo is skipped, and any other failure here is logged so the animation
        // still runs.
        try {
            if (owner.lastDecodedInfo != null) owner.lastDecodedInfo.setScale(1f);
            owner.expandedImage.setVisibility(View.VISIBLE);
            owner.removeItemButton.setVisibility(View.GONE);
            owner.previewImage.setVisibility(View.GONE);
            owner.zoomBackgroundView.setVisibility(View.VISIBLE);
            owner.boomMenu.setVisibility(View.VISIBLE);
            owner.undoButton.setVisibility(View.VISIBLE);
            owner.redoButton.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The view updates are wrapped so that the cleanup below always runs even if they throw.
        try {
            placeholderView.setVisibility(View.VISIBLE);
            owner.expandedImage.setVisibility(View.GONE);
            owner.zoomBackgroundView.setVisibility(View.GONE);
            owner.expandedImage.setImageDrawable(null);
            owner.expandedImage.setImageBitmap(null);
            owner.previewImage.setImageDrawable(null);
            owner.previewImage.setImageBitmap(null);
        }
        catch (Exception e) {
            StudioUtils.logError(e);
        }

        if (owner.lastDecodedInfo != null) owner.lastDecodedInfo.cleanup();
        owner.lastDecodedInfo = null;

        // Recycled only once. An already recycled bitmap is skipped.
        if (owner.cachedBitmap != null && !owner.cachedBitmap.isRecycled()) {
            owner.cachedBitmap.recycle();
        }

        owner.cachedBitmap = null;
        owner.pendingAction = null;
        owner.isBlocked = false;

        // A removal requested while the animation ran is carried out now, and the flag is reset
        // for the next switch.
        if (owner.destroyed) {
            owner.removeFrame(index);
        }
        owner.destroyed = false;
    }

    /**
     * Animator also calls onAnimationEnd after a cancel, so cleanup still happens.
     */
    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
