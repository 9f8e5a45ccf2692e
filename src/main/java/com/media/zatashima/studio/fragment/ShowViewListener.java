/*
 * Drives MainFragment state around an expand animation. On start it shows the expanded image,
 * clears the GIF preview, marks the fragment as animating, hides the controls and updates the
 * toolbar and menu. On end it reveals the target view and resets the preview.
 */
package com.media.zatashima.studio.fragment;

import android.animation.Animator;
import android.view.View;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.utils.StudioUtils;

import pro.gif.videotogif.gifeditor.gifmaker.R;

class ShowViewListener implements Animator.AnimatorListener {

    final View targetView;

    final MainFragment fragment;

    ShowViewListener(MainFragment fragment, View targetView) {
        this.fragment = fragment;
        this.targetView = targetView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Animator also calls onAnimationEnd after a cancel, so this runs then too; errors from
        // showing the view or resetting the preview are logged, not thrown.
        try {
            targetView.setVisibility(View.VISIBLE);
            fragment.resetPreview();
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {
        fragment.expandedImage.setVisibility(View.VISIBLE);
        fragment.gifPreview.setImageDrawable(null);
        fragment.animating = true;
        //hide the control
        fragment.controlButton.setVisibility(View.GONE);

        ((StudioActivity) fragment.getActivity()).showMainToolbar(fragment.screenMode == 3 || fragment.screenMode
                == 0, fragment.recyclerView.canScrollVertically(-1));

        fragment.updateSpinner();

        ((StudioActivity) fragment.getActivity()).setMenuItemVisible(R.id.action_detail, false);
    }
}
