package com.media.zatashima.studio.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.media.zatashima.studio.adapter.FrameThumbAdapter;
import com.media.zatashima.studio.controller.BitmapLoader;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.decoration.BitmapSticker;
import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.editmode.HistoryManager;
import com.media.zatashima.studio.history.model.HistoryRecord;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.model.SelectionState;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.utils.WorkDirManager;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class EditorFragment extends MenuFragment implements View.OnClickListener, BitmapLoader.OnLoadFinishedListener, DialogHelper.ValueListener {

  private FrameLayout bottomPanel;
  private ScrollView decoMenu;
  private LinearLayout cameraLayout;
  private HistoryManager bitmapDecoder;
  private Gson gson;
  private LinearLayout toolsLayout;
  private int currentMode;
  private LinearLayout optionsLayout;
  private LinearLayout actionsLayout;
  private TextView titleView;
  private HistoryRecord historyRecord;
  private int currentIndex;
  private ArrayList<BitmapInfo> bitmapInfos;
  private FrameThumbAdapter frameThumbAdapter;
  private GLAnimateWidget animateWidget;
  private StickerView stickerView;
  private ArrayList<Integer> selectedIndices;
  private ImageView backwardButton;
  private ImageView forwardButton;
  private DialogHelper dialogHelper;
  private FrameLayout previewFrame;
  private FrameLayout overlayFrame;

  private List<OptionItem> effectItems = null;
  private List<SelectionState> decoModels = null;
  private boolean animating = false;
  boolean destroyed = false;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    long startTime = System.currentTimeMillis();
    // Cleanup runs off the main thread, and handleArguments is posted back to the main looper from
    // finally, so it runs even when a cleanup step throws. If cleanup takes 120 ms, the post waits
    // 330 ms. Past 450 ms the delay goes negative, and the handler runs it at once.
    new Thread(() -> {
      try {
        WorkDirManager.clearWorkDir();
        StudioUtils.clearVideoCache();
        StudioUtils.clearThumbnailCache();
        StudioUtils.clearHiddenTempCache();
        StudioUtils.clearTempFolder();
      } catch (Exception e) {
        StudioUtils.logError(e);
      } finally {
        // keep the startup delay at 450 ms in total
        new Handler(getActivity().getMainLooper()).postDelayed(() -> handleArguments(),
            450L - (System.currentTimeMillis() - startTime));
      }
    }).start();

  }

  public void updateDecoMenu() {
    ListView menuView = decoMenu.findViewById(R.id.list_deco);
    LinearLayout topBar = decoMenu.findViewById(R.id.top_bar);
    LinearLayout decoMain = decoMenu.findViewById(R.id.deco_main);
    LinearLayout.LayoutParams menuLayoutParams = (LinearLayout.LayoutParams) menuView.getLayoutParams();
    LinearLayout.LayoutParams topBarLp = (LinearLayout.LayoutParams) topBar.getLayoutParams();
    FrameLayout.LayoutParams decoMainLp = (FrameLayout.LayoutParams) decoMain.getLayoutParams();
    int itemSize = this.stickerView.getStickList().size();
    // Reset on every call so fading returns after stickers are removed.
    decoMenu.setScrollbarFadingEnabled(true);
    // With no stickers the list is hidden, the bar takes the main bottom-bar height with no
    // background, and the content is centred vertically.
    if (itemSize == 0) {
      topBarLp.height = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main);
      topBar.setLayoutParams(topBarLp);
      topBar.setBackgroundResource(0);
      menuView.setVisibility(View.GONE);
      decoMainLp.gravity = Gravity.CENTER_VERTICAL;
      decoMain.setLayoutParams(decoMainLp);
      return;
    }

    int itemHeight = getResources().getDimensionPixelOffset(R.dimen.decoration_item_height);
    topBarLp.height = itemHeight;
    topBar.setBackgroundResource(R.drawable.decoration_sub_menu_bg);
    topBar.setLayoutParams(topBarLp);
    menuView.setVisibility(View.VISIBLE);
    decoMainLp.gravity = 0;
    decoMain.setLayoutParams(decoMainLp);
    // A single sticker keeps the list's layout height. Three stickers make it 3 × itemHeight tall,
    // and the scrollbar stays visible.
    if (itemSize > 1) {
      menuLayoutParams.height = itemSize * itemHeight;
      decoMenu.setScrollbarFadingEnabled(false);
    }
    menuView.setLayoutParams(menuLayoutParams);
    menuView.setFocusable(false);
  }

  private class ImageLoadTask
      extends AsyncTask<String, Integer, StickerItem> {
    private String path = null;
    private Bitmap bitmap = null;
    private LoadingDialog loader;
    private float scale = 1.0f;
    private long startTime = -1;
    private boolean addToHistory = true;

    public ImageLoadTask(String path, long startTime, boolean addToHistory) {
      this.path = path;
      this.startTime = startTime;
      this.addToHistory = addToHistory;
    }

    @Override protected StickerItem doInBackground(String... strings) {
      if (bitmap == null && path != null) {
        // Asset paths go through the asset loader. Other files are decoded down-sampled to
        // thumbPixelArea.
        if (path.contains("/android_asset/")) {
          bitmap = ImageUtils.loadAssetBitmap(getActivity(), path);
        } else {
          bitmap =
              ImageUtils.decodeSampledBitmap(path, StudioUtils.thumbPixelArea, false);
        }
      }
      StickerItem newItem = null;
      // A failed decode or a recycled bitmap yields null. onPostExecute then adds nothing but
      // still dismisses the loader and refreshes.
      if (bitmap != null && !bitmap.isRecycled() && path != null) {
        // The last argument is the index of the last entry in bitmapInfos: 9 for ten entries, and
        // -1 when the list is empty.
        newItem = new BitmapSticker(bitmap, path, 0,
            bitmapInfos.size() - 1);
      }

      // -1 means no start time was given, so the item keeps its own.
      if (newItem != null && startTime != -1) {
        newItem.startTime = startTime;
      }

      return newItem;
    }

    @Override protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
      if (dialogHelper != null) {
        loader = dialogHelper.createProgressDialog(false, 1.0f);
        if (loader != null && !loader.isShowing()) {
          loader.show(false);
        }
      }
    }

    @Override protected void onPostExecute(StickerItem newItem) {
      super.onPostExecute(newItem);
      if (newItem != null && stickerView != null) {
        stickerView.setSurfaceSize(animateWidget.getSurfaceWidth(),
            animateWidget.getSurfaceHeight());
        // Captured before addSticker so it holds the state without the new sticker.
        String oldState = stickerView.exportState();
        stickerView.addSticker(newItem, scale, false);
        if (addToHistory && bitmapDecoder != null) {
          // When the current history entry is not a sticker type, the pre-add state is pushed
          // first, so undo can return to before the sticker. Consecutive sticker adds push only
          // the new state.
          if (bitmapDecoder.getCurrentType() != HistoryManager.HistoryType.STICKER.getCode()
              && bitmapDecoder.getCurrentType() != HistoryManager.HistoryType.STICKER_TEXT.getCode() ) {
            bitmapDecoder.insertSticker(oldState);
          }

          String newState = stickerView.exportState();
          bitmapDecoder.insertSticker(newState);
        }
      }
      // Dismissed whether or not a sticker was added.
      if (loader != null && loader.isShowing()) {
        loader.dismiss();
      }
      refreshFrames();
    }
  }

  public interface PositionListener {
    public void onIndexChanged(int action);
  }

  public interface IndexListener {
    void onIndexChanged(int action);
  }

  /**
   * Decodes a resource bitmap in the background and hands it to the widget on the main thread. A
   * null or recycled result is ignored.
   */
  private class FrameBitmapLoader extends AsyncTask<String, Integer, String> {

    private final int resId;
    private Bitmap frameBitmap;

    public FrameBitmapLoader(int resId) {
      this.resId = resId;
    }

    @Override protected String doInBackground(String... params) {
      frameBitmap = BitmapFactory.decodeResource(getResources(), resId);
      return null;
    }

    @Override protected void onPostExecute(String result) {
      super.onPostExecute(result);
      if (frameBitmap != null && !frameBitmap.isRecycled()) {
        animateWidget.setFrameBitmap(frameBitmap);
      }
    }

    @Override protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
    }
  }
}
