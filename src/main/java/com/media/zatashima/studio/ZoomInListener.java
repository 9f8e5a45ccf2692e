/*
 * Handles the zoom-in animation from the grid to the preview. At the start it hides the tapped
 * thumbnail and shows the zoom views. At the end it hides the lists and starts BitmapLoadTask,
 * which takes the activity and the item from this listener.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.model.MediaItem;

class ZoomInListener extends AnimatorListenerAdapter {

    final ImageSelectorActivity activity;
    final View view;
    /**
     * Whether the partial-access notice was visible when the zoom began; only then is the notice
     * hidden at the end.
     */
    final boolean showCount;
    final MediaItem item;

    ZoomInListener(ImageSelectorActivity activity, View view, boolean showCount, MediaItem item) {
        this.activity = activity;
        this.view = view;
        this.showCount = showCount;
        this.item = item;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        ImageSelectorActivity.getFadeView(activity).setVisibility(
                View.INVISIBLE);
        RecyclerView gridView = ImageSelectorActivity.getGridView(activity);
        if (gridView != null) {
            gridView.setVisibility(View.INVISIBLE);
        }
        if (ImageSelectorActivity.getSelectedRecycler(activity) != null) {
            ImageSelectorActivity.getSelectedRecycler(activity).setVisibility(View.INVISIBLE);
        }
        if (showCount && ImageSelectorActivity.getCountText(activity) != null) {
            ImageSelectorActivity.getCountText(activity).setVisibility(View.GONE);
        }
        // busy is set before animating is cleared, so back and the check button stay idle until
        // BitmapLoadTask shows its result.
        ImageSelectorActivity.setBusy(activity, true);
        ImageSelectorActivity.setAnimating(activity, false);
        BitmapLoadTask loadTask =
                new BitmapLoadTask(this, activity);
        loadTask.execute(null);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.INVISIBLE);
        ImageSelectorActivity.getZoomView(activity).setVisibility(View.VISIBLE);
        ImageSelectorActivity.getZoomImageView(activity).setVisibility(View.VISIBLE);
        ImageSelectorActivity.getOverlayView(activity).setVisibility(View.VISIBLE);
        ImageSelectorActivity.setAnimating(activity, true);
    }
}
