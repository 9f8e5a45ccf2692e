/*
 * Decodes the GIF named by the first URI in the launching intent, shows a downscaled preview of
 * each frame in a grid, lets the user pick frames, and saves the picked frames as PNG files before
 * opening a share fragment. onCreate shows a progress dialog, builds the views and listeners, and
 * starts LoadGifTask, which fills allItems on a background thread. The grid adapter and the footer
 * adapter share the selectedItems list. Grid taps, footer removals and the select-all checkbox all
 * resync the checkbox and the done button through updateSelectionUi. Tapping a zoom target
 * animates the thumbnail up to full size while the full frame decodes, and back reverses it
 * through exitAnimation.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.adapter.SelectableImageAdapter;
import com.media.zatashima.studio.adapter.SelectedImageAdapter;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.decoder.FrameIterator;
import com.media.zatashima.studio.decoder.GifDecoder;
import com.media.zatashima.studio.fragment.ShareImageFragment;
import com.media.zatashima.studio.model.ListItem;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.ExpandedImageView;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;


import pl.droidsonroids.gif.GifDrawable;
import pro.gif.videotogif.gifeditor.gifmaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Implements the checkbox listener for the select-all box. Wherever the code sets the box itself,
 * it first detaches this listener so that onCheckedChanged runs only on user taps.
 */
