package com.media.zatashima.studio.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.EffectThumbnailAdapter;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.adapter.TextStylePagerAdapter;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.controller.FrameExtractor;
import com.media.zatashima.studio.controller.VideoExtractTask;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.model.SelectionState;
import com.media.zatashima.studio.utils.FilterTools.FilterType;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.nightonke.boommenu.BoomMenuButton;

import h.a.a.a.d_2;
import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Editor screen. It loads the selected items into a GLAnimateWidget, opens frames from their
 * thumbnails with an animated transition, and drives the timeline, the toolbar and the reset of
 * all edits.
 */
public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener {

    ImageView pauseImage;
    ImageView previewImage;
    LoadingDialog loadingDialog;
    private LinearLayout mainBottomContainer, layoutBottom;
    private LinearLayout bottomPanel2;
    private LinearLayout cameraLayout;
    private RelativeLayout colorControlBar;
    private RelativeLayout controlBar;
    private LinearLayout topPanel;
    private FrameLayout containerLayout;
    private FrameLayout contrastLayout, exposureLayout;
    private LinearLayout cropPanel;
    private GLAnimateWidget animateWidget;
    private LinearLayout animationPanel;
    private ImageView controlButton;
    BoomMenuButton boomMenu;
    View rootView;
    private TextView durationLabel, adjustLabel;
    ImageView flipButton;

    public interface PositionListener {
        public void onIndexChanged(int whichHandle);
    }

    public interface ValueListener {
        public void onIndexChanged(int value);
    }

    private GLAnimateWidget.Direction direction;
    private DiscreteSeekBar controlSeekbar;
    private ManualControlsWheel controlsWheel;
    private StickerView stickerView;
    private AddTextView addTextView;
    private boolean isBusyA = false;
    ExpandedImageView expandedImage;
    d_2 lastDecodedInfo;
    Bitmap cachedBitmap;
    Runnable pendingAction;
    boolean isBlocked = false;
    ImageView leftArrowImage;
    private String currentPath;
    private int currentMode;
    private BitmapLoader actionBarController;
    private ViewPager emojiPager;
    private FrameThumbAdapter frameController;
    private StickerPagerAdapter emojiAdapter;
    private EffectThumbnailAdapter effectAdapter;
    private boolean changed = false;
    private List<OptionItem> effectItems = null;
    private List<SelectionState> decoModels = null;
    private ArrayList<Integer> selectedIndices;
    private ArrayList<Uri> selectedUris;
    private ArrayList<BitmapInfo> bitmapInfos;
    private int currentIndex;
    private boolean animating = false;
    private HistoryRecord historyRecord;
    private boolean addTextShown = false;
    private ViewPager secondaryPager = null;
    private TextStylePagerAdapter addTextAdapter = null;
    private int activeAdjustment = 8192;
    boolean stateFlag = false;

    /**
     * Decodes the frame resource off the UI thread and hands it to animateWidget on the UI thread.
     * A failed decode leaves the widget's frame as it was.
     */
    private class FrameBitmapLoader extends AsyncTask<String, Integer, String> {
        public FrameBitmapLoader(int id) {
            this.resId = id;
        }

        private final int resId;
        private Bitmap frameBitmap;

        @Override
        protected String doInBackground(String... strings) {
            frameBitmap = BitmapFactory.decodeResource(getResources(), resId);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                animateWidget.setFrameBitmap(frameBitmap);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    private void animateFromThumbnail(final BitmapInfo info, final View view, final int imageId) {
        Drawable d = ((ImageView) view.findViewById(R.id.thumbnail)).getDrawable();
        expandedImage.setImageDrawable(d);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();

        final Point globalOffset = new Point();

        view.getGlobalVisibleRect(startBounds);
        containerLayout.getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rects are made relative to containerLayout's origin, so start and end share one
        // coordinate space.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        int mPrevious = getResources().getDimensionPixelSize(R.dimen.sub_header_height);
        int diff = Math.abs(startBounds.width() - startBounds.height());
        // A visible rect that is not square means the thumbnail is partly scrolled out. A cell cut
        // off at the top edge (top within the sub header height plus 1) grows upward; any other
        // cell grows downward. Example: a visible 200x150 at the top edge gives diff 50, so top
        // moves up by 50 and the rect is 200x200 again. The 2 px tolerance ignores rounding.
        if (diff > 2) {
            if (startBounds.top <= mPrevious + 1) {
                startBounds.top = startBounds.top - diff;
            } else {
                startBounds.bottom += diff;
            }
        }
        // The sub header covers the top of the container, so the target area starts below it.
        // contentY adds mPrevious back for the same reason.
        finalBounds.top += mPrevious;

        int startX = startBounds.left;
        int startY = startBounds.top;
        int startWidth = startBounds.width();
        int startHeight = startBounds.height();
        int finalWidth = finalBounds.width();
        int finalHeight = finalBounds.height();

        int contentWidth;
        int contentHeight;

        // Fit the drawable inside the final bounds, keeping its aspect ratio
        float ratio = (float) d.getBounds().width() / d.getBounds().height();
        // Example: final 1080x1200 and a 400x300 drawable (ratio 1.33). Since 0.9 < 1.33 the width
        // is filled: 1080 wide and 1080/1.33+0.5 = 810 high. It is then centred with contentX 0
        // and contentY 195 plus mPrevious.
        if ((float) finalWidth / (float) finalHeight > ratio) {
            contentWidth = (int) ((float) finalHeight * ratio + 0.5f);
            contentHeight = finalHeight;
        } else {
            contentHeight = (int) ((float) finalWidth / ratio + 0.5f);
            contentWidth = finalWidth;
        }

        // The expanded image starts exactly over the thumbnail. The animators below run from these
        // values to the fitted, centred target.
        expandedImage.setContentWidth(startWidth);
        expandedImage.setContentHeight(startHeight);
        expandedImage.setContentX(startX);
        expandedImage.setContentY(startY);


        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofInt(expandedImage, "contentWidth", contentWidth),
                ObjectAnimator.ofInt(expandedImage, "contentHeight", contentHeight),
                ObjectAnimator.ofInt(expandedImage, "contentX", (finalWidth - contentWidth) / 2),
                ObjectAnimator.ofInt(expandedImage, "contentY", (finalHeight - contentHeight) / 2 + mPrevious),
                ObjectAnimator.ofFloat(rootView, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(boomMenu, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(pauseImage, View.ALPHA, 0f, 1f)
        );
        set.setDuration(350);
        // An overshoot of 1.25 lets the image pass the target and settle back. The close animation
        // uses a milder 1.15.
        set.setInterpolator(new OvershootInterpolator(1.25f));
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view.setVisibility(View.INVISIBLE);

                expandedImage.setVisibility(View.VISIBLE);
                pauseImage.setVisibility(View.VISIBLE);
                rootView.setVisibility(View.VISIBLE);

                flipButton.setVisibility(View.GONE);
                leftArrowImage.setVisibility(View.GONE);
                boomMenu.setVisibility(View.GONE);

                isBlocked = true;
                changed = true;
                new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        return StudioUtils.transformBitmap(info, false);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            previewImage.setImageBitmap(bitmap);
                            cachedBitmap = bitmap;
                            if (lastDecodedInfo != null) {
                                lastDecodedInfo.j();
                            }
                            lastDecodedInfo = null;
                            lastDecodedInfo = new d_2(previewImage);
                            // The decode and the open animation race each other. If decoding
                            // finishes while the animation still runs, isBlocked is true and
                            // onAnimationEnd does the swap. If it finishes later, this branch does
                            // the swap.
                            if (!isBlocked) {
                                previewImage.setVisibility(View.VISIBLE);
                                expandedImage.setVisibility(View.GONE);
                            }
                        }
                        changed = false;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                }.execute();

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                isBlocked = false;
                // changed stays true while the decode is pending, so the preview is shown here
                // only if the bitmap has already arrived. If the decode yields no usable bitmap
                // after the animation has ended, no swap happens and the expanded image stays
                // visible.
                if (!changed) {
                    previewImage.setVisibility(View.VISIBLE);
                    expandedImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();


        // This is stored, not run. Running pendingAction later plays the reverse animation back to
        // the start rect captured above. It fades the editor out and brings the menu, flip button
        // and arrow back in.
        pendingAction = new Runnable() {
            @Override
            public void run() {

                // isBlocked is raised again for the whole close animation.
                isBlocked = true;

                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofInt(expandedImage, "contentWidth", startWidth),
                        ObjectAnimator.ofInt(expandedImage, "contentHeight", startHeight),
                        ObjectAnimator.ofInt(expandedImage, "contentX", startX),
                        ObjectAnimator.ofInt(expandedImage, "contentY", startY),
                        ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0f),
                        ObjectAnimator.ofFloat(boomMenu, View.ALPHA, 0f, 1f),
                        ObjectAnimator.ofFloat(flipButton, View.ALPHA, 0f, 1f),
                        ObjectAnimator.ofFloat(leftArrowImage, View.ALPHA, 0f, 1f)

                );
                set.setDuration(350);
                set.setInterpolator(new OvershootInterpolator(1.15f));
                set.addListener(new ImageSwitchAnimatorListener(EditorFragment.this, view, imageId));
                set.start();
            }
        };
    }

    /**
     * Carries a crop from source to target. Crop rects are fractions (0..1) of the oriented size.
     * They are scaled to source pixels, mapped through a centre-fit of source onto target, then
     * divided by the target size. Example: source 200x100, target 100x100, full crop (0,0,1,1).
     * The scale is 0.5 with a y offset of 25, giving (0,0.25,1,0.75).
     */
    private void swapBitmapInfo(BitmapInfo source, BitmapInfo target) {
        RectF originalBound = new RectF(0, 0, source.getOrientedWidth(), source.getOrientedHeight());
        RectF croppedBound = new RectF(0, 0, target.getOrientedWidth(), target.getOrientedHeight());

        Matrix matrix = new Matrix();
        matrix.setRectToRect(originalBound, croppedBound, Matrix.ScaleToFit.CENTER);

        float left = source.getCropRect().left * source.getOrientedWidth();
        float top = source.getCropRect().top * source.getOrientedHeight();
        float right = source.getCropRect().right * source.getOrientedWidth();
        float bottom = source.getCropRect().bottom * source.getOrientedHeight();

        RectF scaled = new RectF(left, top, right, bottom);

        matrix.mapRect(scaled);

        target.setCropRect(scaled.left / target.getOrientedWidth(),
                scaled.top / target.getOrientedHeight(),
                scaled.right / target.getOrientedWidth(),
                scaled.bottom / target.getOrientedHeight());
    }

    private void setTimelineVisible(boolean isVisible, boolean animate) {
        // Returns when the bar already has the requested state. An INVISIBLE bar never matches, so
        // it is always animated.
        if (controlBar.getVisibility() == View.VISIBLE && isVisible || controlBar.getVisibility() == View.GONE && !isVisible)
            return;
        restoreToolbarBackground();
        Animation animation;
        if (isVisible) {
            controlBar.setVisibility(View.VISIBLE);
            if (getView() != null) {
                View divider = getView().findViewById(R.id.divider);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            }
            // The widget's 0-based indices are passed as 1-based counts: index 0 with end 9
            // becomes 1 and 10.
            updateLayoutSize(animateWidget.getCurrentIndex() + 1, animateWidget.getEndIdx() + 1);
            // The pivot is at the bottom centre, so the bar grows and shrinks vertically from its
            // bottom edge.
            animation = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(getResources().getInteger(R.integer.short_animation_open));
        } else {
            // The bar is made visible even when hiding so the shrink can be seen. It becomes GONE
            // only when the animation ends, and the divider comes back at that point.
            controlBar.setVisibility(View.VISIBLE);
            animation = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            animation.setDuration(getResources().getInteger(R.integer.short_animation_open));
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    controlBar.setVisibility(View.GONE);
                    if (getView() != null) {
                        View divider = getView().findViewById(R.id.divider);
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        if (controlBar != null) {
            controlBar.startAnimation(animation);
        }
    }

    private void togglePlayback() {
        if (animateWidget != null) {
            if (animateWidget.isRunning()) {
                animateWidget.stopAnimation();
            } else {
                animateWidget.startAnimation();
            }
            // While playing, the toolbar is shown and the play button hidden. When stopped, the
            // timeline and the play button appear.
            setToolbarVisibility(animateWidget.isRunning(), true);
        }
    }

    private void setToolbarEnabled(boolean enabled) {
        if (mainBottomContainer != null) {
            for (int i = 0; i < mainBottomContainer.getChildCount(); i++) {
                final View child = mainBottomContainer.getChildAt(i);
                if (child != null)
                    child.setEnabled(enabled);
            }
        }
    }

    private void setToolbarVisibility(boolean isVisible, boolean hasAnimation) {
        if (controlBar == null)
            return;
        // Toolbar and timeline are exclusive: a visible toolbar hides the timeline, and the other
        // way round.
        setTimelineVisible(!isVisible, hasAnimation);
        if (isVisible) {
            controlButton.setVisibility(View.GONE);
        } else {
            controlButton.setImageResource(R.drawable.ic_play);
            controlButton.setVisibility(View.VISIBLE);
        }
    }

    private void handleArguments() {
        try {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show(false);
            }
            Bundle arguments = getArguments();
            if (arguments != null) {
                // The list is cloned, so later changes to the bundle's list do not reach
                // selectedUris.
                selectedUris = (ArrayList<Uri>) arguments.getParcelableArrayList("selected_list").clone();
            }
            if (selectedUris == null || selectedUris.isEmpty()) {
                releaseResources();
            }
            // All values must be read before arguments.clear(). After it the bundle is empty and
            // these keys fall back to their defaults.
            int inputType = arguments.getInt("input_type", 0);
            long videoStartTime = arguments.getLong("video_start", 0);
            long videoEndTime = arguments.getLong("video_end", 0);
            arguments.clear();
            // The listener is registered before any load starts, so no completion is missed.
            actionBarController.setCompletionListener(this);
            // Input type 4360 first extracts frames with FrameExtractor, and 4358 runs
            // VideoExtractTask. Both return here and re-enter through addItems from their
            // callbacks, with 0 start and end times. Any other type goes straight to addItems with
            // the passed times.
            if (inputType == 4360) {
                FrameExtractor.ExtractCallback callback = new FrameExtractor.ExtractCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(float progressPercent) {
                        EditorFragment.this.onValueChanged(progressPercent);
                    }

                    @Override
                    public void onFinished(Bundle data, int startProgress) {
                        if (data != null) {
                            selectedUris = data.getParcelableArrayList("selected_list");
                            if (selectedUris == null || selectedUris.isEmpty()) {
                                Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                                returnToStudio(false);
                                return;
                            }
                            // The result bundle's type wins; without one it defaults to 4360.
                            int inputType = data.getInt("input_type", 4360);
                            try {
                                // selectedUris has at least one item here because an empty list
                                // returned above. Example: startProgress 300 over 30 items gives
                                // 10, and 10 / 10.0 = 1.0 picks the nearest zoom index.
                                int imageCount = startProgress / selectedUris.size();
                                controlsWheel.setSelectedItem(StudioUtils.findNearestZoomIndex(imageCount / 10.0f));
                            } catch (Exception e) {
                                StudioUtils.logError(e);
                            }
                            addItems(inputType, 0, 0);
                        } else {
                            Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                            returnToStudio(false);
                        }
                    }
                };
                new FrameExtractor(getActivity(), selectedUris.get(0), videoStartTime, videoEndTime, bitmapInfos.size(), callback).startExtraction();
                return;
            }
            if (inputType == 4358) {
                new VideoExtractTask(getActivity(), bitmapInfos.size(), new VideoExtractTask.ProgressListener() {
                    @Override
                    public void onProgress(float progress) {
                        EditorFragment.this.onValueChanged(progress);
                    }

                    @Override
                    public void onResult(Bundle data) {
                        if (data != null) {
                            selectedUris = data.getParcelableArrayList("selected_list");
                            if (selectedUris == null || selectedUris.isEmpty()) {
                                Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                                returnToStudio(false);
                                return;
                            }
                            int inputType = data.getInt("input_type", 4360);
                            addItems(inputType, 0, 0);
                        } else {
                            Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                            returnToStudio(false);
                        }
                    }
                }).execute(selectedUris.get(0));
                return;
            }
            addItems(inputType, videoStartTime, videoEndTime);
        } catch (Exception e) {
            StudioUtils.logError(e);
            Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
            releaseResources();
        }
    }

    private void showFadingMessage(String message) {
        if (durationLabel != null) {
            // Clears a running fade so a new message restarts the timing.
            durationLabel.clearAnimation();
            durationLabel.setText(message);
            durationLabel.setVisibility(View.VISIBLE);
            // The text stays fully visible for 462 ms, then fades over 100 ms and is set GONE at
            // the end, about 562 ms in all.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(100);
            alphaAnimation.setStartOffset(462);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (durationLabel != null) {
                        durationLabel.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            durationLabel.startAnimation(alphaAnimation);
        }
    }

    /**
     * One flag drives save, redo and undo together. A missing or non-StudioActivity host throws,
     * and the exception is only logged.
     */
    private void setSaveMenuEnabled(boolean isEnabled) {
        try {
            ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_save, isEnabled);
            ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_redo, isEnabled);
            ((StudioActivity) getActivity()).setMenuItemVisible(R.id.action_undo, isEnabled);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }


    /**
     * Returns every frame and control to its initial state: full crop, no flip or rotation, no
     * effect, first decoration, default adjustment, and playback rewound to frame 0.
     */
    private void resetEditor() {
        int bottom_bar_height_main_edit = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int bottom_bar_height = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        pausePlayback();

        for (BitmapInfo info : bitmapInfos) {
            // The crop rect is in fractions of the frame, so (0,0,1,1) is the whole frame.
            info.setCropRect(0, 0, 1, 1);
            info.setFlipH(false);
            info.setFlipV(false);
            info.setDegree(0);
        }

        if (stickerView != null) {
            stickerView.reset();
            stickerView.setDrawRect(animateWidget.getDrawRect());
        }

        if (animateWidget != null) {
            animateWidget.reset();
        }

        if (animationPanel != null) {
            animationPanel.setVisibility(View.INVISIBLE);
        }

        refreshTimeline();
        resetEndSeekbar();
        resetDurationSeekbar();
        resetStartSeekbar();
        resetSpeedSeekbar();
        for (OptionItem item : effectItems) {
            // Only the NO_EFFECT item stays checked.
            item.setChecked(item.getType() == FilterType.NO_EFFECT);
        }
        effectAdapter.refresh();

        for (SelectionState model : decoModels) {
            // Only the model at position 0 stays enabled.
            model.setEnabled(model.getPosition() == 0);
        }
        frameController.refresh();

        // Same value as the field's initial value.
        activeAdjustment = 8192;
        colorControlBar.setVisibility(View.GONE);
        adjustLabel.setText("");

        ViewGroup.LayoutParams params = bottomPanel2.getLayoutParams();
        // bottomPanel2 takes the height left between the two bar dimensions.
        params.height = bottom_bar_height_main_edit - bottom_bar_height;
        bottomPanel2.requestLayout();

        // The wheel gets currentIndex / 10 (20 gives 2.0), while the widget gets the raw value 20.
        controlsWheel.setSelectedItem(StudioUtils.findNearestZoomIndex(currentIndex / 10.0f));
        animateWidget.setDuration(currentIndex);

        updateDirectionIcons(direction);
        animateWidget.setDirection(direction);

        for (int i = 0; i < mainBottomContainer.getChildCount(); i++) {
            mainBottomContainer.getChildAt(i).setSelected(false);
        }

        // With isBusyA, the bottom bar is animated from bottom_bar_height up to the main edit
        // height; otherwise all panels are hidden.
        if (isBusyA) {
            StudioUtils.animateHeightWithListener(mainBottomContainer, bottom_bar_height, bottom_bar_height_main_edit, showToolbarListener);
        } else {
            hideAllPanels();
        }
        animateWidget.setCurrentIndex(0);
        controlSeekbar.setProgress(0);
    }

    /**
     * The loading dialog is dismissed before the fragment switch, and the current spinner index is
     * passed under "current_screen".
     */
    private void returnToStudio(boolean isCancel) {
        ((StudioActivity) getActivity()).setPreviewVisible(true);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        Bundle result = new Bundle();
        result.putInt("current_screen", ((StudioActivity) getActivity()).getSpinnerIndex());
        ((StudioActivity) getActivity()).switchFragment(((StudioActivity) getActivity()).getPreviousFragmentType(), result);
        ((StudioActivity) getActivity()).hidePreview(0, false);
    }

}
