/*
 * Lets the user trim one video, named by the "path" extra, and returns the chosen range to the
 * caller. onCreate reads the video's duration, caps the trim length, and hands the video to the
 * trimmer view with this activity as its listener. The trimmer then calls onThumbnail with the
 * result, or onComplete to cancel. Both paths end in closeActivity. A banner ad is loaded when the
 * screen opens and again on each connectivity change, through updateTrimAds.
 */
package com.media.zatashima.studio.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.BaseActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.databinding.ActivityTrimmerBinding;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.trim.ThumbnailCallback;

import java.io.File;
import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class TrimmerActivity extends BaseActivity implements ThumbnailCallback {

  /**
   * Set only when the video is long enough to trim; onDestroy unregisters it only when it is
   * non-null.
   */
  private BroadcastReceiver connectivityReceiver;
  private String videoPath;
  private ActivityTrimmerBinding binding;

  /**
   * Finishes first and then picks the exit animation: withDelay chooses the slower one. Also hides
   * StudioActivity's preview whenever that activity still exists.
   */
  private void closeActivity(boolean withDelay) {
    finish();
    overridePendingTransition(0, withDelay ? R.anim.trim_video_dow_out : R.anim.trim_video_dow_out_fast);
    if (StudioActivity.getInstance() != null) StudioActivity.getInstance().setPreviewVisible(false);
  }

  /**
   * When immediate is true, a load is requested; when it is false, the ad is only attached and
   * hidden. With ads disabled the whole ads layout is hidden. Any exception is swallowed, so a
   * failure here leaves the screen unchanged.
   */
  private void updateTrimAds(boolean immediate) {
    try {
      if (StudioUtils.adsAllowed) {
        if (adView == null) return;
        // lastAdTime is stamped in onAdLoaded, so a load at t blocks a request at t+800 ms but
        // lets one at t+1200 ms through.
        if (immediate && System.currentTimeMillis() - lastAdTime <= 1000L) return;
        if (adView.isLoading()) return;

        AdSize adaptiveAdSize = ScreenUtils.getBannerSize(this);
        // Attaching happens on both branches, so the container always holds the view before it is
        // shown or hidden.
        StudioUtils.attachAdView(binding.adContainer, adView, adaptiveAdSize);

        if(immediate) {
          // Size and unit id are set only while unset, so repeated calls keep the first values.
          if (adView.getAdSize() == null) adView.setAdSize(adaptiveAdSize);
          if (adView.getAdUnitId() == null)
            adView.setAdUnitId(StudioUtils.getBannerAdUnitId(this, 1));
          AdRequest adRequest = new AdRequest.Builder().build();
          adView.loadAd(adRequest);
          adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
              super.onAdClosed();
              adView.setVisibility(View.GONE);
            }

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
        }else adView.setVisibility(View.GONE);
      } else binding.adsLayout.setVisibility(View.GONE);
    } catch (Exception ignore) {
    }
  }

  @Override
  public void onThumbnail(Uri uri, long startPoint, long endPoint, Bitmap bitmap) {
    ArrayList<Uri> uris = new ArrayList<>();
    uris.add(0, uri != null ? Uri.fromFile(new File(uri.toString())) : Uri.fromFile(new File(videoPath)));
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("selected_list", uris);
    bundle.putLong("video_start", startPoint);
    bundle.putLong("video_end", endPoint);
    bundle.putInt("input_type", 4360);
    Intent returnIntent = new Intent();
    returnIntent.putExtras(bundle);
    setResult(RESULT_OK, returnIntent);
    StudioUtils.recycleBitmap(bitmap);
    // When the selector is alive, it is asked to show its snapshot before this screen closes.
    // Otherwise the home preview is shown again after closing.
    if (VideoSelectorActivity.getInstance() != null) {
      VideoSelectorActivity.getInstance().showSnapshot();
      closeActivity(true);
    } else {
      closeActivity(true);
      if(StudioActivity.getInstance() != null && StudioActivity.getInstance().getCurrentFragment() instanceof HomeFragment)
        StudioActivity.getInstance().setPreviewVisible(true);
    }
  }

  public void bottomBarClick(View view) {
    StudioUtils.openPlayStore(this, getPackageName());
  }

  @Override
  public void onNetworkAvailable() {
    super.onNetworkAvailable();
    updateTrimAds(StudioUtils.adsAllowed);
  }

  @Override
  public void onComplete() {
    setResult(RESULT_CANCELED);
    closeActivity(false);
  }

  @Override
  public void onBackPressed() {
    onComplete();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = DataBindingUtil.setContentView(this, R.layout.activity_trimmer);
    long maxDuration = 0;

    Bundle extras = getIntent().getExtras();
    if (extras != null)
      videoPath = extras.getString("path");

    try {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(videoPath);
        maxDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      } finally {
        retriever.release();
      }
    } catch (Exception e) {
      // maxDuration stays 0, so the error branch below reports it and closes the screen.
    }

    if (binding.trimmerView != null) {
      if (maxDuration >= 100) {

        // adView is created only on the accepted path, so updateTrimAds returns early for rejected
        // videos.
        adView = new AdView(this);
        binding.trimmerView.setOnTrimVideoListener(this);
        // Trim length is capped at one minute
        binding.trimmerView.setMaxDuration(maxDuration > 60000L ? 60000L : maxDuration);
        binding.trimmerView.setVideoURI(Uri.parse(videoPath));
        // Offline at start, the ad stays hidden until the receiver sees a network.
        updateTrimAds(StudioUtils.isNetworkAvailable(this));

        connectivityReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            if (StudioUtils.isNetworkAvailable(context)) updateTrimAds(StudioUtils.adsAllowed);
          }
        };

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      } else {
        Toast.makeText(this, R.string.video_err, Toast.LENGTH_LONG).show();
        finish();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    binding.trimmerView.release();
    if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
  }

  @Override
  public void onPause() {
    super.onPause();
    binding.trimmerView.pauseIfPlaying();
    binding.trimmerView.setRestoreState(true);
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
