/*
 * Wraps an AlertDialog that shows a spinning progress indicator, an optional message and, when
 * allowed, a banner ad below it. The constructors build the dialog once; the size, color, line
 * width and message setters only store values, which show() applies each time it inflates the
 * layout. show() also sizes the window to a share of the shorter screen side and creates a new ad
 * view, while dismiss() closes the dialog and destroys any ad. The showing flag is set by show()
 * and cleared by dismiss() or the dismiss listener.
 */
package com.media.zatashima.studio.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.utils.StudioUtils;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class LoadingDialog {

    private final Context context;
    private Dialog dialog;
    private TextView messageView;

    private AdView adView;

    /**
     * Holds dp only until createDialog converts it; from then on, and after setSizeDp, it holds
     * pixels, which show() uses for the spinner box.
     */
    private int sizeDp = 65;     // Default size (dp)
    /**
     * Colors and line width are handed to RotateLoading on every show(), so changing them affects
     * only later calls.
     */
    private int colorTop = -1;
    private int colorBottom = -1;
    private int lineWidth = 6;

    private int shadowOffset = 2;
    private String message = null;
    private boolean showing = false;

    public LoadingDialog(Context context) {
        this.context = context;
        createDialog(false);
    }

    public LoadingDialog(Context context, boolean transparent) {
        this.context = context;
        createDialog(transparent);
    }

    private void createDialog(boolean transparent){
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds dp to pixels: at density 2.0 the default 65 becomes (int) 130.5 = 130.
        sizeDp = (int) (sizeDp * density + 0.5f);

        dialog = new AlertDialog.Builder(context,
                transparent ? R.style.TransparentAppCompatAlertDialogStyle : R.style.AppCompatProgressDialogStyle).create();
        // A transparent window background leaves only the inflated layout visible; setBackground
        // can replace it later.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Disable canceling by touching around
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Also destroys the ad view and drops the reference, so the next show() starts without one.
     */
    public void dismiss(){
        if(dialog != null) {
            dialog.dismiss();
            showing = false;
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public void setBackground(int background) {
        dialog.getWindow().setBackgroundDrawableResource(background);
    }


    /**
     * Only has an effect after show(), since messageView is found when the layout is inflated; a
     * null or empty text hides the view instead.
     */
    public void updateMessage(String message){
        if(messageView != null){
            if(message != null && !message.isEmpty()) {
                messageView.setText(message);
                messageView.setVisibility(View.VISIBLE);
            }
            else messageView.setVisibility(View.GONE);
        }
    }

    public void setCancelable(boolean cancelable){
        if(dialog != null) dialog.setCancelable(cancelable);
    }

    /**
     * Takes effect at the next show(), which sizes the spinner box from this pixel value; for
     * example, 80 dp at density 3.0 gives 240 px.
     */
    public void setSizeDp(int dimension_dp){
        float density = context.getResources().getDisplayMetrics().density;
        sizeDp = (int) (dimension_dp * density + 0.5f);

    }

    /**
     * Stored only; show() reads it when building the layout, while updateMessage changes a dialog
     * that is already shown.
     */
    public void setMessage(String message){
        this.message = message;
    }

    public void show(boolean showAd) {

        // The window stays non-focusable while it is shown and styled, and takes focus again only
        // once the layout is set.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        StudioUtils.styleDialog(null, dialog);
        // Set after show because showing an AlertDialog first installs its own layout, which would
        // replace content set earlier.
        dialog.setContentView(R.layout.dialog_circle_progress);
        //noinspection ConstantConditions
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Keeps the flag in step when the dialog closes other than through dismiss(), such as by a
        // cancel.
        dialog.setOnDismissListener(dialog -> showing = false);

        messageView = dialog.findViewById(R.id.progreeTextView);
        RotateLoading rotateLoading = dialog.findViewById(R.id.rotateloading);
        LinearLayout llProgress = dialog.findViewById(R.id.llProgress);
        llProgress.setLayoutParams(new LinearLayout.LayoutParams(sizeDp, sizeDp));
        rotateLoading.setWidth(lineWidth);
        rotateLoading.setColorTop(colorTop);
        rotateLoading.setColorBottom(colorBottom);
        rotateLoading.setShadowOffset(shadowOffset);
        // A null or empty message hides the text view.
        if(message == null || message.isEmpty()) messageView.setVisibility(View.GONE);
        messageView.setText(message);
        rotateLoading.start();
        showing = true;

        float density = context.getResources().getDisplayMetrics().density;
        int screenSize = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        // dialog_width is a percentage of the shorter screen side: on a 1080 x 1920 screen a value
        // of 80 gives 864 px.
        int dialogWidth = (int)(screenSize * (context.getResources().getInteger(R.integer.dialog_width)/100f));
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A previous show() may have left an ad; it is destroyed before a new one is created.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        // display AdMob banner
        if (StudioUtils.adsAllowed && showAd && StudioUtils.shouldShowAd(context)) {
            FrameLayout adContainerView = dialog.findViewById(R.id.adView);
            adView = new AdView(context);
            adView.setAdUnitId(StudioUtils.getBannerAdUnitId(context, 3));
            // AdSize takes dp, so the pixel width is divided by density: 864 px at density 2.0
            // gives a 432 dp banner.
            AdSize adSize = new AdSize((int)(dialogWidth/density), context.getResources().getInteger(R.integer.ads_size));
            adView.setAdSize(adSize);
            adContainerView.addView(adView);
            // Hidden until onAdLoaded, so the layout shows no empty ad slot while loading or after
            // a failure.
            adView.setVisibility(View.GONE);

            // Start loading the ad in the background.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // adView is checked because dismiss() may have destroyed and cleared it before
                    // this callback arrives.
                    if(adView != null) adView.setVisibility(View.GONE);
                }
            });
            adView.loadAd(adRequest);

            StudioUtils.showAdPlaceholder(context, this, adView);
        }
    }

    /**
     * Reports the flag kept by show(), dismiss() and the dismiss listener, not the dialog's own
     * state.
     */
    public boolean isShowing(){
        return showing;
    }

    public void setColorBottom(int colorBottom) {
        this.colorBottom = colorBottom;
    }

    public void setColorTop(int colorTop) {
        this.colorTop = colorTop;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * As in a spinner-style ProgressDialog, the spinner turns either way; the amount done is
     * shown through the message (Control.update), so there is nothing to switch.
     */
    public void setIndeterminate(boolean indeterminate) {
    }
}
