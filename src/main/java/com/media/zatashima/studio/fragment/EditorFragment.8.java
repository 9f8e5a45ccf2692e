package com.media.zatashima.studio.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.controller.FrameExtractor;
import com.media.zatashima.studio.controller.VideoExtractTask;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.editmode.HistoryManager;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.FilterHelper;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.panel.PanelHelper;
import java.util.ArrayList;
import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * 메인 에디터 화면
 */
public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener {

    /**
     * These request codes must stay distinct, since onActivityResult dispatches only on them.
     */
    private static final int REQUEST_ADJUST = 0x1001;
    private static final int REQUEST_CODE_SELECT_PICTURE = 0x1005;
    private static final int REQUEST_PICK_VIDEO = 0x1006;
    private static final int REQUEST_EDIT_DRAWING = 0x1007;
    private static final int REQUEST_ERASER = 0x1017;
    private static final int REQUEST_CODE_IMPORT = 0x1110;
    private static final int REQUEST_CAMERA_CAPTURE = 0x1111;
    private static final int REQUEST_SELECT_VIDEO = 0x1112;

    private int currentMode = 0;

    private BitmapLoader actionBarController;
    private DialogHelper dialogHelper;
    private HistoryManager bitmapDecoder;
    private FrameThumbAdapter frameController;

    private GLAnimateWidget animateWidget;


    // Main ViewGroups
    private FrameLayout contrastLayout;
    private FrameLayout editMenu;
    private FrameLayout cropMenu;


    private boolean isBusyA = false;
    private boolean colorAdjusting = false;
    private String cameraImagePath;
    private Gson gson;

    private ArrayList<BitmapInfo> bitmapInfos;
    private ArrayList<Uri> selectedUris;
    private ArrayList<Integer> selectedIndices;

    boolean destroyed = false;
    Runnable pendingAction;
    LoadingDialog loadingDialog;
    boolean isBlocked = false;

    private boolean addTextShown = false;
    private LinearLayout animationPanel;
    private boolean animating = false;
    private ImageView controlButton;

    private LinearLayout bottomPanel2;
    private ImageView backwardButton;
    private StickerPagerAdapter emojiAdapter;
    private ViewPager emojiPager;

    private long lastActionTime = 0;

    private String currentPath;
    private HistoryRecord historyRecord;
    private boolean isInteractionLocked = false;
    private LinearLayout topPanel;

    @Override
    public boolean canHandleBack() {
        // While locked or blocked, the back key is consumed and nothing else happens.
        if (isInteractionLocked || isBlocked) return true;

        if (animating) {
            hideEmojiPanel();
        } else if (addTextShown) {
            hideAddTextPanel();
        } else if (editMenu != null && editMenu.getVisibility() == View.VISIBLE) {
            if (pendingAction != null) {
                // The back key posts the pending action to the main looper rather than running it
                // inline. It leaves destroyed untouched.
                new Handler(Looper.getMainLooper()).post(pendingAction);
            } else {
                PanelHelper.reset(getActivity());
                Animation down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                down.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The animation may start after the fragment is detached, so the activity
                        // is checked first.
                        if (getActivity() != null)
                            ((StudioActivity) getActivity()).getMenuController().onMenuClosed();
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // By the end of the slide the view may already be released, so it is
                        // checked for null.
                        if (editMenu != null) editMenu.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                editMenu.findViewById(R.id.container).startAnimation(down);
            }
        } else {
            // 1. 재생 중지
            pausePlayback();

            // 2. 버튼 동작(람다식) 생성
            DialogInterface.OnClickListener positiveAction = (d, w) -> startExport();

            DialogInterface.OnClickListener negativeAction = (d, w) -> {
                // Resources are released only while the fragment is still attached.
                if (getActivity() != null) releaseResources();
            };

            // 3. 다이얼로그 생성
            String msg = getResources().getString(R.string.save_before_exit);
            // The confirm dialog's positive button exports and its negative button discards.
            AlertDialog dialog = dialogHelper.createConfirmDialog(msg, positiveAction, negativeAction).a();

            // 4. 스타일 적용
            StudioUtils.styleDialog(getActivity(), dialog);
        }
        // Every path consumes the back event, so the caller never falls back to default handling.
        return true;
    }


    public FilterHelper.FilterType getEffectType() {
        // Before the widget exists, this reports no effect instead of failing.
        if (animateWidget == null) return FilterHelper.FilterType.NO_EFFECT;
        return animateWidget.getEffectFilterType();
    }


    @Override
    public void onActionBarClick(View v) {
        int id = v.getId();

        if (id == R.id.edit_cancel) {
            StudioUtils.hideKeyboard(getActivity());
            canHandleBack();
        } else if (id == R.id.toolbar_cancel) {
            releaseResources();
        } else if (id == R.id.toolbar_apply) {
            startExport();
        } else if (id == R.id.sub_redo) {
            if (bitmapDecoder != null) {
                // Redo is ignored if under 500 ms have passed since the last undo or redo. The
                // timestamp is shared, so each throttles the other.
                if (System.currentTimeMillis() - lastActionTime >= 500) {
                    lastActionTime = System.currentTimeMillis();
                    applyHistory(bitmapDecoder.getRedoInfo(), true);
                }
            }
        } else if (id == R.id.sub_undo) {
            if (bitmapDecoder != null) {
                // Undo uses the same 500 ms window and shared timestamp as redo.
                if (System.currentTimeMillis() - lastActionTime >= 500) {
                    lastActionTime = System.currentTimeMillis();
                    applyHistory(bitmapDecoder.getUndoInfo(), false);
                }
            }
        } else if (id == R.id.sub_edit_remove_item) {
            if (pendingAction != null) {
                // The remove button sets destroyed before running the pending action, which the
                // back-key path does not.
                destroyed = true;
                pendingAction.run();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == Activity.RESULT_OK) {
            try {
                // Camera capture is handled before the intent null check. On API 21 and above,
                // only the path saved at launch is used and the intent is not read.
                if (requestCode == REQUEST_CAMERA_CAPTURE) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (cameraImagePath != null) {
                            StudioUtils.scanMediaFile(getActivity(), cameraImagePath);
                            new ImageLoadTask(cameraImagePath, -1, true).execute();
                        }
                        // The saved path is cleared even when it was null, so a later capture
                        // result cannot reload an old file.
                        cameraImagePath = null;
                    } else {
                        Uri uri = intent.getData();
                        if (uri != null) {
                            new ImageLoadTask(ImageUtils.getPathFromUri(getActivity().getContentResolver(), uri), -1, true).execute();
                        }
                    }
                    return;
                }
                // Apart from camera capture, every handled request reads data from the intent, so
                // a null intent ends processing.
                if (intent == null) return;
                if (requestCode == REQUEST_CODE_SELECT_PICTURE) {
                    // The show call is guarded so an already visible loading dialog is not shown
                    // twice.
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show(false);
                    }
                    Bundle fileInfo = intent.getExtras();
                    if (fileInfo != null) {
                        selectedUris = fileInfo.getParcelableArrayList("selected_list");
                        int resultType = fileInfo.getInt("input_type", 0);
                        // Input type 4358 is routed through VideoExtractTask using the first
                        // selected URI. Every other type is added directly.
                        if (resultType == 4358) {
                            if (loadingDialog != null && !loadingDialog.isShowing()) {
                                loadingDialog.show(false);
                            }
                            ((StudioActivity) getActivity()).setPreviewVisible(false);
                            // The current item count is passed so the extracted frames are indexed
                            // after the existing ones.
                            new VideoExtractTask(getActivity(), bitmapInfos.size(), new VideoExtractTask.ProgressListener() {
                                @Override
                                public void onProgress(float progress) {
                                    onValueChanged(progress);
                                }
                                @Override
                                public void onResult(Bundle result) {
                                    if (result != null) {
                                        selectedUris = result.getParcelableArrayList("selected_list");
                                        // When the result has no input type, 4360 is used.
                                        int type = result.getInt("input_type", 4360);
                                        addItems(type, 0, 0);
                                    } else {
                                        Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                                        if (loadingDialog != null && loadingDialog.isShowing()) {
                                            // On failure no items are added, so the loading dialog
                                            // is closed here instead.
                                            loadingDialog.dismiss();
                                        }
                                    }
                                }
                            }).execute(selectedUris.get(0));
                        } else {
                            addItems(resultType, 0, 0);
                        }
                    }

                } else if (requestCode == REQUEST_SELECT_VIDEO) {
                    ((StudioActivity) getActivity()).setPreviewVisible(true);
                    Uri uri = intent.getData();
                    String path = StudioUtils.getPathFromUri(getActivity(), uri);
                    if (path != null) {
                        StudioUtils.openVideoTrimmer(getActivity(), this, path, false);
                        // The preview is hidden again 3500 ms after the trimmer opens. The
                        // activity is checked because the fragment may have been detached by then.
                        new Handler().postDelayed(() -> {
                            try {
                                if (getActivity() != null)
                                    ((StudioActivity) getActivity()).setPreviewVisible(false);
                            } catch (Exception e) {
                                StudioUtils.logError(e);
                            }
                        }, 3500);
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }

                } else if (requestCode == REQUEST_PICK_VIDEO) {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show(false);
                    }
                    ((StudioActivity) getActivity()).setPreviewVisible(false);
                    Bundle fileInfo = intent.getExtras();
                    if (fileInfo != null) {
                        selectedUris = fileInfo.getParcelableArrayList("selected_list");

                        // A missing start or end falls back to 0.
                        long start = fileInfo.getLong("video_start", 0);
                        long end = fileInfo.getLong("video_end", 0);
                        // As with the other import, the current item count is passed for indexing
                        // the new frames.
                        new FrameExtractor(getActivity(), selectedUris.get(0), start, end, bitmapInfos.size(), new FrameExtractor.ExtractCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(float progress) {
                                onValueChanged(progress);
                            }

                            @Override
                            public void onFinished(Bundle result, int errorCode) {
                                if (result != null) {
                                    selectedUris = result.getParcelableArrayList("selected_list");
                                    int resultType = result.getInt("input_type", 4360);
                                    addItems(resultType, 0, 0);
                                } else {
                                    Toast.makeText(getActivity(),
                                            getResources().getString(R.string.unsupported_files), Toast.LENGTH_LONG).show();
                                    // When extraction produces no result, the dialog is dismissed
                                    // because addItems never runs.
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                }
                            }
                        }).extract();
                    }
                } else if (requestCode == REQUEST_ADJUST) {
                    // The rect must hold at least four values: left, top, right, bottom. A missing
                    // or shorter array throws, and the outer catch turns that into a toast.
                    float[] values = intent.getFloatArrayExtra("image_rect");
                    float mL = values[0];
                    float mT = values[1];
                    float mR = values[2];
                    float mB = values[3];

                    boolean flipV = intent.getBooleanExtra("flip_v", false);
                    boolean flipH = intent.getBooleanExtra("flip_h", false);
                    // A missing rotation means 0 degrees, and missing flips mean no flip.
                    float degree = intent.getFloatExtra("degree", 0);
                    if (bitmapDecoder != null) {
                        if (historyRecord != null) {
                            // When the history's current entry is not an adjustment, the state
                            // from before this edit is inserted first as a baseline, so one undo
                            // returns to it. The new state is then always inserted after it.
                            if (bitmapDecoder.getCurrentType() != HistoryManager.HistoryType.ADJUSTMENT.getCode()) {
                                bitmapDecoder.insertAdjustment(
                                        historyRecord.flipH,
                                        historyRecord.flipV,
                                        historyRecord.degree,
                                        historyRecord.left, historyRecord.top, historyRecord.right, historyRecord.bottom);
                            }
                        }
                        bitmapDecoder.insertAdjustment(flipH ? 1 : 0, flipV ? 1 : 0, degree,
                                mL, mT, mR, mB);
                    }
                    // The record is cleared after use so its baseline is inserted at most once,
                    // and a later adjustment does not reuse old values.
                    historyRecord = null;

                    applyBitmapTransform(degree, mL, mT, mR, mB, flipH, flipV);
                } else if (requestCode == REQUEST_CODE_IMPORT) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        selectedUris = extras.getParcelableArrayList("selected_list");
                        // Only the first selected URI is loaded, even when several are returned.
                        new ImageLoadTask(ImageUtils.getPathFromUri(getActivity().getContentResolver(), selectedUris.get(0)), -1, true).execute();
                    }
                } else if (requestCode == REQUEST_EDIT_DRAWING) {
                    BitmapInfo bitmapInfo = null;
                    try {
                        bitmapInfo = StudioUtils.getFirstInfo();
                        if (bitmapDecoder != null && gson != null) {
                            String newJson = gson.toJson(bitmapInfo);
                            String currentJson = "NULL";

                            if (animateWidget.getDrawingBitmapInfo() != null) {
                                currentJson = gson.toJson(animateWidget.getDrawingBitmapInfo());
                            }

                            // This follows the same baseline rule as the adjustment history. The
                            // previous drawing is stored first, as the literal "NULL" when none
                            // exists, and only if the current entry is not a drawing.
                            if (bitmapDecoder.getCurrentType() != HistoryManager.HistoryType.DRAWING.getCode()) {
                                bitmapDecoder.insertDrawing(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId(), currentJson);
                            }

                            bitmapDecoder.insertDrawing(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId(), newJson);
                        }
                        // The widget takes the new drawing even when no history is written,
                        // because bitmapDecoder or gson is null.
                        animateWidget.setDrawingBitmap(bitmapInfo);
                    } catch (Exception e) {
                        StudioUtils.logError(e);
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                } else if (requestCode == REQUEST_ERASER) {
                    BitmapInfo bitmapInfo;
                    try {
                        bitmapInfo = StudioUtils.getFirstInfo();
                        String currentJson = "NULL";

                        if (bitmapDecoder != null && gson != null) {
                            String newJson = gson.toJson(bitmapInfo);
                            if (animateWidget.getRemoveBgBitmapInfo() != null) {
                                currentJson = gson.toJson(animateWidget.getRemoveBgBitmapInfo());
                            }
                            // This uses the same baseline-then-new pattern for the eraser history,
                            // with "NULL" standing for no earlier eraser bitmap.
                            if (bitmapDecoder.getCurrentType() != HistoryManager.HistoryType.ERASER.getCode()) {
                                bitmapDecoder.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId(), currentJson);
                            }
                            bitmapDecoder.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId(), newJson);
                        }
                        // The eraser bitmap is applied whether or not history was recorded.
                        animateWidget.setRemoveBgBitmap(bitmapInfo);
                    } catch (Exception e) {
                        StudioUtils.logError(e);
                        Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                StudioUtils.logError(e);
                Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                // When adjustment is cancelled, playback is paused and the widget redrawn so the
                // preview shows the unchanged state.
                if (requestCode == REQUEST_ADJUST) {
                    pausePlayback();
                    animateWidget.redraw();
                }
            } catch (Exception e) {
                StudioUtils.logError(e);
                Toast.makeText(getActivity(), getResources().getString(R.string.error_pay), Toast.LENGTH_LONG).show();
            }
        }
    }
}
