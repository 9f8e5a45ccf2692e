/*
 * Shows the settings screen, with a toolbar whose back arrow closes it and an adaptive banner ad.
 * onCreate creates the AdView, forces a first ad load only if the network is already up, and
 * registers a connectivity receiver. That receiver retries loadAds whenever the network is
 * available; onNetworkAvailable does the same, and onDestroy unregisters it. setToolbarElevation
 * lets a caller switch the toolbar between a flat look and a divider or shadow look.
 */
package com.media.zatashima.studio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class SettingActivity extends BaseActivity {

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver connectivityReceiver;
    private Toolbar toolbar;

    /**
     * A true isForceLoad requests a new ad; false passes the view to attachAdView and hides it. A
     * forced call within 1000 ms of lastAdTime returns early. For example, 400 ms after the last
     * loaded ad nothing happens, and 1001 ms after it the load proceeds.
     */
    private void loadAds(boolean isForceLoad) {
        try {
            // When ads are not allowed, the banner is hidden rather than left in its previous
            // state.
            if (!StudioUtils.adsAllowed) {
                adView.setVisibility(View.GONE);
                return;
            }
            if (adView == null) return;
            // check delay
            if (isForceLoad && System.currentTimeMillis() - lastAdTime <= 1000L) {
                return;
            }
            // A load already in progress is not restarted.
            if(adView.isLoading()) {
                return;
            }

            //add ad view
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                    ScreenUtils.getScreenWidthDp(this));
            // Uses getBannerSize when the computed AdSize is null, INVALID, or returns 0
            // from getWidth() or getHeight(). Otherwise it scales that size with getBigBannerSize.
            AdSize bigAdSize = (adSize == null || adSize == AdSize.INVALID
                    || adSize.getWidth() == 0 || adSize.getHeight() == 0) ?
                    ScreenUtils.getBannerSize(this) : ScreenUtils.getBigBannerSize(this, adSize);
            // The banner container is sized to bigAdSize on every call that gets this far, forced
            // or not.
            StudioUtils.attachAdView((MaxHeightFrameLayout) findViewById(R.id.ads_container), adView, bigAdSize);

            // load ad
            if (isForceLoad) {
                // An AdView's size and ad unit id can each be set only once, so the first values
                // stay for later loads.
                if (adView.getAdSize() == null) {
                    adView.setAdSize(bigAdSize);
                }
                if (adView.getAdUnitId() == null) {
                    // This screen uses banner unit index 1; FileChooserActivity passes 2.
                    adView.setAdUnitId(StudioUtils.getBannerAdUnitId(this, 1));
                }

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                            // This success time feeds the 1000 ms throttle check at the top of
                            // loadAds.
                            lastAdTime = System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError i) {
                        super.onAdFailedToLoad(i);
                        adView.setVisibility(View.GONE);
                    }
                });
                StudioUtils.showAdPlaceholder(this, this, adView);
            } else {
                // A non-forced call keeps the banner hidden.
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * A true canScroll gives the toolbar its divider or shadow, and false gives the flat look.
     * Calls made before onCreate sets toolbar are ignored.
     */
    public void setToolbarElevation(boolean canScroll) {

        if(toolbar==null) return;

        // Before Lollipop a background drawable draws the divider; from Lollipop on, elevation
        // draws the shadow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setBackgroundResource(canScroll? R.drawable.actionbar_bg_divider : R.drawable.actionbar_bg_no_divider);

        } else {
            toolbar.setBackgroundColor(getResources().getColor(R.color.window_bg));
            toolbar.setElevation(canScroll? SettingActivity.this.getResources().getDimensionPixelOffset(R.dimen.elevation) : 0);
            StudioUtils.setShadowColors(SettingActivity.this, nightMode, toolbar);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation for the screen underneath; this screen leaves with down_out.
        overridePendingTransition(0, R.anim.down_out);
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        // restore ad
        loadAds(StudioUtils.adsAllowed);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_layout);
        // Kept in a field so setToolbarElevation can restyle it later.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(nightMode? R.drawable.ic_back : R.drawable.ic_back_black);

        // Must be created before the first loadAds, which returns at once while adView is null.
        adView = new AdView(this);
        loadAds(StudioUtils.isNetworkAvailable(this));

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Broadcasts that report a lost network are ignored.
                if (!StudioUtils.isNetworkAvailable(context)) return;
                // load ad
                loadAds(StudioUtils.adsAllowed);
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        if(connectivityReceiver!=null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            // The toolbar's up arrow closes the screen through finish, which plays the down_out
            // animation.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
