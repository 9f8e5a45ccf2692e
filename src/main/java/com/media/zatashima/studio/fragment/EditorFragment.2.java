package com.media.zatashima.studio.fragment;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.media.zatashima.studio.adapter.EditToolAdapter;
import com.media.zatashima.studio.adapter.EffectThumbnailAdapter;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.adapter.TextStylePagerAdapter;
import com.media.zatashima.studio.adapter.touch.DragSortCallback;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.controller.GifDownloader;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.editmode.HistoryManager;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.utils.FilterHelper;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.seekbar.widgets.CrystalRangeSeekbar;
import com.nightonke.boommenu.BoomMenuButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener {

    private FrameLayout saturationLayout;
    private TextView imageCountText;
    private FrameLayout whiteBalanceLayout;
    private FrameLayout containerLayout;
    private ScrollView decoMenu;
    private TextView adjustLabel;
    View zoomBackgroundView;
    private TextView effectStartText;
    private TextView effectEndText;
    private DiscreteSeekBar controlSeekbar;
    private DiscreteSeekBar adjustSeekBar;
    private ManualControlsWheel controlsWheel;
    private EditToolAdapter adapter;
    private RecyclerView effectList;
    private RecyclerView frameList;
    private RecyclerView recyclerView;
    private CrystalRangeSeekbar effectRangeBar;
    private LinearLayout timelinePanel;
    private CrystalRangeSeekbar drawingRangeBar;
    private LinearLayout drawingContainer;
    private CrystalRangeSeekbar eraserRangeSeekbar;
    ExpandedImageView expandedImage;
    private LinearLayout effectPanel;
    private LinearLayout emojiContainer;
    private HistoryManager historyManager;
    private LinearLayout bottomPanel2;
    private LinearLayout eraserPanel;
    private Gson gson;
    private LinearLayout animationPanel;
    private HistoryRecord historyRecord;
    private ArrayList<Uri> uris;
    private EffectThumbnailAdapter effectAdapter;
    private ArrayList<BitmapInfo> bitmapInfos;
    private FrameThumbAdapter frameController;
    private GLAnimateWidget animateWidget;
    private StickerView stickerView;
    private String currentPath;
    private ArrayList<Integer> selectedIndices;
    private StickerPagerAdapter emojiAdapter;
    private ViewPager emojiPager;
    ImageView previewImage;
    ImageView undoButton;
    private AddTextView addTextView;
    ImageView redoButton;
    ImageView removeItemButton;
    private DialogHelper dialogHelper;
    private RelativeLayout controlBar;
    private RelativeLayout colorControlBar;
    private FrameLayout editMenu;
    private FrameLayout colorMenu;
    private FrameLayout brightnessLayout;
    private Handler handler;
    private FrameLayout contrastLayout;
    BoomMenuButton boomMenu;
    private FrameLayout exposureLayout;
    private TextView totalText;
    private FrameLayout hueLayout;
    private TextView countText;
    private boolean colorAdjusting = false;
    private boolean animating = false;
    private List<OptionItem> effectItems = null;
    private boolean changed = false;
    private ViewPager secondaryPager = null;
    private TextStylePagerAdapter addTextAdapter = null;
    // 8193..8198 select brightness, contrast, exposure, hue, saturation and white balance
    private int activeAdjustment = 8192;
    // Color values captured when the user starts dragging the color seekbar
    private final int[] adjustValues = new int[6];
    private int columnCount = 4;
    boolean expanded = false;

    /**
     * Reports the index of the item chosen in a list, such as a position in effectItems.
     */
    public interface PositionListener {
        void onIndexChanged(int position);
    }

    private void setupColorControls(){
        if(colorMenu != null) {
            adjustLabel = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.color_name);
            colorControlBar = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.color_controlbar);
            bottomPanel2 = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.color_main_containter);

            // A smallest width of 599 dp or more gets side padding of 12.5% of the screen width on
            // each side. At 1600 px that is 200 px per side, which leaves the bar 75% of the
            // width.
            if (getResources().getConfiguration().smallestScreenWidthDp >= 599) {
                int padding = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
                colorControlBar.setPadding(padding, 0, padding, 0);
            } else {
                colorControlBar.setPadding(0, 0, 0, 0);
            }

            brightnessLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_brightness);
            contrastLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_contrast);
            exposureLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_exposure);
            hueLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_hue);
            saturationLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_saturation);
            whiteBalanceLayout = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bottom_color_white_b);
            adjustSeekBar = colorMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.color_seekbar);
            adjustSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    if(fromUser){
                        // With the initial value 8192, or any code outside 8193..8198, no
                        // adjustment is selected and seekbar moves are ignored.
                        switch(activeAdjustment) {
                            case 8193: animateWidget.setBrightnessValue(value);
                                break;
                            case 8194: animateWidget.setContrastValue(value);
                                break;
                            case 8195: animateWidget.setExposureValue(value);
                                break;
                            case 8196: animateWidget.setHueValue(value);
                                break;
                            case 8197: animateWidget.setSaturationValue(value);
                                break;
                            case 8198: animateWidget.setWhiteBalanceValue(value);
                                break;
                            default:
                                break;
                        }
                    }
                }
                @Override public void onStopTracking(DiscreteSeekBar seekBar) {
                    // Relies on colorAdjusting having been set in onStartTracking of the same
                    // drag.
                    if(colorAdjusting)
                        animateWidget.startAnimation();

                    if(historyManager != null && animateWidget != null){
                        if(historyManager.getCurrentType() != HistoryManager.HistoryType.COLOR.getCode()){
                            // Records the values captured at drag start only when the latest
                            // history entry is not already a color change. Undo can then step back
                            // to the pre-drag look, and consecutive color drags do not stack
                            // duplicate "before" entries.
                            historyManager.insertColor(new int[]{  adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5]    });
                        }
                        // Always records the values after the drag, so each drag adds one undoable
                        // step on top of the baseline.
                        historyManager.insertColor(new int[]{  animateWidget.getBrightnessValue(), animateWidget.getContrastValue(), animateWidget.getExposureValue(),
                                animateWidget.getHueValue(), animateWidget.getSaturationValue(), animateWidget.getWhiteBalanceValue()    });
                    }
                }
                @Override
                public void onStartTracking(DiscreteSeekBar seekBar) {
                    // Remembers whether playback was running before the animation is stopped.
                    // onStopTracking restarts it only in that case, so a paused preview stays
                    // paused after adjusting.
                    colorAdjusting = animateWidget.isRunning();
                    animateWidget.stopAnimation();

                    // Snapshot of all six values taken before any drag change is applied.
                    // onStopTracking pushes it as the undo baseline, and the order must match the
                    // insertColor arrays: brightness, contrast, exposure, hue, saturation, white
                    // balance.
                    adjustValues[0] = animateWidget.getBrightnessValue();
                    adjustValues[1] =  animateWidget.getContrastValue();
                    adjustValues[2] =  animateWidget.getExposureValue();
                    adjustValues[3] =  animateWidget.getHueValue();
                    adjustValues[4] =  animateWidget.getSaturationValue();
                    adjustValues[5] =  animateWidget.getWhiteBalanceValue();
                }

                @Override   public void onTrackingCanceled(DiscreteSeekBar discreteSeekBar) {
                }
            });
        }
    }

    private void setupFrameControls(){
        if(controlBar != null) {
            countText = controlBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_count);
            totalText = controlBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_total);
            controlSeekbar = controlBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.control_seekbar);
            controlSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    // Debounces scrubbing. Any pending frame message is dropped and the latest
                    // value is posted 15 ms later, so only the last position of a fast drag
                    // reaches the widget. The listener is attached before the handler is created,
                    // so moves that arrive while handler is still null are ignored.
                    if(handler != null && fromUser) {
                        // A null token clears every pending message, which is valid only while
                        // this handler carries nothing but frame updates.
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessageDelayed(value, 15L);
                    }
                }
                @Override public void onStopTracking(DiscreteSeekBar seekBar) {
                }
                @Override
                public void onStartTracking(DiscreteSeekBar seekBar) {
                }

                @Override   public void onTrackingCanceled(DiscreteSeekBar seekBar) {
                }
            });

            // The message code carries the 1-based frame number to show
            handler = new Handler(msg -> {
                countText.setText(String.valueOf(msg.what));
                if(animateWidget != null)
                    animateWidget.setCurrentIndex(msg.what - 1);
                return true;
            });
        }
    }

    private void refreshCameraDecoration(){
        if(decoMenu != null){
            // The camera decoration entry is hidden while the finish-activities setting is on and
            // shown otherwise. Callers re-run this when that setting may have changed.
            boolean finishActivities = StudioUtils.isFinishActivitiesEnabled(getActivity());
            decoMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.decoration_camera).setVisibility(finishActivities ? View.GONE : View.VISIBLE);
        }
    }

    private void setupDrawingRange(){
        if(drawingContainer != null){
            drawingRangeBar = drawingContainer.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.drawing_rangeSeekbar);
            final TextView startText = drawingContainer.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_start);
            final TextView endText = drawingContainer.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_end);
            drawingRangeBar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                if(animateWidget != null) {
                    startText.setText(String.valueOf(minValue));
                    endText.setText(String.valueOf(maxValue));
                    // Range values are 1-based frame numbers and drawing ids are 0-based. A range
                    // of 3..7 maps to ids 2..6.
                    animateWidget.setStartDrawingId(minValue.intValue() - 1);
                    animateWidget.setEndDrawingId(maxValue.intValue() - 1);
                    animateWidget.requestUpdate();
                }
            });
            drawingRangeBar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
                if(historyManager != null){
                    // Same baseline rule as the color history. The current widget range is stored
                    // first only when the last entry is not a drawing entry.
                    if(historyManager.getCurrentType() != HistoryManager.HistoryType.DRAWING.getCode() && animateWidget != null){
                        historyManager.insertDrawing(animateWidget.getStartDrawingId(), animateWidget.getEndDrawingId(), "");
                    }
                    historyManager.insertDrawing(minValue.intValue() - 1, maxValue.intValue() - 1, "");
                }
            });
        }
    }

    private void setupBoomMenuAndGrid(){
        boomMenu = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.bmb);
        setupBoomMenu();
        imageCountText = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.toolbar_total);
        recyclerView = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.edit_gird);
        expandedImage = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.expanded_image);

        previewImage = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.zoom_image);
        zoomBackgroundView = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.zoom_view_bg);
        containerLayout = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.container);
        undoButton = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.sub_undo);
        redoButton = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.sub_redo);
        removeItemButton = editMenu.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.sub_edit_remove_item);


        if (recyclerView != null) {
            // The grid has one more column than the number_of_row resource, so a value of 3 gives
            // 4 columns.
            columnCount = getResources().getInteger(pro.gif.videotogif.gifeditor.gifmaker.R.integer.number_of_row) + 1;
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
            recyclerView.setAdapter(adapter);

            // Drag and drop reordering of the frames
            DragSortCallback callback = new DragSortCallback(adapter);
            new androidx.recyclerview.widget.f_2(callback).a(recyclerView);
            recyclerView.setNestedScrollingEnabled(false);

            // All four item-animation durations are half of StudioUtils.animationDuration, so
            // reordering animates faster than the other transitions.
            recyclerView.getItemAnimator().d(StudioUtils.animationDuration / 2);
            recyclerView.getItemAnimator().a(StudioUtils.animationDuration / 2);
            recyclerView.getItemAnimator().b(StudioUtils.animationDuration / 2);
            recyclerView.getItemAnimator().c(StudioUtils.animationDuration / 2);
            EditToolAdapter.EditToolListener listener = new EditToolAdapter.EditToolListener() {
                String savedJson;
                @Override
                public void onPrepareChange() {
                    if(historyManager != null && gson != null){
                        // With no frames, no snapshot is taken. savedJson then stays null and
                        // onChangeCommitted adds no manage history.
                        if(bitmapInfos.size() <= 0)
                            return;

                        // The frame list is serialized before the change so the commit can push it
                        // as the undo baseline.
                        savedJson = gson.toJson(bitmapInfos);
                    }
                }

                @Override
                public void onRemoveRequested(int position) {
                    removeImageAt(position);
                }

                @Override
                public void onItemClick(int position, View view) {
                    // Ignores clicks with positions outside the current frame list, for example
                    // ones that arrive after a removal.
                    if(position < 0 || position >= bitmapInfos.size())
                        return;

                    BitmapInfo info = bitmapInfos.get(position);
                    animateFromThumbnail(info, view, position);
                }

                @Override
                public void onChangeCommitted() {
                    // The frame order or count may have changed, so playback returns to the first
                    // frame, and the timeline and every range or speed seekbar are rebuilt from
                    // the new list.
                    animateWidget.setCurrentIndex(0);
                    updateLayoutSize(1, -1);
                    refreshTimeline();
                    resetEndSeekbar();
                    resetDurationSeekbar();
                    resetStartSeekbar();
                    resetSpeedSeekbar();

                    try {
                        recyclerView.getAdapter().d();
                        if(historyManager != null && gson != null && savedJson != null){
                            // The pre-change snapshot goes in only when the latest history entry
                            // is not a manage entry. The new state is always appended after it.
                            if(historyManager.getCurrentType() != HistoryManager.HistoryType.MANAGE.getCode()){
                                historyManager.insertManage(savedJson);
                            }
                            String json = gson.toJson(bitmapInfos);
                            historyManager.insertManage(json);
                        }
                        // Cleared after a normal commit so a later commit without a new
                        // onPrepareChange cannot replay an old snapshot.
                        savedJson = null;
                    } catch (Exception error) {
                       StudioUtils.logError(error);
                    }
                }
            };
            adapter.setListener(listener);
        }
    }

    private void setupEffectList(){
        if(effectPanel != null) {
            effectList = effectPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.effect_horizontal_recycler_view);
            effectRangeBar = effectPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.effect_rangeSeekbar);
            effectStartText = effectPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_start);
            effectEndText = effectPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_end);
            effectRangeBar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                if(animateWidget != null && effectStartText != null && effectEndText != null) {
                    effectStartText.setText(String.valueOf(minValue));
                    effectEndText.setText(String.valueOf(maxValue));
                    animateWidget.setStartEffectIdx(minValue.intValue() - 1);
                    animateWidget.setEndEffectIdx(maxValue.intValue() - 1);
                    animateWidget.requestUpdate();
                }
            });

            effectRangeBar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
                if(historyManager != null && animateWidget != null) {
                    // The effect history entry pairs the selected filter with the new range, so
                    // undo restores both together.
                    int selectedIdx = getSelectedEffectIndex();
                    if(historyManager.getCurrentType() != HistoryManager.HistoryType.EFFECT.getCode())
                        historyManager.insertEffect(new int[]{selectedIdx, animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx()});
                    historyManager.insertEffect(new int[]{selectedIdx, minValue.intValue() - 1, maxValue.intValue() - 1});
                }
            });

            final PositionListener listener = new PositionListener() {
                @Override
                public void onIndexChanged(int effectIdx) {
                    if(effectItems == null || bitmapInfos == null || effectAdapter == null || animateWidget == null || getActivity() == null)
                        return;

                    // The upgrade entry never changes the checked filter. It returns before the
                    // selection loop, opening the store prompt when a network is available and
                    // showing a toast otherwise.
                    if(effectItems.get(effectIdx).getType() == FilterHelper.FilterType.UPGRADE_TO_PRO){
                        if(StudioUtils.isNetworkAvailable(getActivity())) {
                            androidx.appcompat.app.c_2 dialog = dialogHelper.createYesNoHtmlDialog(pro.gif.videotogif.gifeditor.gifmaker.R.string.pro, (dialogInterface, which) -> {
                                StudioUtils.openPlayStore(getActivity(), "pro.gif.videotogif.gifeditor.gifmaker");
                            }, null).a();
                            StudioUtils.styleDialog(getActivity(), dialog);
                        } else{
                            Toast.makeText(getActivity(), pro.gif.videotogif.gifeditor.gifmaker.R.string.no_internet, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    // Falls back to 0 when no item is checked. The loop leaves only effectIdx
                    // checked.
                    int prevEffectIdx = 0;
                    for(int i =0; i < effectItems.size(); i++){
                        OptionItem item = effectItems.get(i);
                        if(item.isChecked())
                            prevEffectIdx = i;
                        item.setChecked(i == effectIdx);
                    }
                    effectAdapter.d();

                    if(historyManager != null && animateWidget != null) {
                        // Stores the previous filter with the unchanged range as the undo
                        // baseline, unless the last history entry is already an effect entry.
                        if(historyManager.getCurrentType() != HistoryManager.HistoryType.EFFECT.getCode())
                            historyManager.insertEffect(new int[]{prevEffectIdx, animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx()});
                        historyManager.insertEffect(new int[]{effectIdx, animateWidget.getStartEffectIdx(), animateWidget.getEndEffectIdx()});
                    }

                    // The filter is applied after the history entries, so the baseline is taken
                    // from the widget's range before the switch.
                    OptionItem item = effectItems.get(effectIdx);
                    animateWidget.setFilter(item.getType());
                }
            };

            // Marks the first effect as selected at setup. effectItems must be non-null and
            // non-empty here.
            effectItems.get(0).setChecked(true);
            effectAdapter = new EffectThumbnailAdapter(getActivity(), nightMode, effectItems, listener);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            effectList.setLayoutManager(horizontalLayoutManager);
            effectList.setHasFixedSize(true);
            effectList.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            effectList.setAdapter(effectAdapter);
        }
    }

    private void setupEmojiPanel(){
        RelativeLayout emojiBar = emojiContainer.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.emoji_container);

        emojiAdapter = new StickerPagerAdapter(getActivity(), (uri, source) -> {
            // A null source means a local item whose path is resolved from the content URI.
            // Otherwise the sticker is downloaded first, and the panel closes only once the file
            // exists on disk.
            if(source == null){
                new ImageLoadTask(ImageUtils.getPathFromUri(getActivity().getContentResolver(), uri), -1L, true).execute();
                hideEmojiPanel();
            } else{
                new GifDownloader(dialogHelper, uri.toString(), true, source, filePath -> {
                    // On a missing path or file the panel stays open and a download failure toast
                    // is shown.
                    if(filePath != null && new File(filePath).exists()){
                        new ImageLoadTask(filePath, -1L, true).execute();
                        hideEmojiPanel();
                    } else{
                        Toast.makeText(getActivity(), pro.gif.videotogif.gifeditor.gifmaker.R.string.download_failed, Toast.LENGTH_LONG).show();
                    }
                }).start();
            }
        }, nightMode);
        emojiPager = (ViewPager) emojiBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.emoji_viewpager);
        emojiPager.setAdapter(emojiAdapter);
        // Keeps two pages on each side of the current one alive, so switching between neighboring
        // sticker tabs does not rebuild them.
        emojiPager.setOffscreenPageLimit(2);
        emojiPager.a(new ViewPager.j() {
            @Override
            public void a(int i) {
            }

            @Override
            public void a(int i, float v, int i1) {
            }

            @Override
            public void b(int i) {
                emojiAdapter.selectPage(i);
            }
        });

        TabLayout tabLayout = (TabLayout) emojiBar.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.tab_layout);
        tabLayout.setupWithViewPager(emojiPager);
        // Tab icons are assigned by position, so the order here must match the page order of
        // StickerPagerAdapter.
        tabLayout.a(0).b(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.ic_sticker_giphy);
        tabLayout.a(1).b(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.emoji_5);
        tabLayout.a(2).b(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.emoji_4);
        tabLayout.a(3).b(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.emoji_6);
        tabLayout.a(4).b(pro.gif.videotogif.gifeditor.gifmaker.R.drawable.emoji_7);
    }

    private void setupEraserRange(){
        if(eraserPanel != null){
            eraserRangeSeekbar = eraserPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.eraser_rangeSeekbar);
            final TextView startText = eraserPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_start);
            final TextView endText = eraserPanel.findViewById(pro.gif.videotogif.gifeditor.gifmaker.R.id.text_end);
            eraserRangeSeekbar.setOnRangeSeekbarChangeListener((minValue, maxValue) -> {
                startText.setText(String.valueOf(minValue));
                endText.setText(String.valueOf(maxValue));
                // Same 1-based to 0-based mapping as the drawing range. A range of 1..10 maps to
                // ids 0..9.
                animateWidget.setStartRemoveBgId(minValue.intValue() - 1);
                animateWidget.setEndRemoveBgId(maxValue.intValue() - 1);
                animateWidget.requestUpdate();
            });

            eraserRangeSeekbar.setOnRangeSeekbarFinalValueListener((minValue, maxValue) -> {
                if(historyManager != null){
                    // Pushes the current eraser range as the undo baseline only when the last
                    // entry is not an eraser entry. The new range is always appended.
                    if(historyManager.getCurrentType() != HistoryManager.HistoryType.ERASER.getCode()){
                        if(animateWidget != null)
                            historyManager.insertEraser(animateWidget.getStartRemoveBgId(), animateWidget.getEndRemoveBgId(), "");
                    }
                    historyManager.insertEraser(minValue.intValue() - 1, maxValue.intValue() - 1, "");
                }
            });
        }
    }

}
