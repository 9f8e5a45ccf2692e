/*
 * Loads the full bitmap for the previewed item once the zoom-in animation ends, then makes it
 * pannable and zoomable. ZoomInListener starts the task with itself as the listener, and the task
 * reads the activity and the item from that listener. onStart shows the loading dialog and
 * doInBackground decodes the image. Both onSuccess and onError end in showBitmap. On success it
 * installs a new PhotoViewAttacher whose matrix and tap callbacks drive the overlay; on failure it
 * reports the error.
 */
package com.media.zatashima.studio;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.lifecycle.LifecycleOwner;

import com.media.zatashima.studio.task.BackgroundTask;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.utils.ViewUtils;
import com.media.zatashima.studio.view.ViewHelper;

import pro.gif.videotogif.gifeditor.gifmaker.R;

import uk.co.senab.photoview.PhotoViewAttacher;

class BitmapLoadTask extends BackgroundTask {

    /**
     * Source of the activity and the previewed item; OverlayFadeListener also reaches the activity
     * through this field.
     */
    final ZoomInListener listener;

    BitmapLoadTask(ZoomInListener listener, LifecycleOwner owner) {
        super(owner);
        this.listener = listener;
    }

    /**
     * 根据图片缩放位置切换 半透明View
     * @param rect  图片显示区域
     */
    private void updateTransitionVisibility(RectF rect) {
        // The overlay shows only while the image sits near its fitted size, since only |scale − 1|
        // ≤ 0.1 passes: a scale of 1.05 keeps it visible and 1.5 hides it.
        ImageSelectorActivity.getOverlayView(listener.activity).setVisibility((
                Math.abs(ImageSelectorActivity.getZoomController(listener.activity).getScale() - 1.0f) <= 0.1f) ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Toggles the overlay on a tap. A visible overlay fades from 1 to 0 and OverlayFadeListener
     * hides it when the fade ends; a hidden one is first made visible and then fades from 0 to 1.
     */
    private void fadeOverlay(View containerView, float panX, float panY) {
        boolean isVisible = ViewHelper.isVisible(ImageSelectorActivity.getOverlayView(listener.activity));
        float from = isVisible ? 1.0f : 0.0f;
        float to = isVisible ? 0.0f : 1.0f;
        // The view must be VISIBLE before the animation starts, or a fade-in would play on a
        // hidden view.
        ImageSelectorActivity.getOverlayView(listener.activity).setVisibility(View.VISIBLE);
        Animation fadeAnim = new AlphaAnimation(from, to);
        fadeAnim.setDuration(listener.activity.getResources().getInteger(R.integer.short_animation_close));
        fadeAnim.setAnimationListener(new OverlayFadeListener(this, isVisible));
        ImageSelectorActivity.getOverlayView(listener.activity).startAnimation(fadeAnim);
    }

    @Override
    protected void onStart() {
        ImageSelectorActivity.startLoading(listener.activity);
    }

    @Override
    protected Object doInBackground(Object param) {
        return decodeBitmap((Void) param);
    }

    protected Bitmap decodeBitmap(Void param) {
        // Items of the system photo picker have no file path and are read through their URI.
        if (TextUtils.isEmpty(listener.item.getPath())) {
            return ViewUtils.decodeBitmap(listener.activity, listener.item.getUri());
        }
        // Files with a path are decoded downsampled against a pixel budget of maxHeight ×
        // maxWidth, each 1.5 times the screen size: a 1080×2400 screen gives 1620 × 3600 =
        // 5,832,000 pixels.
        return ImageUtils.decodeSampledBitmap(listener.item.getPath(),
                ImageSelectorActivity.getMaxHeight(listener.activity) *
                        ImageSelectorActivity.getMaxWidth(listener.activity),
                false);
    }

    @Override
    protected void onError(Throwable t) {
        showBitmap(null);
    }

    @Override
    protected void onSuccess(Object result) {
        showBitmap((Bitmap) result);
    }

    protected void showBitmap(Bitmap bitmap) {
        // Each load replaces the zoom controller: the previous attacher is cleaned up before a new
        // one is attached to the same image view.
        if (ViewUtils.isValidBitmap(bitmap)) {
            ImageSelectorActivity.getZoomImageView(listener.activity).setImageBitmap(bitmap);
            ImageSelectorActivity.setZoomBitmap(listener.activity, bitmap);
            if (ImageSelectorActivity.getZoomController(listener.activity) != null) {
                ImageSelectorActivity.getZoomController(listener.activity).cleanup();
            }
            ImageSelectorActivity.setZoomController(listener.activity, null);
            ImageSelectorActivity.setZoomController(listener.activity,
                    new PhotoViewAttacher(ImageSelectorActivity.getZoomImageView(listener.activity)));
            ImageSelectorActivity.getZoomController(listener.activity)
                    .setOnMatrixChangeListener(this::updateTransitionVisibility);
            ImageSelectorActivity.getZoomController(listener.activity)
                    .setOnViewTapListener(this::fadeOverlay);
            ImageSelectorActivity.setBusy(listener.activity, false);
            // The animated copy is hidden only now, when the zoomable view holds the full bitmap.
            ImageSelectorActivity.getZoomView(listener.activity).setVisibility(View.GONE);
        } else {
            // busy is cleared before showLoadError because its path may call proceedOrFinish,
            // which does nothing while busy is set; that call closes the preview again.
            ImageSelectorActivity.setBusy(listener.activity, false);
            ImageSelectorActivity.showLoadError(listener.activity);
        }
        ImageSelectorActivity.stopLoading(listener.activity);
    }
}
