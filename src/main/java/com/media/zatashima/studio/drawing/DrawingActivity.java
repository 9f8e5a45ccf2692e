/*
 * Hosts a full-screen drawing editor over one or two background images. A PaintView draws inside a
 * rectangle passed in the launching intent, while a bottom bar opens either a pen panel (colour
 * picker and size) or an eraser panel; both panels are revealed from their buttons and share one
 * animated bar height. Creation reads the mode flag, loads the backgrounds and any cached bitmap,
 * wires the buttons and then builds the panels, and the first resume opens the pen panel.
 * Finishing exports the drawing on a worker thread into the shared first BitmapInfo and returns
 * RESULT_OK, or RESULT_CANCELED when no bitmap comes back. A banner ad loads at start and reloads
 * on connectivity changes, with a one-second throttle after each loaded ad.
 */
package com.media.zatashima.studio.drawing;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.BaseActivity;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.ColorPickerView;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Receives its own toolbar clicks and the PaintView drawing callbacks. Which panel is open is read
 * from each container's visibility rather than kept in separate flags, so those visibilities must
 * stay accurate.
 */
public class DrawingActivity extends BaseActivity implements View.OnClickListener, PaintView.OnDrawListener {
    private PaintView paintView;

    private DiscreteSeekBar penSizeSeekBar, eraserSizeSeekBar;
    private ColorPickerView colorPicker;
    private TextView eraserSizeText, paintSizeText;

    private LoadingDialog progressOverlay;
    private LinearLayout bottomBar, eraserContainer, penContainer;
    private FrameLayout eraserButton, colorButton;
    /**
     * Starting pen colour set in onCreate. Each time the pen panel opens, paint mode takes the
     * picker's current colour instead, and other modes reuse this value.
     */
    private int penColor;
    private View penColorView, dividerView;

    /**
     * Starting size for both seek bars and the PaintView. onCreate multiplies it by 4 outside
     * paint mode, so it ends up as 15 or 60.
     */
    private int strokeWidth = 15;

    /**
     * paintMode comes from the launching intent and decides the colours, the slider ranges and
     * whether the second background loads. firstResume lets onResume open the pen panel only once.
     */
    private boolean paintMode = true, firstResume = true;

    /**
     * Both are owned here and recycled in onDestroy. The second one is loaded only in paint mode.
     */
    private Bitmap backgroundBitmap, backgroundBitmap2;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so the two calls stay
     * paired.
     */
    private BroadcastReceiver connectivityReceiver;

