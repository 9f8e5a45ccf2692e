package com.media.zatashima.studio.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import co.uk.rushorm.core.RushSearch;
import com.google.gson.Gson;
import com.media.zatashima.studio.CropActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.editmode.HistoryManager;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.decoration.BitmapSticker;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.drawing.DrawingActivity;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.adapter.EffectThumbnailAdapter;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.adapter.TextStylePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Editor screen fragment. It routes bottom-bar sub-menu clicks to the animation widget, the
 * sticker view and the history manager, and it receives bitmap-loader and value-dialog callbacks.
 */
public class EditorFragment extends MenuFragment implements
        View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener {
    private TextView imageCountText;
    private FrameLayout bottomPanel;
    private TextView adjustLabel;
    private DiscreteSeekBar adjustSeekBar;
    private RecyclerView recyclerView;
    private LinearLayout emojiContainer;
    private String cameraImagePath;
    private LinearLayout mainBottomContainer;
    private LinearLayout layoutBottom;
    private HistoryManager historyManager;
    private LinearLayout bottomPanel2;
    private Gson gson;
    private LinearLayout toolbarLayout;
    private HistoryRecord historyRecord;
    private ArrayList<Uri> selectedUris;
    private int cachedCount;
    private BitmapLoader actionBarController;
    private StickerPagerAdapter emojiAdapter;
    private ArrayList<BitmapInfo> bitmapInfos;
    private FrameThumbAdapter frameController;
    private int currentMode;
    private GLAnimateWidget animateWidget;
    private StickerView stickerView;
    private String currentPath;
    private ArrayList<Integer> selectedIndices;
    private EffectThumbnailAdapter effectAdapter;
    ImageView leftArrowImage;
    private AddTextView addTextView;
    ImageView flipButton;
    private FrameLayout speedContainer;
    private FrameLayout editMenu;
    private RelativeLayout colorControlBar;
    private FrameLayout contrastLayout;
    private FrameLayout brightnessLayout;
    private boolean stickerListShown = false;
    private List<OptionItem> effectItems = null;
    private boolean animating = false;
    private boolean addTextShown = false;
    private ViewPager secondaryPager = null;
    private TextStylePagerAdapter addTextAdapter = null;
    // 8192 means no color adjustment is selected; 8193..8198 select one of them
    private int activeAdjustment = 8192;
    private StickerItem selectedSticker = null;
    /**
     * Snapshot of the six color values, in the order brightness, contrast, exposure, hue,
     * saturation, white balance. It is filled only on color reset, just before the widget's values
     * are cleared.
     */
    private final int[] adjustValues = new int[6];
    boolean destroyed = false;

    public interface PositionListener {
        void onIndexChanged(int position);
    }

    /**
     * Handles every sub-menu button by view id. Each branch that records history follows one
     * pattern: if the newest history entry is of a different type, it first stores the current
     * state as a baseline, then stores the new state, so undo can return to what was there before.
     * restoreToolbarBackground runs after every branch, including unknown ids.
     */
    @Override
    public void onSubMenuOnClick(View view) {
        int largeBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int smallBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        int viewId = view.getId();
        if (viewId == R.id.direction_forward) {
            if (historyManager != null) {
                // The baseline must be read before setDirection below. If it were read after, it
                // would record the new direction and undo would have nothing to go back to.
                if (historyManager.getCurrentType() != HistoryManager.HistoryType.DIRECTION.getCode()) {
                    historyManager.insertDirection(animateWidget.getDirection().getValue());
                }
                // Stored even when the direction does not change, so repeated taps add repeated
                // entries.
                historyManager.insertDirection(GLAnimateWidget.Direction.INCREASE.getValue());
            }
            updateDirectionIcons(GLAnimateWidget.Direction.INCREASE);
            animateWidget.setDirection(GLAnimateWidget.Direction.INCREASE);

        } else if (viewId == R.id.direction_backward) {
            if (historyManager != null) {
                if (historyManager.getCurrentType() != HistoryManager.HistoryType.DIRECTION.getCode()) {
                    historyManager.insertDirection(animateWidget.getDirection().getValue());
                }
                historyManager.insertDirection(GLAnimateWidget.Direction.DECREASE.getValue());
            }
            animateWidget.setDirection(GLAnimateWidget.Direction.DECREASE);
            updateDirectionIcons(GLAnimateWidget.Direction.DECREASE);

        } else if (viewId == R.id.direction_loop) {
            if (historyManager != null) {
                if (historyManager.getCurrentType() != HistoryManager.HistoryType.DIRECTION.getCode()) {
                    historyManager.insertDirection(animateWidget.getDirection().getValue());
                }
                historyManager.insertDirection(GLAnimateWidget.Direction.LOOP.getValue());
            }
            animateWidget.setDirection(GLAnimateWidget.Direction.LOOP);
            updateDirectionIcons(GLAnimateWidget.Direction.LOOP);

        } else {
           if (viewId == R.id.decoration_image) {
                pausePlayback();
               // At most 64 stickers of any kind. The picker's third int selects a still image (0)
               // or a GIF (1); 4368 is the request code the picker result comes back under.
               if (stickerView.getSize() < 64) {
                   StudioUtils.openSingleImagePicker(getActivity(), this, true, 0, 4368);
               } else {
                   Toast.makeText(getActivity(), getResources().getString(R.string.alert_dialog_maximum_number_of_sticker), Toast.LENGTH_LONG).show();
               }
            } else if (viewId == R.id.bottom_add_gif) {
                pausePlayback();
                // GIF stickers have their own cap of 6, checked apart from the 64 total. The
                // message is the same as for the general limit.
                if (stickerView.getNumberOfGIFSize() < 6) {
                    StudioUtils.openSingleImagePicker(getActivity(), this, true, 1, 4368);
                } else {
                    Toast.makeText(getActivity()
                            , getResources().getString(R.string.alert_dialog_maximum_number_of_sticker)
                            , Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.decoration_sticker) {
                pausePlayback();
               if (stickerView.getSize() < 64) {
                   showEmojiPanel();
               } else {
                   Toast.makeText(getActivity(), getString(R.string.alert_dialog_maximum_number_of_sticker), Toast.LENGTH_LONG).show();
               }
            } else if (viewId == R.id.decoration_text) {
                pausePlayback();
               // When stickers already exist and their list is hidden, the bottom bar shrinks from
               // the large height to the small one and the list is shown before the text panel
               // opens.
               if (!stickerListShown && stickerView.getStickList().size() > 0) {
                   StudioUtils.animateHeight(mainBottomContainer, largeBarHeight, smallBarHeight);
                   setupStickerList();
               }
               if (stickerView.getSize() < 64) {
                   showAddTextPanel();
               } else {
                   Toast.makeText(getActivity(), getString(R.string.alert_dialog_maximum_number_of_sticker), Toast.LENGTH_LONG).show();
               }
            } else if (viewId == R.id.decoration_camera) {
                pausePlayback();
               if (!stickerListShown && stickerView.getStickList().size() > 0) {
                   StudioUtils.animateHeight(mainBottomContainer, largeBarHeight, smallBarHeight);
                   setupStickerList();
               }
               if (stickerView.getSize() < 64) {
                   cameraImagePath = StudioUtils.captureImageFromCamera(getActivity(), this);
               } else {
                   Toast.makeText(getActivity(), getString(R.string.alert_dialog_maximum_number_of_sticker), Toast.LENGTH_LONG).show();
               }
            } else if (viewId == R.id.decoration_reset) {
                // History is recorded only when there is something to clear, but the removal below
                // always runs. "NULL" is the history payload that stands for an empty sticker set.
                if (stickerView.hasStickers()) {
                    if (historyManager != null) {
                        if (historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER.getCode() && historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER_TEXT.getCode()) {
                            String jSon1 = stickerView.getStickersJson();
                            historyManager.insertSticker(jSon1);
                        }
                        historyManager.insertSticker("NULL");
                    }
                }
               if (stickerView != null) {
                   stickerView.removeAllStickers();
                   // The draw rect is re-applied after clearing so new stickers are placed against
                   // the widget's current frame bounds.
                   stickerView.setDrawRect(animateWidget.getDrawRect());
               }

                refreshFrames();

            } else if (viewId == R.id.text_cancel_btn) {
                ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                hideAddTextPanel();

               // Cancelling an edit puts the sticker being edited back into the view at its
               // original text scale. After that it is no longer the edit target.
               if (selectedSticker != null) {
                   stickerView.addSticker(selectedSticker, selectedSticker.getTextInfo().originalScale, true);
                   refreshFrames();

                   selectedSticker = null;
               }

            } else if (viewId == R.id.text_done_btn) {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

               if (addTextView != null) {
                   // The text bitmap is saved to disk and the style is stored off the UI thread.
                   // Any change to stickerView or history is posted back with runOnUiThread.
                   Thread thread = new Thread(() -> {
                       try {
                           Bitmap stickerBitmap = addTextView.getTextSticker();
                           TextInfo textInfo = addTextView.getTextInfo();

                           StickerItem sticker = null;

                           // A null or recycled bitmap adds no sticker, but the text style below
                           // is still saved.
                           if (stickerBitmap != null && !stickerBitmap.isRecycled()) {
                               String path = StudioUtils.saveBitmapToDirectoryAsPng(stickerBitmap, StudioUtils.thumbnailTempDirectory,
                                       "text_bmp_" + System.currentTimeMillis());

                               // When an existing sticker is being edited, the same object gets
                               // the new bitmap and a new time, so it is replaced rather than
                               // duplicated. A new text sticker spans frames 0 to size - 1, which
                               // is every frame.
                               if (selectedSticker != null) {
                                   sticker = selectedSticker;
                                   sticker.setBitmap(stickerBitmap);
                                   sticker.updatedTime = System.currentTimeMillis();

                                   selectedSticker = null;

                               } else {
                                   sticker = new BitmapSticker(stickerBitmap, path, 0, bitmapInfos.size() - 1);
                               }

                               // Stores the inverse of the editor's scale. For example, a
                               // scaleFactor of 2 gives an originalScale of 0.5, and addSticker
                               // uses that value when it places the sticker.
                               textInfo.originalScale = 1 / addTextView.scaleFactor;
                               sticker.setTextInfo(textInfo);

                               StickerItem finalSticker = sticker;
                               getActivity().runOnUiThread(() -> {
                                   try {
                                       stickerView.setSurfaceSize(animateWidget.getSurfaceWidth(), animateWidget.getSurfaceHeight());

                                       // Taken before addSticker so that the baseline entry holds
                                       // the sticker set without the new text.
                                       String jSon1 = stickerView.getStickersJson();
                                       stickerView.addSticker(finalSticker, finalSticker.getTextInfo().originalScale, true);

                                       if (historyManager != null) {
                                           if (historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER.getCode()
                                                   && historyManager.getCurrentType() != HistoryManager.HistoryType.STICKER_TEXT.getCode()) {
                                               historyManager.insertStickerText(jSon1);
                                           }
                                           // Taken after addSticker, so this entry holds the set
                                           // with the new text.
                                           String jSon2 = stickerView.getStickersJson();
                                           historyManager.insertStickerText(jSon2);
                                       }

                                       refreshFrames();

                                   } catch (Exception e) {
                                       StudioUtils.logError(e);
                                   }
                               });
                           }

                           RushSearch rushSearch = new RushSearch();
                           List<TextInfo> textInfoList = rushSearch.find(TextInfo.class);

                           // keep at most 25 saved text styles
                           if (textInfoList != null && textInfoList.size() >= 25) {
                               // Deletes the first stored style before saving when there are
                               // already 25 or more. Only one is deleted per save, so the count
                               // stays at 25 only if it never went above that.
                               textInfoList.get(0).delete();
                           }
                           textInfo.save(() -> {
                               // The style list is refreshed only after the save completes, on the
                               // UI thread.
                               getActivity().runOnUiThread(() -> addTextAdapter.refresh());
                           });

                       } catch (Exception e) {
                           StudioUtils.logError(e);
                       }

                   });
                   thread.setPriority(Thread.MAX_PRIORITY);
                   thread.start();

                   // The panel closes right away. The sticker appears later, when the background
                   // work posts back.
                   hideAddTextPanel();
               }
            } else if (viewId == R.id.bottom_color_brightness) {
                // A second tap on the adjustment already selected does nothing. The seek bar then
                // shows the widget's current value for the chosen adjustment.
                if (activeAdjustment != 8193) {
                    // Only the move out of "no adjustment" (8192) shows the control bar and
                    // shrinks bottomPanel2 by the bar's height. Moving between adjustments keeps
                    // the current layout.
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.brightness));
                    activeAdjustment = 8193;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getBrightnessValue());
                }
            } else if (viewId == R.id.bottom_color_contrast) {
                if (activeAdjustment != 8194) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.contrast));
                    activeAdjustment = 8194;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getContrastValue());
                }
            } else if (viewId == R.id.bottom_color_exposure) {
                if (activeAdjustment != 8195) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.exposure));
                    activeAdjustment = 8195;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getExposureValue());
                }
            } else if (viewId == R.id.bottom_color_hue) {
                if (activeAdjustment != 8196) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.hue));
                    activeAdjustment = 8196;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getHueValue());
                }
            } else if (viewId == R.id.bottom_color_saturation) {
                if (activeAdjustment != 8197) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.saturation));
                    activeAdjustment = 8197;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getSaturationValue());
                }
            } else if (viewId == R.id.bottom_color_white_b) {
                if (activeAdjustment != 8198) {
                    if (activeAdjustment == 8192) {
                        colorControlBar.setVisibility(View.VISIBLE);
                        StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight,
                                largeBarHeight - smallBarHeight - getResources()
                                        .getDimensionPixelSize(R.dimen.color_control_bar_height));
                    }

                    adjustLabel.setText(getString(R.string.white_balance));
                    activeAdjustment = 8198;
                    updateModeButtons();

                    adjustSeekBar.setProgress(animateWidget.getWhiteBalanceValue());
                }
            } else if (viewId == R.id.bottom_color_reset) {
               // Reset works only while an adjustment is selected. It hides the bar and grows
               // bottomPanel2 back, which reverses the shrink done when the bar was shown.
               if (activeAdjustment != 8192) {
                   colorControlBar.setVisibility(View.GONE);
                   StudioUtils.animateHeight(bottomPanel2, largeBarHeight - smallBarHeight
                                   - getResources().getDimensionPixelSize(R.dimen.color_control_bar_height),
                           largeBarHeight - smallBarHeight);

                   adjustLabel.setText("");
                   activeAdjustment = 8192;
                   updateModeButtons();

                   // The values must be copied before resetColorValues overwrites them, because
                   // the baseline history entry is built from this copy.
                   adjustValues[0] = animateWidget.getBrightnessValue();
                   adjustValues[1] = animateWidget.getContrastValue();
                   adjustValues[2] = animateWidget.getExposureValue();
                   adjustValues[3] = animateWidget.getHueValue();
                   adjustValues[4] = animateWidget.getSaturationValue();
                   adjustValues[5] = animateWidget.getWhiteBalanceValue();
                   animateWidget.resetColorValues();

                   if (historyManager != null) {
                       if (historyManager.getCurrentType() != HistoryManager.HistoryType.COLOR.getCode()) {
                           historyManager.insertColor(new int[]{adjustValues[0], adjustValues[1],
                                   adjustValues[2], adjustValues[3],
                                   adjustValues[4], adjustValues[5]});
                       }

                       // The values after reset, in the same order as adjustValues: 50 for each
                       // slider except hue, which is 0.
                       historyManager.insertColor(new int[]{50, 50, 50, 0, 50, 50});
                   }
               }
            } else if (viewId == R.id.eraser_edit) {
               pausePlayback();

               // The drawing screen reads its input through StudioUtils statics, not the intent,
               // so these must be set before the activity starts. Mode false is eraser, and the
               // result comes back under 4119.
               StudioUtils.setFirstInfo(bitmapInfos.get(animateWidget.getCurrentIndex()));
               StudioUtils.setCachedBitmap(StudioUtils.transformBitmap(animateWidget.getRemoveBgBitmapInfo(), true));

               Intent intent = new Intent(getActivity(), DrawingActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               intent.putExtra("paint_mode", false);
               RectF rect = animateWidget.getDrawRect();
               // The screen rect is passed as left, top, right, bottom so the drawing screen can
               // line up with the widget's frame.
               intent.putExtra("screen_rect", new float[]{rect.left, rect.top, rect.right, rect.bottom});
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivityForResult(intent, 4119);
               getActivity().overridePendingTransition(R.anim.fade_in_long, 0);

           } else if (viewId == R.id.eraser_delete) {
               if (historyManager != null && gson != null) {
                   if (animateWidget.getRemoveBgBitmapInfo() != null) {
                       if (historyManager.getCurrentType() != HistoryManager.HistoryType.ERASER.getCode()) {
                           // The baseline keeps the old frame range and the layer as JSON. The
                           // cleared entry covers every frame (0 to size - 1) with "NULL" for no
                           // layer. Nothing is recorded when there is no eraser layer or when gson
                           // is null.
                           historyManager.insertEraser(animateWidget.getStartRemoveBgId()
                                   , animateWidget.getEndRemoveBgId()
                                   , gson.toJson(animateWidget.getRemoveBgBitmapInfo()));
                       }
                       historyManager.insertEraser(0, bitmapInfos.size() - 1, "NULL");
                   }
               }

               animateWidget.setRemoveBgBitmap(null);
               // The eraser layer is removed even when no history was recorded.
               resetSpeedSeekbar();

           } else if (viewId == R.id.adjust_edit) {
               pausePlayback();

               int currentId = animateWidget.getCurrentIndex();
               BitmapInfo bInfo = bitmapInfos.get(currentId);
               // The crop screen gets the rendered current frame through the cached bitmap, plus
               // the frame's flips, crop rect and rotation as extras. Its result comes back under
               // 4097.
               StudioUtils.setCachedBitmap(renderBitmap(bInfo));

               Intent intent = new Intent(getActivity(), CropActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

               intent.putExtra("flip_v", bInfo.isFlipV());
               intent.putExtra("flip_h", bInfo.isFlipH());

               RectF cropRect = bInfo.getCropRect();
               intent.putExtra("image_rect", new float[]{cropRect.left, cropRect.top,
                       cropRect.right, cropRect.bottom});
               intent.putExtra("degree", bInfo.getDegree());

               startActivityForResult(intent, 4097);
               getActivity().overridePendingTransition(R.anim.fade_in_long, 0);

               // Keeps the frame's crop, flip and rotation as they were before the crop screen
               // opened.
               historyRecord = new HistoryRecord(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom,
                       bInfo.isFlipV(), bInfo.isFlipH(), bInfo.getDegree());

           } else if (viewId == R.id.adjust_delete) {
               if (bitmapInfos != null && bitmapInfos.size() > 0) {
                   BitmapInfo info = bitmapInfos.get(animateWidget.getCurrentIndex());
                   if (historyManager != null) {
                       RectF cropRect = info.getCropRect();
                       if (historyManager.getCurrentType() != HistoryManager.HistoryType.ADJUSTMENT.getCode()) {
                           // The baseline takes the flips, rotation and crop of the frame on
                           // screen only, even though the reset below applies to every frame.
                           historyManager.insertAdjustment(info.isFlipH() ? 1 : 0, info.isFlipV() ? 1 : 0,
                                   info.getDegree(), cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
                       }
                       historyManager.insertAdjustment(info.isFlipH() ? 1 : 0, info.isFlipV() ? 1 : 0, 0.0f, 0.0f,
                               info.getDegree(), cropRect.left, cropRect.top, cropRect.right, cropRect.bottom,
                               0.0f, 0.0f, 0.0f, 1.0f, 1.0f);
                   }

                   for (BitmapInfo item : bitmapInfos) {
                       // A crop rect of 0, 0, 1, 1 is the whole image, so with the flips and
                       // rotation cleared each frame returns to its loaded state.
                       item.setCropRect(0, 0, 1, 1);
                       item.setFlipH(false);
                       item.setFlipV(false);
                       item.setDegree(0);
                   }

                   BitmapInfo drawingInfo = animateWidget.getDrawingBitmapInfo();
                   // The drawing layer is reset the same way so that it stays aligned with the
                   // frames.
                   if (drawingInfo != null) {
                       drawingInfo.setCropRect(0, 0, 1, 1);
                       drawingInfo.setFlipH(false);
                       drawingInfo.setFlipV(false);
                       drawingInfo.setDegree(0);
                   }

                   // After reloading, the sticker view takes the new draw rect because the frame
                   // bounds may have changed.
                   animateWidget.reloadAll(false);
                   stickerView.setDrawRect(animateWidget.getDrawRect());
               }

           } else if (viewId == R.id.drawing_edit) {
               pausePlayback();

               int currentId = animateWidget.getCurrentIndex();
               StudioUtils.setFirstInfo(bitmapInfos.get(currentId));

               // The eraser layer goes with the drawing screen only when the current frame lies in
               // its range, both ends included.
               if (currentId >= animateWidget.getStartRemoveBgId() && currentId <= animateWidget.getEndRemoveBgId()) {
                   StudioUtils.setSecondInfo(animateWidget.getRemoveBgBitmapInfo());
               } else {
                   StudioUtils.setSecondInfo((BitmapInfo) null);
               }

               StudioUtils.setCachedBitmap(StudioUtils.transformBitmap(animateWidget.getDrawingBitmapInfo(), true));

               Intent intent = new Intent(getActivity(), DrawingActivity.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               // Mode true is painting, and its result comes back under 4103.
               intent.putExtra("paint_mode", true);
               RectF rect = animateWidget.getDrawRect();
               intent.putExtra("screen_rect", new float[]{rect.left, rect.top, rect.right, rect.bottom});
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivityForResult(intent, 4103);
               getActivity().overridePendingTransition(R.anim.fade_in_long, 0);

           } else if (viewId == R.id.drawing_delete) {
               if (historyManager != null && gson != null) {
                   if (animateWidget.getDrawingBitmapInfo() != null) {
                       if (historyManager.getCurrentType() != HistoryManager.HistoryType.DRAWING.getCode()) {
                           // Same baseline-then-"NULL" pattern as the eraser delete, using the
                           // drawing layer's frame range.
                           historyManager.insertDrawing(animateWidget.getStartDrawingId()
                                   , animateWidget.getEndDrawingId()
                                   , gson.toJson(animateWidget.getDrawingBitmapInfo()));
                       }
                       historyManager.insertDrawing(0, bitmapInfos.size() - 1, "NULL");
                   }
               }

               animateWidget.setDrawingBitmap(null);
               resetStartSeekbar();

           } else if (viewId == R.id.manage_edit) {
               // Shows the frame count against the limit, for example "12/100 images" when there
               // are 12 frames and frameSize is 100.
               imageCountText.setText(bitmapInfos.size() + "/" + StudioUtils.frameSize
                       + " " + getString(R.string.images));
               editMenu.setVisibility(View.VISIBLE);

               Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
               animation.setAnimationListener(new Animation.AnimationListener() {
                   @Override
                   public void onAnimationStart(Animation animation) {
                   }

                   @Override
                   public void onAnimationEnd(Animation animation) {
                       // The long-press hint waits until the slide-up animation ends. An exception
                       // from it is logged and does not reach the animation.
                       try {
                           showLongPressHint();

                       } catch (Exception e) {
                           StudioUtils.logError(e);
                       }
                   }

                   @Override
                   public void onAnimationRepeat(Animation animation) {
                   }
               });
               editMenu.findViewById(R.id.container).startAnimation(animation);

               pausePlayback();

               LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.recycle_animation);
               recyclerView.setLayoutAnimation(controller);
               recyclerView.scheduleLayoutAnimation();
               recyclerView.g(0);
               ((StudioActivity) getActivity()).getMainController().onEditMenuShown();

           } else if (viewId == R.id.manage_gif) {
               // Every add branch checks the remaining room, frameSize minus the frame count, and
               // shows the maximum-reached message when there is none.
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();
                   StudioUtils.openImageSelectorDefault(getActivity(), this
                           , 1, 2, true, false, false, 1, false);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }

           } else if (viewId == R.id.manage_video) {
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();

                   StudioUtils.openVideoSelector(getActivity(), this);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }

           } else if (viewId == R.id.manage_image) {
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();
                   // Only the multi-image picker is told how many items are still allowed. For
                   // example, with frameSize 100 and 97 frames it allows 3. The GIF and live-photo
                   // pickers ask for 1.
                   StudioUtils.openImageSelectorDefault(getActivity(), this
                           , StudioUtils.frameSize - bitmapInfos.size(), 1, true, true, false, 0, false);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }

           } else if (viewId == R.id.manage_live_photo) {
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();

                   StudioUtils.openImageSelectorDefault(getActivity(), this
                           , 1, 2, true, true, false, 2, false);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }

           } else if (viewId == R.id.manage_camera) {
               if (StudioUtils.frameSize - bitmapInfos.size() > 0) {
                   pausePlayback();
                   StudioUtils.captureVideo(getActivity(), this);

               } else {
                   Toast.makeText(getActivity(), getResources()
                           .getString(R.string.unable_to_add_maximum_number_of_items_n_reached, StudioUtils.frameSize), Toast.LENGTH_LONG).show();
               }
           }
        }

        // Runs after every branch, including ids that match none.
        restoreToolbarBackground();
    }
}
