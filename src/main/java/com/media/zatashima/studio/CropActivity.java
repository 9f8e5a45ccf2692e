/*
 * Lets the user adjust the crop, rotation and flips of a bitmap taken from the StudioUtils cache,
 * and sends the result back to the caller. onCreate reads the starting crop from the intent as
 * fractions, along with the rotation and flip extras. It turns them into a pixel rectangle,
 * configures the CropImageView and keeps the values in fields so the reset button can restore
 * them. The bottom bar opens one of two option rows, aspect ratios or rotate/flip, by animating
 * its height between two dimension values. On finish, the view's crop result is returned under the
 * same extra keys the intent supplied. A banner ad is loaded whenever the network is available.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.crop.CropImageView;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.TintStateDrawable;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class CropActivity extends BaseActivity {

    private CropImageView cropImageView;
    private BroadcastReceiver connectivityReceiver;

    /**
     * Taken from the shared bitmap cache rather than the intent; onDestroy detaches it from the
     * view and then recycles it.
     */
    private Bitmap sourceBitmap;

    /**
     * The highlighted aspect button. It is kept when the crop row closes so reopening reselects
     * it, and reset sets it back to crop_free.
     */
    private int selectedAspectId = R.id.crop_free;
    /**
     * Starting rotation and flips from the intent. Button presses change only the view, so these
     * fields keep the values that reset restores.
     */
    private float rotationDegree = 0;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    // tracking values + control variable
    private boolean layoutPending = true;
    /**
     * Starting crop in bitmap pixels, built once in setupCropView and applied again by reset.
     */
    private Rect cropRect;

    // Bottom bar only
    private int bottomBarHeightMainEdit;
    /**
     * Bar height while an option row is open; bottomBarHeightMainEdit is the height the bar
     * animates back to when the rows close.
     */
    private int bottomBarHeight;

    /**
     * The five aspect buttons; selectAspect clears all of them before highlighting one.
     */
    private int[] aspectRatioIds;

    //bottom bar + subOptions view
    private LinearLayout bottomBar, cropOptionsBar, rotateOptionsBar;
    private FrameLayout cropButton, rotateButton;
    private View divider;

    /* ###   ACCESSORY METHODS   ###*/
    private void loadAd(boolean reload) {
        // Errors while building, attaching or loading the ad are logged and swallowed so the crop
        // screen keeps working.
        try {
            if (StudioUtils.adsAllowed) {
                if (adView != null) {
                    // load at most once per second, and not while a load is running
                    if ((!reload || System.currentTimeMillis() - lastAdTime > 1000) && !adView.isLoading()) {
                        // get correct banner ad size based on screen width
                        AdSize bannerAdSize = ScreenUtils.getBannerSize(this);
                        // Attaching happens on each call that passes the check. That includes
                        // calls with reload false, which skip the time limit and end by hiding the
                        // ad.
                        StudioUtils.attachAdView((MaxHeightFrameLayout) findViewById(R.id.ads_container),
                                adView, bannerAdSize);
                        if (reload) {
                            // Size and unit id are filled in only while still unset, so the first
                            // reload fixes them and later reloads reuse them.
                            if (adView.getAdSize() == null)
                                adView.setAdSize(bannerAdSize);
                            if (adView.getAdUnitId() == null)
                                adView.setAdUnitId(StudioUtils.getBannerAdUnitId(this, 0));

                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);

                            // lastAdTime changes only on a successful load, so a failed load
                            // starts no one-second wait. For example, with lastAdTime 5000 a
                            // reload at 5800 is skipped but one at 6100 goes ahead.
                            adView.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    // Reads the activity field when the callback runs, so nothing
                                    // happens if adView has been cleared by then.
                                    final ViewGroup adView = CropActivity.this.adView;
                                    if (adView != null) {
                                        adView.setVisibility(View.VISIBLE);
                                        lastAdTime = System.currentTimeMillis();
                                    }
                                }

                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    super.onAdFailedToLoad(loadAdError);
                                    final ViewGroup adView = CropActivity.this.adView;
                                    if (adView != null) {
                                        adView.setVisibility(View.GONE);
                                    }
                                }
                            });

                            StudioUtils.showAdPlaceholder(this, this, adView);
                        } else {
                            adView.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // With ads off, the whole ad area is hidden whatever reload is.
                findViewById(R.id.ads_root).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Highlights one aspect button and remembers it. An id outside aspectRatioIds is still
     * selected and stored, but later calls will not clear its highlight.
     */
    private void selectAspect(int aspectId) {
        for (int id : aspectRatioIds) {
            findViewById(id).setSelected(false);
        }
        findViewById(aspectId).setSelected(true);
        selectedAspectId = aspectId;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, so the closing screen uses fade_out_long instead of the
        // default exit animation.
        overridePendingTransition(0, R.anim.fade_out_long);
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        // Passing adsAllowed requests a reload only when ads are on; otherwise loadAd just hides
        // the ad area.
        loadAd(StudioUtils.adsAllowed);
    }

    /* ###   CLICK HANDLING   ###*/
    public void onActionBarClick(View v) {
        // Both bars are hidden first, so only the image shows while the activity closes or the
        // crop result is produced.
        findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar).setVisibility(View.INVISIBLE);
        int id = v.getId();
        if (id == R.id.cancelBtn || id == R.id.btn_close) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.finishBtn) {
            // The listener is set before getCropResult is called so it is in place for the result.
            // Its parameters shadow the cropRect and rotationDegree fields.
            cropImageView.setOnCropFinishedListener((cropRect, cropScale, horizontal, vertical, rotationDegree) -> {
                float[] rect = new float[]{cropRect.left, cropRect.top, cropRect.right, cropRect.bottom};
                // Uses the same extra keys that setupCropView reads, with the rect packed as left,
                // top, right, bottom.
                setResult(RESULT_OK, new Intent()
                        .putExtra("image_rect", rect)
                        .putExtra("flip_v", vertical)
                        .putExtra("flip_h", horizontal)
                        .putExtra("degree", rotationDegree));
                finish();
            });

            cropImageView.getCropResult();
        }
    }

    /**
     * Crop and rotate each toggle their own option row and clear the other button's highlight.
     * Reset closes any open row and restores the starting state.
     */
    public void onBottomBarOnClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_crop) {
            if (cropOptionsBar.getVisibility() != View.VISIBLE) {
                // If the other option bar is open, the bottom bar is already at its small height, so
                // the rows are only swapped without animating the height.
                if (rotateOptionsBar.getVisibility() == View.VISIBLE) {
                    rotateOptionsBar.setVisibility(View.GONE);
                } else {
                    StudioUtils.animateHeightWithListener(bottomBar, bottomBarHeightMainEdit, bottomBarHeight, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
                // The row is revealed from the horizontal centre of the pressed button; for
                // example, a button at x 300 with width 120 gives 360.
                int[] pos = new int[2];
                v.getLocationOnScreen(pos);
                StudioUtils.revealViewAt(cropOptionsBar, pos[0] + v.getWidth() / 2);
                v.setSelected(true);
                // Reselects the remembered aspect so the reopened row shows the current choice.
                selectAspect(selectedAspectId);
            } else {
                v.setSelected(false);
                // The options bar is hidden only when the bar is back at its full height, so it
                // does not vanish before the bar grows.
                StudioUtils.animateHeightWithListener(bottomBar, bottomBarHeight, bottomBarHeightMainEdit, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        cropOptionsBar.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            // Clearing the other button keeps at most one of crop and rotate highlighted.
            rotateButton.setSelected(false);
        } else if (id == R.id.btn_rotate) {
            // Same steps as the crop branch with the rows swapped, minus the aspect reselection.
            if (rotateOptionsBar.getVisibility() != View.VISIBLE) {
                if (cropOptionsBar.getVisibility() == View.VISIBLE) {
                    cropOptionsBar.setVisibility(View.GONE);
                } else {
                    StudioUtils.animateHeightWithListener(bottomBar, bottomBarHeightMainEdit, bottomBarHeight, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }

                int[] pos = new int[2];
                v.getLocationOnScreen(pos);
                StudioUtils.revealViewAt(rotateOptionsBar, pos[0] + v.getWidth() / 2);
                v.setSelected(true);
            } else {
                v.setSelected(false);
                StudioUtils.animateHeightWithListener(bottomBar, bottomBarHeight, bottomBarHeightMainEdit, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rotateOptionsBar.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            cropButton.setSelected(false);
        } else if (id == R.id.btn_reset) {
            // The bar collapses only if a row is open; with both rows closed the highlights stay
            // as they are.
            if (cropOptionsBar.getVisibility() == View.VISIBLE || rotateOptionsBar.getVisibility() == View.VISIBLE) {
                cropButton.setSelected(false);
                rotateButton.setSelected(false);

                StudioUtils.animateHeightWithListener(bottomBar, bottomBarHeight, bottomBarHeightMainEdit, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        cropOptionsBar.setVisibility(View.GONE);
                        rotateOptionsBar.setVisibility(View.GONE);
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            // Back to the free aspect, matching the ratio settings applied at the end of this
            // branch.
            selectedAspectId = R.id.crop_free;
            selectAspect(selectedAspectId);

            // Auto zoom is off while the image and its transforms are rebuilt, and is turned back
            // on only after the crop rect is set.
            cropImageView.setAutoZoomEnabled(false);
            Bitmap bm = cropImageView.getBitmap();
            // Clearing and then setting the same bitmap makes the view take the image again before
            // the saved rotation, flips and rect are applied.
            cropImageView.setImageBitmap(null);
            cropImageView.setImageBitmap(bm);
            // Passes the starting degree minus the degree the view reports after the bitmap is set
            // again; for example, a report of 90 with a starting 0 passes -90.
            cropImageView.setRotatedDegrees((int) (-cropImageView.getRotatedDegrees() + rotationDegree));
            cropImageView.setFlippedHorizontally(flipHorizontal);
            cropImageView.setFlippedVertically(flipVertical);
            cropImageView.setCropRect(cropRect);
            cropImageView.setAspectRatio(1, 1);
            cropImageView.setFixedAspectRatio(false);
            cropImageView.setAutoZoomEnabled(true);
        }
    }

    /**
     * Aspect buttons fall through to the fixed-ratio call at the end. Free, flip, rotate and
     * unknown ids return early, so flips and rotations leave the aspect selection alone.
     */
    public void onSubBottomBarOnClick(View v) {
        int id = v.getId();
        if (id == R.id.crop_1_1) {
            selectAspect(v.getId());
            cropImageView.setAspectRatio(1, 1);
        } else if (id == R.id.crop_3_2) {
            selectAspect(v.getId());
            cropImageView.setAspectRatio(3, 2);
        } else if (id == R.id.crop_free) {
            selectAspect(v.getId());
            // The 1:1 ratio is stored but not enforced, because the ratio is left unfixed.
            cropImageView.setAspectRatio(1, 1);
            cropImageView.setFixedAspectRatio(false);
            return;
        } else if (id == R.id.crop_3_4) {
            selectAspect(v.getId());
            cropImageView.setAspectRatio(3, 4);
        } else if (id == R.id.crop_16_9) {
            selectAspect(v.getId());
            cropImageView.setAspectRatio(16, 9);
        } else if (id == R.id.crop_flip_h) {
            cropImageView.flipImageHorizontally();
            return;
        } else if (id == R.id.crop_flip_v) {
            cropImageView.flipImageVertically();
            return;
        } else if (id == R.id.crop_rotate_ccw) {
            // Quarter turns go to the view only; rotationDegree keeps the starting value that
            // reset restores.
            cropImageView.rotateImage(-90);
            return;
        } else if (id == R.id.crop_rotate_cw) {
            cropImageView.rotateImage(90);
            return;
        } else {
            return;
        }

        cropImageView.setFixedAspectRatio(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity sets the night mode before this call, so it comes before the layout is
        // inflated.
        super.onCreate(savedInstanceState);

        // Without an intent there is no starting crop to read, so the screen closes at once.
        if (getIntent() == null) {
            finish();
            return;
        }

        setContentView(R.layout.crop_layout);

        divider = findViewById(R.id.divider);
        cropOptionsBar = findViewById(R.id.crop_container);
        rotateOptionsBar = findViewById(R.id.rotate_container);
        bottomBar = findViewById(R.id.bottom_bar);
        cropButton = findViewById(R.id.btn_crop);
        rotateButton = findViewById(R.id.btn_rotate);

        //local array for deselect all subBottom icons
        aspectRatioIds = new int[]{R.id.crop_1_1, R.id.crop_3_4, R.id.crop_free, R.id.crop_3_2, R.id.crop_16_9};

        Resources res = getResources();
        // The two heights the bottom bar animates between: no option row open, and one row open.
        bottomBarHeightMainEdit = res.getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        bottomBarHeight = res.getDimensionPixelSize(R.dimen.bottom_bar_height);

        //add action bar buttons actions
        findViewById(R.id.cancelBtn).setOnClickListener(this::onActionBarClick);
        findViewById(R.id.finishBtn).setOnClickListener(this::onActionBarClick);

        //set bottom icon colors. set by code to change color on dark theme.
        setupBottomBarIcons();

        //load the bitmap and the initial crop state
        setupCropView();
        // Matches the crop row that onResume opens on first display.
        cropButton.setSelected(true);

        // Created here so BaseActivity's pause, resume and destroy handling covers it.
        adView = new AdView(this);
        // When offline, reload is false, so the ad is attached but hidden until connectivity
        // returns.
        loadAd(StudioUtils.isNetworkAvailable(this));
        //reload the ad when connectivity returns
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both this receiver and the inherited onNetworkAvailable can call loadAd. The
                // one-second limit and the isLoading check keep them from stacking loads.
                if (StudioUtils.isNetworkAvailable(context))
                    loadAd(StudioUtils.adsAllowed);
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stays null when onCreate returned early for a missing intent.
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
        // The view drops the bitmap before it is recycled, so it never draws a recycled bitmap.
        cropImageView.setImageBitmap(null);
        StudioUtils.recycleBitmap(sourceBitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only on the first resume. Posting defers the work to a later UI-thread message so
        // the button position and width come from laid-out views.
        if (layoutPending) {
            cropOptionsBar.post(() -> {
                View v = findViewById(R.id.btn_crop);
                int[] pos = new int[2];
                v.getLocationOnScreen(pos);
                StudioUtils.revealViewAt(cropOptionsBar, pos[0] + v.getWidth() / 2);
                // The height is set directly, without animation, to the option-row height so the
                // crop row is open on first display.
                bottomBar.getLayoutParams().height = bottomBarHeight;
                bottomBar.requestLayout();
                divider.setVisibility(View.VISIBLE);
                selectAspect(selectedAspectId);
            });
            layoutPending = false;
        }
    }

    /**
     * Index 1 of getCompoundDrawables is the top drawable, so the three bar buttons must carry
     * their icon on top. In night mode the option icons get both the active and the normal colour;
     * in light mode they get only the active colour.
     */
    private void setupBottomBarIcons() {
        TextView btn_crop = findViewById(R.id.btn_crop_txt);
        TextView btn_rotate = findViewById(R.id.btn_rotate_txt);
        TextView btn_reset = findViewById(R.id.btn_reset_txt);

        ImageView crop_flip_h = findViewById(R.id.crop_flip_h_txt);
        ImageView crop_flip_v = findViewById(R.id.crop_flip_v_txt);
        ImageView crop_rotate_ccw = findViewById(R.id.crop_rotate_ccw_txt);
        ImageView crop_rotate_cw = findViewById(R.id.crop_rotate_cw_txt);

        int active_color = getResources().getColor(R.color.active_color);
        int bottom_color = getResources().getColor(R.color.bottom_normal_text);

        btn_crop.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(btn_crop.getCompoundDrawables()[1], active_color), null, null);
        btn_rotate.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(btn_rotate.getCompoundDrawables()[1], active_color), null, null);
        btn_reset.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(btn_reset.getCompoundDrawables()[1], active_color), null, null);

        if (nightMode) {
            crop_rotate_cw.setImageDrawable(new TintStateDrawable(crop_rotate_cw.getDrawable(), active_color, bottom_color));
            crop_rotate_ccw.setImageDrawable(new TintStateDrawable(crop_rotate_ccw.getDrawable(), active_color, bottom_color));
            crop_flip_v.setImageDrawable(new TintStateDrawable(crop_flip_v.getDrawable(), active_color, bottom_color));
            crop_flip_h.setImageDrawable(new TintStateDrawable(crop_flip_h.getDrawable(), active_color, bottom_color));
        } else {
            crop_rotate_cw.setImageDrawable(new TintedDrawable(crop_rotate_cw.getDrawable(), active_color));
            crop_rotate_ccw.setImageDrawable(new TintedDrawable(crop_rotate_ccw.getDrawable(), active_color));
            crop_flip_v.setImageDrawable(new TintedDrawable(crop_flip_v.getDrawable(), active_color));
            crop_flip_h.setImageDrawable(new TintedDrawable(crop_flip_h.getDrawable(), active_color));
        }
    }

    private void setupCropView() {
        cropImageView = findViewById(R.id.cropImageView);

        // The bitmap comes from the shared cache, not the intent. If it is missing or already
        // recycled, the activity finishes.
        sourceBitmap = StudioUtils.getCachedBitmap();
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            finish();
            return;
        }

        cropImageView.setImageBitmap(sourceBitmap);

        // The intent must carry image_rect with at least four floats: left, top, right and bottom
        // as fractions.
        float[] rectData = getIntent().getFloatArrayExtra("image_rect");

        //crop rectangle relative to the bitmap size
        float left = rectData[0];
        float top = rectData[1];
        float right = rectData[2];
        float bottom = rectData[3];

        //flip rotate data
        flipHorizontal = getIntent().getBooleanExtra("flip_h", false);
        flipVertical = getIntent().getBooleanExtra("flip_v", false);
        rotationDegree = getIntent().getFloatExtra("degree", 0);

        // Fractions are scaled to bitmap pixels and truncated. For example, left 0.25 on an 800 px
        // wide bitmap gives 200, and right 0.999 on 801 px gives 800.
        // The fractions are of the image as shown, turned by the degree: at 90 or 270 degrees its
        // width is the bitmap's height.
        boolean sideways = Math.round(rotationDegree / 90) % 2 != 0;
        // Math.round copes with negative and inexact degrees. -90 gives -1 and 270 gives 3, both
        // odd, so the image is sideways. 180 gives 2, 44 rounds to 0 and 46 rounds to 1.
        int shownWidth = sideways ? sourceBitmap.getHeight() : sourceBitmap.getWidth();
        int shownHeight = sideways ? sourceBitmap.getWidth() : sourceBitmap.getHeight();
        cropRect = new Rect((int) (left * shownWidth), (int) (top * shownHeight),
                (int) (right * shownWidth), (int) (bottom * shownHeight));

        //default settings
        cropImageView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
        cropImageView.setAspectRatio(1, 1);
        cropImageView.setFixedAspectRatio(false);
        cropImageView.setMultiTouchEnabled(false);
        cropImageView.setShowCropOverlay(true);
        cropImageView.setShowProgressBar(false);
        cropImageView.setAutoZoomEnabled(true);
        cropImageView.setMaxZoom(4);

        // The float degree is truncated, so 89.9 becomes 89. Reset repeats this same order of
        // rotation, flips, then the pixel rect.
        cropImageView.setRotatedDegrees((int) rotationDegree);
        cropImageView.setFlippedHorizontally(flipHorizontal);
        cropImageView.setFlippedVertically(flipVertical);
        cropImageView.setCropRect(cropRect);
    }
}
