/*
 * Home screen fragment that sends each home button to a picker, another fragment or a dialog, then
 * handles what comes back. onCreateView inflates the layout, sets the arrow labels and tints the
 * icons, and caches the dialog controller and Play Store button that later calls rely on.
 * onBottomBarOnClick launches pickers or activities with request codes. onActivityResult maps
 * those codes to the next step: recreate after settings, open the video trimmer, show a
 * ShareFragment, or switch to fragment 2 or 3. openSelectedItems feeds items passed in the
 * arguments into the same onActivityResult by faking a RESULT_OK result. Most actions need storage
 * permission and ask for it instead when it is missing.
 */
package com.media.zatashima.studio.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.media.zatashima.studio.ExportImageActivity;
import com.media.zatashima.studio.SettingActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.TintStateDrawable;

import java.io.File;
import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class HomeFragment extends MenuFragment {
    private DialogHelper controller;
    private View rootView;
    private View playStoreButton;

    /**
     * The ad shows only if shouldShowAd and rollPercentage(percentage) both return true. Any
     * exception, such as a host that is not a StudioActivity, is logged.
     */
    private void showAdIfAllowed(int percentage) {
        try {
            if (StudioUtils.shouldShowAd(getActivity()) && StudioUtils.rollPercentage(percentage)) {
                ((StudioActivity) getActivity()).showInterstitialAd();
            }
        } catch (Exception ex) {
            StudioUtils.logError(ex);
        }
    }

    /**
     * Each label is set only if its view exists in the inflated layout, so a layout without some
     * rows does not fail. The first text is the source and the second the target.
     */
    private void setLabelTexts() {
        TextView createFromImageText = this.rootView.findViewById(R.id.home_image_text);
        if (createFromImageText != null) {
            StudioUtils.setArrowText(createFromImageText, getString(R.string.images), "GIF");
        }

        TextView createFromVideoText = this.rootView.findViewById(R.id.home_video_text);
        if (createFromVideoText != null) {
            StudioUtils.setArrowText(createFromVideoText, getString(R.string.video), "GIF");
        }

        TextView createFromCameraText = this.rootView.findViewById(R.id.home_record_text);
        if (createFromCameraText != null) {
            StudioUtils.setArrowText(createFromCameraText, getString(R.string.camera), "GIF");
        }

        TextView createFromScreenRecordText = this.rootView.findViewById(R.id.home_screen_record_text);
        if (createFromScreenRecordText != null) {
            StudioUtils.setArrowText(createFromScreenRecordText, getString(R.string.record_screen), "GIF");
        }

        TextView toVideoCreateText = this.rootView.findViewById(R.id.home_to_video_txt);
        if (toVideoCreateText != null) {
            // The order is reversed here because these two actions convert from GIF.
            StudioUtils.setArrowText(toVideoCreateText, "GIF", getString(R.string.video));
        }

        TextView toImageCreateText = this.rootView.findViewById(R.id.home_to_image_txt);
        if (toImageCreateText != null) {
            StudioUtils.setArrowText(toImageCreateText, "GIF", getString(R.string.images));
        }

        TextView createFromLivePhotoText = this.rootView.findViewById(R.id.home_live_photo_txt);
        if (createFromLivePhotoText != null) {
            StudioUtils.setArrowText(createFromLivePhotoText, getString(R.string.motion_photo), "GIF");
        }
    }

    /**
     * Returns true as soon as the arguments hold a "selected_list", before the user picks
     * anything, because the choice arrives later in the dialog callback. onViewCreated uses this
     * result to skip the tutorial.
     */
    private boolean openSelectedItems() {
        boolean shouldOpen = false;

        // Open selected items if available
        Bundle bundle = getArguments();
        if (bundle != null) {
            ArrayList<Parcelable> selectedItems = bundle.getParcelableArrayList("selected_list");
            if (selectedItems != null) {
                shouldOpen = true;

                // Choices 0 to 3 replay onActivityResult as if a picker had returned RESULT_OK
                // with these arguments. For example, which=2 gives 4113, which opens a
                // ShareFragment in MODE 1. Choice 4 opens ExportImageActivity instead, and any
                // other choice does nothing.
                controller.showExportOptionsDialog(which -> {
                    Intent intent = new Intent();
                    intent.putExtras(bundle);

                    int requestCode;

                    switch (which) {
                        case 0:
                            requestCode = 4104;
                            break;
                        case 1:
                            requestCode = 4105;
                            break;
                        case 2:
                            requestCode = 4113;
                            break;
                        case 3:
                            requestCode = 4112;
                            break;
                        case 4:
                            requestCode = -1;
                            break;
                        default:
                            return;
                    }

                    // -1 marks the one choice that leaves this fragment rather than going through
                    // onActivityResult.
                    if (requestCode != -1) onActivityResult(requestCode, Activity.RESULT_OK, intent);
                    else {
                        Intent editIntent = new Intent(getActivity(), ExportImageActivity.class);
                        editIntent.putExtras(bundle);
                        startActivity(editIntent);
                        getActivity().overridePendingTransition(R.anim.fade_in, 0);
                    }
                });
            }
        }

        return shouldOpen;
    }

    /**
     * playStoreButton must already be assigned. The bottom bar is visible only while
     * StudioUtils.adsAllowed is true.
     */
    private void updateBottomBar() {
        playStoreButton.setVisibility(View.GONE);

        TextView textView = rootView.findViewById(R.id.home_gif_studio_txt);
        textView.setText(R.string.spinner_other);

        if (StudioUtils.adsAllowed) {
            rootView.findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.bottom_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Switches to fragment index 1 with current_screen 3; home_my_gif uses the same fragment with
     * 0. Without storage permission it only requests it.
     */
    private void openGifStudio() {
        if (((StudioActivity) getActivity()).hasStoragePermission()) {
            Bundle bundle = new Bundle();
            bundle.putInt("current_screen", 3);
            ((StudioActivity) getActivity()).showFragment(1, bundle);
            ((StudioActivity) getActivity()).setTitleText(getResources().getString(R.string.spinner_other));
            showAdIfAllowed(25);
        } else {
            ((StudioActivity) getActivity()).requestStoragePermission(false);
        }
    }

    /**
     * Must run after playStoreButton is assigned. Each icon is wrapped in a TintStateDrawable that
     * uses the pressed colour and the normal colour.
     */
    private void tintHomeButtons() {
        ImageButton launchDialogButton = rootView.findViewById(R.id.remove_ads);
        ImageButton reportButton = rootView.findViewById(R.id.home_report);
        ImageButton proButton = rootView.findViewById(R.id.home_pro);

        // Add click effect to toolbar icons
        int highlight = getActivity().getResources().getColor(R.color.home_bottom_button_pressed);
        int normal = getActivity().getResources().getColor(R.color.home_small_icon_text);

        launchDialogButton.setImageDrawable(new TintStateDrawable(launchDialogButton.getDrawable(), highlight, normal));
        reportButton.setImageDrawable(new TintStateDrawable(reportButton.getDrawable(), highlight, normal));
        proButton.setImageDrawable(new TintStateDrawable(proButton.getDrawable(), highlight, normal));

        ImageView googlePlayImage = playStoreButton.findViewById(R.id.home_play_store_image);
        // The Play Store image must be a LayerDrawable with a layer whose id is bitmap. SRC_ATOP
        // turns only that layer's opaque pixels white.
        LayerDrawable layerDrawable = (LayerDrawable) googlePlayImage.getDrawable();
        Drawable bitmap = layerDrawable.findDrawableByLayerId(R.id.bitmap);
        bitmap.setColorFilter(new PorterDuffColorFilter(getActivity().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP));
    }

    private void showLoadingOverlay() {
        // The overlay is posted to the main looper, so it appears after the current click handler
        // returns; getActivity() is read only when the runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> ((StudioActivity) getActivity()).setPreviewVisible(true));
    }

    @Override
    public boolean canHandleBack() {
        return false;
    }

    @Override
    public void releaseResources() {
        // Do not release anything
    }

    @Override
    public void onActionBarClick(View view) {
        // Do not handle
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from settings
        if (requestCode == 4371) {
            boolean shouldRestart = intent != null && (intent.getBooleanExtra("update_key", false)
                    || intent.getBooleanExtra("update_theme_key", false)
                    || intent.getBooleanExtra("reset_setting_key", false));

            if (shouldRestart) {
                getActivity().recreate();
                return;

            } else {
                StudioUtils.loadSettings(getActivity());
            }
        }

        // Show interstitial ads
        else if (requestCode == 4120) {
            // A 50 percent roll, with no shouldShowAd check. Processing then continues to the
            // result branches below.
            if (StudioUtils.rollPercentage(50)) {
                ((StudioActivity) getActivity()).showInterstitialAd();
            }
        }

        // Result OK, proceed
        if (resultCode == Activity.RESULT_OK && intent != null) {
            // The returned video's path goes to the trimmer while the preview overlay covers the
            // screen. The overlay is hidden 3500 ms later if the fragment is still attached.
            if (requestCode == 4370) {
                // Open returned video
                ((StudioActivity) getActivity()).setPreviewVisible(true);
                Uri uri = intent.getData();
                String path = StudioUtils.getPathFromUri(getActivity(), uri);
                StudioUtils.openVideoTrimmer(getActivity(), this, path, true);

                new Handler().postDelayed(() -> {
                    try {
                        if (getActivity() != null) ((StudioActivity) getActivity()).setPreviewVisible(false);
                    } catch (Exception ex) {
                        StudioUtils.logError(ex);
                    }
                }, 3500);

                return;
            }

            else if (requestCode == 4116) {
                // Returns early, so the preview is not hidden for this code.
                return;
            }

            else if (requestCode == 4112 || requestCode == 4113) {
                // Both codes open a ShareFragment with the selected items and input_type 4361.
                // 4112 first makes sure the public Movies folder exists and uses MODE 2; 4113 uses
                // MODE 1.
                ArrayList<Parcelable> selectedItems = intent.getExtras().getParcelableArrayList("selected_list");

                Bundle arguments = new Bundle();
                arguments.putParcelableArrayList("selected_list", selectedItems);
                arguments.putInt("input_type", 4361);
                ShareFragment dialog = new ShareFragment();

                switch (requestCode) {
                    case 4112:
                        // Create folders if needed
                        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                        if (!folder.exists())
                            folder.mkdirs();

                        arguments.putInt("MODE", 2);
                        break;

                    case 4113:
                        arguments.putInt("MODE", 1);
                        break;
                }

                dialog.setArguments(arguments);
                dialog.show(((StudioActivity) getActivity()).getSupportFragmentManager(), null);

                return;
            }

            else if (requestCode == 4101
                    || requestCode == 4104
                    || requestCode == 4102
                    || requestCode == 4105) {

                ((StudioActivity) getActivity()).setPreviewVisible(true);
                ((StudioActivity) getActivity()).setAdsVisible(StudioUtils.adsAllowed);
                ((StudioActivity) getActivity()).getSupportActionBar().hide();
                ((StudioActivity) getActivity()).showPreview(StudioUtils.getCachedBitmap());
                // The editor codes put the cached bitmap on screen, hide the action bar and show a
                // progress dialog before the fragment switch.
                controller.getProgressDialog().setMessage(getResources().getString(R.string.processing_msg));
                controller.getProgressDialog().show(false);

                Handler handler = new Handler();
                // The switch is posted, so it runs after this method returns and the preview and
                // progress UI are already set. 4105 leads to fragment 3, and 4101, 4102 and 4104
                // lead to fragment 2.
                handler.post(() -> {
                    Bundle bundle = intent.getExtras();
                    int fragmentIndex;

                    switch (requestCode) {
                        case 4105:
                            fragmentIndex = 3;
                            break;

                        case 4101:
                        case 4102:
                        case 4104:
                            fragmentIndex = 2;
                            break;

                        default:
                            return;
                    }

                    ((StudioActivity) getActivity()).showFragment(fragmentIndex, bundle);
                });
                return;
            }
        }

        ((StudioActivity) getActivity()).setPreviewVisible(false);
    }

    @Override
    public void onBottomBarOnClick(View view) {
        try {
            ((StudioActivity) getActivity()).setTitleText(getResources().getString(R.string.setting_gif));

            AlertDialog dialog = null;
            // Only the pre-21 screen-record case and home_pro build a dialog and break out to
            // styleDialog; every other case returns.
            switch (view.getId()) {
                case R.id.btn_close:
                    getActivity().onBackPressed();
                    return;

                case R.id.home_gif_studio:
                    openGifStudio();
                    return;

                case R.id.home_download: {
                    // Download needs storage permission first, then a network connection; without
                    // a connection only a toast is shown.
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        if (StudioUtils.isNetworkAvailable(getActivity())) {
                            controller.showDownloadLinkDialog((StudioActivity) getActivity());
                            return;
                        } else {
                            Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        ((StudioActivity) getActivity()).requestStoragePermission(false);
                        return;
                    }
                }

                case R.id.home_image:
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        showLoadingOverlay();
                        StudioUtils.openImageSelectorDefault(getActivity(), this, StudioUtils.frameSize, 1, true, true, true, 0, true);
                        return;
                    } else {
                        ((StudioActivity) getActivity()).requestStoragePermission(false);
                        return;
                    }

                case R.id.home_video:
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        StudioUtils.openVideoSelector(getActivity(), this);
                        return;
                    } else {
                        ((StudioActivity) getActivity()).requestStoragePermission(false);
                        return;
                    }

                case R.id.home_report: {
                    StudioUtils.sendFeedbackEmail(getActivity(), false);
                    return;
                }

                // The result comes back as 4371 and is handled at the top of onActivityResult.
                case R.id.home_setting: {
                    Intent intent = new Intent(getActivity(), SettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 4371);
                    getActivity().overridePendingTransition(R.anim.up_in, 0);
                    return;
                }

                case R.id.home_record: {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        StudioUtils.captureVideo(getActivity(), this);
                        return;
                    } else {
                        ((StudioActivity) getActivity()).requestStoragePermission(false);
                        return;
                    }
                }

                case R.id.home_record_screen: {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        // On API 21 and later, if the "finish activities" developer option is on,
                        // a settings dialog is shown. Otherwise overlay permission is needed
                        // before the recorder service starts. Below 21 only a message dialog is
                        // built.
                        if (Build.VERSION.SDK_INT >= 21) {
                            if (StudioUtils.isFinishActivitiesEnabled(getActivity())) {
                                controller.showDeveloperSettingsDialog(getActivity());
                                return;
                            } else {
                                if (((StudioActivity) getActivity()).hasOverlayPermission()) {
                                    ((StudioActivity) getActivity()).startRecorderService();
                                    return;
                                } else {
                                    ((StudioActivity) getActivity()).showOverlayPermissionDialog();
                                    return;
                                }
                            }

                        } else {
                            dialog = controller.createMessageDialog(getString(R.string.screen_record_msg)).create();
                        }
                    } else {
                        ((StudioActivity) getActivity()).requestStoragePermission(false);
                        return;
                    }
                    break;
                }

                case R.id.home_live_photo: {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        showLoadingOverlay();
                        StudioUtils.openImageSelectorDefault(getActivity(), this, 1, 2, true, true,
                                false, 2, true);
                        return;
                    } else ((StudioActivity) getActivity()).requestStoragePermission(false);
                    return;
                }

                case R.id.home_quick_edit: {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        showLoadingOverlay();
                        // Passes 4105, the code onActivityResult maps to fragment index 3.
                        StudioUtils.openImageSelectorWithoutThumbnail(getActivity(), this, 1, 2,
                                true, false, false, 4105, true);
                        return;
                    } else ((StudioActivity) getActivity()).requestStoragePermission(false);
                    return;
                }

                case R.id.home_edit: {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        showLoadingOverlay();
                        // Passes 4104, which onActivityResult maps to fragment index 2.
                        StudioUtils.openImageSelectorWithoutThumbnail(getActivity(), this, 1, 2,
                                true, false, false, 4104, true);
                        return;
                    } else ((StudioActivity) getActivity()).requestStoragePermission(false);
                    return;
                }

                case R.id.home_to_video: {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        showLoadingOverlay();
                        // Passes 4112, which onActivityResult turns into a MODE 2 ShareFragment.
                        StudioUtils.openImageSelectorWithoutThumbnail(getActivity(), this, 1, 2,
                                true, false, false, 4112, false);
                        return;
                    } else ((StudioActivity) getActivity()).requestStoragePermission(false);
                    return;
                }

                case R.id.home_to_image: {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        showLoadingOverlay();
                        // Passes 4114, which matches no branch in onActivityResult, so a return
                        // with it only hides the preview.
                        StudioUtils.openImageSelectorWithThumbnail(getActivity(), this, 1, 2,
                                true, false, false, 4114);
                        return;
                    } else ((StudioActivity) getActivity()).requestStoragePermission(false);
                    return;
                }

                case R.id.home_compress: {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        showLoadingOverlay();
                        // Passes 4113, which onActivityResult turns into a MODE 1 ShareFragment.
                        StudioUtils.openImageSelectorWithoutThumbnail(getActivity(), this, 1, 2, true,
                                false, false, 4113, false);
                        return;
                    } else ((StudioActivity) getActivity()).requestStoragePermission(false);
                    return;
                }

                case R.id.home_my_gif: {
                    if (((StudioActivity) getActivity()).hasStoragePermission()) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("current_screen", 0);
                        ((StudioActivity) getActivity()).showFragment(1, bundle);
                        ((StudioActivity) getActivity()).setTitleText(getResources().getString(R.string.spinner_gif));
                        showAdIfAllowed(25);
                        return;
                    } else ((StudioActivity) getActivity()).requestStoragePermission(false);
                    return;
                }

                case R.id.remove_ads: {
                    ((StudioActivity) getActivity()).setAdsVisible(false);
                    return;
                }

                case R.id.home_pro: {
                    if (StudioUtils.isNetworkAvailable(getActivity())) {
                        // Shown only when online. Pressing yes opens the Play Store page for the
                        // package name given here.
                        dialog = controller.createYesNoHtmlDialog(R.string.pro, (dialog1, which) -> {
                            StudioUtils.openPlayStore(getActivity(), "pro.gif.videotogif.gifeditor.gifmaker");
                        }, null).create();
                    } else {
                        Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                }

                default:
                    return;
            }

            // Reached only through a break, and on both such paths dialog has just been assigned.
            StudioUtils.styleDialog(getActivity(), dialog);
        } catch (Exception ex) {
            StudioUtils.logError(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((StudioActivity)getActivity()).showHomeToolbar();
        // The home toolbar is shown before super.onCreate and the ads are hidden after it.
        super.onCreate(savedInstanceState);
        ((StudioActivity)getActivity()).setAdsVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home_fragment, container, false);

        StudioUtils.adjustHomeLayout(getActivity(), rootView);
        setLabelTexts();

        // controller and playStoreButton are assigned before tintHomeButtons and updateBottomBar,
        // which both depend on them.
        controller = ((StudioActivity)getActivity()).getDialogController();
        playStoreButton = rootView.findViewById(R.id.home_play_store);
        tintHomeButtons();
        updateBottomBar();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSubMenuOnClick(View view) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Show help dialog
        SharedPreferences pref = getActivity().getSharedPreferences("help", Context.MODE_PRIVATE);
        // openSelectedItems runs first, so a pending selection dialog suppresses the tutorial.
        boolean openSuccess = openSelectedItems();
        boolean helpClicked = pref.getBoolean("helpClicked_v2", false);

        // The tutorial is shown only when no selection dialog opened and the helpClicked_v2
        // preference is false. This fragment reads that flag but never writes it. The dialog is
        // posted to the main looper so it appears after view creation finishes.
        if (!openSuccess && !helpClicked) {
            Handler handler = new Handler(getActivity().getMainLooper());

            handler.post(() -> {
                try {
                    TutorialDialogFragment dialog = new TutorialDialogFragment();
                    dialog.show(((AppCompatActivity) getActivity()).getSupportFragmentManager().beginTransaction(), null);
                } catch (Exception ex) {
                    StudioUtils.logError(ex);
                }
            });
        }
    }
}
