package com.media.zatashima.studio.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

/**
 * Small view helpers of the image picker.
 */
public final class ViewHelper {

    private ViewHelper() {
    }

    /**
     * Sets a media grid up for fast scrolling: fixed size, a larger view cache and no change
     * animation (a changed cell is redrawn in place rather than cross-faded).
     */
    public static void prepareList(RecyclerView list) {
        if (list == null) {
            return;
        }
        list.setHasFixedSize(true);
        list.setItemViewCacheSize(20);
        RecyclerView.ItemAnimator animator = list.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Runs action when the view is clicked.
     */
    public static void setClickAction(View view, Runnable action) {
        if (view != null) {
            view.setOnClickListener(action == null ? null : v -> action.run());
        }
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
