package com.media.zatashima.studio.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.media.zatashima.studio.editmode.HistoryManager;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.model.SelectionState;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.trim.OnRangeChangeListener;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.video.widget.RangeSeekBarView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.TextStylePagerAdapter;
import com.media.zatashima.studio.adapter.TimeRangeAdapter;
import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

//This class controls the editor
public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener {

    private int currentMode;
    private ArrayList<BitmapInfo> bitmapInfos;

    private HistoryManager bitmapDecoder;

    private String currentPath;

    private boolean animating = false;
    private boolean addTextShown = false;
    private TextView totalCountText;
    private TextView currentIndexText;
    private TextView sizeText;
    private int endOffset;
    private int cachedCount;
    private boolean colorAdjusting = false;

    private GLAnimateWidget animateWidget;

    private FrameLayout bottomPanel;

    private LinearLayout filterPanel;
    private LinearLayout adjustMenu;
    private FrameLayout colorMenu;
    private FrameLayout brightnessLayout;
    private LinearLayout adjustPanel;
    private LinearLayout animationPanel;
    private DiscreteSeekBar controlSeekbar;
    private FrameLayout speedContainer;
    private CrystalRangeSeekbar frameRangeBar;

    private LinearLayout emojiContainer;

    private ManualControlsWheel controlsWheel;

    private RangeSeekBarView rangeSeekBarView;
    private DiscreteSeekBar adjustSeekBar;

    private FrameThumbAdapter frameController;

    private List<OptionItem> effectItems = null;
    private List<SelectionState> decoModels = null;

    private StickerView stickerView;

    private TextView durationText;
    private TextView speedTotalText;
    private TextView frameStartText;
    private TextView frameEndText;
    ImageView flipButton;
    ImageView pauseImage;
    ImageView previewImage;

    private TimeRangeAdapter rangeBarView;

    private RecyclerView frameList;
    private LinearLayout stripPanel;
    private ViewPager secondaryPager = null;
    private TextStylePagerAdapter addTextAdapter = null;
    private LinearLayout addTextRoot;
    private StickerItem selectedSticker = null;

    private LinearLayout layoutBottom;
    private LinearLayout cameraLayout;
    private LinearLayout bottomPanel2;
    private LinearLayout mainBottomContainer;



    private void initFrameStrip() {
        if (stripPanel != null) {
            frameList = (RecyclerView) stripPanel.findViewById(R.id.frame_horizontal_recycler_view);
            frameRangeBar = (CrystalRangeSeekbar) stripPanel.findViewById(R.id.frame_rangeSeekbar);
            frameStartText = (TextView) stripPanel.findViewById(R.id.text_start);
            frameEndText = (TextView) stripPanel.findViewById(R.id.text_end);

            frameRangeBar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                frameStartText.setText(String.valueOf(minValue));
                frameEndText.setText(String.valueOf(maxValue));

                // The range bar shows 1-based frame numbers; the widget takes 0-based indices.
                animateWidget.setStartFrameIdx(minValue.intValue() - 1);
                animateWidget.setEndFrameIdx(maxValue.intValue() - 1);

                animateWidget.updateFrameRange();
            });
            frameRangeBar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
                if (bitmapDecoder == null || animateWidget == null) return;

                int c = getSelectedIndex();

                // When the newest history entry is not a frame entry, one is recorded from the
                // widget's current frame range before the final range is added.
                if (bitmapDecoder.getCurrentType() != HistoryManager.HistoryType.FRAME.getCode() && animateWidget != null)
                    bitmapDecoder.insertFrame(c, animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
                bitmapDecoder.insertFrame(c, minValue.intValue() - 1, maxValue.intValue() - 1);
            });
            ValueListener valueListener = position -> {
                // oldPos ends as the last item that was enabled before this change, or 0 if none
                // was. Afterwards only the chosen item stays enabled.
                int oldPos = 0;
                for (int i = 0, size2 = decoModels.size(); i < size2; i++) {
                    SelectionState item = decoModels.get(i);
                    if (item.isEnabled()) oldPos = i;
                    item.setEnabled(i == position);
                }


                if (bitmapDecoder != null) {
                    // Same baseline rule as the range bar: record the old selection only if the
                    // newest entry is not a frame entry.
                    if (bitmapDecoder.getCurrentType() != HistoryManager.HistoryType.FRAME.getCode())
                        bitmapDecoder.insertFrame(oldPos, animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
                    bitmapDecoder.insertFrame(position, animateWidget.getStartFrameIdx(), animateWidget.getEndFrameIdx());
                }
                frameController.refreshSelection();
                // Item 0 clears the frame overlay. Other items carry a drawable resource id, which
                // is decoded off the UI thread.
                if (position != 0) {
                    new FrameBitmapLoader(decoModels.get(position).getPosition()).execute();
                } else {
                    animateWidget.setFrameBitmap(null);
                }
            };


            // decoModels must be non-null and non-empty here; its first item starts out selected.
            decoModels.get(0).setEnabled(true);
            frameController = new FrameThumbAdapter(getActivity(), sharedConfig, decoModels, valueListener);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.HORIZONTAL, false);
            frameList.setLayoutManager(linearLayoutManager);
            frameList.setHasFixedSize(true);
            frameList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            frameList.setAdapter(frameController);
        }
    }



    /**
     * Decodes one drawable resource in the background and hands it to the widget on the UI thread.
     */
    private class FrameBitmapLoader extends AsyncTask<String, Integer, String> {

        private Bitmap frameBitmap;
        private final int resId;

        public FrameBitmapLoader(int resId) {
            this.resId = resId;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            frameBitmap = BitmapFactory.decodeResource(getResources(), resId);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        // This is executed in UI thread after doInBackground()
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Decoding can fail and return null, so only a usable bitmap is applied.
            if (frameBitmap != null && !frameBitmap.isRecycled())
                animateWidget.setFrameBitmap(frameBitmap);

        }


    }


    private void updateCameraVisibility() {
        // The camera entry is hidden only when the panel exists and the setting is on.
        if (cameraLayout != null && StudioUtils.isFinishActivitiesEnabled(getActivity()))
            cameraLayout.findViewById(R.id.manage_camera).setVisibility(View.GONE);
    }


    private void initSpeedWheel() {
        // On screens whose smallest width is at least 599dp, the wheel gets 12.5% padding on each
        // side. A 1600 px wide screen gets 200 px per side, leaving 75% for the wheel.
        if (getResources().getConfiguration().smallestScreenWidthDp >= 599) {
            int px = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            speedContainer.setPadding(px, 0, px, 0);
        }
        controlsWheel = (ManualControlsWheel) speedContainer.findViewById(R.id.speed_seekbar);
        durationText = (TextView) speedContainer.findViewById(R.id.text_count);
        if (controlsWheel != null) {
            controlsWheel.setValues(StudioUtils.zoomLevels);
            controlsWheel.setLinesCountBetweenMainDividerLines(4);
            controlsWheel.setOnProgressChangeListener(new ManualControlsWheel.ProgressChangeListener() {
                @Override
                public void onProgressStarted(float degress) {
                    // colorAdjusting holds whether playback ran before the drag so that it can be
                    // resumed on release. currentMode keeps the duration from before the drag.
                    colorAdjusting = animateWidget.isRunning();
                    animateWidget.stopAnimation();
                    currentMode = animateWidget.getDuration();
                }

                @Override
                public void onProgressChanged(float degress) {
                    // The wheel value times 10 is the per-frame delay in ms, and 100 / value is
                    // the frame rate, so a value of 5 gives 50 ms and 20.00 f/s. The total counts
                    // end minus start frames and doubles in LOOP mode: 50 ms × 20 × 2 = 2000 ms.
                    animateWidget.setDuration((int) (10 * degress));
                    int endIndex = animateWidget.getEndIdx();
                    int startIndex = animateWidget.getStartIdx();
                    String durationHMS = TimeFormatter.formatDuration((long) ((animateWidget.getDirection() == GLAnimateWidget.Direction.LOOP ? 2 : 1) * (10 * degress) * (endIndex - startIndex)));
                    durationText.setText(getString(R.string.duration) + " " + durationHMS + " - " + 10 * degress + "ms(" + String.format("%.2f", 100 / degress) + "f/s)");
                }

                @Override
                public void onProgressStopped(float degress) {
                    // Playback resumes before the null check, so it restarts even when no history
                    // is kept.
                    if (colorAdjusting) animateWidget.startAnimation();
                    if (bitmapDecoder == null || animateWidget == null) return;
                    // If the newest history entry is not a speed entry, the duration from before
                    // the drag is recorded first as a baseline, then the new duration is recorded.
                    if (bitmapDecoder.getCurrentType() != HistoryManager.HistoryType.SPEED.getCode())
                        bitmapDecoder.insertSpeed(currentMode);
                    bitmapDecoder.insertSpeed(animateWidget.getDuration());
                }
            });
        }
    }


    private void initStickerListeners() {
        if (stickerView != null) {
            stickerView.setOnEditText(stickerItem -> {
                selectedSticker = stickerItem;
                showAddTextPanel();
                addTextAdapter.showTextInfo(stickerItem.getTextInfo());
                if (rangeBarView != null) rangeBarView.notifyDataSetChanged();
                setupStickerList();
            });
            stickerView.setOnReoder(() -> {
                    if (rangeBarView != null) rangeBarView.notifyDataSetChanged();
            });
            stickerView.setOnMoveListener(new StickerView.OnMoveListener() {
                @Override
                public void onMoveStarted() {
                    if (colorAdjusting) animateWidget.startAnimation();
                }

                @Override
                public void onMoveEnded() {
                    colorAdjusting = animateWidget.isRunning();
                    animateWidget.stopAnimation();
                }
            });
        }
    }


    private void initTrimBar() {
        if (animationPanel != null) {
            layoutBottom = (LinearLayout) animationPanel.findViewById(R.id.time_line);
            currentIndexText = (TextView) animationPanel.findViewById(R.id.text_count);
            totalCountText = (TextView) animationPanel.findViewById(R.id.text_total);
            rangeSeekBarView = (RangeSeekBarView) animationPanel.findViewById(R.id.trim_layout);
            rangeSeekBarView.addOnRangeChangeListener(new OnRangeChangeListener() {
                @Override
                public void onSeekStop(RangeSeekBarView rangeSeekBarView, int thumb, float value) {
                    int valueInt = (int) value;
                    int value2 = getItemWidthForIndex(valueInt);
                    if (controlSeekbar != null) {
                        // Thumb 0 moves the start of the trim; any other thumb moves the end.
                        // Texts show 1-based numbers while the widget takes 0-based indices.
                        if (thumb == 0) {
                            currentIndexText.setText(String.valueOf(value2 + 1));
                            controlSeekbar.setMin(value2 + 1);
                            animateWidget.setStartIdx(value2);
                        } else {
                            controlSeekbar.setMax(value2 + 1);
                            animateWidget.setEndIdx(value2);
                            totalCountText.setText(String.valueOf(value2 + 1));
                        }
                    }
                    animateWidget.updateTrimRange();
                    // -1 marks the side that did not move, so updateLayoutSize leaves it
                    // unchanged.
                    updateLayoutSize(thumb == 0 ? value2 + 1 : -1, thumb == 1 ? value2 + 1 : -1);
                    if (colorAdjusting) animateWidget.startAnimation();
                }

                @Override
                public void onSeekStart(RangeSeekBarView rangeSeekBarView, int thumb, float value) {
                    colorAdjusting = animateWidget.isRunning();
                    animateWidget.stopAnimation();
                    // The trim range from before the seek is kept here, to be written as a history
                    // baseline when the seek finishes.
                    endOffset = animateWidget.getEndIdx();
                    cachedCount = animateWidget.getStartIdx();
                }

                @Override
                public void onSeek(RangeSeekBarView rangeSeekBarView, int thumb, float value) {

                    int valueInt = (int) value;
                    int value2 = getItemWidthForIndex(valueInt);

                    if (thumb == 0) {
                        sizeText.setText(String.valueOf(value2 + 1));
                        currentIndexText.setText(String.valueOf(value2 + 1));
                    } else {
                        speedTotalText.setText(String.valueOf(value2 + 1));
                        totalCountText.setText(String.valueOf(value2 + 1));
                    }
                }

                @Override
                public void onSeekFinished(RangeSeekBarView rangeSeekBarView, int thumb, float value) {
                    if (bitmapDecoder == null || animateWidget == null) return;
                    // Record the trim from before the seek only when the newest history entry is
                    // of another type, then record the new trim.
                    if (bitmapDecoder.getCurrentType() != HistoryManager.HistoryType.TRIM.getCode())
                        bitmapDecoder.insertTrim(cachedCount, endOffset);

                    bitmapDecoder.insertTrim(animateWidget.getStartIdx(), animateWidget.getEndIdx());
                }

                @Override
                public void onCreate(RangeSeekBarView rangeSeekBarView, int thumb, float value) {

                }
            });
        }
    }

    private void refreshFrames() {
        if (rangeBarView != null) {
            rangeBarView.notifyDataSetChanged();

        }
        updateDecoMenu();
    }

    private void pausePlayback() {
        if (animateWidget != null) {
            animateWidget.stopAnimation();
            // The toolbar is updated from the widget's state after it has stopped.
            setToolbarVisibility(animateWidget.isRunning(), false);
        }
    }



    // Renders the current frame with its background-removal and drawing overlays, cropped to the content
    private Bitmap renderBitmap(BitmapInfo info) {
        int w = animateWidget.getSurfaceWidth();
        int h = animateWidget.getSurfaceHeight();
        int maxPixelArea = StudioUtils.maxPixelArea;
        // A pixel-area limit below 500 is treated as unset and replaced by 250000. The bound
        // passed on is then raised by a quarter, so 250000 becomes 312500.
        int boundW = maxPixelArea < 500 ? 250000 : maxPixelArea;
        float ratio = StudioUtils.calculateScaleFactor(w, h, (int) (boundW * 1.25f));
        int targetWidth = (int) (w * ratio);
        int targetHeight = (int) (h * ratio);
        Bitmap returnedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(returnedBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Bitmap picture = StudioUtils.decodeBitmap(info);

        Matrix matrix = new Matrix();
        RectF srcRect = new RectF(0f, 0f, (float) picture.getWidth(), (float) picture.getHeight());
        RectF dstRect = new RectF(0f, 0f, targetWidth, targetHeight);
        RectF drawRect = new RectF();
        // The picture is fitted centered into the target, and drawRect keeps the area it really
        // covers for the crop below.
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(drawRect, srcRect);
        canvas.drawBitmap(picture, matrix, paint);
        StudioUtils.recycleBitmap(picture);

        int currentIndex = animateWidget.getCurrentIndex();
        // The background-removal layer is only drawn for frames inside its inclusive start and end
        // range. The drawing layer below follows the same rule.
        if (currentIndex >= animateWidget.getStartRemoveBgId() && currentIndex <= animateWidget.getEndRemoveBgId()) {
            Bitmap removeBg = StudioUtils.decodeBitmap(animateWidget.getRemoveBgBitmapInfo());
            if (removeBg != null && !removeBg.isRecycled()) {
                matrix.reset();
                srcRect = new RectF(0f, 0f, (float) removeBg.getWidth(), (float) removeBg.getHeight());
                // Overlays are fitted to the same dstRect as the picture, so they line up with it
                // on the canvas.
                matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(removeBg, matrix, paint);
                StudioUtils.recycleBitmap(removeBg);
            }
        }
        if (currentIndex >= animateWidget.getStartDrawingId() && currentIndex <= animateWidget.getEndDrawingId()) {
            Bitmap drawingBitmap = StudioUtils.decodeBitmap(animateWidget.getDrawingBitmapInfo());
            if (drawingBitmap != null && !drawingBitmap.isRecycled()) {
                matrix.reset();
                srcRect = new RectF(0f, 0f, (float) drawingBitmap.getWidth(), (float) drawingBitmap.getHeight());
                matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(drawingBitmap, matrix, paint);
                StudioUtils.recycleBitmap(drawingBitmap);
            }
        }

        // Detach the canvas so nothing more is drawn into the bitmap before it is copied and
        // recycled.
        canvas.setBitmap(null);
        // drawRect is the fitted picture inside the target, so this second bitmap crops away the
        // letterbox bars left by CENTER scaling. The caller owns the returned bitmap, and every
        // intermediate bitmap is recycled here.
        Bitmap ret = Bitmap.createBitmap((int) drawRect.width(), (int) drawRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(ret);
        // The offsets are zero or negative, so the larger bitmap is drawn shifted to keep the
        // centered picture. A 1000×800 target holding a 1000×600 picture is drawn at (0, -100).
        canvas2.drawBitmap(returnedBitmap, (int) ((ret.getWidth() - returnedBitmap.getWidth()) / (float) 2),
                (int) ((ret.getHeight() - returnedBitmap.getHeight()) / (float) 2), paint);
        StudioUtils.recycleBitmap(returnedBitmap);
        canvas2.setBitmap(null);

        return ret;
    }



    // Builds a boom menu button as wide as the dialog, with the icon centered in a square on its left
    private com.nightonke.boommenu.c.g_2.b_2 createBoomButton(String text, int color, int normalColor, int pressedColor) {

        int size = getResources().getDimensionPixelSize(R.dimen.boom_menu_icon_size);
        // The icon is drawn at 75% of its dimension and centered vertically in the button height.
        // With size 48 and height 80, the icon is 36 and the padding is 22, giving the rect (22,
        // 22, 58, 58).
        int size2 = (int) (size * 0.75f);
        int height = getResources().getDimensionPixelSize(R.dimen.boom_menu_height);
        int padding = (height - size2) / 2;
        Rect rect = new Rect(padding, padding, padding + size2, padding + size2);

        int minDimen = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        // dialog_width is a percentage of the shorter screen side; the button spans that width.
        float baseRatio = ((float) getResources().getInteger(R.integer.dialog_width) / 100);

        int width = (int) (minDimen * baseRatio);
        // The text area starts at twice the icon size, to the right of the icon square.
        Rect buttonRect = new Rect(size2 * 2, 0, width, height);

        return new com.nightonke.boommenu.c.g_2.b_2().d(color)
                .a(text)
                .c(normalColor)
                .a(pressedColor)
                .f(1)
                .a(Typeface.create("sans-serif-regular", 0))
                .i(height)
                .j(width)
                .g(19)
                .b(buttonRect)
                .h((int) (getResources().getInteger(R.integer.bommenu_text_size) * 0.9f))
                .a(rect)
                .e(0);
    }

    public interface PositionListener {
        void onIndexChanged(int position);
    }


    public interface ValueListener {
        void onIndexChanged(int position);
    }



    /**
     * Crop, flip and rotation go to every frame. The drawing and background-removal layers get
     * flip and rotation but no crop.
     */
    private void applyBitmapTransform(float degree, float startX, float startY, float endX, float endY, boolean flipH, boolean flipV) {
        for (BitmapInfo info : bitmapInfos) {
            info.setCropRect(startX, startY, endX, endY);
            info.setFlipH(flipH);
            info.setFlipV(flipV);
            info.setDegree(degree);
        }
        BitmapInfo info;
        info = animateWidget.getDrawingBitmapInfo();
        if (info != null) {
            info.setFlipH(flipH);
            info.setFlipV(flipV);
            info.setDegree(degree);

            int currentIndex = animateWidget.getCurrentIndex();
            // The widget's current index must be a valid position in bitmapInfos.
            BitmapInfo origin_info = bitmapInfos.get(currentIndex);
            swapBitmapInfo(origin_info, info);
        }

        info = animateWidget.getRemoveBgBitmapInfo();
        if (info != null) {
            info.setFlipH(flipH);
            info.setFlipV(flipV);
            info.setDegree(degree);

            int currentIndex = animateWidget.getCurrentIndex();
            BitmapInfo origin_info = bitmapInfos.get(currentIndex);
            swapBitmapInfo(origin_info, info);
        }
        animateWidget.refreshBitmaps(false);
        // Read after refreshBitmaps so stickers use the draw rect of the updated bitmaps.
        stickerView.setDrawRect(animateWidget.getDrawRect());
    }




    // Passing -1 leaves the corresponding value unchanged
    private void updateLayoutSize(int currentIndex, int totalCount) {
        if (currentIndex != -1) {
            sizeText.setText(String.valueOf(currentIndex));
            // The shown size and the seek bar progress take the same 1-based value.
            controlSeekbar.setProgress(currentIndex);
        }

        if (totalCount != -1) {
            controlSeekbar.setMax(totalCount);
            speedTotalText.setText(String.valueOf(totalCount));
        }

    }



}
