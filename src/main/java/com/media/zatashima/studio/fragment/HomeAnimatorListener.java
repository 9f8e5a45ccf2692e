/*
 * Sets up a MainFragment's views when an animation starts and restores them when it ends. At start
 * it resets the zoom and shows the expanded image. It also clears the GIF preview, marks the
 * fragment as animating and hides the control button and divider. It then updates the activity
 * toolbar and the search banner according to screenMode. At the end it shows the passed view and
 * calls resetPreview. Both callbacks log any exception instead of letting it reach the animator.
 */
package com.media.zatashima.studio.fragment;

import android.animation.Animator;
import android.os.Build;
import android.view.View;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.utils.StudioUtils;

import pro.gif.videotogif.gifeditor.gifmaker.R;

class HomeAnimatorListener implements Animator.AnimatorListener {
    final MainFragment fragment;
    final View view;

    HomeAnimatorListener(MainFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        try {
            // The view is optional; with null only resetPreview runs.
            if (view != null) view.setVisibility(View.VISIBLE);
            fragment.resetPreview();
        } catch (Exception ex) {
            StudioUtils.logError(ex);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
        try {
            if (fragment.photoAttacher != null) fragment.photoAttacher.setScale(1.0f);

            fragment.expandedImage.setVisibility(View.VISIBLE);
            fragment.gifPreview.setImageDrawable(null);

            // This class sets the flag but never clears it.
            fragment.animating = true;
            fragment.controlButton.setVisibility(View.GONE);

            // Activity-dependent steps are skipped while the fragment is detached.
            if (fragment.getActivity() != null) {
                fragment.divider.setVisibility(View.GONE);

                ((StudioActivity)fragment.getActivity()).showMainToolbar((fragment.screenMode == 3 || fragment.screenMode == 0),
                        fragment.recyclerView.canScrollVertically(-1));

                // Show divider on search banner
                if (fragment.screenMode == 1 || fragment.screenMode == 2) {
                    if (fragment.searchBanner != null) {
                        // Below API 21 there is no elevation, so a background drawable draws the
                        // divider. canScrollVertically(-1) is true when the list is not at its
                        // top, which selects the divider variant.
                        if (Build.VERSION.SDK_INT < 21) {
                            fragment.searchBanner.setBackgroundResource(fragment.recyclerView.canScrollVertically(-1) ? R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);
                        } else {
                            fragment.searchBanner.setBackgroundColor(fragment.getResources().getColor(R.color.window_bg));
                            // On API 21 and later the banner casts a shadow only while the list is
                            // scrolled away from its top; at the top the elevation is 0.
                            fragment.searchBanner.setElevation(fragment.recyclerView.canScrollVertically(-1) ? fragment.getResources().getDimensionPixelOffset(R.dimen.elevation) : 0.0f);
                            StudioUtils.setShadowColors(fragment.getActivity(), fragment.nightMode, fragment.searchBanner);
                        }
                    }
                }
            }

            fragment.updateSpinner();
            ((StudioActivity) fragment.getActivity()).setMenuItemVisible(R.id.action_detail, false);
        } catch (Exception ex) {
            StudioUtils.logError(ex);
        }
    }
}