    /**
     * Hides the bottom bar and the action bar before acting, so the controls vanish while the
     * screen closes or saves. Cancel returns RESULT_CANCELED at once. Finish hands off to
     * saveAndFinish, which calls finish later from its worker thread.
     */
    public void onActionBarClick(View view) {
        findViewById(R.id.main_bottom).setVisibility(View.INVISIBLE);
        findViewById(R.id.actionbar).setVisibility(View.INVISIBLE);

        int i = view.getId();
        if (i == R.id.cancelBtn || i == R.id.btn_close) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (i == R.id.finishBtn) {
            saveAndFinish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each panel button deselects the other, and the toggle marks its own button selected, so
        // only one of the two stays highlighted.
        if (id == R.id.btn_color) {
            toggleColorPanel();
            eraserButton.setSelected(false);
        } else if (id == R.id.btn_eraser) {
            toggleEraserPanel();
            colorButton.setSelected(false);
        } else if (id == R.id.btn_undo) {
            paintView.undo();
        } else if (id == R.id.btn_redo) {
            paintView.redo();
        } else if (id == R.id.btn_reset) {
            // reset
            paintView.reset();

            int expandedHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
            int collapsedHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);

            // Any open panel is hidden at once rather than after the animation. The bar animates
            // from the panel-open height (bottom_bar_height) to the panel-closed height. With no
            // panel open, the bar is left as it is.
            if (penContainer.getVisibility() == View.VISIBLE || eraserContainer.getVisibility() == View.VISIBLE) {
                penContainer.setVisibility(View.GONE);
                eraserContainer.setVisibility(View.GONE);
                StudioUtils.animateHeightWithListener(bottomBar, collapsedHeight, expandedHeight, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The divider is removed only after the bar reaches its panel-closed
                        // height.
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            updateBottomBar();
        }
    }

    /**
     * Closes the pen panel if it is open; otherwise switches PaintView to pen mode and opens the
     * panel. Coming straight from the eraser panel swaps the containers without animating, because
     * the bar is already at panel height. The panel is revealed from the horizontal centre of the
     * colour button: a button at x=200 with width 80 reveals at x=240.
     */
    private void toggleColorPanel() {
        int expandedHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int collapsedHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        // An open pen panel is hidden only after the bar animation ends, so it does not vanish
        // before the bar grows back.
        if (penContainer.getVisibility() == View.VISIBLE) {
            StudioUtils.animateHeightWithListener(bottomBar, collapsedHeight, expandedHeight, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    penContainer.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            updateBottomBar();
        } else {
            // Pen mode takes the pen slider's current size. The colour comes from the picker in
            // paint mode and from penColor otherwise.
            paintView.setPenMode(penSizeSeekBar.getProgress(), paintMode ? colorPicker.getCurrentColor() : penColor);
            if (eraserContainer.getVisibility() == View.VISIBLE) {
                eraserContainer.setVisibility(View.GONE);
            } else {
                StudioUtils.animateHeightWithListener(bottomBar, expandedHeight, collapsedHeight, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The divider appears when the bar starts shrinking and is hidden only after
                        // it finishes growing back.
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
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
                onPanelShown();
            }

            int[] loc = new int[2];
            // Screen coordinates are used, so the reveal centre matches where the user sees the
            // button.
            colorButton.getLocationOnScreen(loc);
            StudioUtils.revealViewAt(penContainer, loc[0] + colorButton.getWidth() / 2);
        }
        // This runs on both branches, so the button stays selected even after its panel closes.
        colorButton.setSelected(true);
    }

    /**
     * Mirrors toggleColorPanel for the eraser. Closing animates back to the panel-closed height
     * and hides the container at the end; opening sets eraser mode and reveals the container from
     * the eraser button's centre.
     */
    private void toggleEraserPanel() {
        int expandedHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height_main_edit);
        int collapsedHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
        if (eraserContainer.getVisibility() == View.VISIBLE) {
            StudioUtils.animateHeightWithListener(bottomBar, collapsedHeight, expandedHeight, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    eraserContainer.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            updateBottomBar();
        } else {
            // The eraser takes its own slider's value. Both sliders write to the same PaintView
            // stroke width, so switching modes is what restores the size that belongs to each
            // tool.
            paintView.setEraserMode(eraserSizeSeekBar.getProgress());
            if (penContainer.getVisibility() == View.VISIBLE) {
                penContainer.setVisibility(View.GONE);
            } else {
                StudioUtils.animateHeightWithListener(bottomBar, expandedHeight, collapsedHeight, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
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
                onPanelShown();
            }

            int[] loc = new int[2];
            eraserButton.getLocationOnScreen(loc);
            StudioUtils.revealViewAt(eraserContainer, loc[0] + eraserButton.getWidth() / 2);
        }
        eraserButton.setSelected(true);
    }

    private void onPanelShown() {
    }

    // set up pen panel: colour picker and pen size seek bar
    private void setupPenSize() {
        // Must run after paintView, penColorView and paintSizeText are assigned in onCreate,
        // because the listeners set up here use them.
        penContainer = (LinearLayout) findViewById(R.id.pen_container);
        // On screens whose smallest width is at least 599dp, each side gets 12.5% of the screen
        // width as padding; a 1600px-wide screen gives 200px on the left and on the right.
        if (getResources().getConfiguration().smallestScreenWidthDp >= 599) {
            int sidePadding = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            penContainer.setPadding(sidePadding, 0, sidePadding, 0);
        } else {
            penContainer.setPadding(0, 0, 0, 0);
        }

        colorPicker = (ColorPickerView) findViewById(R.id.text_color_picker);
        // A picked colour goes both to PaintView and to the swatch beside the pen button, keeping
        // the two in step.
        colorPicker.setOnColorUpdated((integer, point) -> {
            paintView.setPenColor(integer);
            penColorView.setBackgroundColor(integer);
        });
        colorPicker.setVisibility(paintMode ? View.VISIBLE : View.GONE);
        penSizeSeekBar = (DiscreteSeekBar) findViewById(R.id.seekbar_pen_size);
        penSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Applies the size live while the slider moves and shows the number after the size
                // label.
                paintView.setStrokeWidth(value);
                paintSizeText.setText(getResources().getString(R.string.size) + ": " + value);
            }

            @Override
            public void onTrackingCancelled(DiscreteSeekBar seekBar) {
            }
        });
        // Progress is set before the maximum. In paint mode that is 15 within a maximum of 60;
        // otherwise it is 60 within a maximum of 100.
        penSizeSeekBar.setProgress(strokeWidth);
        penSizeSeekBar.setMax(paintMode ? 60 : 100);
    }

    /**
     * Uses the same tablet padding and slider wiring as setupPenSize, but for the eraser panel and
     * its label.
     */
    private void setupEraserSize() {
        eraserContainer = (LinearLayout) findViewById(R.id.eraser_container);

        if (getResources().getConfiguration().smallestScreenWidthDp >= 599) {
            int sidePadding = (int) (getResources().getDisplayMetrics().widthPixels * 0.125f);
            eraserContainer.setPadding(sidePadding, 0, sidePadding, 0);
        } else {
            eraserContainer.setPadding(0, 0, 0, 0);
        }

        eraserSizeSeekBar = (DiscreteSeekBar) findViewById(R.id.seekbar_eraser_size);
        eraserSizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // This writes the same PaintView stroke width that the pen slider uses.
                paintView.setStrokeWidth(value);
                eraserSizeText.setText(getResources().getString(R.string.size) + ": " + value);
            }

            @Override
            public void onTrackingCancelled(DiscreteSeekBar seekBar) {
            }
        });
        eraserSizeSeekBar.setProgress(strokeWidth);
        eraserSizeSeekBar.setMax(paintMode ? 60 : 100);
    }

    /**
     * Replaces the top compound drawable (index 1) of each toolbar label with a copy tinted in
     * active_color. The left, right and bottom drawables are cleared in the process.
     */
    private void tintToolbarIcons() {
        TextView colorText = ((TextView) findViewById(R.id.btn_color_txt));
        TextView eraserText = ((TextView) findViewById(R.id.btn_eraser_txt));
        TextView undoText = ((TextView) findViewById(R.id.btn_undo_txt));
        TextView redoText = ((TextView) findViewById(R.id.btn_redo_txt));
        TextView resetText = ((TextView) findViewById(R.id.btn_reset_txt));

        int color = getResources().getColor(R.color.active_color);

        colorText.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(colorText.getCompoundDrawables()[1], color), null, null);
        eraserText.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(eraserText.getCompoundDrawables()[1], color), null, null);

        undoText.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(undoText.getCompoundDrawables()[1], color), null, null);
        redoText.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(redoText.getCompoundDrawables()[1], color), null, null);

        resetText.setCompoundDrawablesWithIntrinsicBounds(null, new TintedDrawable(resetText.getCompoundDrawables()[1], color), null, null);
    }

    private void updateBottomBar() {
    }

    @Override
    public void onItemsChanged(ArrayList<DrawingItem> boxes) {
        updateItems(boxes);
    }

    private void updateItems(ArrayList<DrawingItem> boxes) {

    }

    @Override
    public void onPaintSizeChanged(int width, int height) {

    }

    private void saveAndFinish() {
        // The overlay is shown before the export starts and stays up until onDestroy dismisses it.
        progressOverlay.show(false);
        // The export and the file save run off the main thread, so the UI is not blocked while the
        // overlay is showing.
        new Thread(() -> {
            Intent intent = new Intent();

            float[] split = new float[2];
            // split is a two-element buffer handed to exportBitmap; its contents are not read
            // here.
            Bitmap bitmap = paintView.exportBitmap(false, split);
            if (bitmap != null) {
                // The export is saved under a file handle taken from the current time in
                // milliseconds and published as the first info. The result intent carries no
                // extras, so the caller must read the image from StudioUtils.
                BitmapInfo info = new BitmapInfo(null);
                info.setFileHandler(System.currentTimeMillis());
                info.saveBitmap(bitmap, -1);
                StudioUtils.setFirstInfo(info);
                setResult(RESULT_OK, intent);
            } else
                setResult(RESULT_CANCELED, intent);
            // Reached on both branches, so the activity closes whether or not a bitmap was
            // produced.
            finish();
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint);

        // A missing extra defaults to paint mode.
        paintMode = getIntent().getBooleanExtra("paint_mode", true);
        strokeWidth *= paintMode ? 1 : 4;
        // Outside paint mode the pen paints in the window background colour.
        penColor = paintMode ? Color.parseColor("#ff37fee1") : getResources().getColor(R.color.window_bg);
        dividerView = findViewById(R.id.divider);

        AppCompatImageView bg = (AppCompatImageView) findViewById(R.id.img_bg);
        AppCompatImageView bg2 = (AppCompatImageView) findViewById(R.id.img_bg2);

        // Colour, text colour and stroke width are set on PaintView before this activity registers
        // as its listener.
        paintView = (PaintView) findViewById(R.id.view_paint);
        paintView.setColor(0xFF000000);
        paintView.setTextColor(0xFF000000);
        paintView.setStrokeWidth(strokeWidth);
        paintView.setOnDrawListener(this);

        penColorView = findViewById(R.id.pen_color);
        FrameLayout penColorBottom = (FrameLayout) findViewById(R.id.pen_color_bottom);
        paintView.setPenColor(penColor);
        penColorBottom.setVisibility(paintMode ? View.VISIBLE : View.GONE);

        // Loading images
        backgroundBitmap = StudioUtils.transformBitmap(StudioUtils.getFirstInfo(), true);
        if (backgroundBitmap != null)
            bg.setImageBitmap(backgroundBitmap);
        if (paintMode) {
            // The second background is loaded and shown only in paint mode.
            backgroundBitmap2 = StudioUtils.transformBitmap(StudioUtils.getSecondInfo(), true);
            bg2.setImageBitmap(backgroundBitmap2);
        }

        // set cached bitmap if applicable
        if (StudioUtils.getCachedBitmap() != null && !StudioUtils.getCachedBitmap().isRecycled())
            paintView.setBitmap(StudioUtils.getCachedBitmap());

        // screen_rect must hold at least four floats, read as left, top, right and bottom. If the
        // extra is absent, this line throws and creation fails.
        final float ar[] = getIntent().getFloatArrayExtra("screen_rect");
        paintView.setDrawRect(new RectF(ar[0], ar[1], ar[2], ar[3]));

        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        colorButton = (FrameLayout) findViewById(R.id.btn_color);
        colorButton.setOnClickListener(this);
        colorButton.setSelected(true);
        eraserButton = (FrameLayout) findViewById(R.id.btn_eraser);
        eraserButton.setOnClickListener(this);

        FrameLayout undoButton = (FrameLayout) findViewById(R.id.btn_undo);
        undoButton.setOnClickListener(this);

        FrameLayout redoButton = (FrameLayout) findViewById(R.id.btn_redo);
        redoButton.setOnClickListener(this);

        FrameLayout resetButton = (FrameLayout) findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(this);

        paintSizeText = (TextView) findViewById(R.id.paint_size);
        eraserSizeText = (TextView) findViewById(R.id.eraser_size);

        findViewById(R.id.cancelBtn).setOnClickListener(this::onActionBarClick);
        findViewById(R.id.finishBtn).setOnClickListener(this::onActionBarClick);

        progressOverlay = new DialogHelper(this).createProgressDialog(false, 1f);

        tintToolbarIcons();

        // Order matters: the panels are set up after paintView and both size labels exist, because
        // their slider listeners write to them.
        setupPenSize();

        setupEraserSize();

        // Check for network connectivity and show/hide ads
        adView = new AdView(this);
        // The first load uses current network availability as its load permission.
        loadAd(StudioUtils.isNetworkAvailable(this));
        // Reacts only when the network is up; losing the connection leaves the current ad
        // untouched.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (StudioUtils.isNetworkAvailable(context))
                    loadAd(StudioUtils.adsAllowed);
            }
        };
        // Listens for the CONNECTIVITY_CHANGE broadcast action by its string name.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * With ads disallowed, the whole ad area is hidden. Otherwise the view is attached to
     * ads_container. A permitted load fills in the size and unit id, requests an ad and shows a
     * placeholder; a refused load keeps the view attached but hidden. Any exception is logged and
     * swallowed.
     */
    private void loadAd(boolean adLoadAllowed) {
        try {
            if (StudioUtils.adsAllowed) {
                if (adView != null) {
                    // For example, an ad loaded at 10000 ms and a call at 10800 ms give 800, and
                    // the call returns; at 11500 ms the load proceeds.
                    long timeSinceLastAd = System.currentTimeMillis() - lastAdTime;
                    // Returns early when a load is allowed but the last ad arrived within 1000 ms,
                    // or while adView is loading.
                    if (adLoadAllowed && timeSinceLastAd <= 1000 || adView.isLoading())
                        return;

                    AdSize adSize = ScreenUtils.getBannerSize(this);

                    StudioUtils.attachAdView((MaxHeightFrameLayout) findViewById(R.id.ads_container), adView, adSize);

                    if (adLoadAllowed) {
                        // An AdView's size and unit id can be set only once, so each is filled in
                        // only while it is still unset.
                        if (adView.getAdSize() == null)
                            adView.setAdSize(adSize);
                        if (adView.getAdUnitId() == null)
                            adView.setAdUnitId(StudioUtils.getBannerAdUnitId(this, 0));

                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                        // Load results arrive asynchronously, so a listener set just after loadAd
                        // still receives them.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                if (adView != null) {
                                    adView.setVisibility(View.VISIBLE);
                                    // This timestamp drives the one-second throttle at the top of
                                    // loadAd.
                                    lastAdTime = System.currentTimeMillis();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                super.onAdFailedToLoad(error);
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
            } else {
                findViewById(R.id.ads_root).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        // The base activity's network callback reloads using the global ads flag as the
        // permission.
        loadAd(StudioUtils.adsAllowed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // close progress overlay if open
        if (progressOverlay != null && progressOverlay.isShowing())
            progressOverlay.dismiss();

        unregisterReceiver(connectivityReceiver);

        // Both backgrounds and the cached bitmap handed to PaintView are released only here, once
        // the activity is being destroyed.
        StudioUtils.recycleBitmap(backgroundBitmap);
        StudioUtils.recycleBitmap(backgroundBitmap2);
        StudioUtils.clearCachedBitmap();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            // open the pen panel once the views have been laid out
            penContainer.post(() -> {
                int[] loc = new int[2];
                colorButton.getLocationOnScreen(loc);
                StudioUtils.revealViewAt(penContainer, loc[0] + colorButton.getWidth() / 2);
                // Sets the panel-open height directly, without an animation, which matches the bar
                // state the toggles expect while penContainer is visible.
                bottomBar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
                bottomBar.requestLayout();
                // Shows the divider, as an animated opening would.
                dividerView.setVisibility(View.VISIBLE);
                onPanelShown();
            });
            // Cleared right away rather than inside the posted task, so a second resume before the
            // task runs does not post it again.
            firstResume = false;
        }
    }

    @Override
    public void onStateUpdated() {

    }

    @Override
    public void finish() {
        super.finish();
        // Every finish path, including cancel and the save thread, ends with a long fade-out and
        // no entry animation.
        overridePendingTransition(0, R.anim.fade_out_long);
    }
}
