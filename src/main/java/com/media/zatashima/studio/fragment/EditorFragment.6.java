package com.media.zatashima.studio.fragment;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.TintStateDrawable;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.EditToolAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.adapter.TextStylePagerAdapter;
import com.media.zatashima.studio.adapter.TimeRangeAdapter;
import java.util.ArrayList;
import java.util.List;
import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Editor screen fragment. It handles clicks, bitmap load completion and dialog value callbacks for
 * the frame list, tool panels, text input and preview widget.
 */
public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener {
    private View rootView;
    private FrameLayout editMenu;
    private ImageView backwardButton;
    private ImageView directionIncreaseIcon;
    private ImageView bottomImage;
    private LinearLayout panelLayout;
    private LinearLayout animationPanel;
    private LinearLayout addTextRoot;
    private EditText addTextEditText;
    ImageView flipButton;
    private FrameLayout contrastLayout;
    private RecyclerView recyclerView;
    ImageView leftArrowImage;
    private TextView imageCountText;
    private StickerView stickerView;

    private EditToolAdapter adapter;
    private FrameThumbAdapter frameController;

    private List<OptionItem> effectItems = null;

    private boolean animating = false;
    private boolean addTextShown = false;
    private ViewPager secondaryPager = null;
    private TextStylePagerAdapter addTextAdapter = null;
    /**
     * Number of list columns. refreshEditor uses it to choose the list's bottom padding.
     */
    private int columnCount = 4;
    private TimeRangeAdapter rangeBarView;

    private ArrayList<BitmapInfo> bitmapInfos;

    private AddTextView addTextView;
    private int contentWidth;
    private ViewPager emojiPager;
    private int cachedCount;
    private HistoryRecord historyRecord;
    private GLAnimateWidget animateWidget;
    private TextView sizeText;
    private StickerPagerAdapter emojiAdapter;
    private ManualControlsWheel controlsWheel;

    /**
     * Callback that receives a new index.
     */
    public interface PositionListener {
        void onIndexChanged(int index);
    }

    /**
     * Replaces each bottom-menu icon with a tinted wrapper around its current drawable.
     * flipButton, leftArrowImage, backwardButton, directionIncreaseIcon and bottomImage are fields
     * rather than lookups here, so they must already be assigned. Every id looked up below must
     * exist in rootView's layout.
     */
    private void tintBottomIcons() {

        final TextView processText = rootView.findViewById(R.id.bottom_main_edit_txt);
        final TextView bottomAdjustmentTxt = rootView.findViewById(R.id.bottom_adjustment_txt);
        final TextView bottomSpeedText = rootView.findViewById(R.id.bottom_speed_txt);
        final TextView bottomDirTxt = rootView.findViewById(R.id.bottom_direction_txt);
        final TextView bottomAddStickerText = rootView.findViewById(R.id.bottom_decoration_txt);
        final TextView bottomEffectTxt = rootView.findViewById(R.id.bottom_effect_txt);
        final TextView bottomFrameTxt = rootView.findViewById(R.id.bottom_frame_txt);
        final ImageView decorationImageTxt = rootView.findViewById(R.id.decoration_image_txt);
        final ImageView decorationCameraTxt = rootView.findViewById(R.id.decoration_camera_txt);
        final ImageView decorationStickerTxt = rootView.findViewById(R.id.decoration_sticker_txt);
        final ImageView decorationTextTxt = rootView.findViewById(R.id.decoration_text_txt);
        final TextView decorationDrawTxt = rootView.findViewById(R.id.decoration_draw_txt);
        final TextView bottomTrimTxt = rootView.findViewById(R.id.bottom_edit_trim_txt);
        final ImageView bottomAddGifTxt = rootView.findViewById(R.id.bottom_add_gif_txt);
        final TextView bottomColorTxt = rootView.findViewById(R.id.bottom_color_txt);
        final ImageButton textCancelBtn = rootView.findViewById(R.id.text_cancel_btn);
        final ImageButton textDoneBtn = rootView.findViewById(R.id.text_done_btn);
        final ImageView bottomColorBrightTxt = rootView.findViewById(R.id.bottom_color_brightness_txt);
        final ImageView bottomColorContrastTxt = rootView.findViewById(R.id.bottom_color_contrast_txt);
        final ImageView bottomColorExposureTxt = rootView.findViewById(R.id.bottom_color_exposure_txt);
        final ImageView bottomColorHueTxt = rootView.findViewById(R.id.bottom_color_hue_txt);
        final ImageView bottomColorSaturationMutedTxt = rootView.findViewById(R.id.bottom_color_saturation_txt);
        final ImageView bottomColorWhiteBalanceTxt = rootView.findViewById(R.id.bottom_color_white_b_txt);
        final ImageView bottomColorResetTxt = rootView.findViewById(R.id.bottom_color_reset_txt);
        final ImageView decorationResetTxt = rootView.findViewById(R.id.decoration_reset_txt);
        final TextView bottomResetTxt = rootView.findViewById(R.id.bottom_reset_txt);
        final TextView editRemoveBgTxt = rootView.findViewById(R.id.edit_remove_bg_txt);

        final ImageView drawingEditImg = rootView.findViewById(R.id.drawing_edit_img);
        final ImageView drawingResetImg = rootView.findViewById(R.id.drawing_delete_img);

        final ImageView adjustEditImg = rootView.findViewById(R.id.adjust_edit_img);
        final ImageView adjustResetImg = rootView.findViewById(R.id.adjust_reset_img);

        final ImageView eraserEditImg = rootView.findViewById(R.id.eraser_edit_img);
        final ImageView eraserDeleteImg = rootView.findViewById(R.id.eraser_delete_img);
        final ImageView manageEditImg = rootView.findViewById(R.id.manage_edit_img);
        final ImageView manageGifImg = rootView.findViewById(R.id.manage_gif_img);
        final ImageView manageImageImg = rootView.findViewById(R.id.manage_image_img);
        final ImageView manageLiveImg = rootView.findViewById(R.id.manage_live_photo_img);
        final ImageView manageVideoImg = rootView.findViewById(R.id.manage_video_img);
        final ImageView manageCameraImg = rootView.findViewById(R.id.manage_camera_img);

        // Both colors are read once and shared by every wrapper below.
        int activeColor = getResources().getColor(R.color.active_color);
        int defaultColor = getResources().getColor(R.color.bottom_normal_text);

        // Index 1 of getCompoundDrawables() is the top drawable (the order is left, top, right,
        // bottom). The tinted copy goes back into the same top slot.
        processText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(processText.getCompoundDrawables()[1], activeColor),
                null,
                null);
        processText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(processText.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomAdjustmentTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomAdjustmentTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomSpeedText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomSpeedText.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomDirTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomDirTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomAddStickerText.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomAddStickerText.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomEffectTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomEffectTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomFrameTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomFrameTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        decorationDrawTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(decorationDrawTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomTrimTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomTrimTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomColorTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomColorTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        bottomResetTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(bottomResetTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        editRemoveBgTxt.setCompoundDrawablesWithIntrinsicBounds(
                null,
                new TintedDrawable(editRemoveBgTxt.getCompoundDrawables()[1], activeColor),
                null,
                null);

        // Outside night mode most icons get a single-color tint. decorationCameraTxt keeps the
        // two-color state tint in both modes. flipButton and leftArrowImage are left untinted.
        if (nightMode) {
            // Night mode: icons switch between the active and the normal color
            flipButton.setImageDrawable(
                    new TintStateDrawable(
                            flipButton.getDrawable(),
                            activeColor,
                            defaultColor));
            leftArrowImage.setImageDrawable(
                    new TintStateDrawable(
                            leftArrowImage.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationImageTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationImageTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationCameraTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationCameraTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationStickerTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationStickerTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationTextTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationTextTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            decorationResetTxt.setImageDrawable(
                    new TintStateDrawable(
                            decorationResetTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            bottomAddGifTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomAddGifTxt.getDrawable(),
                            activeColor,
                            defaultColor));
            drawingEditImg.setImageDrawable(
                    new TintStateDrawable(
                            drawingEditImg.getDrawable(),
                            activeColor,
                            defaultColor));
            drawingResetImg.setImageDrawable(
                    new TintStateDrawable(
                            drawingResetImg.getDrawable(),
                            activeColor,
                            defaultColor));
            eraserEditImg.setImageDrawable(
                    new TintStateDrawable(
                            eraserEditImg.getDrawable(),
                            activeColor,
                            defaultColor));
            eraserDeleteImg.setImageDrawable(
                    new TintStateDrawable(
                            eraserDeleteImg.getDrawable(),
                            activeColor,
                            defaultColor));

            adjustEditImg.setImageDrawable(
                    new TintStateDrawable(
                            adjustEditImg.getDrawable(),
                            activeColor,
                            defaultColor));

            adjustResetImg.setImageDrawable(
                    new TintStateDrawable(
                            adjustResetImg.getDrawable(),
                            activeColor,
                            defaultColor));

            backwardButton.setImageDrawable(
                    new TintStateDrawable(
                            backwardButton.getDrawable(),
                            activeColor,
                            defaultColor));

            directionIncreaseIcon.setImageDrawable(
                    new TintStateDrawable(
                            directionIncreaseIcon.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomImage.setImageDrawable(
                    new TintStateDrawable(
                            bottomImage.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorBrightTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorBrightTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorContrastTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorContrastTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorExposureTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorExposureTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorHueTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorHueTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorSaturationMutedTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorSaturationMutedTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorWhiteBalanceTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorWhiteBalanceTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            bottomColorResetTxt.setImageDrawable(
                    new TintStateDrawable(
                            bottomColorResetTxt.getDrawable(),
                            activeColor,
                            defaultColor));

            textCancelBtn.setImageDrawable(
                    new TintStateDrawable(
                            textCancelBtn.getDrawable(),
                            activeColor,
                            defaultColor));

            textDoneBtn.setImageDrawable(
                    new TintStateDrawable(
                            textDoneBtn.getDrawable(),
                            activeColor,
                            defaultColor));

        } else {
            bottomColorBrightTxt.setImageDrawable(
                    new TintedDrawable(bottomColorBrightTxt.getDrawable(), activeColor));

            bottomColorContrastTxt.setImageDrawable(
                    new TintedDrawable(bottomColorContrastTxt.getDrawable(), activeColor));

            bottomColorExposureTxt.setImageDrawable(
                    new TintedDrawable(bottomColorExposureTxt.getDrawable(), activeColor));

            bottomColorHueTxt.setImageDrawable(
                    new TintedDrawable(bottomColorHueTxt.getDrawable(), activeColor));

            bottomColorSaturationMutedTxt.setImageDrawable(
                    new TintedDrawable(bottomColorSaturationMutedTxt.getDrawable(), activeColor));

            bottomColorWhiteBalanceTxt.setImageDrawable(
                    new TintedDrawable(bottomColorWhiteBalanceTxt.getDrawable(), activeColor));

            bottomColorResetTxt.setImageDrawable(
                    new TintedDrawable(bottomColorResetTxt.getDrawable(), activeColor));

            decorationImageTxt.setImageDrawable(
                    new TintedDrawable(decorationImageTxt.getDrawable(), activeColor));

            decorationCameraTxt.setImageDrawable(
                    new TintStateDrawable(decorationCameraTxt.getDrawable(), activeColor, defaultColor));

            decorationStickerTxt.setImageDrawable(
                    new TintedDrawable(decorationStickerTxt.getDrawable(), activeColor));

            decorationTextTxt.setImageDrawable(
                    new TintedDrawable(decorationTextTxt.getDrawable(), activeColor));

            bottomAddGifTxt.setImageDrawable(
                    new TintedDrawable(bottomAddGifTxt.getDrawable(), activeColor));

            decorationResetTxt.setImageDrawable(
                    new TintedDrawable(decorationResetTxt.getDrawable(), activeColor));

            drawingEditImg.setImageDrawable(
                    new TintedDrawable(
                            drawingEditImg.getDrawable(),
                            activeColor));

            drawingResetImg.setImageDrawable(
                    new TintedDrawable(
                            drawingResetImg.getDrawable(),
                            activeColor));

            eraserEditImg.setImageDrawable(new TintedDrawable(eraserEditImg.getDrawable(), activeColor));

            eraserDeleteImg.setImageDrawable(new TintedDrawable(eraserDeleteImg.getDrawable(), activeColor));

            adjustEditImg.setImageDrawable(
                    new TintedDrawable(adjustEditImg.getDrawable(), activeColor));

            adjustResetImg.setImageDrawable(
                    new TintedDrawable(adjustResetImg.getDrawable(), activeColor));

            backwardButton.setImageDrawable(
                    new TintedDrawable(backwardButton.getDrawable(), activeColor));

            directionIncreaseIcon.setImageDrawable(
                    new TintedDrawable(directionIncreaseIcon.getDrawable(), activeColor));

            bottomImage.setImageDrawable(
                    new TintedDrawable(bottomImage.getDrawable(), activeColor));

            textCancelBtn.setImageDrawable(
                    new TintedDrawable(textCancelBtn.getDrawable(), activeColor));

            textDoneBtn.setImageDrawable(
                    new TintedDrawable(textDoneBtn.getDrawable(), activeColor));
        }
        
        // The manage icons use the two-color state tint in both modes.
        manageEditImg.setImageDrawable(new TintStateDrawable(
                manageEditImg.getDrawable(), activeColor, defaultColor));
        manageGifImg.setImageDrawable(new TintStateDrawable(
                manageGifImg.getDrawable(), activeColor, defaultColor));
        manageImageImg.setImageDrawable(new TintStateDrawable(
                manageImageImg.getDrawable(), activeColor, defaultColor));
        manageLiveImg.setImageDrawable(new TintStateDrawable(
                manageLiveImg.getDrawable(), activeColor, defaultColor));
        manageVideoImg.setImageDrawable(new TintStateDrawable(
                manageVideoImg.getDrawable(), activeColor, defaultColor));
        manageCameraImg.setImageDrawable(new TintStateDrawable(
                manageCameraImg.getDrawable(), activeColor, defaultColor));
    }

    // Maps a position within the content width to a frame index
    private int getItemWidthForIndex(int i) {
        // With no list, or a single frame, every position maps to frame 0.
        if (bitmapInfos == null || bitmapInfos.size() <= 1) {
            return 0;
        }
        // Float division keeps the fraction before scaling to the last index. With contentWidth
        // 400 and 5 frames, i = 300 gives 300/400*4 = 3.0, so 3; i = 399 gives 3.99, truncated to
        // 3. Only i == contentWidth reaches the last index 4. contentWidth has to be a positive
        // width before this is used.
        return (int) ((((float) i) / contentWidth) * (bitmapInfos.size() - 1));
    }

    /**
     * Rebuilds the timeline and seekbars, then reloads the preview widget and syncs the sticker
     * overlay, list padding, layout size and range bar with the current frame count. z is passed
     * on to reloadAll and decides whether direction, duration and the scroll to the last item are
     * reapplied.
     */
    private void refreshEditor(boolean z) {
        // The seekbars are reset before the widget reload below, so the duration read from the
        // wheel comes after these resets.
        refreshTimeline();
        resetEndSeekbar();
        resetDurationSeekbar();
        resetStartSeekbar();
        resetSpeedSeekbar();
        // The widget is touched only when it, the frame list and the wheel all exist. The code
        // after this block still reads bitmapInfos, editMenu and stickerView without a check, so
        // callers need them set.
        if (!(animateWidget == null || (bitmapInfos == null) || (controlsWheel == null))) {
            animateWidget.setAllowDraw(true);
            // Direction and duration are reapplied only when z is false. When z is true the widget
            // reloads with the values it already holds.
            if (!z) {
                animateWidget.setDirection(animateWidget.getDirection());
                // The wheel progress is scaled by 10 and truncated, so a progress of 2.37 gives a
                // duration of 23.
                animateWidget.setDuration((int) (controlsWheel.getCurrentProgress() * 10f));
            }
            animateWidget.reloadAll(z);
        }

        // This is posted so it runs on a later pass of the UI thread, after the reload above. Both
        // fields are checked again because they can be cleared before the runnable runs.
        stickerView.post(() -> {
            if (animateWidget == null || stickerView == null) {
                return;
            }
            stickerView.setDrawRect(animateWidget.getDrawRect());
            animateWidget.setOnFrameUpdate(
                    stickerView.getOnFrameUpdate());

        });

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (editMenu.getVisibility() == View.VISIBLE) {
            // Posted so the scroll happens after the adapter change above has been handled. The
            // counter reads as count, slash, StudioUtils.maxImageCount, then the images label.
            recyclerView.post(() -> {
                // Jumping to the last item happens only when z is false.
                if (!z) {
                    recyclerView.scrollToPosition(bitmapInfos.size() - 1);
                }
                String content = bitmapInfos.size() + "/" + StudioUtils.maxImageCount + " " + getString(R.string.images);
                imageCountText.setText(content);
            });
        }

        if (recyclerView != null) {
            // The bottom padding depends on whether the frame count fills whole rows of
            // columnCount. With 4 columns, 8 frames use the big dimension and 9 use the small one.
            int paddingBottom =
                    getResources().
                            getDimensionPixelOffset(bitmapInfos.size() % columnCount == 0 ? R.dimen.sub_edit_list_big : R.dimen.sub_edit_list_small);
            recyclerView.setPadding(
                    0,
                    0,
                    0,
                    paddingBottom);
        }

        updateLayoutSize(-1, bitmapInfos.size());
        if (rangeBarView != null) {
            // The range bar's maximum follows the frame count, so it is refreshed on every call.
            rangeBarView.setMaxRange(bitmapInfos.size());
        }
    }

    /**
     * Opens the add-text panel. It sets addTextShown, selects page 1 of secondaryPager, slides the
     * container up, and then focuses the text field and shows the keyboard.
     */
    private void showAddTextPanel() {
        // The preview animation is stopped before the text panel opens.
        animateWidget.stopAnimation();
        addTextShown = true;
        secondaryPager.setCurrentItem(1);
        // The root is made visible before the slide-up starts on its container, so the animation
        // is seen.
        addTextRoot.setVisibility(View.VISIBLE);
        RelativeLayout container = addTextRoot.findViewById(R.id.add_text_container);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (addTextEditText != null) {
                    // The keyboard is requested only after the slide-up finishes, plus a short
                    // delay, so focus lands on a view that is already in place.
                    addTextEditText.postDelayed(() -> {
                        try {
                            addTextEditText.requestFocus();
                            // This runs 250 ms after the slide ends, when the fragment may already
                            // be detached. getActivity() can then return null, and the resulting
                            // exception is caught and logged instead of propagating.
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(addTextEditText, InputMethodManager.SHOW_FORCED);
                            addTextEditText.setCursorVisible(true);
                            // The field switches to the dark background once it has focus and the
                            // keyboard is requested.
                            addTextEditText.setBackgroundResource(R.drawable.add_text_bg_dark);
                        } catch (Exception e) {
                            StudioUtils.logError(e);
                        }

                    }, 250L);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(animation);
        ((StudioActivity) getActivity()).getEditorHost().onTextInputShown();
    }
}