public class ExportImageActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private RecyclerView folderList;
    private RecyclerView footerList;
    private View rootView;
    private ImageView doneButton;
    private FrameLayout selectedContainer;
    private AppCompatCheckBox selectAllCheckBox;
    private SelectedImageAdapter footerAdapter;
    private SelectableImageAdapter selectedAdapter;
    private DialogHelper dialogFactory;
    private LoadingDialog processingDialog;
    /**
     * One list instance is handed to both the grid and the footer adapters. It is only changed in
     * place with clear and add, never reassigned, and the adapters are notified after each change.
     */
    private List<ListItem> selectedItems;
    /**
     * Filled on the background thread by LoadGifTask, then sorted and given to the grid. It holds
     * one entry per frame that passed the size check, so it can be shorter than imageCount.
     */
    private List<ListItem> allItems;
    /**
     * Progress dialog shown while the full-size zoom frame decodes; it is created anew on each
     * zoom.
     */
    private LoadingDialog exportDialog;

    ImageView zoomImage;
    private LoadGifTask loadTask;
    private String gifPath;
    ExpandedImageView zoomView;
    View bottomBar;
    View zoomTopBar;
    View zoomBackground;
    Bitmap zoomBitmap;
    /**
     * Set to 1.5 times the screen size in pixels, and their product is the pixel budget for the
     * zoom bitmap; for example, a 1080x1920 screen gives 1620x2880.
     */
    private int maxWidth, maxHeight;
    PhotoViewAttacher zoomAttacher;
    /**
     * zoomAnimating and zoomLoading track the open animation and the bitmap load. Whichever
     * finishes last swaps zoomView for zoomImage, and back presses are ignored while either flag
     * is true.
     */
    boolean zoomAnimating = false;
    private boolean zoomLoading = false;
    /**
     * Frame count reported by GifDrawable; it is the denominator of the "selected/total" label and
     * of the load progress.
     */
    private int imageCount;
    private BroadcastReceiver connectivityReceiver;
    View zoomContainer;
    /**
     * Set by showZoomedImage and null until the first zoom; while it is set, onBackPressed runs it
     * instead of leaving the activity.
     */
    Runnable exitAnimation;

    /**
     * The done button is enabled only when at least one frame is selected. The footer container
     * slides open or shut only on a real transition, because the measured-height check makes
     * repeated calls in the same state do nothing.
     */
    private void updateSelectionUi() {
        boolean enabled = selectedItems.size() > 0;
        doneButton.setEnabled(enabled);
        doneButton.setClickable(enabled);

        // For example, 3 selected out of 20 frames gives "3/20".
        selectAllCheckBox.setText(selectedItems.size() + "/" + imageCount);
        if (enabled) {
            doneButton.setAlpha(1.0f);
            if (selectedContainer.getMeasuredHeight() == 0) {
                StudioUtils.animateHeight(selectedContainer,
                        0,
                        getResources().getDimensionPixelSize(R.dimen.selected_image_recycleview_height));
            }
        } else {
            doneButton.setAlpha(0.25f);
            if (selectedContainer.getMeasuredHeight() > 0) {
                StudioUtils.animateHeight(selectedContainer,
                        getResources().getDimensionPixelSize(R.dimen.selected_image_recycleview_height), 0);
            }
        }
    }

    /**
     * Animates an ExpandedImageView from the tapped thumbnail's rectangle to an aspect-fit
     * rectangle inside rootView by driving its contentWidth, contentHeight, contentX and contentY
     * properties. At the same time it decodes the full-size frame in the background. Once both
     * have finished, the static view is hidden and the pinch-zoomable zoomImage is shown.
     */
    private void showZoomedImage(final View clickedView, final ListItem item) {
        final View thumbView = clickedView.findViewById(R.id.picture);
        ImageView imageView = (ImageView) thumbView;
        // Get the thumbnail bounds and set the expanded view as the original
        // thumbnail, which will then be animated to the new bounds.
        final Drawable currentDrawable = imageView.getDrawable();
        zoomView.setImageDrawable(currentDrawable);
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        Point globalOffset = new Point();
        // The start bounds are the global visible rectangle of the thumbnail,
        // and the
        // final bounds are the global visible rectangle of the container view.
        // Also
        // set the container view's offset as the origin for the bounds, since
        // that's
        // the origin for the positioning animation properties (X, Y).
        clickedView.getGlobalVisibleRect(startBounds);
        rootView.getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rectangles are shifted into rootView's coordinate space, which is the space the
        // content X and Y properties use.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        // A thumbnail clipped by the grid edge has a visible rect that is not square, so a
        // difference above 2 px is added back on the clipped side. A top at or above the action
        // bar height plus 1 counts as clipped at the top. For example, a 200x150 visible rect
        // gives a difference of 50, so its top moves up 50 px and it becomes 200x200.
        int wsHeightDiff = Math.abs(startBounds.width() - startBounds.height());
        if (wsHeightDiff > 2) {
            int yPositionWithinContainer = getResources().getDimensionPixelOffset(R.dimen.actionbar_height) + 1;
            if (startBounds.top <= yPositionWithinContainer) {
                startBounds.top -= wsHeightDiff;
            } else {
                startBounds.bottom += wsHeightDiff;
            }
        }
        final int startX = startBounds.left;
        final int startY = startBounds.top;
        // These hold the width and height, not right and bottom coordinates. They are the starting
        // content size, and exitAnimation reuses them.
        final int startXRight = startBounds.width();
        final int startYBot = startBounds.height();
        final int endXRight = finalBounds.width();
        final int endYBot = finalBounds.height();

        // Fit the drawable inside the container, keeping its aspect ratio.
        float drawableRatio = (float) currentDrawable.getBounds().width() / currentDrawable.getBounds().height();
        float containerWidth = endXRight;
        float containerHeight = endYBot;
        int finalScaleWidth;
        int finalScaleHeight;

        if (containerWidth / containerHeight > drawableRatio) {
            finalScaleWidth = (int) (containerHeight * drawableRatio + 0.5f);
            finalScaleHeight = endYBot;
        } else {
            finalScaleHeight = (int) (containerWidth / drawableRatio + 0.5f);
            finalScaleWidth = endXRight;
        }
        // The starting values are set before the animators are built. Each ObjectAnimator.ofInt
        // call here is given only an end value, so it reads its start from the view's current
        // property.
        zoomView.setContentWidth(startXRight);
        zoomView.setContentHeight(startYBot);
        zoomView.setContentX(startX);
        zoomView.setContentY(startY);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofInt(zoomView, "contentWidth", finalScaleWidth),
                ObjectAnimator.ofInt(zoomView, "contentHeight", finalScaleHeight),
                ObjectAnimator.ofInt(zoomView, "contentX", (endXRight - finalScaleWidth) / 2),
                ObjectAnimator.ofInt(zoomView, "contentY", (endYBot - finalScaleHeight) / 2),
                ObjectAnimator.ofFloat(zoomBackground, "alpha", 0, 1)
        );

        set.setDuration(350L);
        // The overshoot makes the image pass slightly beyond its final size before settling.
        set.setInterpolator(new OvershootInterpolator(1.25f));
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Hiding the tapped cell makes the thumbnail appear to lift out of the grid.
                clickedView.setVisibility(View.INVISIBLE);
                zoomView.setVisibility(View.VISIBLE);
                zoomBackground.setVisibility(View.VISIBLE);
                zoomContainer.setVisibility(View.VISIBLE);

                zoomAnimating = true;
                zoomLoading = true;
                // The decode starts when the animation starts, so the two overlap.
                new AsyncTask<Void, Void, Bitmap>() {
                    private long startTime;

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap source;
                        try {
                            // A fresh GifDrawable seeks to this item's frame index and is recycled
                            // at once. The size rule of height over 10 and width at least 10
                            // matches LoadGifTask, so any frame shown in the grid passes it.
                            GifDrawable x = new GifDrawable(item.getPath());
                            source = x.seekToFrameAndGet(item.getIndex());
                            x.recycle();
                            if (source == null || source.getHeight() <= 10 || source.getWidth() < 10) {
                                if (source != null && !source.isRecycled())
                                    source.recycle();
                                return null;
                            }
                            // If the frame exceeds the maxWidth*maxHeight pixel budget, it is
                            // resized by the factor, with each dimension rounded by adding 0.5.
                            float scaleFactor = StudioUtils.calculateScaleFactor(source.getWidth(), source.getHeight(), maxHeight * maxWidth);
                            if (scaleFactor != 1.0) {
                                int resizeWidth = (int) (source.getWidth() * scaleFactor + 0.5f);
                                int resizeHeight = (int) (source.getHeight() * scaleFactor + 0.5f);
                                // If rounding gives a zero dimension, the unscaled source is
                                // returned instead.
                                if (resizeHeight == 0 || resizeWidth == 0) return source;
                                Bitmap temp = Bitmap.createScaledBitmap(source, resizeWidth, resizeHeight, true);
                                StudioUtils.recycleBitmap(source);
                                source = temp;
                            }
                        } catch (IOException e) {
                            // On a decode failure, onPostExecute leaves zoomImage unchanged but
                            // still clears zoomLoading and closes the dialog.
                            return null;
                        }
                        return source;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (result != null && !result.isRecycled()) {
                            zoomImage.setImageBitmap(result);
                            zoomBitmap = result;
                            // Any previous attacher is cleaned up, so only one attacher handles
                            // zoomImage.
                            if (zoomAttacher != null) zoomAttacher.cleanup();
                            zoomAttacher = null;
                            zoomAttacher = new PhotoViewAttacher(zoomImage);

                            // The top bar is shown only while the scale is within 0.1 of 1; for
                            // example, it is visible at 1.05 and hidden at 1.5.
                            zoomAttacher.setOnMatrixChangeListener(rect ->
                                    zoomTopBar.setVisibility(
                                            Math.abs(zoomAttacher.getScale() - 1) <= 0.1f ? View.VISIBLE : View.GONE
                                    ));

                            // A tap fades the top bar in or out. The bar is made visible first so
                            // that a fade-out can be seen, and the listener is told whether the
                            // bar was open before the tap.
                            zoomAttacher.setOnViewTapListener((view, x, y) -> {
                                boolean open = zoomTopBar.getVisibility() == View.VISIBLE;
                                float fromAlpha = open ? 1.0f : 0f;
                                float toAlpha = open ? 0.0f : 1.0f;
                                zoomTopBar.setVisibility(View.VISIBLE);
                                AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
                                animation.setDuration(getResources().getInteger(R.integer.short_animation_close));
                                animation.setAnimationListener(new ExportImageHideListener(ExportImageActivity.this, open));
                                zoomTopBar.startAnimation(animation);
                            });
                            // If the open animation has already ended, the swap happens here;
                            // otherwise onAnimationEnd does it.
                            if (!zoomAnimating) {
                                zoomImage.setVisibility(View.VISIBLE);
                                zoomView.setVisibility(View.GONE);
                            }
                        }
                        zoomLoading = false;
                        // Keeps the dialog up for at least 250 ms so it does not flash; for
                        // example, a 100 ms load is dismissed 150 ms later.
                        if (exportDialog != null && exportDialog.isShowing()) {
                            long elapsed = System.currentTimeMillis() - startTime;
                            if (elapsed > 250L)
                                exportDialog.dismiss();
                            else {
                                new Handler().postDelayed(() -> {
                                    if (exportDialog != null)
                                        exportDialog.dismiss();
                                }, 250L - elapsed);
                            }
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Runs on the main thread before doInBackground, so startTime marks the
                        // moment the dialog appeared.
                        exportDialog = dialogFactory.createProgressDialog(false, 1.0f);
                        exportDialog.show(false);
                        startTime = System.currentTimeMillis();
                    }
                }.execute();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Swaps to the zoomable image only if the bitmap load has already finished;
                // otherwise onPostExecute does it.
                bottomBar.setVisibility(View.INVISIBLE);
                zoomAnimating = false;
                if (!zoomLoading) {
                    zoomImage.setVisibility(View.VISIBLE);
                    zoomView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        set.start();
        // Captures the starting rectangle so that back returns the image to the same thumbnail.
        // Setting zoomAnimating blocks further back presses while it runs, and the listener
        // receives the hidden cell.
        exitAnimation = () -> {
            zoomAnimating = true;
            AnimatorSet set1 = new AnimatorSet();
            set1.playTogether(
                    ObjectAnimator.ofInt(zoomView, "contentWidth", startXRight),
                    ObjectAnimator.ofInt(zoomView, "contentHeight", startYBot),
                    ObjectAnimator.ofInt(zoomView, "contentX", startX),
                    ObjectAnimator.ofInt(zoomView, "contentY", startY),
                    ObjectAnimator.ofFloat(zoomBackground, "alpha", 1, 0)
            );

            set1.setDuration(350L);
            set1.setInterpolator(new OvershootInterpolator(1.15f));
            set1.addListener(new ExportImageAnimatorListener(this, clickedView));
            set1.start();
        };
    }

    /**
     * When ads are allowed and adView exists, sizes a banner and attaches it to the ads container.
     * When allow is true, it also requests an ad, unless one loaded within the last 1000 ms or a
     * load is in progress. In every other case adView is hidden. Any exception is only logged.
     */
    private void loadAds(boolean allow) {
        try {
            if (StudioUtils.adsAllowed) {
                if (adView == null) return;
                // A load is skipped when one finished less than 1000 ms ago, or while adView is
                // loading.
                if ((allow && System.currentTimeMillis() - lastAdTime <= 1000) || adView.isLoading()) return;
                // Screen's width (dp) is used to determine which banner sizes we can
                // display on this device.
                AdSize size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                        ScreenUtils.getScreenWidthDp(this));
                AdSize screenAdSize;
                // Falls back to the plain banner size when the adaptive size is null, invalid or
                // zero in either dimension.
                if (size == null || size == AdSize.INVALID
                        || size.getWidth() == 0 || size.getHeight() == 0)
                    screenAdSize = ScreenUtils.getBannerSize(this);
                else
                    screenAdSize = ScreenUtils.getBigBannerSize(this, size);
                StudioUtils.attachAdView((MaxHeightFrameLayout) findViewById(R.id.ads_container),
                        adView, screenAdSize);
                if (allow) {
                    // An AdView accepts its ad size and ad unit ID only once, so each is set only
                    // while it is still unset.
                    if (adView.getAdSize() == null)
                        adView.setAdSize(screenAdSize);
                    if (adView.getAdUnitId() == null)
                        adView.setAdUnitId(StudioUtils.getBannerAdUnitId(this, 2));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    // On a successful load the view is shown and lastAdTime is recorded, which
                    // feeds the 1000 ms throttle above.
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            if (adView != null) {
                                adView.setVisibility(View.VISIBLE);
                                lastAdTime = System.currentTimeMillis();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            super.onAdFailedToLoad(error);
                            if (adView != null)
                                adView.setVisibility(View.GONE);
                        }
                    });
                    StudioUtils.showAdPlaceholder(this, this, adView);
                    return;
                }
            }
            adView.setVisibility(View.GONE);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Looks up the views and configures both lists over the shared selectedItems list. The done
     * button and the select-all box start disabled; LoadGifTask enables the box once frames are
     * ready. It also creates the ad view and registers the connectivity receiver, which onDestroy
     * unregisters.
     */
    public void initViews() {
        rootView = findViewById(R.id.root_view);
        zoomView = findViewById(R.id.zoom_view);
        // A hardware layer keeps the animated zoom view's frames cheap to redraw.
        zoomView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        zoomImage = findViewById(R.id.zoom_image);
        zoomBackground = findViewById(R.id.zoom_view_bg);
        zoomContainer = findViewById(R.id.zoom_container);

        doneButton = findViewById(R.id.done_text);
        doneButton.setAlpha(0.25f);
        doneButton.setEnabled(false);
        doneButton.setClickable(false);

        zoomTopBar = findViewById(R.id.zoom_top_bar);

        selectAllCheckBox = findViewById(R.id.checkbox_all);
        selectAllCheckBox.setEnabled(false);

        selectedContainer = findViewById(R.id.bottom_list_container);

        int columns = getResources().getInteger(R.integer.number_of_row);
        folderList = findViewById(R.id.folder_list);

        final GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        folderList.setLayoutManager(layoutManager);
        folderList.setHasFixedSize(true);
        folderList.setNestedScrollingEnabled(false);
        folderList.getItemAnimator().setChangeDuration(StudioUtils.animationDuration);
        folderList.getItemAnimator().setMoveDuration(StudioUtils.animationDuration);
        folderList.getItemAnimator().setAddDuration(StudioUtils.animationDuration);
        selectedItems = new ArrayList<>();
        allItems = new ArrayList<>();
        selectedAdapter = new SelectableImageAdapter(this, selectedItems);
        bottomBar = findViewById(R.id.bottombar);

        folderList.setAdapter(selectedAdapter);
        // canScrollVertically(-1) is true when content lies above, so the bottom bar shows a
        // divider or elevation only once the grid has scrolled away from the top. Below API 21,
        // where elevation is unavailable, a background drawable is swapped instead.
        folderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx,
                          final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (bottomBar != null)
                    if (Build.VERSION.SDK_INT < 21) {
                        bottomBar.setBackgroundResource(recyclerView.canScrollVertically(-1) ? R.drawable.actionbar_bg_divider
                                : R.drawable.actionbar_bg_no_divider);
                    } else {
                        bottomBar.setBackgroundColor(getResources().getColor(R.color.window_bg));
                        bottomBar.setElevation(recyclerView.canScrollVertically(-1) ?
                                getResources().getDimensionPixelOffset(R.dimen.elevation) : 0f);
                        StudioUtils.setShadowColors(ExportImageActivity.this, nightMode, bottomBar);
                    }
            }
        });

        footerList = findViewById(R.id.recycle_footer);
        footerList.setVisibility(View.GONE);
        footerList.setVisibility(View.VISIBLE);
        LinearLayoutManager rLayoutManager = new LinearLayoutManager(this);
        rLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        footerList.setLayoutManager(rLayoutManager);
        footerList.setHasFixedSize(true);
        footerList.getItemAnimator().setChangeDuration(StudioUtils.animationDuration);
        footerList.getItemAnimator().setMoveDuration(StudioUtils.animationDuration);
        footerList.getItemAnimator().setAddDuration(StudioUtils.animationDuration);
        // Removing a frame from the footer deselects it in the grid and then resyncs the checkbox.
        // The listener is detached while the box is set, because onCheckedChanged would otherwise
        // clear the whole selection.
        footerAdapter = new SelectedImageAdapter(this, selectedItems, item -> {
            if (selectedAdapter != null)
                selectedAdapter.deselect(item);
            selectAllCheckBox.setOnCheckedChangeListener(null);
            selectAllCheckBox.setChecked(selectedItems.size() == allItems.size());
            selectAllCheckBox.setOnCheckedChangeListener(this);
            updateSelectionUi();
        });
        footerList.setAdapter(footerAdapter);
        adView = new AdView(this);
        // The initial request passes the current network state; the receiver below repeats the
        // request whenever connectivity returns.
        loadAds(StudioUtils.isNetworkAvailable(this));
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (StudioUtils.isNetworkAvailable(context)) {
                    loadAds(StudioUtils.adsAllowed);
                }
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Must run after initViews, because it uses the checkbox, the adapter and the button created
     * there.
     */
    public void initListeners() {
        selectAllCheckBox.setOnCheckedChangeListener(this);
        selectedAdapter.setSelectionListener(new SelectableImageAdapter.SelectionListener() {

            @Override
            public void onZoomClicked(View view, ListItem item, int position) {
                showZoomedImage(view, item);
            }

            @Override
            public void onSelectionChanged(List<ListItem> items, int position, boolean isAdded) {
                // The checkbox is checked only when every loaded frame is selected, and it is set
                // with its listener detached for the same reason as in the footer callback.
                selectAllCheckBox.setOnCheckedChangeListener(null);
                selectAllCheckBox.setChecked(selectedItems.size() == allItems.size());
                selectAllCheckBox.setOnCheckedChangeListener(ExportImageActivity.this);
                updateSelectionUi();
                if (footerAdapter != null) {

                    // Notifying by position lets the footer animate the single insert or removal,
                    // and it scrolls to a newly added frame.
                    if (isAdded) {
                        footerAdapter.notifyItemInserted(position);
                        if (footerList != null) {
                            footerList.scrollToPosition(position);
                        }
                    } else {
                        footerAdapter.notifyItemRemoved(position);
                    }
                }
            }
        });

        // Each click starts a new save task on the path resolved in onCreate.
        doneButton.setOnClickListener(v -> new SaveSelectedTask(gifPath).execute());

    }

    /**
     * Called from the layout. It empties the shared list in place, refreshes the footer, deselects
     * every grid item, and unchecks the box with its listener detached so that onCheckedChanged
     * does not run again.
     */
    public void clearAllImages(View v) {
        try {
            selectAllCheckBox.setOnCheckedChangeListener(null);
            selectAllCheckBox.setChecked(false);
            if (selectedItems != null) {
                selectedItems.clear();
            }
            if (footerAdapter != null)
                footerAdapter.notifyDataSetChanged();
            if (selectedAdapter != null)
                selectedAdapter.deselectAll();
            selectAllCheckBox.setOnCheckedChangeListener(this);
            updateSelectionUi();
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Decodes the whole GIF again in order. Each frame whose index was selected and which passes
     * the size check is saved as a PNG, scanned into the media store, and added to the list of
     * URIs. Progress is reported as the fraction of selected frames processed so far.
     */
    private class SaveSelectedTask extends AsyncTask<Integer, Integer, ArrayList<Uri>> {
        private final String path;

        public SaveSelectedTask(String path) {
            this.path = path;
        }

        @Override
        protected ArrayList<Uri> doInBackground(Integer... arg0) {
            // The selected indexes are copied before decoding, and each frame's position is
            // matched against this list.
            List<Integer> posArr = new ArrayList<>();

            for (ListItem item : selectedItems) {
                posArr.add(item.getIndex());
            }

            ArrayList<Uri> imageUris = new ArrayList<>();
            int totalItem = selectedItems.size();
            String filePath;
            int count = 1, index = 0;
            GifDecoder decoder = new GifDecoder();
            Bitmap frameBitmap;
            FrameIterator mFrameIterator = decoder.decode(path);
            StudioUtils.sessionCount = decoder.getSessionCount();
            StudioUtils.lastStatus = decoder.getLastStatus();
            while (mFrameIterator.hasNext()) {
                frameBitmap = mFrameIterator.next().bitmap;
                if (posArr.contains(index) && frameBitmap != null && frameBitmap.getHeight() > 10 && frameBitmap.getWidth() >= 10) {
                    // The file name joins a timestamp with the 1-based frame number.
                    filePath = StudioUtils.saveBitmapAsPng(frameBitmap, StudioUtils.createTimestamp() + "_" + (index + 1));
                    StudioUtils.recycleBitmap(frameBitmap);
                    // For example, with 3 frames selected, progress reads 33, 66 and then 100.
                    publishProgress((int) ((count / (float) totalItem) * 100));
                    // A failed save still advances the progress but adds no URI.
                    if (filePath != null) {
                        StudioUtils.scanMediaFile(ExportImageActivity.this, filePath);
                        imageUris.add(Uri.fromFile(new File(filePath)));
                    }
                    count++;
                } else {
                    // Frames that are not selected are recycled too, so only one decoded frame is
                    // held at a time.
                    StudioUtils.recycleBitmap(frameBitmap);
                }
                index++;
            }
            mFrameIterator.close();
            // The final 100 is sent even when fewer frames were saved than were selected.
            publishProgress(100);

            return imageUris;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> result) {

            super.onPostExecute(result);
            // The URIs are copied into the static StudioUtils.selectedUris, replacing any earlier
            // list, before the share fragment opens. If this fails, a toast names the Pictures
            // directory instead.
            if (result != null) {
                try {
                    if (StudioUtils.selectedUris != null && StudioUtils.selectedUris.size() > 0) {
                        StudioUtils.selectedUris.clear();
                        StudioUtils.selectedUris = null;
                    }
                    StudioUtils.selectedUris = (ArrayList<Uri>) result.clone();
                    result.clear();
                    ShareImageFragment shareDialogFragment = new ShareImageFragment();
                    shareDialogFragment.show(getSupportFragmentManager().beginTransaction(), null);

                } catch (Exception e) {
                    StudioUtils.logError(e);
                    Toast.makeText(ExportImageActivity.this,
                            getString(R.string.saved_in_ps, Environment.DIRECTORY_PICTURES), Toast.LENGTH_LONG).show();
                }
            }
            if (processingDialog != null && processingDialog.isShowing()) {
                processingDialog.dismiss();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The message is the number followed by "% " and the processing text, so 43 gives "43%
            // " plus that text. The suffix is added only when the value's string is all digits.
            String digits = "% " + getResources().getString(R.string.processing_msg);
            if (processingDialog != null && processingDialog.isShowing())
                processingDialog.setMessage(values[0] + (!values[0].toString().trim().matches("[0-9]+") ? "" : digits));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses the dialog created in onCreate, which LoadGifTask dismissed after loading.
            processingDialog.show(false);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default closing transition with a slide-down exit.
        overridePendingTransition(0, R.anim.down_out);
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        loadAds(StudioUtils.adsAllowed);
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the zoom is animating or loading. After a zoom has
        // opened, back plays the closing animation instead of leaving the activity.
        if (!zoomAnimating && !zoomLoading) {
            if (exitAnimation != null) {
                new Handler(getMainLooper()).post(exitAnimation);

            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        selectedItems.clear();
        if (isChecked) {
            for (ListItem item : allItems) {
                item.setSelected(true);
                selectedItems.add(item);
            }
            selectedAdapter.notifyDataSetChanged();
            footerAdapter.notifyDataSetChanged();
            updateSelectionUi();
        } else {
            footerAdapter.notifyDataSetChanged();
            updateSelectionUi();
            for (ListItem item : allItems) {
                item.setSelected(false);
            }
            selectedAdapter.notifyDataSetChanged();
        }
        selectAllCheckBox.setText(selectedItems.size() + "/" + imageCount);
    }

    /**
     * Click handler from the layout: the close button finishes the activity, and the back button
     * goes through onBackPressed so that an open zoom is closed first.
     */
    public void onClose(View view) {
        if (view.getId() == R.id.btn_close) {
            finish();
        } else if (view.getId() == R.id.btn_back) {
            onBackPressed();
        }
    }

    /**
     * The processing dialog is shown before anything loads so that it covers frame decoding. Only
     * the first URI of "selected_list" is used. If no path can be resolved, the activity finishes
     * before any task starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_image_activity);
        dialogFactory = new DialogHelper(this);
        processingDialog = dialogFactory.createProgressDialog(true, 1.0f);
        processingDialog.show(false);
        initViews();
        initListeners();
        // The zoom pixel budget is taken from the display metrics.
        maxWidth = (int) (getResources().getDisplayMetrics().widthPixels * 1.5f);
        maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 1.5f);
        if (getIntent() != null && getIntent().getExtras() != null) {
            final ArrayList<Uri> list = getIntent().getExtras().getParcelableArrayList("selected_list");
            gifPath = StudioUtils.getPathFromUri(this, list.get(0));
        }
        if (gifPath == null) {
            finish();
            return;
        }
        loadTask = new LoadGifTask();
        loadTask.execute(gifPath);
    }

    /**
     * Builds one ListItem per usable frame. Each frame is decoded, scaled to a preview pixel
     * budget, painted over the background colour, and written as a JPEG into the image cache.
     */
    private class LoadGifTask extends AsyncTask<String, Integer, Void> {

        /**
         * Writes a quality-80 JPEG named after the id into the cache directory, creating it if
         * needed, and returns the path whether or not the write succeeded.
         */
        public String saveBitmap(Bitmap frameBitmap, long id) {
            String destPath = StudioUtils.imageCacheDirectory;
            final File path = new File(destPath);

            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(path, id + ".jpg");
            String filepath = file.getAbsolutePath();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                frameBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
            }
            return filepath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Clears the cache first, so previews from a previous run are removed.
            StudioUtils.clearImageCache();
            String path = params[0];
            ListItem item;
            Bitmap frameBitmap = null, resultBitmap;
            try {
                GifDrawable x = new GifDrawable(gifPath);
                GifDecoder decoder = new GifDecoder();
                final FrameIterator mFrameIterator = decoder.decode(gifPath);
                // The total count comes from GifDrawable, while the frames themselves are iterated
                // from GifDecoder.
                imageCount = x.getNumberOfFrames();
                x.recycle();
                int dstWidth, dstHeight;
                int index = 0;
                String filepath;
                while (mFrameIterator.hasNext()) {
                    frameBitmap = mFrameIterator.next().bitmap;
                    // Skipped frames still advance index, so each ListItem's index stays equal to
                    // the frame's position in the GIF, which the zoom decode and SaveSelectedTask
                    // both depend on.
                    if (frameBitmap == null || frameBitmap.getHeight() <= 10 || frameBitmap.getWidth() < 10) {
                        if (frameBitmap != null && !frameBitmap.isRecycled())
                            frameBitmap.recycle();
                        index++;
                        publishProgress((int) (index / (float) imageCount * 100));
                        continue;
                    }
                    dstWidth = frameBitmap.getWidth();
                    dstHeight = frameBitmap.getHeight();
                    Matrix m = new Matrix();
                    // The preview budget is 0.75 times previewSize squared, in pixels.
                    float scaleFactor = StudioUtils.calculateScaleFactor(frameBitmap.getWidth(), frameBitmap.getHeight(),
                            (int) (StudioUtils.previewSize * StudioUtils.previewSize * 0.75f));
                    if (scaleFactor != 1.0) {
                        dstWidth = (int) (frameBitmap.getWidth() * scaleFactor + 0.5f);
                        dstHeight = (int) (frameBitmap.getHeight() * scaleFactor + 0.5f);
                    }
                    // The canvas is filled with backgroundColor before the frame is drawn, so
                    // transparent pixels take that colour; JPEG has no alpha channel.
                    m.postScale(scaleFactor, scaleFactor, 0.5f, 0.5f);
                    resultBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(resultBitmap);
                    c.drawColor(StudioUtils.backgroundColor);
                    c.drawBitmap(frameBitmap, m, null);
                    StudioUtils.recycleBitmap(frameBitmap);
                    // The id is the current milliseconds times 1000 plus the index, which keeps
                    // file names distinct for indexes below 1000.
                    filepath = saveBitmap(resultBitmap, System.currentTimeMillis() * 1000 + index);
                    StudioUtils.recycleBitmap(resultBitmap);
                    item = new ListItem(index, filepath, path);
                    allItems.add(item);
                    index++;
                    publishProgress((int) (index / (float) imageCount * 100));
                }
                mFrameIterator.close();
            } catch (Exception e) {
                StudioUtils.logError(e);
                return null;
            }
            publishProgress(100);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Sorts by ListItem's own ordering, because items are handed to the grid only here.
            Collections.sort(allItems);
            if (processingDialog != null && processingDialog.isShowing()) {
                processingDialog.dismiss();
            }

            // The layout animation plays as the images arrive, and only now is the select-all box
            // enabled.
            if (selectedAdapter != null && folderList != null) {
                final LayoutAnimationController controller =
                        AnimationUtils.loadLayoutAnimation(ExportImageActivity.this, R.anim.recycle_animation);
                folderList.setLayoutAnimation(controller);
                selectedAdapter.setImages(allItems);
                selectAllCheckBox.setText(selectedItems.size() + "/" + imageCount);
                selectAllCheckBox.setEnabled(true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            String digits = "% " + getResources().getString(R.string.processing_msg);
            if (processingDialog != null && processingDialog.isShowing())
                processingDialog.setMessage(values[0] + (!values[0].toString().trim().matches("[0-9]+") ? "" : digits));
        }
    }

    /**
     * Cancels loading, unregisters the connectivity receiver, frees Glide's caches, detaches both
     * adapters, and lets the grid adapter clear its image cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null)
            loadTask.cancel(true);
        folderList.setAdapter(null);
        if (connectivityReceiver != null)
            unregisterReceiver(connectivityReceiver);
        Glide.get(this).getBitmapPool().clearMemory();
        Glide.get(this).clearMemory();
        if (footerList != null)
            footerList.setAdapter(null);
        if (folderList != null)
            folderList.setAdapter(null);
        zoomView = null;
        selectedAdapter.clearImageCache();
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
