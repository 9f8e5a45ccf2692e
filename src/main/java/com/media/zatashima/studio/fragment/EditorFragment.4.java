package com.media.zatashima.studio.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.media.zatashima.studio.editmode.HistoryManager;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.decoration.BitmapSticker;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.history.model.HistoryInfo;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.history.model.StickerInfo;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.model.SelectionState;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;
import com.media.zatashima.studio.adapter.EffectThumbnailAdapter;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import pl.droidsonroids.gif.GifDrawable;
import pro.gif.videotogif.gifeditor.gifmaker.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// History replay and bitmap insert/append operations that feed the working frame buffer.
public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener {

    public interface PositionListener {
        void onIndexChanged(int position);
    }

    public interface ValueChangeListener {
        void onIndexChanged(int value);
    }


    private GLAnimateWidget animateWidget;
    private RecyclerView effectList, frameList;
    private DiscreteSeekBar controlSeekbar;
    private DiscreteSeekBar adjustSeekBar;
    private ManualControlsWheel controlsWheel;
    private RangeSeekBarView rangeSeekBarView;
    private LinearLayout animationPanel, bottomPanel2, emojiContainer, cameraLayout;
    private TextView totalCountText, currentIndexText;
    private int currentMode;

    private FrameThumbAdapter frameController;
    private Gson gson;
    private String currentPath;
    private int cachedCount;
    private EffectThumbnailAdapter effectAdapter;

    private List<OptionItem> effectItems = null;
    private List<SelectionState> decoModels = null;
    private CrystalRangeSeekbar rangeBar;
    private CrystalRangeSeekbar effectRangeBar;
    private CrystalRangeSeekbar drawingRangeBar;
    private StickerView stickerView;
    private FrameLayout contrastLayout;

    private boolean animating = false;
    private int activeAdjustment = 8192;

    private ArrayList<BitmapInfo> bitmapInfos;
    private ArrayList<Uri> selectedUris;
    private HistoryRecord historyRecord;
    private BitmapLoader actionBarController;
    private HistoryManager bitmapDecoder;


    private void addItems(int option, long startTimeVideo, long endTimeVideo) {

        if (bitmapInfos == null) {
            return;
        }
        // Before appending, the current list is saved as JSON in currentPath, but only when it is
        // non-empty.
        if (bitmapDecoder != null && gson != null && bitmapInfos.size() > 0) {
            currentPath = gson.toJson(bitmapInfos);
        }

        // New items start at this index. It becomes the first slot passed to the loaders.
        int oldIndex = bitmapInfos.size();
        // Placeholders get file handlers id + i. For example, with id T and three items the
        // handlers are T, T+1 and T+2.
        long id = System.currentTimeMillis();
        if (option == 4361) {
            try {
                // This branch reads only the first selected uri.
                GifDrawable gifDrawable = new GifDrawable(StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0)));
                if (gifDrawable.d() > 0) {
                    int nextItems;
                    // The speed wheel is set only when the list was empty. It uses getDuration() /
                    // d() divided by 10, so 2000 / 20 gives 100, and 100 becomes 10.0f. A failure
                    // here is only logged and the insert goes on.
                    if (oldIndex == 0) {
                        try {
                            int fps = gifDrawable.getDuration() / gifDrawable.d();
                            float ms10 = fps / 10.0f;
                            int nearestZoomIndex = StudioUtils.findNearestZoomIndex(ms10);
                            controlsWheel.setSelectedItem(nearestZoomIndex);
                        } catch (Exception ex) {
                            StudioUtils.logError(ex);
                        }
                    }

                    // The total is capped at StudioUtils.frameSize. If the cap were 100, with 90
                    // frames present and 30 incoming, only 10 would be added and a warning would
                    // show.
                    if ((gifDrawable.d() + oldIndex) > StudioUtils.frameSize) {
                        nextItems = StudioUtils.frameSize - oldIndex;

                    } else {
                        nextItems = gifDrawable.d();
                    }

                    if ((gifDrawable.d() + oldIndex) > StudioUtils.frameSize) {
                        String warning = getResources().getString(R.string.unable_to_add_maximum_number_of_items_n_reached, nextItems);
                        Toast.makeText(getActivity(), warning, Toast.LENGTH_LONG).show();
                    }

                    actionBarController.startLoading(nextItems);
                    gifDrawable.f();

                    // Storage is checked before any placeholder is appended, so returning here
                    // leaves the list as it was.
                    if (!hasEnoughStorage()) {
                        return;
                    }

                    // All placeholders share one uri. A single loadVideoFrameAt call fills them
                    // from oldIndex onward.
                    for (int i = 0; i < nextItems; i++) {
                        BitmapInfo item = new BitmapInfo(selectedUris.get(0));
                        item.setFileHandler(i + id);
                        bitmapInfos.add(item);
                    }
                    actionBarController.loadVideoFrameAt(selectedUris.get(0), oldIndex, oldIndex, 4361);
                } else {
                    // A zero d() is treated as unsupported and returns before stop().
                    Toast.makeText(getActivity(), R.string.unsupported_files, Toast.LENGTH_LONG).show();
                    return;
                }

            } catch (IOException exception) {
                StudioUtils.logError(exception);
            }


        } else if (option == 4359) {
            int nextItems;
            if ((selectedUris.size() + oldIndex) > StudioUtils.frameSize) {
                nextItems = StudioUtils.frameSize - oldIndex;
            } else {
                nextItems = selectedUris.size();
            }

            actionBarController.startLoading(nextItems);
            if (!hasEnoughStorage()) {
                return;
            }
            // Only the first nextItems uris are used. Each one is loaded on its own into slot
            // oldIndex + i.
            for (int i = 0; i < nextItems; i++) {
                BitmapInfo item = new BitmapInfo(selectedUris.get(i));
                item.setFileHandler(i + id);
                bitmapInfos.add(item);
                actionBarController.loadImage(item.getUri(), oldIndex + i, 4359);
            }
        } else if (option == 4360) {
            int nextItems;
            if ((selectedUris.size() + oldIndex) > StudioUtils.frameSize) {
                nextItems = StudioUtils.frameSize - oldIndex;
            } else {
                nextItems = selectedUris.size();
            }

            actionBarController.startLoading(nextItems);
            if (!hasEnoughStorage()) {
                return;
            }
            for (int i = 0; i < nextItems; i++) {
                BitmapInfo item = new BitmapInfo(selectedUris.get(i));
                item.setFileHandler(i + id);
                bitmapInfos.add(item);
                actionBarController.loadImage(item.getUri(), oldIndex + i, 4360);
            }
        } else if (option == 4372) {
            int items = StudioUtils.frameSize;
            long durationMs = (endTimeVideo - startTimeVideo);
            // The frame count is lowered so that frames are at least 15 ms apart. A 3000 ms clip
            // with a cap of 300 gives 10 ms, so 3000 / 15 = 200 frames are used. Clips under 15 ms
            // give zero frames.
            int eachMs = (int) ((float) durationMs / items);
            if (eachMs < 15) {
                items = (int) (durationMs / 15);
            }

            actionBarController.startLoading(items);
            for (int i = 0; i < items; i++) {
                BitmapInfo item = new BitmapInfo(selectedUris.get(0));
                item.setFileHandler(i + id);
                bitmapInfos.add(item);
            }
            actionBarController.loadVideoFrame(selectedUris.get(0), oldIndex, 4372, startTimeVideo, endTimeVideo);
        }

        // This is reached by every branch that did not return early.
        actionBarController.stop();
    }


    /**
     * Decodes a drawable resource off the main thread. The bitmap is handed to the widget in
     * onPostExecute, on the UI thread.
     */
    private class FrameBitmapLoader extends AsyncTask<String, Integer, String> {
        private Bitmap frameBitmap;
        private final int resId;


        public FrameBitmapLoader(int resId) {
            this.resId = resId;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

                frameBitmap = BitmapFactory.decodeResource(getResources(), resId);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);

                // A failed decode or a recycled bitmap leaves the widget's current frame
                // untouched.
                if (frameBitmap != null && !frameBitmap.isRecycled()) {

                        animateWidget.setFrameBitmap(frameBitmap);
                }


        }
    }
    /**
     * Re-applies one history record to the editor state. Nothing happens when the record is null,
     * there are no frames, or the widget is gone.
     */
    private void applyHistory(HistoryInfo historyInfo, boolean isRedo) {
        try {
            if (historyInfo == null || bitmapInfos == null || bitmapInfos.size() <= 0 || animateWidget == null) {
                return;
            }
            // Playback is paused first so that replayed changes do not land mid-animation.
            pausePlayback();
            // addition holds the label for the fading message. It stays null when the record has
            // nothing to apply, so no message is shown.
            String addition = null;
            switch (historyInfo.type) {
                case 0:
                    addition = getString(R.string.undoall);
                    resetEditor();

                    break;
                case 1:
                    String infoStr = historyInfo.manageStr;
                    if (!TextUtils.isEmpty(infoStr)) {
                        BitmapInfo[] infos = gson.fromJson(infoStr, BitmapInfo[].class);
                        if (infos.length > 0) {
                            addition = getString(R.string.manage);
                            animateWidget.setForcePause(true);

                            for (int i = 0; i < infos.length; i++) {
                                BitmapInfo info = infos[i];
                                // Each restored entry is matched by file handler against the
                                // current list. A live instance that is found replaces the
                                // deserialized copy, which is then released, so already loaded
                                // bitmaps are reused. Entries with no match stay as deserialized.
                                BitmapInfo realInfo = findBitmapInfoById(info.getFileHandler());
                                if (realInfo != null) {
                                    info.release();
                                    infos[i] = realInfo;
                                }
                            }

                            // The list is cleared and refilled in place rather than replaced, so
                            // every holder of this same list object sees the restored order.
                            bitmapInfos.clear();

                            bitmapInfos.addAll(Arrays.asList(infos));
                            animateWidget.restartSequence();
                            // The refresh runs on the main looper after 150 ms while the widget is
                            // force-paused. The finally block always unpauses and rewinds to index
                            // 0, even when the refresh throws.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                                try {
                                    refreshEditor(true);
                                } catch (Exception e) {
                                    StudioUtils.logError(e);

                                } finally {
                                    if (animateWidget != null && controlSeekbar != null) {

                                        animateWidget.setForcePause(false);
                                        animateWidget.setCurrentIndex(0);
                                        controlSeekbar.setProgress(0);
                                        pausePlayback();
                                    }
                                }
                            }, 150);
                        }

                    }


                    break;
                case 2:
                    addition = getString(R.string.adjustment);
                    // Integer.MIN_VALUE and Float.MIN_VALUE mark fields the record did not set.
                    // Unset fields fall back to no flip, a full 0..1 crop and 0 degrees.
                    boolean isFlipV = historyInfo.isFlipV != Integer.MIN_VALUE ? (historyInfo.isFlipV == 1 ? true : false) : false;
                    boolean isFlipH = historyInfo.isFlipH != Integer.MIN_VALUE && (historyInfo.isFlipH == 1) ? true : false;

                    // Float.MIN_VALUE is the smallest positive float, not the most negative one.
                    // The sentinel is matched only by an exact compare.
                    float cropLeft = Float.compare(historyInfo.cropLeft, Float.MIN_VALUE) != 0 ? (historyInfo.cropLeft) : 0;
                    float cropTop = Float.compare(historyInfo.cropTop, Float.MIN_VALUE) != 0 ? (historyInfo.cropTop) : 0;

                    float cropRight = Float.compare(historyInfo.cropRight, Float.MIN_VALUE) != 0 ? (historyInfo.cropRight) : 1;
                    float cropBottom = Float.compare(historyInfo.cropBottom, Float.MIN_VALUE) != 0 ? (historyInfo.cropBottom) : 1;

                    float degree = Float.compare(historyInfo.degree, Float.MIN_VALUE) != 0 ? (historyInfo.degree) : 0;

                    applyBitmapTransform(degree, cropLeft, cropTop, cropRight, cropBottom, isFlipH, isFlipV);

                    break;
                case 3:
                    addition = getString(R.string.color);
                    int brightness;
                    // Unset colour fields keep the widget's current value, so a record may change
                    // any subset of the six values.
                    if (historyInfo.brightness != Integer.MIN_VALUE) {
                        brightness = historyInfo.brightness;
                    } else {
                        brightness = animateWidget.getBrightnessValue();
                    }

                    int contrast;
                    if (historyInfo.contrast != Integer.MIN_VALUE) {
                        contrast = historyInfo.contrast;
                    } else {
                        contrast = animateWidget.getContrastValue();
                    }

                    int exposure;
                    if (historyInfo.exposure != Integer.MIN_VALUE) {
                        exposure = historyInfo.exposure;
                    } else {
                        exposure = animateWidget.getExposureValue();
                    }

                    int hue;
                    if (historyInfo.hue != Integer.MIN_VALUE) {
                        hue = historyInfo.hue;
                    } else {
                        hue = animateWidget.getHueValue();
                    }

                    int saturation;
                    if (historyInfo.saturation != Integer.MIN_VALUE) {
                        saturation = historyInfo.saturation;
                    } else {
                        saturation = animateWidget.getSaturationValue();
                    }

                    int whiteBalance;
                    if (historyInfo.whiteBalance != Integer.MIN_VALUE) {
                        whiteBalance = historyInfo.whiteBalance;
                    } else {
                        whiteBalance = animateWidget.getWhiteBalanceValue();
                    }

                    animateWidget.setColorValue(brightness, contrast, exposure, hue, saturation, whiteBalance);
                    // Only the seekbar of the active adjustment is synced. The initial value 8192
                    // matches no case, so nothing is synced until it changes.
                    switch (activeAdjustment) {
                        case 8193:
                            adjustSeekBar.setProgress(brightness);
                            break;
                        case 8194:
                            adjustSeekBar.setProgress(contrast);
                            break;
                        case 8195:
                            adjustSeekBar.setProgress(exposure);
                            break;
                        case 8196:
                            adjustSeekBar.setProgress(hue);
                            break;
                        case 8197:
                            adjustSeekBar.setProgress(saturation);
                            break;
                        case 8198:
                            adjustSeekBar.setProgress(whiteBalance);
                            break;
                    }
                    break;
                case 6:

                    int direction = historyInfo.direction;
                    if (direction != Integer.MIN_VALUE) {
                        addition = getString(R.string.bottom_direction);
                        GLAnimateWidget.Direction mode;
                        // Direction 1 is decrease and 2 is loop. Any other set value falls back to
                        // increase.
                        switch (direction) {
                            case 1:
                                mode = GLAnimateWidget.Direction.DECREASE;
                                break;
                            case 2:
                                mode = GLAnimateWidget.Direction.LOOP;
                                break;
                            case 0:
                            default:
                                mode = GLAnimateWidget.Direction.INCREASE;
                                break;
                        }
                        animateWidget.setDirection(mode);
                        updateDirectionIcons(mode);
                    }
                    break;
                case 4:
                case 5:
                    String stickerStr = historyInfo.stickerStr;
                    if (!TextUtils.isEmpty(stickerStr)) {
                        addition = getString(R.string.decoration);

                        // The literal "NULL" means no stickers. This branch returns at once, so no
                        // fading message is shown for it.
                        if ("NULL".equals(stickerStr)) {
                            if (stickerView != null) {
                                stickerView.clearStickers();
                                stickerView.setDrawRect(animateWidget.getDrawRect());
                            }
                            refreshFrames();
                            return;
                        }

                        final StickerInfo[] stickers = gson.fromJson(stickerStr, StickerInfo[].class);

                        // Only the stickers returned here are reloaded. Those without text info go
                        // through ImageLoadTask. Text stickers are decoded on a plain thread and
                        // attached on the UI thread.
                        ArrayList<StickerInfo> ad = stickerView.restoreStickers(stickers);


                       if(!ad.isEmpty()) {
                           for (StickerInfo item : ad) {
                               if (TextUtils.isEmpty(item.textInfoStr)) {
                                   new ImageLoadTask(item.path, item.handler, false).execute();
                                   continue;
                               }


                               new Thread(() -> {
                                   Bitmap sticker = BitmapFactory.decodeFile(item.path);
                                   if (sticker != null && !sticker.isRecycled()) {
                                       // The new sticker spans frames 0 to size - 1 as of the
                                       // moment the thread runs.
                                       final StickerItem bitmapSticker = new BitmapSticker(sticker,
                                           item.path, 0, bitmapInfos.size() - 1);
                                       bitmapSticker.handler = item.handler;

                                       final TextInfo textInfo = gson.fromJson(item.textInfoStr, TextInfo.class);
                                       // A text payload that fails to parse drops this sticker
                                       // without any message.
                                       if (textInfo == null) {
                                           return;
                                       }
                                       bitmapSticker.setTextInfo(textInfo);


                                       getActivity().runOnUiThread(() -> {
                                           try {
                                               stickerView.setSurfaceSize(animateWidget.getSurfaceWidth(),
                                                   animateWidget.getSurfaceHeight());
                                               stickerView.addSticker(bitmapSticker, bitmapSticker.getInfo().originalScale, true);
                                               refreshFrames();
                                           } catch (Exception e) {
                                               StudioUtils.logError(e);
                                           }
                                       });
                                   }
                               }).start();
                           }
                       }
                    }

                    break;

                case 12:
                    final int start = historyInfo.trimStart;
                    final int end = historyInfo.trimEnd;
                    if (start != Integer.MIN_VALUE && end != Integer.MIN_VALUE) {
                        addition = getString(R.string.trim_action);
                        // The widget takes 0-based indices while the seekbars are 1-based, hence
                        // the +1. For example, a trim of 0..9 shows as 1..10.
                        animateWidget.setIndexRange(start, end);
                        animateWidget.restartSequence();
                        updateLayoutSize(start + 1, end + 1);
                        controlSeekbar.setMin(start + 1);
                        controlSeekbar.setMax(end + 1);

                        rangeSeekBarView.setThumbValue(0, getItemHeightForIndex(start));
                        rangeSeekBarView.setThumbValue(1, getItemHeightForIndex(end));
                        totalCountText.setText(String.valueOf(start));
                        currentIndexText.setText(String.valueOf(end));
                    }
                    break;
                case 11:
                    int speed = historyInfo.speed;
                    if (speed != Integer.MIN_VALUE) {
                        addition = getString(R.string.speed);
                        // The stored speed is ten times the wheel value, so 55 selects the entry
                        // nearest to 5.5.
                        float v = speed / 10f;
                        int nearestZoomIndex = StudioUtils.findNearestZoomIndex(v);
                        controlsWheel.setSelectedItem(nearestZoomIndex);
                    }
                    break;
                case 7:
                    int dsStart = historyInfo.drawingStart;
                    int dsEnd = historyInfo.drawingEnd;
                    if (dsStart != Integer.MIN_VALUE && dsEnd != Integer.MIN_VALUE) {
                        addition = getString(R.string.drawing);
                        // The range bar runs from 1 to the frame count with 1-based thumbs. The
                        // range and the drawing bitmap are restored independently, and either one
                        // alone sets the label.
                        drawingRangeBar.setMinValue(1f).setMaxValue(bitmapInfos.size()).setMinStartValue(dsStart + 1).setMaxStartValue(dsEnd + 1).apply();

                    }
                    final String drawStr = historyInfo.drawingStr;
                    if (!TextUtils.isEmpty(drawStr)) {
                        if (addition == null) {
                            addition = getString(R.string.drawing);
                        }
                        // "NULL" clears the overlay. Any other value is parsed as a BitmapInfo.
                        if ("NULL".equals(drawStr)) {
                            animateWidget.setDrawingBitmap(null);
                        } else {
                            final BitmapInfo drawBp = gson.fromJson(drawStr, BitmapInfo.class);
                            animateWidget.setDrawingBitmap(drawBp);
                        }
                    }
                    break;
                case 9:
                    int esStart = historyInfo.eraserStart;
                    int esEnd = historyInfo.eraserEnd;
                    if (esStart != Integer.MIN_VALUE && esEnd != Integer.MIN_VALUE) {
                        addition = getString(R.string.draw_eraser);
                        effectRangeBar.setMinValue(1f).setMaxValue(bitmapInfos.size()).setMinStartValue(esStart + 1).setMaxStartValue(esEnd + 1).apply();
                    }
                    final String bgStr = historyInfo.eraserStr;

                    if (!TextUtils.isEmpty(bgStr)) {
                        if (addition == null) {
                            addition = getString(R.string.draw_eraser);
                        }
                        if ("NULL".equals(bgStr)) {
                            animateWidget.setRemoveBgBitmap(null);
                        } else {
                            final BitmapInfo bgBp = gson.fromJson(bgStr, BitmapInfo.class);
                            animateWidget.setRemoveBgBitmap(bgBp);
                        }
                    }

                    break;
                case 8:
                    addition = getString(R.string.effect);
                    // effectId indexes effectItems directly. When the ends are unset, the range
                    // covers every frame. With 40 frames the bar becomes 1..40.
                    int filterType = historyInfo.effectId != Integer.MIN_VALUE ? historyInfo.effectId : 0;
                    int filterStart = historyInfo.effectStart != Integer.MIN_VALUE ? historyInfo.effectStart : 0;
                    int filterEnd = historyInfo.effectEnd != Integer.MIN_VALUE ? historyInfo.effectEnd : bitmapInfos.size() - 1;
                    for (int i = 0; i < effectItems.size(); i++) {
                        effectItems.get(i).setChecked(i == filterType);
                    }
                    effectAdapter.notifyDataSetChanged();
                    final OptionItem item2 = effectItems.get(filterType);
                    animateWidget.setFilter(item2.getType());
                    effectList.g(filterType);
                    effectRangeBar.setMinValue(1f).setMaxValue(bitmapInfos.size()).setMinStartValue(filterStart + 1).setMaxStartValue(filterEnd + 1).apply();
                    break;
                case 10:
                    addition = getString(R.string.frame);
                    int frameType = historyInfo.frameId != Integer.MIN_VALUE ? historyInfo.frameId : 0;
                    int frameStart = historyInfo.frameStart != Integer.MIN_VALUE ? historyInfo.frameStart : 0;
                    int frameEnd = historyInfo.frameEnd != Integer.MIN_VALUE ? historyInfo.frameEnd : bitmapInfos.size() - 1;

                    for (int i = 0; i < decoModels.size(); i++) {
                        decoModels.get(i).setEnabled(i == frameType);
                    }
                    frameController.notifyDataSetChanged();
                    // Index 0 clears the frame. Other indices decode their resource
                    // asynchronously, so the frame appears after this method returns.
                    if (frameType != 0) {
                        new FrameBitmapLoader(decoModels.get(frameType).getPosition()).execute();
                    } else {
                        animateWidget.setFrameBitmap(null);
                    }
                    frameList.g(frameType);
                    rangeBar.setMinValue(1f).setMaxValue(bitmapInfos.size()).setMinStartValue(frameStart + 1).setMaxStartValue(frameEnd + 1).apply();

                    break;

                case 14:
                    addition = getString(R.string.redoall);
                    break;
                default:
                    break;
            }

            if (!TextUtils.isEmpty(addition)) {
                // Undo-all and redo-all show their own label. Every other type is prefixed with
                // undo or redo.
                if (historyInfo.type == 0 || historyInfo.type == 14) {
                    showFadingMessage(addition);
                } else {
                    showFadingMessage(getString(isRedo ? R.string.redo : R.string.undo) + " | " + addition);
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.error_pay, Toast.LENGTH_LONG).show();
            StudioUtils.logError(e);
        }


    }

}
