package com.media.zatashima.studio.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import c.b.a.l;

import com.google.gson.Gson;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.EditToolAdapter;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.adapter.StickerPagerAdapter;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.editmode.HistoryManager;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.model.SelectionState;
import com.media.zatashima.studio.utils.FilterHelper;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.utils.WorkDirManager;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.view.AddTextView;
import com.media.zatashima.studio.view.CusHorizontalScrollView;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.dialogs.TipDialogs;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Editor screen that plays the loaded frames in a GL widget and drives the bottom toolbar panels,
 * stickers, text overlay and undo/redo history. One shared frame list backs the loader, the tool
 * adapter and the widget.
 */
public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener {

    private FrameLayout extraFrame;
    private FrameLayout bottomPanel;
    private FrameLayout exposureLayout;
    private FrameLayout overlayFrame;

    // ---- fields ----
    private View rootView;
    LoadingDialog loadingDialog;
    private LinearLayout managePanel;
    private LinearLayout adjustMenu;
    private RecyclerView frameList;
    private FrameLayout speedContainer;
    private FrameLayout directionMenu;
    private FrameLayout editMenu;
    private FrameLayout colorMenu;
    private ScrollView decoMenu;
    /**
     * Time in milliseconds of the last accepted undo or redo, used for the 500 ms gate.
     */
    private long lastActionTime = 0L;
    // Current selected sticker
    private StickerItem selectedSticker = null;
    boolean isBlocked = false;
    private EditToolAdapter adapter;
    private LinearLayout trimPanel;
    private GLAnimateWidget animateWidget;
    private LinearLayout layoutBottom;
    private boolean animating = false;
    private boolean addTextShown = false;
    private ImageView controlButton;
    private ImageView forwardButton;
    private ImageView backwardButton;
    private ImageView loopButton;
    private BitmapLoader bitmapLoader;
    private DialogHelper dialogHelper;
    private ArrayList<BitmapInfo> bitmapInfos;
    private HistoryManager historyManager;
    private TextView durationText;
    private Gson gson;
    private ManualControlsWheel controlsWheel;
    private DiscreteSeekBar primarySeekBar;
    private DiscreteSeekBar secondarySeekBar;
    private ArrayList<Uri> selectedUris;
    private ArrayList<Integer> selectedIndices;
    private List<OptionItem> effectItems = null;

    private RecyclerView recyclerView;
    private RecyclerView effectList;
    private LinearLayout mainBottomContainer;
    /**
     * Marks that a panel has been opened since the container was last at the main edit height. It
     * decides which height animation a toggle runs.
     */
    private boolean subMenuShown = false;
    private List<SelectionState> decoModels = null;

    private LinearLayout eraserPanel;
    private LinearLayout drawingContainer;
    private LinearLayout effectPanel;
    private LinearLayout framePanel;
    private LinearLayout mainButtons;

    private String currentPath;
    private HistoryRecord historyRecord;
    private TextView historyText;
    private FrameThumbAdapter frameController;
    private StickerView stickerView;
    private LinearLayout emojiContainer;
    private StickerPagerAdapter emojiAdapter;
    private ViewPager emojiPager;
    private LinearLayout addTextRoot;
    private AddTextView addTextView;
    private CusHorizontalScrollView mainButtonScroll;
    private RelativeLayout controlBar;

    private int currentMode;
    private int contentWidth;
    private final int[] stateValues = new int[6];

    // Keeps the sticker layer aligned with the animation's draw area
    private final GLAnimateWidget.OnSizeChangeListener drawRectListener = new GLAnimateWidget.OnSizeChangeListener() {
        @Override
        public void onSizeChanged() {
            // The sticker layer only follows the draw rect once frames are loaded, so a rect from
            // an empty widget is never pushed.
            if (stickerView != null && bitmapInfos.size() > 0) {
                stickerView.setDrawRect(animateWidget.getDrawRect());
            }
        }
    };

    /**
     * Each toolbar id toggles one panel. Opening a panel hides every other panel first, so at most
     * one is visible. Closing a panel animates the container back to the main edit height only
     * when a submenu was marked as shown; otherwise it just hides the panels.
     */
    @Override
    public void onBottomBarOnClick(View view) {
        try {
            int mainEditBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
            int bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);

            if (view.getId() == R.id.bottom_main_edit) {
                if (managePanel.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    // The container animates from the main edit height to the bottom bar height
                    // only on the first open. Switching straight from one panel to another keeps
                    // its current height.
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    // The reveal starts at the button's horizontal centre in screen coordinates.
                    // For example, a button at x=200 that is 80 px wide reveals from x=240.
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(managePanel, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_adjustment) {
                if (adjustMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(adjustMenu, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_trim) {
                if (trimPanel.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(trimPanel, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_speed) {
                if (speedContainer.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    // The wheel position comes from the frame duration divided by 10. For example,
                    // 100 ms maps to 10.0f and then to the nearest zoom index.
                    int step = StudioUtils.findNearestZoomIndex(animateWidget.getDuration() / 10.0f);
                    controlsWheel.setSelectedItem(step);
                    if (controlsWheel != null) {
                        // The wheel is invalidated 150 ms later, after the panel has started
                        // revealing. The null check repeats inside the lambda because
                        // onDestroyView clears controlsWheel, and that can happen before the delay
                        // runs out.
                        controlsWheel.postDelayed(() -> {
                            if (controlsWheel != null) {
                                controlsWheel.invalidate();
                            }
                        }, 150L);
                    }
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(speedContainer, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);

                    // Update duration; a loop plays every frame twice
                    int endIdx = animateWidget.getEndIdx();
                    int startIdx = animateWidget.getStartIdx();
                    // Total time is frame duration × (2 for LOOP, else 1) × (endIdx − startIdx).
                    // For example, 100 ms, LOOP, start 0 and end 10 gives 2000 ms.
                    String durationStr = TimeFormatter.formatDuration(animateWidget.getDuration()
                            * (animateWidget.getDirection() != GLAnimateWidget.Direction.LOOP ? 1 : 2) * (endIdx - startIdx));
                    // The rate is 100 divided by the wheel progress, so progress 10 shows
                    // "10.00f/s". A progress of 0 gives an Infinity float rather than throwing.
                    // String.format uses the default locale, so the decimal separator can differ.
                    durationText.setText(getString(R.string.duration) + " " + durationStr + " - " + animateWidget.getDuration() + "ms(" + String.format("%.2f", 100.0f / controlsWheel.getCurrentProgress()) + "f/s)");
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_direction) {
                if (directionMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    updateDirectionIcons(animateWidget.getDirection());
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(directionMenu, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_color) {
                if (colorMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    updateModeButtons();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(colorMenu, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_decoration) {
                if (decoMenu.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(decoMenu, coords[0] + view.getWidth() / 2);
                    setupStickerList();
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.decoration_draw) {
                if (drawingContainer.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(drawingContainer, coords[0] + view.getWidth() / 2);
                    animateWidget.getDrawingBitmapInfo();
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.edit_remove_bg) {
                if (eraserPanel.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(eraserPanel, coords[0] + view.getWidth() / 2);
                    view.setSelected(true);
                    subMenuShown = true;
                }
            } else if (view.getId() == R.id.bottom_effect) {
                if (effectPanel.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(effectPanel, coords[0] + view.getWidth() / 2);
                    int scrollTo = getSelectedEntryIndex();
                    effectList.g(scrollTo);
                    subMenuShown = true;
                    view.setSelected(true);
                }
            } else if (view.getId() == R.id.bottom_frame) {
                if (framePanel.getVisibility() == View.VISIBLE) {
                    if (subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, bottomBarHeight, mainEditBarHeight, showToolbarListener);
                    } else {
                        hideAllPanels();
                    }
                    view.setSelected(false);
                } else {
                    if (!subMenuShown) {
                        StudioUtils.animateHeightWithListener(mainBottomContainer, mainEditBarHeight, bottomBarHeight, hideToolbarListener);
                    }
                    hideAllPanels();
                    int[] coords = new int[2];
                    view.getLocationOnScreen(coords);
                    StudioUtils.revealViewAt(framePanel, coords[0] + view.getWidth() / 2);
                    frameList.g(getSelectedFrameIndex());
                    subMenuShown = true;
                    view.setSelected(true);
                }
            } else if (view.getId() == R.id.bottom_reset) {
                // The reset branch clears the history and then stores the current frame list,
                // serialized by Gson, as a new entry. The message appears only when both
                // historyManager and gson exist.
                if (historyManager != null) {
                    historyManager.reset();
                }
                if (historyManager != null && gson != null) {
                    String json = gson.toJson(bitmapInfos);
                    historyManager.insertManage(json);
                    showFadingMessage(getString(R.string.reset_new));
                }
                // The current path is cleared before resetEditor runs, so it cannot see the old
                // path.
                this.currentPath = null;
                resetEditor();
            }
            // This runs after every branch, including reset and ids that match no branch.
            restoreToolbarBackground();
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    @Override
    public void onClick(View view) {
        if (addTextShown) {
            return;
        }
        if ((editMenu != null && editMenu.getVisibility() == View.VISIBLE) || animating) {
            canHandleBack();
        } else {
            togglePlayback();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((StudioActivity) getActivity()).setAdsVisible(StudioUtils.adsAllowed);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((StudioActivity) getActivity()).showNewEditToolbar(historyManager != null && gson != null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogHelper = ((StudioActivity) getActivity()).getController();
        bitmapInfos = new ArrayList<>();
        bitmapLoader = new BitmapLoader(getActivity(), bitmapInfos);
        bitmapLoader.setProgressListener((DialogHelper.ValueListener) this);
        adapter = new EditToolAdapter(getActivity(), bitmapInfos);
        effectItems = FilterHelper.buildFilterList(getActivity());
        decoModels = StudioUtils.buildFrameItems();
        // With a null parent, the root layout's own layout params are ignored when inflating.
        rootView = inflater.inflate(R.layout.edit_fragment, null);
        controlButton = (ImageView) rootView.findViewById(R.id.controlBtn);
        controlButton.setOnClickListener(this);
        animateWidget = (GLAnimateWidget) rootView.findViewById(R.id.gl_animate);
        animateWidget.setOnDrawFinishFirstFrame(animateWidgetListener);
        animateWidget.setOnClickListener(this);
        // Drawing stays disabled until it is enabled elsewhere, so the widget never draws from the
        // still-empty list.
        animateWidget.setAllowDraw(false);
        animateWidget.setAdapter(bitmapInfos);
        speedContainer = (FrameLayout) rootView.findViewById(R.id.sub_menu_speed);
        directionMenu = (FrameLayout) rootView.findViewById(R.id.sub_menu_direction);
        editMenu = (FrameLayout) rootView.findViewById(R.id.sub_menu_edit);
        decoMenu = (ScrollView) rootView.findViewById(R.id.sub_menu_deco);
        forwardButton = (ImageView) rootView.findViewById(R.id.direction_forward);
        backwardButton = (ImageView) rootView.findViewById(R.id.direction_backward);
        loopButton = (ImageView) rootView.findViewById(R.id.direction_loop);
        effectPanel = (LinearLayout) rootView.findViewById(R.id.sub_menu_effect);
        framePanel = (LinearLayout) rootView.findViewById(R.id.sub_menu_frame);
        mainButtons = (LinearLayout) rootView.findViewById(R.id.main_buttons);
        mainButtonScroll = (CusHorizontalScrollView) rootView.findViewById(R.id.main_btn_scroll);
        mainBottomContainer = (LinearLayout) rootView.findViewById(R.id.main_bottom_container);
        stickerView = (StickerView) rootView.findViewById(R.id.sticker_container);
        emojiContainer = (LinearLayout) rootView.findViewById(R.id.emoji_root);
        addTextRoot = (LinearLayout) rootView.findViewById(R.id.add_text_root);
        addTextView = (AddTextView) rootView.findViewById(R.id.add_text_overlay);
        controlBar = (RelativeLayout) rootView.findViewById(R.id.control_bar);
        trimPanel = (LinearLayout) rootView.findViewById(R.id.sub_menu_trim);
        colorMenu = (FrameLayout) rootView.findViewById(R.id.sub_menu_color);
        drawingContainer = (LinearLayout) rootView.findViewById(R.id.sub_drawing_menu);
        adjustMenu = (LinearLayout) rootView.findViewById(R.id.sub_adjust_menu);
        eraserPanel = (LinearLayout) rootView.findViewById(R.id.sub_eraser_menu);
        managePanel = (LinearLayout) rootView.findViewById(R.id.sub_manage_menu);
        loadingDialog = dialogHelper.getProgressDialog();
        loadingDialog.setMessage(getResources().getString(R.string.processing_msg));
        animateWidget.setOnSizeChange(drawRectListener);
        // Content width: screen width minus 48dp
        float density = getActivity().getResources().getDisplayMetrics().density;
        int padding = (int) (density * 48.0f);
        contentWidth = getActivity().getResources().getDisplayMetrics().widthPixels - padding;
        historyManager = new HistoryManager();
        gson = new Gson();
        historyText = (TextView) rootView.findViewById(R.id.history_txt);
        adjustToolbarItemWidths();
        setupToolbarAndGrid();
        updateCameraVisibility();
        initSpeedWheel();
        initStickerListeners();
        setupEffectList();
        initFrameStrip();
        setupAdjustPanel();
        setupAddTextPanel();
        setupTextControls();
        initTrimBar();
        setupColorControls();
        setupDrawingRange();
        setupEraserRange();
        refreshCameraDecoration();
        tintBottomIcons();
        StudioUtils.logMessage("TAG", "Edit-CreateView");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TipDialogs.dismissAll(getActivity());

        if (selectedSticker != null) {
            selectedSticker.release();
        }
        selectedSticker = null;
        stickerView.clear();
        emojiPager.setAdapter(null);
        emojiAdapter.release();
        effectList.setAdapter(null);
        recyclerView.setAdapter(null);
        frameList.setAdapter(null);
        layoutBottom.removeAllViews();
        bitmapLoader.shutdown();
        bitmapLoader = null;
        decoModels.clear();
        decoModels = null;
        effectItems.clear();
        effectItems = null;
        animateWidget.setVisibility(View.GONE);
        animateWidget.release();
        animateWidget = null;
        if (adapter != null) {
            adapter.release();
            adapter.clear();
            adapter = null;
        }
        // Null entries in the frame list are skipped rather than released.
        for (BitmapInfo bi : bitmapInfos) {
            if (bi != null) {
                bi.release();
            }
        }
        bitmapInfos.clear();
        bitmapInfos = null;
        if(selectedUris != null){
            selectedUris.clear();
        }
        selectedUris = null;
        if(selectedIndices != null){
            selectedIndices.clear();
        }
        selectedIndices = null;
        controlButton = null;
        directionMenu = null;
        speedContainer = null;
        editMenu = null;
        rootView = null;
        forwardButton = null;
        backwardButton = null;
        loopButton = null;
        controlsWheel = null;
        if (adapter != null) {
            adapter = null;
        }

        // History release, thumbnail cache clearing and work-dir clearing run on a new thread, so
        // they do not block the UI thread. They may still be running after this method returns.
        // The manager is read into a local before being released.
        new Thread(() -> {
            HistoryManager manager = historyManager;
            if (manager != null) manager.release();
            StudioUtils.clearThumbnailCache();
            WorkDirManager.clearWorkDir();
        }).start();

        l.a((Context) getActivity()).a();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.action_save);
        LinearLayout saveLayout = (LinearLayout) saveItem.getActionView();
        saveLayout.setOnClickListener(view -> startExport());
        MenuItem undoItem = menu.findItem(R.id.action_undo);
        LinearLayout undoLayout = (LinearLayout) undoItem.getActionView();
        undoLayout.setOnClickListener(view -> {
            // Undo and redo share one 500 ms window. For example, an undo at t=1000 followed by a
            // redo at t=1300 is ignored, and so is a second undo at that time.
            if (historyManager != null && System.currentTimeMillis() - lastActionTime >= 500L) {
                // The boolean tells applyHistory whether the record came from undo (false) or redo
                // (true).
                applyHistory(historyManager.getUndoInfo(), false);
                lastActionTime = System.currentTimeMillis();
            }
        });
        MenuItem redoItem = menu.findItem(R.id.action_redo);
        LinearLayout redoLayout = (LinearLayout) redoItem.getActionView();
        redoLayout.setOnClickListener(view -> {
            if (historyManager != null && System.currentTimeMillis() - lastActionTime >= 500L) {
                applyHistory(historyManager.getRedoInfo(), true);
                lastActionTime = System.currentTimeMillis();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The widget redraws on every resume so the current frame appears again.
        animateWidget.redraw();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The widget's own resume and pause follow the fragment's start and stop, not its resume
        // and pause. onStop always comes before onDestroyView nulls the widget.
        animateWidget.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        animateWidget.onPause();
    }

    public interface IndexListener {
        void onIndexChanged(int position);
    }

    public interface PositionListener {
        void onIndexChanged(int position);
    }

    /**
     * Decodes a drawable resource off the UI thread and hands the bitmap to the widget on the UI
     * thread. The String result is always null.
     */
    private class FrameBitmapLoader extends AsyncTask<String, Integer, String> {
        private Bitmap frameBitmap;
        private final int resId;

        public FrameBitmapLoader(int resId) {
            this.resId = resId;
        }

        @Override
        protected String doInBackground(String... params) {
            frameBitmap = BitmapFactory.decodeResource(EditorFragment.this.getResources(), resId);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // BitmapFactory returns null when the resource cannot be decoded; in that case the
            // widget's frame bitmap is left as it was.
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                EditorFragment.this.animateWidget.setFrameBitmap(frameBitmap);
            }
        }

        @Override // android.os.AsyncTask
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
