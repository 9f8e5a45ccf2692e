/*
 * Lists the device's videos by album in a grid, lets the user switch album and sort order, and
 * opens the trimmer for a chosen video. onCreate sets the single-selection configuration, builds
 * the views and listeners, then loads albums through VideoLoader behind a loading dialog. Tapping
 * a video runs openVideo, which starts the trimmer only for files that have a video track and at
 * least 100 ms of duration. The trimmer reaches back through the static instance to call
 * showSnapshot. A successful result with request code 4102 is forwarded to this activity's caller.
 * Banner ads follow the same refresh scheme as the trimmer screen.
 */
package com.media.zatashima.studio.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.media.zatashima.studio.BaseActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.adapter.PictureAdapter;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.model.Album;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.model.SortOrder;
import com.media.zatashima.studio.utils.MediaSorter;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.FolderPopup;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class VideoSelectorActivity extends BaseActivity {

  /**
   * Set in onCreate and cleared in onDestroy, so callers must null-check it.
   */
  private static VideoSelectorActivity instance;

  private RecyclerView folderList;
  private View noItemView;
  private View bottomBar;
  /**
   * A private copy of the cached bitmap, so it stays usable on its own; it is recycled in
   * onDestroy.
   */
  private Bitmap snapshot;
  /**
   * Image overlay used both for the snapshot and for the fade-in while the trimmer opens.
   */
  private ImageView hackFrame;
  private PictureAdapter adapter;
  private FolderPopup folderPopup;
  private MaterialSpinner folderSpinner;
  private LinearLayout folderLayout;
  private TextView folderNameView;
  /**
   * Stays null until the loader returns at least one album; showSorted indexes it by
   * selectedFolder.
   */
  private List<Album> folders;
  private int selectedFolder;
  /**
   * These defaults are overwritten in onCreate before initViews builds the adapter from them.
   */
  private int selectionLimit = 9;
  private int selectionMode = 1;
  private LoadingDialog loadingDialog;
  private boolean allowMultiple = true;
  private BroadcastReceiver connectivityReceiver;
  /**
   * Start of loading, used to keep the dialog up for a minimum time.
   */
  private long startTime;

  public static VideoSelectorActivity getInstance() {
    return instance;
  }

  /**
   * Items are added in the same order as folders, so a spinner position is also an index into
   * folders. Picking any album resets the order to oldest first. Position 0 hides the sort button.
   * The custom font is applied only on API 21+ and when the language setting is not "ko".
   */
  private void setupSpinner() {
    List<String> items = new ArrayList<>();
    for (Album folder : folders) {
      items.add(folder.getName());
    }

    folderSpinner.setItems(items);
    folderSpinner.setOnItemSelectedListener((MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> {
      findViewById(R.id.more_option).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
      selectedFolder = position;
      showSorted(SortOrder.TIME_ASC);
    });
    folderSpinner.setTextSize(TypedValue.COMPLEX_UNIT_PX,
      getResources().getDimensionPixelSize(R.dimen.actionbar_text_size));
    if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("setting_language", "en").equalsIgnoreCase("ko")) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        folderSpinner.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_medium));
    }
  }

  /**
   * The index guard returns without changes when selectedFolder is out of range. MediaSorter fills
   * mediaFiles from the selected album in the given order. The layout animation is then replayed
   * and the list scrolls back to the top.
   */
  private void showSorted(SortOrder sortOrder) {

    if (folders.size() <= selectedFolder) return;

    List<MediaFile> mediaFiles = new ArrayList<>();
    MediaSorter.sort(folders, sortOrder, selectedFolder, mediaFiles);

    LayoutAnimationController controller =
      AnimationUtils.loadLayoutAnimation(this, R.anim.recycle_animation);
    folderList.setLayoutAnimation(controller);
    adapter.setPictures(mediaFiles);
    folderList.scheduleLayoutAnimation();
    folderList.scrollToPosition(0);
  }

  /**
   * Works like the trimmer's ad refresh, except for three things. It uses the anchored adaptive
   * size for the current screen width, falling back to the fixed banner size when that size is
   * null, invalid or has a zero side. With ads disabled it hides only adView. It uses ad unit
   * index 0.
   */
  private void updateAds(boolean immediate) {
    try {
      if (StudioUtils.adsAllowed) {
        if (adView == null) return;
        if (immediate && System.currentTimeMillis() - lastAdTime <= 1000L) return;
        if (adView.isLoading()) return;
        AdSize adaptiveAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(VideoSelectorActivity.this,
          ScreenUtils.getScreenWidthDp(this));
        if (adaptiveAdSize == null || adaptiveAdSize == AdSize.INVALID || adaptiveAdSize.getWidth() == 0 ||
          adaptiveAdSize.getHeight() == 0)
          adaptiveAdSize = ScreenUtils.getBannerSize(this);
        else adaptiveAdSize = ScreenUtils.getBigBannerSize(this, adaptiveAdSize);

        StudioUtils.attachAdView((MaxHeightFrameLayout) findViewById(R.id.ads_container), adView, adaptiveAdSize);

        if (immediate) {
          if (adView.getAdSize() == null) adView.setAdSize(adaptiveAdSize);
          if (adView.getAdUnitId() == null)
            adView.setAdUnitId(StudioUtils.getBannerAdUnitId(this, 0));
          AdRequest adRequest = new AdRequest.Builder().build();
          adView.loadAd(adRequest);
          adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
              super.onAdLoaded();
              if(adView != null) {
                adView.setVisibility(View.VISIBLE);
                lastAdTime = System.currentTimeMillis();
              }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
              super.onAdFailedToLoad(adError);
              if(adView != null) adView.setVisibility(View.GONE);
            }
          });

          StudioUtils.showAdPlaceholder(this, this, adView);
        } else adView.setVisibility(View.GONE);
      } else adView.setVisibility(View.GONE);
    } catch (Exception ignore) {
    }
  }

  /**
   * The root view is hidden in every case. The snapshot is shown only when the home fragment is
   * current and the cached bitmap exists and is not recycled.
   */
  public void showSnapshot() {
    if (StudioActivity.getInstance() != null && StudioActivity.getInstance().getCurrentFragment() instanceof HomeFragment) {
      Bitmap temp = StudioUtils.getCachedBitmap();
      if (temp != null && !temp.isRecycled()) {
        snapshot = temp.copy(Bitmap.Config.ARGB_8888, false);
        hackFrame.setImageBitmap(snapshot);
        hackFrame.setVisibility(View.VISIBLE);
      }
    }
    findViewById(R.id.root_view).setVisibility(View.GONE);
  }

  public void hideSnapshot() {
    if (hackFrame != null) hackFrame.setVisibility(View.GONE);
  }

  public void initViews() {

    hackFrame = findViewById(R.id.hack_frame);
    int statusHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
    // Top padding equals the action bar height and bottom padding equals the bottom bar plus, when
    // ads are on, the banner. This places the snapshot between the bars.
    int bottomHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit) +
   (StudioUtils.adsAllowed ? getResources().getDimensionPixelSize(R.dimen.ads_banner_height) : 0);
    hackFrame.setPadding(0, statusHeight, 0, bottomHeight);

    folderPopup = new FolderPopup(this);
    folderLayout = findViewById(R.id.folder_layout);
    folderNameView = findViewById(R.id.folder_name);
    bottomBar = findViewById(R.id.bottombar);

    int numColum = getResources().getInteger(R.integer.number_of_row);
    folderList = findViewById(R.id.folder_list);

    GridLayoutManager layoutManager = new GridLayoutManager(this, numColum);
    folderList.setLayoutManager(layoutManager);
    folderList.setHasFixedSize(true);

    folderList.getItemAnimator().setChangeDuration(StudioUtils.animationDuration);
    folderList.getItemAnimator().setMoveDuration(StudioUtils.animationDuration);
    folderList.getItemAnimator().setAddDuration(StudioUtils.animationDuration);

    folderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        // Runs only while the activity is live. The isDestroyed check is skipped below API 17.
        if (VideoSelectorActivity.this != null &&
          !VideoSelectorActivity.this.isFinishing() &&
          (Build.VERSION.SDK_INT < 17 || !VideoSelectorActivity.this.isDestroyed()) &&
          bottomBar != null) {
            // canScrollVertically(-1) is true once the list has left the top. The divider or
            // elevation then appears: a drawable below API 21, elevation from 21 on.
            if (Build.VERSION.SDK_INT < 21) {
                bottomBar.setBackgroundResource(view.canScrollVertically(-1) ?
                    R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);
            } else {
                bottomBar.setBackgroundColor(getResources().getColor(R.color.window_bg));
                bottomBar.setElevation(view.canScrollVertically(-1) ?
                  getResources().getDimensionPixelOffset(R.dimen.elevation) : 0);
                StudioUtils.setShadowColors(VideoSelectorActivity.this, nightMode, bottomBar);
          }
        }
      }

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }
    });

    adapter = new PictureAdapter(this, selectionLimit, selectionMode,
      false, allowMultiple, true);

    folderList.setAdapter(adapter);

    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Headers take the full row, so with 3 columns a header spans 3 and each item spans 1.
        return adapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
      }
    });

    adView = new AdView(this);
    updateAds(StudioUtils.isNetworkAvailable(this));

    connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (StudioUtils.isNetworkAvailable(context))
          updateAds(StudioUtils.adsAllowed);
      }
    };

    // Registered unconditionally here and unregistered in onDestroy.
    registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  public void initListeners() {
    // Toggles the folder popup, anchored under the bottom bar.
    folderLayout.setOnClickListener(v -> {
      if (folderPopup.isShowing()) folderPopup.dismiss();
      else folderPopup.showAsDropDown(bottomBar);
    });

    adapter.setListener(new PictureAdapter.PictureActionListener() {
      @Override
      public void onSelectionChanged(List<MediaFile> selectedItems, int selectionCount, boolean invertSelection) {
      }

      @Override
      public void onZoomClick(View anchor, MediaFile item, int adapterPosition) {
        File file = new File(item.getName());
        if (file.exists() && !file.isFile()) return;
      }

      @Override
      public void onPictureClick(MediaFile item, View transitView, int adapterPosition) {
        // The item's name is used as its file path.
        openVideo(item.getName(), transitView);
      }
    });

    // Shows the popup's list as given, without sorting, and leaves selectedFolder unchanged.
    folderPopup.setOnFolderSelectedListener((folderName, pictures) -> {
      folderPopup.dismiss();
      adapter.setPictures(pictures);
      folderNameView.setText(folderName);
    });
  }

  /**
   * Reads the has-video flag and the duration, and releases the retriever even if a read fails. A
   * missing duration makes parseLong throw, which leads to the unsupported-file toast. Example: an
   * audio-only file of 3000 ms has a null flag and gets the unsupported toast, while a 50 ms video
   * gets the other message.
   */
  public void openVideo(String path, View view) {
    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      String hasVideo;
      long duration;
      try {
        retriever.setDataSource(this, Uri.fromFile(new File(path)));
        hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      } finally {
        retriever.release();
      }

      if ("yes".equals(hasVideo) && duration >= 100) {
        StudioUtils.openVideoTrimmer(this, null, path, true);
        ImageView snapshotFrame = findViewById(R.id.hack_frame);
        snapshotFrame.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // The fade-in lasts twice the medium close duration.
        alphaAnimation.setDuration(getResources().getInteger(R.integer.medium_animation_close) * 2);
        snapshotFrame.startAnimation(alphaAnimation);
      } else {
        Toast toast;
        if (duration < 100){
          toast = Toast.makeText(this, R.string.error_pay, Toast.LENGTH_LONG);
        }else{
          toast = Toast.makeText(this, R.string.unsupported_files, Toast.LENGTH_LONG);
        }
        toast.show();
      }
    } catch (Exception e) {
      Toast.makeText(this, R.string.unsupported_files, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onNetworkAvailable() {
    super.onNetworkAvailable();
    updateAds(StudioUtils.adsAllowed);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK && requestCode == 4102) {
      setResult(RESULT_OK, data);
      if(StudioActivity.getInstance() != null && StudioActivity.getInstance().getCurrentFragment() instanceof HomeFragment)
        StudioActivity.getInstance().setPreviewVisible(true);
      finish();
      overridePendingTransition(0, R.anim.trim_video_dow_out);
    }else findViewById(R.id.hack_frame).setVisibility(View.GONE);
  }

  @Override
  public void onBackPressed() {
    // The first back press only closes an open folder popup.
    if (folderPopup.isShowing()) {
      folderPopup.dismiss();
      return;
    }

    super.onBackPressed();
    overridePendingTransition(0, R.anim.fade_out);
  }

  public void onClose(View view) {
    onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_select_layout);

    ((ImageView) findViewById(R.id.btn_close)).setImageResource(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
    instance = this;
    // Single selection must be set before initViews, because the adapter is constructed there.
    selectionLimit = 1;
    selectionMode = 2;
    allowMultiple = false;

    folderSpinner = findViewById(R.id.spinner);
    noItemView = findViewById(R.id.no_item);
    DialogHelper dialogHelper = new DialogHelper(this);
    loadingDialog = dialogHelper.createProgressDialog(false, 1f);
    loadingDialog.show(false);
    startTime = System.currentTimeMillis();

    initViews();
    initListeners();

    // An empty result clears the grid, shows the empty view and refreshes ads. Otherwise the
    // albums feed the popup and the spinner, and the first album is shown oldest first.
    new VideoLoader(this).loadVideos(newFolders -> {
      if (newFolders.isEmpty()) {
        adapter.clearPictures();
        noItemView.setVisibility(View.VISIBLE);
        folderList.setVisibility(View.GONE);
        updateAds(StudioUtils.isNetworkAvailable(this));
      } else {
        noItemView.setVisibility(View.GONE);
        folderList.setVisibility(View.VISIBLE);
        folders = newFolders;
        folderPopup.setFolders(newFolders);
        setupSpinner();
        selectedFolder = 0;
        showSorted(SortOrder.TIME_ASC);
      }
      // Keep the loading dialog visible for at least 550 ms
      long delay = System.currentTimeMillis() - startTime;
      // Example: loading that takes 200 ms dismisses after a further 350 ms, and loading that
      // takes 800 ms dismisses at once.
      new Handler().postDelayed(() -> {
        if (loadingDialog != null) loadingDialog.dismiss();
      }, delay > 550 ? 0 : (550 - delay));
    });
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    folderList.setAdapter(null);
    unregisterReceiver(connectivityReceiver);
    Glide.get(this).getBitmapPool().clearMemory();
    Glide.get(this).clearMemory();
    adapter.clear();

    instance = null;
    if (hackFrame != null) hackFrame.setImageBitmap(null);
    if (snapshot != null && !snapshot.isRecycled()) snapshot.recycle();
  }

  public void onMoreOptionClick(View anchor) {
    // Menu ids map to the four sort orders, and any other id is ignored. The current album is then
    // re-sorted.
    StudioUtils.showSortPopup(VideoSelectorActivity.this, item -> {
        SortOrder order;
        int id = item.getId();

        if (id == R.id.sort_time_asc) order = SortOrder.TIME_ASC;
        else if (id == R.id.sort_time_dsc) order = SortOrder.TIME_DSC;
        else if (id == R.id.sort_name_asc) order = SortOrder.NAME_ASC;
        else if (id == R.id.sort_name_dsc) order = SortOrder.NAME_DSC;
        else return;

        showSorted(order);
      }, anchor
    );
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
