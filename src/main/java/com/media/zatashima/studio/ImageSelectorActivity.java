/*
 * Shows the device's gallery in a grid and returns the images the user picks to the caller as a
 * result bundle. GalleryLoader fills mediaItems, the spinner chooses an album, and sortMedia feeds
 * that album to the grid. In selectMode 1 the picks gather in selectedItems and show in a
 * horizontal bar; otherwise a pick returns a single image. A tap on a thumbnail zooms it to full
 * screen through animateZoomFrom, ZoomInListener and BitmapLoadTask, and pendingAction holds the
 * way back. Package static accessors give those helper classes the private state.
 */
package com.media.zatashima.studio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.media.zatashima.studio.adapter.DiffCallback;
import com.media.zatashima.studio.adapter.GridAdapter;
import com.media.zatashima.studio.adapter.SelectedAdapter;
import com.media.zatashima.studio.adapter.touch.SelectionCallback;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.model.Album;
import com.media.zatashima.studio.model.MediaItem;
import com.media.zatashima.studio.model.SortOrder;
import com.media.zatashima.studio.task.BackgroundTask;
import com.media.zatashima.studio.utils.GalleryLoader;
import com.media.zatashima.studio.utils.MediaSorter;
import com.media.zatashima.studio.utils.PermissionHelper;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.utils.ViewUtils;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.ViewHelper;
import com.media.zatashima.studio.view.ZoomInView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageSelectorActivity extends BaseActivity {

    /**
     * Mode 1 builds the selected bar and multi-pick; mode 2 makes the preview's check button
     * return the previewed item at once.
     */
    private int selectMode = 1; // 选择模式
    /**
     * Compared with 4361 (GIF list and picker type), 4358 (JPEG/HEIC motion-photo check) and 4355
     * (PNG picker type); it is also returned as input_type.
     */
    private int imageType; //文件类型
    private int maxSelectNum = 9;
    private int minSelectNum = 1;
    /**
     * True while a zoom animation runs; proceedOrFinish and the check button ignore input then.
     */
    private boolean animating = false;
    /**
     * Set from the end of the zoom-in until BitmapLoadTask shows its result, so a back press
     * cannot start a zoom-out while the bitmap loads.
     */
    private boolean busy = false;
    private ImageButton editButton;

    /**
     * Decode bounds for previews, 1.5 times the screen size, set at the end of onCreate.
     */
    private int maxWidth; //最大宽度
    private int maxHeight; //最大高度

    private MaterialSpinner sortSpinner; // 文件按时间、文件夹条目勾选

    /**
     * Albums from GalleryLoader; the spinner lists their names in this order and selectedIndex
     * indexes into this list.
     */
    private List mediaItems; //目录List

    private int selectedIndex; //显示条目勾选

    private View emptyView; //空View
    private RecyclerView selectedRecycler; //选择文件的视图
    private GridAdapter gridAdapter;
    private RecyclerView gridView; //网格视图
    private SelectedAdapter selectedAdapter;

    private View containerView; //缩放动画Container
    private ZoomInView zoomView; //缩放动画图片显示
    private ImageView zoomImageView; //放大后可缩放的图片显示

    /**
     * Non-null only while a preview is open or closing; running or posting it is how the preview
     * is closed, and ZoomOutListener clears it when the zoom-out ends.
     */
    private Runnable pendingAction; //缩放返回动画
    /**
     * Run once by runPendingCleanup when the zoom-out ends, then cleared.
     */
    private Runnable pendingCleanup; // 选择状态切换所需的清理动作

    private MediaItem currentItem; //当前点击缩放图片

    private PhotoViewAttacher zoomController;
    private Bitmap zoomBitmap; //缩放图片

    private View overlayView; //预览时的遮罩View
    private View fadeView; //用于fadeIn 动画
    private ImageButton checkButton;

    private View bottomPanel; //底部操作栏

    /**
     * Full height of the selected bar, its target when the bar opens.
     */
    private int previewHeight;
    /**
     * Tracks whether the bar is open, so that updateSelectedBar animates only when the selection
     * changes between empty and non-empty.
     */
    private boolean selectedBarShown = false;
    /**
     * The same list is handed to GridAdapter and SelectedAdapter; it is changed here in place and
     * never replaced.
     */
    private final List selectedItems = new ArrayList<>(); // 选择的媒体数据

    private LoadingDialog loadingDialog; //转圈圈
    /**
     * Wall time at onCreate, used to keep the loading dialog up for at least 200 ms.
     */
    private long startTime;

    private TextView countText; //部分权限提示
    private Dialog permissionDialog = null;
    /** 是否直接进入导出 */
    private boolean exportMode = false;

    /**
     * When set, a thumbnail of the first pick is saved before the result is returned.
     */
    private boolean needThumbnail = false;

    /** Time of the last click let through by isClickAllowed. */
    private long lastClickTime;

    @Override
    public void finish() {
        super.finish();
        ViewUtils.applyExitTransition(this, R.anim.down_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive after the activity is gone; nothing is touched then.
        if (ViewUtils.isActivityGone(this)) { return; }
        switch (requestCode) {
            // Result of the single-pick photo picker started by onPickClick; the URI's permission
            // is taken and the URI goes on as a normal pick.
            case 4375:{
                //使用系统PhotoPicker打开图库
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        ViewUtils.takeUriPermission(getContentResolver(), uri);
                        onUriSelected(uri);
                    }
                }
                break;
            }
            // Result of the multi-pick picker: each returned URI becomes a selected, external
            // MediaItem appended to selectedItems. With 2 items before and 3 URIs returned, the
            // adapter is told of 3 items inserted at 2, and the bar scrolls to index 4.
            case 4376:{
                //使用系统PhotoPicker多选模式
                if (resultCode == RESULT_OK && data != null) {
                    ClipData clipData = data.getClipData();
                    if (selectedAdapter == null || clipData == null) { return;}
                    int beforeSize = selectedItems.size();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item != null ? item.getUri() : null;
                        if (uri != null) {
                            ViewUtils.takeUriPermission(getContentResolver(), uri);
                            // 系统 PhotoPicker 返回的 Uri 没有文件路径
                            MediaItem selectedItem =
                                    new MediaItem("", uri, 0L, System.currentTimeMillis(), 0L, false);
                            selectedItem.setSelected(true);
                            selectedItem.setExternal(true);
                            selectedItems.add(selectedItem);
                        }
                    }
                    int afterSize = selectedItems.size();
                    if (afterSize != beforeSize) {
                        selectedAdapter.notifyItemRangeInserted(beforeSize, afterSize - beforeSize);
                        updateSelectedBar();
                        selectedRecycler.smoothScrollToPosition(afterSize - 1);
                    }
                }
                break;
            }
            // Back from the app settings screen opened by onPermissionClick; the grid reloads only
            // once full access is granted.
            case 514:{
                if (PermissionHelper.hasFullAccess(this)) {
                    reloadMedia(true);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken first so that the 200 ms minimum for the loading dialog counts from here.
        startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Without media access the screen closes before any layout is set.
        if (!PermissionHelper.hasAccess(this)) {
            finish();
            return;
        }
        setContentView(R.layout.image_selector_layout);
        Intent intent = getIntent();
        maxSelectNum = intent.getIntExtra("MaxSelectNum", 9);
        // The minimum defaults to 0 when the caller sends none, overriding the field's initial 1.
        minSelectNum = intent.getIntExtra("MinSelectNum", 0);
        selectMode = intent.getIntExtra("SelectMode", 1);
        imageType = intent.getIntExtra("ImageType", 4359);
        exportMode = intent.getBooleanExtra("IsExportImage", false);
        needThumbnail = intent.getBooleanExtra("NeedThumbnail", false);
        loadingDialog = new DialogHelper(this).createProgressDialog(false, 1f);
        // The dialog is shown before loading so that onMediaLoaded can hide it. initViews runs
        // before loadMedia because onMediaLoaded uses the grid, the empty view and the spinner.
        showLoadingDialog();
        initViews();
        loadMedia();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Preview decode bounds scale the screen by 1.5: a 720×1600 screen gives 1080×2400.
        maxWidth = (int) (dm.widthPixels * 1.5f);
        maxHeight = (int) (dm.heightPixels * 1.5f);
    }

    @Override
    protected void onDestroy() {
        // Releases what the preview and the lists hold: the zoom controller, the preview bitmap,
        // adapters, scroll listeners and any dialog still showing.
        super.onDestroy();
        Glide.get(this).clearMemory();
        if (zoomController != null) {
            zoomController.cleanup();
        }
        zoomController = null;
        ViewUtils.recycleBitmap(zoomBitmap);
        zoomBitmap = null;
        pendingAction = null;
        animating = false;
        if (selectedRecycler != null) {
            selectedRecycler.setAdapter(null);
        }
        RecyclerView recycler = gridView;
        if (recycler != null) {
            recycler.clearOnScrollListeners();
            recycler.setAdapter(null);
        }
        zoomView = null;
        if (gridAdapter != null) {
            gridAdapter.clear();
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        hideLoadingDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Answer to PermissionHelper.requestAccess: full access reloads the grid and hides the
        // partial-access notice, while partial access reloads but keeps the notice.
        if (requestCode == 514) {
            if (PermissionHelper.hasFullAccess(this)) {
                reloadMedia(true);
                return;
            }
            if (PermissionHelper.hasAccess(this)) {
                reloadMedia(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        proceedOrFinish();
    }

    /**
     * Back steps out in stages: an open preview zooms out first, then a non-empty selection is
     * cleared, and only after that does the screen close. Nothing happens while an animation runs
     * or a preview bitmap loads.
     */
    private void proceedOrFinish() {
        if (animating || busy) {
            return;
        }
        if (pendingAction != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(pendingAction);
        } else if (!selectedItems.isEmpty()) {
            clearSelection();
        } else {
            finish();
        }
    }

    /**
     * Packs the picks for the caller: selected_list and input_type always, and
     * live_photo_start_idx only for 4358, taken from the check in finishPick.
     */
    private void returnResult(ArrayList selectedList, int livePhotoCount) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("selected_list", selectedList);
        bundle.putInt("input_type", imageType);
        if (imageType == 4358) {
            bundle.putInt("live_photo_start_idx", livePhotoCount);
        }
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        // The home shows its preview frame while it takes the result, as after the video picker.
        if (StudioActivity.getInstance() != null && StudioActivity.getInstance().getCurrentFragment() instanceof HomeFragment)
            StudioActivity.getInstance().setPreviewVisible(true);
        finish();
    }

    /**
     * An empty selection cancels; items whose URI is null or empty are dropped before finishPick.
     */
    private void returnSelectedUris(List uris) {
        if (uris == null || uris.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ArrayList selectedList = new ArrayList();
        for (MediaItem item : (List<MediaItem>) uris) {
            if (item.getUri() != null && !TextUtils.isEmpty(item.getUri().toString())) {
                selectedList.add(item.getUri());
            }
        }
        finishPick(selectedList);
    }

    /**
     * Both branches examine or thumbnail only the first URI, while the whole list is returned.
     */
    public void finishPick(ArrayList selectedList) {
        if (imageType == 4358) {
            new BackgroundTask(this) {
                @Override
                protected void onStart() {
                    startLoading(ImageSelectorActivity.this);
                }

                @Override
                protected Object doInBackground(Object param) {
                    return decodeUri((Uri) param);
                }

                protected Integer decodeUri(Uri uri) {
                    // A start index below 4 rejects the photo; 4 or more passes the pick through
                    // and becomes live_photo_start_idx.
                    int format = ViewUtils.getLivePhotoStartIndex(ImageSelectorActivity.this.getContentResolver(), uri);
                    if (format >= 4 && isNeedThumbnail(ImageSelectorActivity.this)) {
                        try {
                            // The preview bitmap is reused when valid, scaled to thumbnailSize
                            // squared pixels, so the image is not decoded again; otherwise the URI
                            // is decoded. A thumbnail failure is only logged, and the index is
                            // still returned.
                            Bitmap bitmap = ViewUtils.isValidBitmap(getZoomBitmap(ImageSelectorActivity.this)) ?
                                    ViewUtils.scaleToPixels(getZoomBitmap(ImageSelectorActivity.this),
                                            ViewUtils.thumbnailSize * ViewUtils.thumbnailSize) :
                                    ViewUtils.decodeBitmap(ImageSelectorActivity.this, uri);
                            ViewUtils.saveThumbnail(bitmap);
                        } catch (Exception e) {
                            ViewUtils.logException(e);
                        }
                    }
                    return format;
                }

                @Override
                protected void onSuccess(Object result) {
                    finishTask((Integer) result);
                }

                @Override
                protected void onError(Throwable t) {
                    // A failed check counts as index 0, which shows the motion-photo message and
                    // keeps the screen open.
                    finishTask(0);
                }

                protected void finishTask(Integer livePhotoCount) {
                    stopLoading(ImageSelectorActivity.this);
                    // For example, index 6 returns the pick with live_photo_start_idx 6, while
                    // index 2 shows the message and returns nothing.
                    if (livePhotoCount >= 4) {
                        finishWithSelection(ImageSelectorActivity.this, selectedList, livePhotoCount);
                    } else {
                        Toast.makeText(ImageSelectorActivity.this, R.string.motion_photo_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute(selectedList.get(0));
        } else {
            // Other types save a thumbnail of the first pick before returning, with 0 as the start
            // index; a decode or save error still returns the selection.
            if (needThumbnail) {
                new BackgroundTask(this) {
                    @Override
                    protected void onStart() {
                        startLoading(ImageSelectorActivity.this);
                    }

                    @Override
                    protected Object doInBackground(Object param) {
                        return decodeUri((Uri) param);
                    }

                    protected Void decodeUri(Uri uri) {
                        ViewUtils.saveThumbnail(ViewUtils.decodeBitmap(ImageSelectorActivity.this, uri));
                        return null;
                    }

                    @Override
                    protected void onSuccess(Object result) {
                        finishTask((Void) result);
                    }

                    @Override
                    protected void onError(Throwable t) {
                        finishTask(null);
                    }

                    protected void finishTask(Void unused) {
                        stopLoading(ImageSelectorActivity.this);
                        finishWithSelection(ImageSelectorActivity.this, selectedList, 0);
                    }
                }.execute(selectedList.get(0));
                return;
            }
            // When no thumbnail is needed, the result goes back at once.
            returnResult(selectedList, 0);
        }
    }

    private void initViews() {
        findViewById(R.id.btn_close).setOnClickListener(this::onCloseClick);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);

        // The settings button and icon are hidden but still get the handler.
        View.OnClickListener settingsClickListener = this::onSettingsClick;
        View settings = findViewById(R.id.setting_button);
        settings.setVisibility(View.GONE);
        settings.setOnClickListener(settingsClickListener);

        settings = findViewById(R.id.setting_icon);
        settings.setVisibility(View.GONE);
        settings.setOnClickListener(settingsClickListener);

        // The picker button shows only where the system photo picker is available.
        findViewById(R.id.picker_button).setVisibility(
                ViewUtils.isPhotoPickerAvailable() ? View.VISIBLE : View.GONE);
        findViewById(R.id.picker_button).setOnClickListener(this::onPickClick);

        //相册目录选择
        sortSpinner = (MaterialSpinner) findViewById(R.id.spinner);
        sortSpinner.setText(this.getString((
                imageType == 4361 ? R.string.all_gif : R.string.all_image)));
        emptyView = findViewById(R.id.no_item);
        containerView = findViewById(R.id.preview_container);
        zoomView = findViewById(R.id.zoom_in_view);
        zoomImageView = findViewById(R.id.zoom_image);
        editButton = (ImageButton) findViewById(R.id.edit_button);
        editButton.setOnClickListener(this::onSendClick);
        findViewById(R.id.sort_button).setOnClickListener(this::onSortClick);
        findViewById(R.id.done_button).setOnClickListener(this::onConfirmClick);
        findViewById(R.id.clear_button).setOnClickListener(this::onClearClick);

        bottomPanel = findViewById(R.id.bottom_panel);

        overlayView = findViewById(R.id.preview_overlay);
        fadeView = findViewById(R.id.fade_view);

        checkButton = (ImageButton) findViewById(R.id.check_button);

        checkButton.setOnClickListener(this::onItemActionClick);

        countText = (TextView) findViewById(R.id.permission_notice);

        gridView = (RecyclerView) findViewById(R.id.media_grid);
        GridLayoutManager layoutManager =
                new GridLayoutManager(this,
                        getResources().getInteger(R.integer.number_of_row));
        gridView.setLayoutManager(layoutManager);
        gridView.setLayoutAnimation(AnimationUtils
                .loadLayoutAnimation(this, R.anim.recycle_animation));
        ViewUtils.configureRecycler(gridView, 350);
        gridAdapter = new GridAdapter(this, maxSelectNum, selectMode,
                new GridAdapter.Callback() {
            // position is used as an index into the selected bar; negative values are ignored.
            @Override
            public void onSelectionChanged(int position, boolean selected) {
                if (position < 0) { return; }
                updateSelectedBar();
                if (selectedAdapter == null) { return; }
                if (selected) {
                    selectedAdapter.notifyItemInserted(position);
                    if (selectedRecycler != null) {
                        selectedRecycler.smoothScrollToPosition(position);
                    }
                } else {
                    // After a removal, the rows behind it are rebound with UPDATE_COUNT_PAYLOAD.
                    // With 5 items and index 1 removed, 4 remain, so 3 rows starting at 1 are
                    // refreshed.
                    selectedAdapter.notifyItemRemoved(position);
                    int remaining = selectedAdapter.getItemCount() - position;
                    if (remaining > 0) {
                        selectedAdapter.notifyItemRangeChanged(position, remaining, "UPDATE_COUNT_PAYLOAD");
                    }
                }
            }

            @Override
            public void onSelectionReset(List updatedItems, boolean scrollToLast) {
                updateSelectedBar();
                if (selectedAdapter == null) { return; }
                // Diffs updatedItems against selectedItems and dispatches the changes to the bar.
                // scrollToLast moves to the newest pick; otherwise every row is rebound with the
                // count payload.
                DiffCallback diffCallback = new DiffCallback(updatedItems, selectedItems);
                DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(selectedAdapter);
                if (scrollToLast) {
                    if (selectedRecycler != null) {
                        selectedRecycler.smoothScrollToPosition(selectedItems.size() - 1);
                    }
                } else {
                    int count = selectedAdapter.getItemCount();
                    if (count > 0) {
                        selectedAdapter.notifyItemRangeChanged(0, count, "UPDATE_COUNT_PAYLOAD");
                    }
                }
            }

            @Override
            public void onItemPreview(View view, MediaItem item, int position) {
                previewItem(view, item, false);
            }

            @Override
            public void onItemPicked(MediaItem item, View itemView, int position) {
                onUriSelected(item.getUri());
            }
        });
        gridAdapter.setSelectedPictures(selectedItems);
        gridView.setAdapter(gridAdapter);
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if (ViewUtils.isActivityGone(ImageSelectorActivity.this)) { return; }
                // canScrollVertically(-1) is true once the grid has left its top.
                updateScrollShadow(fadeView, view.canScrollVertically(-1));
            }
        });
        // Header positions span the whole row; every other cell takes one span.
        layoutManager.setSpanSizeLookup(
                new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return gridAdapter.isHeader(position) ?
                        layoutManager.getSpanCount() : 1;
            }
        });

        // With partial access the notice shows, and a tap on it opens the permission dialog.
        if (PermissionHelper.hasPartialAccess(this)) {
            countText.setVisibility(View.VISIBLE);
            ViewHelper.prepareList(gridView);
            ViewHelper.setClickAction(countText, this::showPermissionDialog);
        } else {
            countText.setVisibility(View.GONE);
        }

        // The selected bar exists only in mode 1; it starts collapsed and its rows can be dragged
        // through SelectionCallback.
        if (selectMode == 1) {
            selectedRecycler = (RecyclerView) findViewById(R.id.selected_list);
            previewHeight = getResources().getDimensionPixelSize(R.dimen.selected_image_recycleview_height);
            selectedBarShown = false;
            selectedRecycler.setBackground(ViewUtils.getColorDrawable(this, R.color.sub_menu_color));
            selectedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            ViewUtils.configureRecycler(selectedRecycler, 350);
            selectedAdapter = new SelectedAdapter(this, selectedItems, new SelectedAdapter.Callback() {
                @Override
                public void onItemPreview(View view, MediaItem item, int position) {
                    previewItem(view, item, true);
                }

                @Override
                public void onItemRemoved(MediaItem item, int position) {
                    if (gridAdapter != null) {
                        gridAdapter.deselectPicture(item);
                    }
                    updateSelectedBar();
                }

                @Override
                public void onMoveStarted() {
                }

                @Override
                public void onMoveFinished() {
                    // After a drag every row is rebound with the count payload; an error there is
                    // only logged.
                    try {
                        selectedAdapter.notifyItemRangeChanged(0, selectedAdapter.getItemCount(), "UPDATE_COUNT_PAYLOAD");
                    } catch (Exception e) {
                        ViewUtils.logException(e);
                    }
                }
            });
            selectedRecycler.setAdapter(selectedAdapter);
            new ItemTouchHelper(new SelectionCallback(selectedAdapter)).attachToRecyclerView(selectedRecycler);
        }

        postLayoutInit();
    }

    private void postLayoutInit() {
        StudioUtils.applyNavigationBarStyle(this, null);
    }

    private void setupSortSpinner() {
        List spinnerItems = new ArrayList();
        // Spinner entries follow the order of mediaItems, so a chosen position is also an index
        // into mediaItems.
        for (int i = 0; i < mediaItems.size(); i++) {
            Album mediaItem = (Album) mediaItems.get(i);
            spinnerItems.add(mediaItem.getName());
        }
        sortSpinner.setItems(spinnerItems);
        sortSpinner.setOnItemSelectedListener((view, position, id, item) ->
                onSortSelected(view, position, id, (String) item));
    }

    /**
     * GalleryLoader's modes: 1 lists GIFs, 2 JPEG and HEIC images (motion photos), 0 all stills.
     */
    private void loadMedia() {
        new GalleryLoader(this).loadImages(
                imageType == 4361 ? 1 : imageType == 4358 ? 2 : 0,
                this::onMediaLoaded);
    }

    /**
     * clearSelection only hides the notice and scrolls the grid. The current selection is kept;
     * the grid drops the files that are gone.
     */
    private void reloadMedia(boolean clearSelection) {
        try {
            if (clearSelection) {
                countText.setVisibility(View.GONE);
                gridView.scrollToPosition(0);
            }
            loadMedia();
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
    }

    private void onSortSelected(MaterialSpinner view, int position, long id, String item) {
        //文件排序Spinner变化 sortMedia选择文件按时间
        selectedIndex = position;
        sortMedia(SortOrder.TIME_ASC);
    }

    private void showSortMenu() {
        if (!isClickAllowed()) { return; }
        StudioUtils.showSortPopup(this, this::onSortOptionClick, findViewById(R.id.sort_button));
    }

    private void animateBottomPanel(boolean visible) {
        if (bottomPanel == null) { return; }
        // clearAnimation stops a fade still running the other way. The panel is made visible first
        // so a fade-in can be seen, and a fade-out hides it only when the fade ends.
        bottomPanel.clearAnimation();
        bottomPanel.setVisibility(View.VISIBLE);
        Animation animation;
        if (visible) {
            animation = new AlphaAnimation(0f, 1f);
        } else {
            animation = new AlphaAnimation(1f, 0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    if (bottomPanel != null) {
                        bottomPanel.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation anim) {
                }
            });
        }
        animation.setDuration(100);
        bottomPanel.startAnimation(animation);
    }

    private void updateSelectedBar() {
        if (selectMode != 1 || selectedRecycler == null) return;
        // Starting from the measured height lets a change during an animation continue from where
        // the bar is now.
        int currentHeight = selectedRecycler.getMeasuredHeight();
        if (selectedItems.size() > 0) {
            if (!selectedBarShown) {
                selectedBarShown = true;
                ViewUtils.animateHeight(selectedRecycler, currentHeight, previewHeight);
                animateBottomPanel(true);
            }
        } else {
            if (selectedBarShown) {
                selectedBarShown = false;
                ViewUtils.animateHeight(selectedRecycler, currentHeight, 0);
                animateBottomPanel(false);
            }
        }
    }

    private void showPermissionDialog() {
        // A dialog already showing is not stacked; both buttons go to onPermissionClick, which
        // tells them apart by the button id.
        if (permissionDialog != null && permissionDialog.isShowing()) { return; }
        permissionDialog = new DialogHelper(this).createPermissionSettingsDialog(
                this::onPermissionClick, this::onPermissionClick).create();
        StudioUtils.styleDialog(this, permissionDialog);
    }

    private void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show(false);
        }
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void setCountEnabled(boolean enabled) {
        try {
            TextView counter = countText;
            // The notice is touched only while it is visible; errors are logged.
            if (counter == null || !ViewHelper.isVisible(counter)) {
                return;
            }
            countText.setEnabled(enabled);
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
    }

    private void showLoadFailure() {
        Toast.makeText(this, R.string.unsupported_files, Toast.LENGTH_LONG).show();
        // With a preview open, proceedOrFinish then closes it again.
        if (pendingAction != null) {
            proceedOrFinish();
        }
    }

    private void runPendingCleanup(View view, MediaItem item) {
        // A selected item's check mark is hidden before the cleanup toggles it. The finally block
        // runs the cleanup even if that step fails, and clearing the field keeps it to a single
        // run.
        if (pendingCleanup == null) { return; }
        try {
            if (item != null && item.isSelected() && view != null) {
                view.findViewById(R.id.check).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ViewUtils.logException(e);
        } finally {
            pendingCleanup.run();
            pendingCleanup = null;
        }
    }

    private void previewItem(View anchorView, MediaItem item, boolean resetZoom) {
        try {
            currentItem = item;
            // The check button reflects whether the item is selected; any error while starting the
            // zoom is logged and reported as unsupported.
            checkButton.setImageResource(item.isSelected() ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
            animateZoomFrom(anchorView, item, resetZoom);
        } catch (Exception e) {
            ViewUtils.logException(e);
            Toast.makeText(this, R.string.unsupported_files, Toast.LENGTH_LONG).show();
        }
    }

    private void animateZoomFrom(View view, MediaItem item, boolean isSelectedPreview) {
        // Builds the zoom from the tapped thumbnail to a fitted rect inside the container and
        // stores the way back in pendingAction. Both rects are made relative to the container by
        // subtracting its global offset.
        Drawable display = ((ImageView) view.findViewById(R.id.thumbnail)).getDrawable();
        zoomView.setImageDrawable(display);

        Rect startRect = new Rect();
        Rect containerRect = new Rect();
        Point offset = new Point();
        view.getGlobalVisibleRect(startRect);
        containerView.getGlobalVisibleRect(containerRect, offset);
        startRect.offset(-offset.x, -offset.y);
        containerRect.offset(-offset.x, -offset.y);

        // A thumbnail cut off by a screen edge reports a shorter visible rect, so the clipped side
        // is pushed out until width and height match. In the bar the clip is at left or right; in
        // the grid it is at the top under the toolbar or at the bottom. A 200×200 tile with 80 px
        // hidden above reports 200×120, so top moves up by 80.
        int widthDiff = Math.abs(startRect.width() - startRect.height());
        if (widthDiff > 2) {
            if (isSelectedPreview) {
                if (startRect.left <= 0) {
                    startRect.left -= widthDiff;
                } else {
                    startRect.right += widthDiff;
                }
            } else {
                int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
                if (startRect.top <= toolbarHeight) {
                    startRect.top -= widthDiff;
                } else {
                    startRect.bottom += widthDiff;
                }
            }
        }

        int startLeft = startRect.left;
        int startTop = startRect.top;
        int startWidth = startRect.width();
        int startHeight = startRect.height();
        int containerWidth = containerRect.width();
        int containerHeight = containerRect.height();
        float imageAspect = (float) display.getBounds().width() / display.getBounds().height();

        int targetWidth;
        int targetHeight;
        // Fits the image inside the container and keeps its aspect ratio. A 1080×1920 container
        // compares 0.5625 with 1.333 for a 4:3 image, so the width fills 1080 and the height is
        // 1080 / 1.333 + 0.5 → 810, centred at top 555.
        if (containerWidth / (float) containerHeight > imageAspect) {
            targetHeight = containerHeight;
            targetWidth = (int) (targetHeight * imageAspect + 0.5f);
        } else {
            targetWidth = containerWidth;
            targetHeight = (int) (targetWidth / imageAspect + 0.5f);
        }

        // The duration comes from ViewUtils.computeDuration, given the container centre, the
        // thumbnail centre and 400 ms.
        long duration = ViewUtils.computeDuration(
                new PointF(containerWidth / 2f, containerHeight / 2f),
                new PointF(startLeft + startWidth / 2f, startTop + startHeight / 2f),
                400L);
        int targetLeft = (containerWidth - targetWidth) / 2;
        int targetTop = (containerHeight - targetHeight) / 2;

        zoomView.setWidthRange(startWidth, targetWidth);
        zoomView.setHeightRange(startHeight, targetHeight);
        zoomView.setLeftRange(startLeft, targetLeft);
        zoomView.setTopRange(startTop, targetTop);
        ViewUtils.resetView(zoomImageView);
        // Items without a file path, such as picker results, hide the edit button.
        editButton.setVisibility(TextUtils.isEmpty(item.getPath()) ? View.GONE : View.VISIBLE);
        // The notice is disabled while the preview is up; ZoomOutListener enables it again.
        setCountEnabled(false);

        boolean hasCount = ViewHelper.isVisible(countText);
        ArrayList animators = new ArrayList();
        animators.add(ObjectAnimator.ofFloat(zoomView, "animationProgress", 0.0f, 1.0f));
        animators.add(ObjectAnimator.ofFloat(zoomImageView, "alpha", 0.0f, 1.0f));
        animators.add(ObjectAnimator.ofFloat(fadeView, "alpha", 1.0f, 0.0f));
        animators.add(ObjectAnimator.ofFloat(bottomPanel, "alpha", 1.0f, 0.0f));
        if (hasCount) {
            ObjectAnimator countFade = ObjectAnimator.ofFloat(countText, "alpha", 1.0f, 0.0f);
            // The notice starts fading a third of the way in, for example 100 ms into a 300 ms
            // zoom.
            countFade.setStartDelay(duration / 3);
            animators.add(countFade);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new OvershootInterpolator(1.25f));
        // When the zoom ends, ZoomInListener swaps the views and starts BitmapLoadTask.
        animatorSet.addListener(new ZoomInListener(this, view, hasCount, item));

        // Set before the animation starts; it gets each target value ahead of its start value,
        // plus the same duration, view and item.
        pendingAction = new ZoomAnimationRunnable(this, targetWidth, startWidth,
                targetHeight, startHeight, targetLeft, startLeft, targetTop, startTop,
                hasCount, duration, view, item);
        animatorSet.start();
    }

    private void onMediaLoaded(List loadedItems) {
        // 加载完成的媒体列表
        if (loadedItems == null || loadedItems.isEmpty()) {
            // An empty load shows the empty view instead of the grid, and mediaItems keeps its
            // previous value.
            emptyView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            mediaItems = loadedItems;
            // A fresh load goes back to the first album.
            selectedIndex = 0;
            setupSortSpinner();
            sortMedia(SortOrder.TIME_ASC);
        }

        Runnable closeLoadingDialog = this::hideLoadingDialog;
        // The dialog stays up for at least 200 ms from onCreate: a load finished in 50 ms hides it
        // 150 ms later.
        long elapsedTime = System.currentTimeMillis() - startTime;
        if (elapsedTime < 200L) {
            new Handler().postDelayed(closeLoadingDialog,
                    200L - elapsedTime);
        } else {
            closeLoadingDialog.run();
        }
    }

    private void onSortOptionClick(View view) {
        // Any id other than the three listed keeps time ascending.
        SortOrder sortOrder = SortOrder.TIME_ASC;
        int viewId = view.getId();
        if (viewId == R.id.sort_time_dsc) {
            sortOrder = SortOrder.TIME_DSC;
        } else if (viewId == R.id.sort_name_asc) {
            sortOrder = SortOrder.NAME_ASC;
        } else if (viewId == R.id.sort_name_dsc) {
            sortOrder = SortOrder.NAME_DSC;
        }
        sortMedia(sortOrder);
    }

    private void sortMedia(SortOrder sortOrder) {
        // Skipped when the activity is gone, the album index is outside mediaItems, or the grid is
        // not set up yet.
        if (ViewUtils.isActivityGone(this) ||
                ViewUtils.isOutOfRange(selectedIndex, mediaItems) ||
                gridView == null || gridAdapter == null) {
            return;
        }

        // sortedItems starts empty and is handed to the adapter once MediaSorter.sort has received
        // it with the album index and the order.
        ArrayList sortedItems = new ArrayList();
        MediaSorter.sort(mediaItems,
                sortOrder, selectedIndex, sortedItems);
        // Scrolling is stopped before the data swap; afterwards the layout animation replays and
        // the grid returns to the top.
        gridView.stopScroll();
        gridAdapter.setPictures(sortedItems);
        gridView.scheduleLayoutAnimation();
        gridView.smoothScrollToPosition(0);
    }

    private void onUriSelected(Uri uri) {
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return;
        }
        ArrayList uris = new ArrayList();
        uris.add(uri);
        // In export mode the image opens in ExportImageActivity and this screen stays open;
        // otherwise the image returns as the single pick.
        if (exportMode) {
            Bundle extras = new Bundle();
            extras.putParcelableArrayList("selected_list", uris);
            Intent intent = new Intent(this, ExportImageActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
            overridePendingTransition(R.anim.up_in, 0);
        } else {
            finishPick(uris);
        }
    }

    private void onPermissionClick(DialogInterface dialog, int which) {
        // The positive button opens the app settings, whose return lands in onActivityResult with
        // 514. Any other button asks for access again, and that answer arrives in
        // onRequestPermissionsResult.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ViewUtils.openAppSettings(this, true, 514);
        } else {
            PermissionHelper.requestAccess(this, 514);
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onBackClick(View view) {
        proceedOrFinish();
    }

    private void onSettingsClick(View view) {
        if (!isClickAllowed()) { return; }
        startActivity(new Intent(this, SettingActivity.class));
    }

    private void onPickClick(View view) {
        if (!ViewUtils.isPhotoPickerAvailable() || !isClickAllowed()) { return; }
        if (selectMode == 1) {
            // In mode 1 the picker may add no more than the remaining slots, capped by the system
            // limit: 9 allowed with 7 picked gives 2, and 0 shows the limit message instead.
            int maxCount = Math.min(MediaStore.getPickImagesMaxLimit(),
                    maxSelectNum - selectedItems.size());
            if (maxCount <= 0) {
                ViewUtils.showMaxSelectMessage(this, maxSelectNum);
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            // The limit extra is added only above 1, as the platform expects a value greater than
            // 1.
            if (maxCount > 1) {
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxCount);
            }
            startActivityForResult(intent, 4376);
            return;
        }

        Intent pickIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        if (imageType == 4355) {
            pickIntent.setType("image/png");
        } else if (imageType == 4361) {
            pickIntent.setType("image/gif");
        } else if (imageType == 4358) {
            pickIntent.setType("image/*");
            String[] livePhotoTypes = {"image/jpg", "image/jpeg", "image/jpe", "image/heic", "image/heif"};
            pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, livePhotoTypes);
        } else {
            pickIntent.setType("image/*");
        }
        startActivityForResult(pickIntent, 4375);
    }

    private void onItemActionClick(View view) {
        if (!isClickAllowed()) { return; }
        // Mode 2 returns the previewed item directly. Otherwise, when a preview is open and idle,
        // deselectCurrent is queued as the cleanup and the zoom-out runs, so the selection changes
        // once the thumbnail is back.
        if (selectMode == 2) {
            onUriSelected(currentItem.getUri());
            return;
        }
        if (pendingAction != null && !animating && !busy) {
            pendingCleanup = this::deselectCurrent;
            pendingAction.run();
        }
    }

    private void deselectCurrent() {
        // External picker items exist only in selectedItems and are removed there; grid items
        // toggle their selection through the adapter.
        if (currentItem.isExternal()) {
            int currentIndex = selectedItems.indexOf(currentItem);
            selectedItems.remove(currentIndex);
            selectedAdapter.notifyItemRemoved(currentIndex);
            updateSelectedBar();
        } else if (gridAdapter != null) {
            gridAdapter.toggleSelection(currentItem);
        }
    }

    private void onSendClick(View view) {
        sendCurrentItem();
    }

    private void sendCurrentItem() {
        if (!isClickAllowed()) { return; }
        if (currentItem == null) { return; }
        // Shows a detail dialog for the previewed file. A recorded size of 0 falls back to the
        // file's length on disk, and an error there leaves the size at 0.
        long fileSize = currentItem.getSize();
        if (fileSize == 0) {
            try {
                fileSize = new File(currentItem.getPath()).length();
            } catch (Exception e) {
                ViewUtils.logException(e);
            }
        }
        new DialogHelper(this).showImageDetailDialog(currentItem.getPath(), nightMode,
                fileSize, currentItem.getDateTaken());
    }

    private void onSortClick(View view) {
        showSortMenu();
    }

    private void onConfirmClick(View view) {
        confirmSelection();
    }

    private void confirmSelection() {
        if (!isClickAllowed()) { return; }
        // For example, minSelectNum 2 with one pick shows the hint and keeps the screen open.
        if (selectedItems.size() >= minSelectNum) {
            returnSelectedUris(selectedItems);
        } else {
            Toast.makeText(this, getString(R.string.min_select_hint, minSelectNum), Toast.LENGTH_LONG).show();
        }
    }

    private void onClearClick(View view) {
        clearSelection();
    }

    private void clearSelection() {
        try {
            if (selectedItems.isEmpty()) {
                return;
            }

            // The count is taken before clearing because the bar's adapter reads this same list.
            int removedCount = selectedItems.size();
            selectedItems.clear();
            if (selectedAdapter != null) {
                selectedAdapter.notifyItemRangeRemoved(0, removedCount);
            }
            if (gridAdapter != null) {
                gridAdapter.uncheckAll();
            }
            updateSelectedBar();
        } catch (Exception e) {
            ViewUtils.logException(e);
        }
    }

    /**
     * Lets a click through unless another came less than StudioUtils.defaultSide ms before.
     */
    private boolean isClickAllowed() {
        // Uptime is not affected by changes to the wall clock. lastClickTime moves only on an
        // allowed click, so a tap inside the window does not extend it.
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < StudioUtils.defaultSide) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * The top bar is raised over the grid while the grid is scrolled away from its top.
     */
    private void updateScrollShadow(View topBar, boolean scrolled) {
        topBar.setElevation(scrolled ? getResources().getDimension(R.dimen.elevation) : 0f);
    }

    /**
     * These static accessors let the listeners and BitmapLoadTask reach this activity's private
     * fields and methods.
     */
    static View getBottomPanel(ImageSelectorActivity activity) {
        return activity.bottomPanel;
    }

    static Bitmap getZoomBitmap(ImageSelectorActivity activity) {
        return activity.zoomBitmap;
    }

    static int getMaxHeight(ImageSelectorActivity activity) {
        return activity.maxHeight;
    }

    static int getMaxWidth(ImageSelectorActivity activity) {
        return activity.maxWidth;
    }

    static SelectedAdapter getSelectedAdapter(ImageSelectorActivity activity) {
        return activity.selectedAdapter;
    }

    static List getSelectedItems(ImageSelectorActivity activity) {
        return activity.selectedItems;
    }

    static RecyclerView getSelectedRecycler(ImageSelectorActivity activity) {
        return activity.selectedRecycler;
    }

    static View getFadeView(ImageSelectorActivity activity) {
        return activity.fadeView;
    }

    static ImageView getZoomImageView(ImageSelectorActivity activity) {
        return activity.zoomImageView;
    }

    static ZoomInView getZoomView(ImageSelectorActivity activity) {
        return activity.zoomView;
    }

    static View getOverlayView(ImageSelectorActivity activity) {
        return activity.overlayView;
    }

    static boolean isNeedThumbnail(ImageSelectorActivity activity) {
        return activity.needThumbnail;
    }

    static RecyclerView getGridView(ImageSelectorActivity activity) {
        return activity.gridView;
    }

    static TextView getCountText(ImageSelectorActivity activity) {
        return activity.countText;
    }

    static PhotoViewAttacher getZoomController(ImageSelectorActivity activity) {
        return activity.zoomController;
    }

    static GridAdapter getGridAdapter(ImageSelectorActivity activity) {
        return activity.gridAdapter;
    }

    static void setZoomController(ImageSelectorActivity activity, PhotoViewAttacher zoomController) {
        activity.zoomController = zoomController;
    }

    static void setAnimating(ImageSelectorActivity activity, boolean animating) {
        activity.animating = animating;
    }

    static void setBusy(ImageSelectorActivity activity, boolean busy) {
        activity.busy = busy;
    }

    static void setZoomBitmap(ImageSelectorActivity activity, Bitmap zoomBitmap) {
        activity.zoomBitmap = zoomBitmap;
    }

    static void setPendingAction(ImageSelectorActivity activity, Runnable pendingAction) {
        activity.pendingAction = pendingAction;
    }

    static void finishWithSelection(ImageSelectorActivity activity, ArrayList selectedList, int livePhotoCount) {
        activity.returnResult(selectedList, livePhotoCount);
    }

    static void showLoadError(ImageSelectorActivity activity) {
        activity.showLoadFailure();
    }

    /**
     * Public entry that starts the zoom-out through animateZoomIn.
     */
    public static void zoomInItem(ImageSelectorActivity activity, int startWidth, int targetWidth, int startHeight, int targetHeight, int startLeft, int targetLeft, int startTop, int targetTop, boolean hasCount, long duration, View view, MediaItem item) {
        activity.animateZoomIn(startWidth, targetWidth, startHeight, targetHeight,
                startLeft, targetLeft, startTop, targetTop,
                hasCount, duration, view, item);
    }

    static void refreshSelectedBar(ImageSelectorActivity activity) {
        activity.updateSelectedBar();
    }

    static void previewItem(ImageSelectorActivity activity, View anchorView, MediaItem item, boolean resetZoom) {
        activity.previewItem(anchorView, item, resetZoom);
    }

    static void onUriSelectedStatic(ImageSelectorActivity activity, Uri uri) {
        activity.onUriSelected(uri);
    }

    static void startLoading(ImageSelectorActivity activity) {
        activity.showLoadingDialog();
    }

    static void stopLoading(ImageSelectorActivity activity) {
        activity.hideLoadingDialog();
    }

    /**
     * Called by ZoomOutListener when the zoom-out ends, to run a queued cleanup.
     */
    static void finishZoomOut(ImageSelectorActivity activity, View view, MediaItem item) {
        activity.runPendingCleanup(view, item);
    }

    static void updateCountEnabled(ImageSelectorActivity activity, boolean enabled) {
        activity.setCountEnabled(enabled);
    }

    /**
     * Plays the preview back over the given geometry: the zoomed image fades out while the panel
     * and the notice fade in, and ZoomOutListener restores the grid. animating is set first so
     * input is ignored until the animation ends.
     */
    private void animateZoomIn(int startWidth, int targetWidth, int startHeight, int targetHeight,
                               int startLeft, int targetLeft, int startTop, int targetTop,
                               boolean hasCount, long duration, View view, MediaItem item) {
        animating = true;
        if (zoomController != null) {
            // The scale is reset so the zoomable image starts from its fitted size.
            zoomController.setScale(1.0f);
        }
        zoomView.setWidthRange(startWidth, targetWidth);
        zoomView.setHeightRange(startHeight, targetHeight);
        zoomView.setLeftRange(startLeft, targetLeft);
        zoomView.setTopRange(startTop, targetTop);

        ArrayList animators = new ArrayList();
        animators.add(ObjectAnimator.ofFloat(zoomView, "animationProgress", 0.0f, 1.0f));
        animators.add(ObjectAnimator.ofFloat(zoomImageView, "alpha", 1.0f, 0.0f));
        animators.add(ObjectAnimator.ofFloat(bottomPanel, "alpha", 0.0f, 1.0f));
        if (hasCount) {
            animators.add(ObjectAnimator.ofFloat(countText, "alpha", 0.0f, 1.0f));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new OvershootInterpolator(1.15f));
        animatorSet.addListener(new ZoomOutListener(this, hasCount, view, item));
        animatorSet.start();
    }
}
