/*
 * Shows a full-screen dialog that previews the first GIF in the passed URI list and lets the user
 * play, pause and scrub it frame by frame. From the same screen the user can share, delete or set
 * the GIF as an image, and run a mode-dependent action: compress it, save the current frame as
 * PNG, or export it to MP4. onCreate reads the URI list and mode from the arguments. onCreateView
 * wires the views, then decodes the GIF on a worker thread and finishes setup on the UI thread.
 * The field currentFrame is shared by the frame transform, the seek handler and the control bar so
 * the seek bar matches the frame on screen. Banner ads reload on connectivity changes through a
 * receiver registered in onCreateView and removed in onDestroyView.
 */
package com.media.zatashima.studio.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.IntentPickerSheetView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.StudioApplication;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.model.RateUsManager;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.io.File;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.transforms.Transform;
import pro.gif.videotogif.gifeditor.gifmaker.R;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * adView, lastTapTime, nightMode and the onNetworkAvailable hook are not declared here and are
 * used as inherited members of the ad dialog base.
 */
public class ShareFragment extends AdDialogFragment {
    private GifImageView gifPreview;
    private ImageView controlButton;
    /**
     * Byte length of the GIF file, read on the loading thread and shown formatted in the details
     * panel.
     */
    private long fileSize;
    /**
     * Set by pauseOnStop so that repeated dismiss calls reset the drawable only once.
     */
    private boolean stopped = false;
    private View rootView;
    private TextView titleText;
    private ImageView doneButton;
    private Handler seekHandler;
    private LinearLayout shareContainer, detailContainer;
    private GifDrawable gifDrawable = null;
    private View bottomBar = null;
    /**
     * Zero-based index of the last drawn frame, or -1 before the first draw. The transform
     * advances it on each draw, and the seek handler sets it one below the target so the next draw
     * lands exactly on the target.
     */
    private int currentFrame = -1;
    private ArrayList<Uri> selectedUris;
    private BottomSheetLayout bottomSheet;
    private View adsFullView;

    //seek bar handling
    private TextView countText, totalText;
    private DiscreteSeekBar seekBar;
    private RelativeLayout controlBar;

    private DialogHelper dialogController;

    private BroadcastReceiver networkReceiver;

    /**
     * Working modes of this screen
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_COMPRESS = 1;
    private static final int MODE_VIDEO = 2;
    private static final int MODE_IMAGES = 3;
    private static final int MODE_SETTING = 4;

    /**
     * Comes from the MODE argument and stays MODE_NONE without one. It picks the title, whether
     * the done and compress buttons appear, and which branch compressClickListener takes.
     */
    private int mode = MODE_NONE;

    /**
     * Pan and zoom handler around the preview; a new one is built after each load, and the old one
     * is cleaned up first.
     */
    private PhotoViewAttacher zoomAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StudioApplication studioApplication = (StudioApplication) getActivity().getApplication();
        setStyle(0, R.style.FullScreenDialogStyle);
        Bundle bundle = getArguments();

        if(bundle != null){
            // Every action in this fragment reads only index 0 of this list.
            selectedUris = bundle.getParcelableArrayList("selected_list");
            mode = bundle.getInt("MODE", 0);
        }

        //Show interstitial ads only in none and setting modes
        try {
            // The literal 0 is MODE_NONE. Any exception here, such as a failed cast of the host
            // activity to StudioActivity, is logged so creation still continues.
            if((mode == 0 || mode == MODE_SETTING) && StudioUtils.shouldShowAd(getActivity())){
                // do ads handling

                if (StudioUtils.rollPercentage(70)){
                    ((StudioActivity)getActivity()).showInterstitialAd();
                }
            }
        } catch (Exception e){
            StudioUtils.logError(e);
        }
    }

    /**
     * Flag to indicate that the gif is still being loaded
     */
    private boolean isBusy = false;

    /**
     * Shared by the play button and the preview image, so a tap on either toggles playback.
     */
    private final View.OnClickListener controlClickListener = view -> {
        togglePlayback();
    };

    //Listener for frame render done
    private final Transform frameRenderer = new Transform() {
        @Override
        public void onBoundsChange(Rect dirtyRect) {

        }

        @Override
        public void onDraw(Canvas canvas, Paint paint, Bitmap frameBitmap) {
            // Runs for every rendered frame, so the counter follows playback. With 10 frames it
            // goes from -1 to 0, 1, up to 9, and the next draw wraps it to 0.
            currentFrame += 1;

            // wrap around after the last frame
            if(currentFrame >= gifDrawable.getNumberOfFrames()){
                currentFrame = 0;
            }

            //then render canvas
            canvas.drawBitmap(frameBitmap, new Matrix(), paint);
        }
    };

    /**
     * toggle the playback
     */
    void togglePlayback(){
        // Taps are ignored until a drawable exists and when it is recycled, the same guard
        // used everywhere before the drawable is touched.
        if(gifDrawable == null || gifDrawable.isRecycled()){
            return;
        }

        if(gifDrawable.isRunning()){
            gifDrawable.pause();
        } else {
            gifDrawable.start();
        }

        // The icon follows isRunning after the call rather than the branch taken, so it reflects
        // the drawable's actual state.
        updatePlayIcon(gifDrawable.isRunning());
    }

    private void pauseOnStop(){
        if(stopped){
            return;
        }

        // Skipped when there is no live drawable, but stopped is still set so later calls return
        // early.
        if(gifDrawable != null && !gifDrawable.isRecycled()){
            gifDrawable.reset();
        }

        stopped = true;
    }

    private void setupCloseButton(){
        ImageView imageView = rootView.findViewById(R.id.btn_close);
        // nightMode picks the white or black back icon; the click goes through handleBack, the
        // same path as the back key.
        imageView.setImageResource(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
        imageView.setOnClickListener(v -> handleBack());
        // Share, delete and set-as all go through onBottomBarOnClick, which switches on the view
        // id; compress uses the same listener as the done button.
        rootView.findViewById(R.id.bottom_share).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_delete).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_setas).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_compress).setOnClickListener(compressClickListener);
    }

    private void tintShareIcons(){
        TextView shareTxt = rootView.findViewById(R.id.bottom_share_txt);
        TextView deleteTxt = rootView.findViewById(R.id.bottom_delete_txt);
        TextView setasTxt = rootView.findViewById(R.id.bottom_setas_txt);
        TextView cmpTxt = rootView.findViewById((R.id.bottom_compression_txt));

        int tintColor = getResources().getColor(R.color.active_color);
        // Index 1 of getCompoundDrawables is the top drawable. Each of the four labels has its top
        // icon wrapped in a tinted copy using the active colour and set back with intrinsic
        // bounds.
        Drawable drawable = new TintedDrawable(shareTxt.getCompoundDrawables()[1],tintColor);
        shareTxt.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        drawable = new TintedDrawable(deleteTxt.getCompoundDrawables()[1],tintColor);
        deleteTxt.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        drawable = new TintedDrawable(setasTxt.getCompoundDrawables()[1],tintColor);
        setasTxt.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        drawable = new TintedDrawable(cmpTxt.getCompoundDrawables()[1],tintColor);
        cmpTxt.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * Show guide for extracting frames
     */
    private void showGuideToast(){
        Toast.makeText(getActivity(), R.string.gif_to_frame_guide, Toast.LENGTH_LONG).show();
    }

    private void updateTitleText(){
        // Video and images modes show an arrow title from GIF to the target, and images mode also
        // shows the frame-extraction toast; MODE_NONE falls to the default title.
        switch (mode){
            case MODE_SETTING:
                // Only setting mode pads the bottom bar by one arrow width on each side.
                int padding = getResources().getDimensionPixelSize(R.dimen.arrow_width);
                bottomBar.setPadding(padding, 0, padding, 0);
                titleText.setText(R.string.setting_gif);
                break;
            case MODE_COMPRESS:
                titleText.setText(R.string.bottom_compress);
                break;
            case MODE_VIDEO:
                StudioUtils.setArrowText(titleText, "GIF", getString(R.string.video));
                break;
            case MODE_IMAGES:
                StudioUtils.setArrowText(titleText, "GIF", getString(R.string.images));
                showGuideToast();
                break;
            default:
                titleText.setText(R.string.setting_gif);
                break;
        }
    }

    /**
     * restart true attaches the banner and requests an ad; false attaches it but hides it. The
     * early returns skip everything when ads are disallowed (hiding both ad views), when no AdView
     * exists, when a banner loaded under a second ago, or while a load is already running.
     */
    private void loadAds(boolean restart){
        try {
            if (!StudioUtils.adsAllowed) {
                rootView.findViewById(R.id.ads_container).setVisibility(View.GONE);
                adsFullView.setVisibility(View.GONE);
                return;
            }

            if(adView == null){
                return;
            }

            // lastTapTime is stamped when a banner finishes loading, so a reload within 1000 ms of
            // the last success is dropped.
            if(restart && (System.currentTimeMillis() - lastTapTime <= 1000)){
                return;
            }

            if(adView.isLoading()){
                return;
            }

            AdSize adSize = ScreenUtils.getBannerSize(getActivity());

            //Show an small banner ads here
            MaxHeightFrameLayout bannerContainer = rootView.findViewById(R.id.ads_container);

            //attach before load ads
            StudioUtils.attachAdView(bannerContainer, adView, adSize);

            if(restart) {
                // Size and unit id are set only while still empty, so later reloads keep the
                // values from the first load.
                if (adView.getAdSize() == null) {
                    adView.setAdSize(adSize);
                }
                if (adView.getAdUnitId() == null) {
                    adView.setAdUnitId(StudioUtils.getBannerAdUnitId(getActivity(), 4));
                }
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                // Set an AdListener to listen for load results.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                            // This timestamp feeds the one-second reload guard at the top of the
                            // method.
                            lastTapTime = System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                        if (adView != null) {
                            // A failed load hides the banner instead of leaving an empty slot.
                            adView.setVisibility(View.GONE);
                        }
                    }
                });

                StudioUtils.showAdPlaceholder(getActivity(), this, adView);
            } else {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception e){
            StudioUtils.logError(e);
        }
    }

    /**
     * Animate control bar by scale
     */
    private void animateControlBar(boolean show){
        // Shows or hides the control bar with a vertical scale whose pivot is the bar's bottom
        // edge, and swaps it with the divider. Any exception, for example once the fragment view
        // is gone, is logged rather than thrown.
        try {
            Animation animation;

            if (show) {
                //reset
                seekBar.setProgress(currentFrame >= 0 ? currentFrame + 1 : 1);
                countText.setText(String.valueOf(seekBar.getProgress()));
                totalText.setText(String.valueOf(gifDrawable.getNumberOfFrames()));

                animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(getResources().getInteger(R.integer.short_animation_open));
                controlBar.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.divider).setVisibility(View.GONE);
            } else {
                // The bar stays visible during the shrink and is hidden in onAnimationEnd, so the
                // animation can be seen.
                controlBar.setVisibility(View.VISIBLE);
                animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                animation.setDuration(getResources().getInteger(R.integer.short_animation_open));
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(controlBar != null) {
                            controlBar.setVisibility(View.GONE);
                        }

                        //show divider again
                        getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            controlBar.startAnimation(animation);
        } catch (Exception e){
            StudioUtils.logError(e);
        }
    }

    private void updatePlayIcon(boolean play){
        if(controlButton != null) {
            controlButton.setVisibility(play ? View.GONE : View.VISIBLE);
        }

        // Playing hides both the play button and the control bar; pausing shows both, with the
        // seek bar moved to the current frame.
        animateControlBar(!play);
    }

    /**
     * Called on back button pressed
     */
    private void handleBack(){
        // Back closes the innermost layer first: the share panel, then the bottom sheet picker,
        // and only then the dialog itself.
        if(shareContainer.getVisibility() == View.VISIBLE){
            hideShareSheet();
        } else if(bottomSheet.isSheetShowing()){
            bottomSheet.dismissSheet();
        } else {
            dismiss();
            // The rate prompt is offered only when ads are allowed, after the dialog is dismissed.
            if(StudioUtils.adsAllowed) {
                //show rate dialog
                RateUsManager.maybeShowRateDialog(getContext(), false);
            }
        }
    }

    private void hideShareSheet(){
        // The details panel is shown and refilled only after the slide-down ends, so the two
        // panels never show at once.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareContainer.setVisibility(View.GONE);
                detailContainer.setVisibility(View.VISIBLE);
                //show detail again
                showDetails();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        shareContainer.startAnimation(animation);
    }

    private void dismissLater() {
        try {
            // Dismisses 750 ms later on the main looper; it is called after opening the
            // saved-frame screen and as the finish callback of the compress and video dialogs.
            Handler handler = new Handler(getActivity().getMainLooper());
            handler.postDelayed(this::dismiss,750);
        } catch (Exception e){
            StudioUtils.logError(e);
        }
    }

    /**
     * Handles share to any social network
     */
    private void shareGif() {
        // From API 23 the system chooser is used with read and write grants on the URI; older
        // versions use the bottom sheet picker instead.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Parcelable imageUri;
            if (selectedUris.get(0).toString().startsWith("file://")) {
                String imagePath = selectedUris.get(0).getPath();
                File imageFile = new File(imagePath);
                imageUri = StudioUtils.getImageUri(getActivity(), imageFile);
            } else {
                imageUri = selectedUris.get(0);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/gif");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_new)));
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            String imagePath;
            Parcelable imageUri;
            if (selectedUris.get(0).toString().startsWith("file://")) {
                imagePath = selectedUris.get(0).getPath();
                File imageFile = new File(imagePath);
                imageUri = StudioUtils.getImageUri(getActivity(), imageFile);
            } else {
                imageUri = selectedUris.get(0);
            }
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.setType("image/gif");
            // Picking an entry closes the sheet and starts the concrete intent for that activity
            // with the same stream extra.
            IntentPickerSheetView pickerSheet = new IntentPickerSheetView(getActivity(), share, getResources().getString(R.string.share_new), (IntentPickerSheetView.OnIntentPickedListener) activityInfo -> {
                bottomSheet.dismissSheet();
                startActivity(activityInfo.getConcreteIntent(share));
            });

            // Entries are listed alphabetically by their label.
            pickerSheet.setSortMethod((lhs, rhs) -> lhs.label.compareTo(rhs.label));
            bottomSheet.showWithSheetView(pickerSheet);
        }
    }

    /**
     * Listen to network changed events
     */
    private void setupNetworkReceiver(){
        //Ads full view
        adsFullView.setVisibility(View.GONE);
        //Set full ads
        adsFullView.setOnClickListener(v -> {
            // The full-screen ad view opens an interstitial only while the fragment is still
            // attached to an activity.
            if(getActivity() != null){
                ((StudioActivity)getActivity()).showInterstitialAd();
            }
        });

        // loadAds runs once here with restart set to the current connectivity. The receiver
        // ignores broadcasts during the next 1000 ms so this first load is not repeated at once.
        long loadedTime = System.currentTimeMillis();
        //attach the first time
        loadAds(StudioUtils.isNetworkAvailable(getActivity()));

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(StudioUtils.isNetworkAvailable(context) && (System.currentTimeMillis() - loadedTime >= 1000)){
                    loadAds(StudioUtils.adsAllowed);
                }
            }
        };
        // Stays registered for the life of the view; onDestroyView unregisters it.
        getContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * set up seekbar for seek
     */
    private void setupSeekBar(){
        //set seekbar
        if(controlBar == null){
            // Without a control bar the seek views and seekHandler are never set up, and later
            // seeks do nothing.
            return;
        }

        countText = controlBar.findViewById(R.id.text_count);
        totalText = controlBar.findViewById(R.id.text_total);

        seekBar = controlBar.findViewById(R.id.control_seekbar);
        // Range is 1 to the frame count, so a 12-frame GIF gives values 1 through 12.
        seekBar.setMax(gifDrawable.getNumberOfFrames());
        seekBar.setMin(1);
        //init first frame
        seekBar.setProgress(1);
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Only user drags seek. Each change drops the pending message and posts a new one
                // carrying the value in its what field, so a fast drag seeks only where it rests
                // for 15 ms. seekHandler is assigned below, before any touch can arrive.
                if (seekHandler != null && fromUser) {
                    seekHandler.removeCallbacksAndMessages(null);
                    seekHandler.sendEmptyMessageDelayed(value, 15);
                }
            }

            @Override
            public void onTrackingCancelled(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // Turns the one-based value into a frame index: value 5 seeks to frame 4 and sets
        // currentFrame to 3, so the transform's next draw raises it to 4. The count text is
        // updated even if the drawable is gone.
        seekHandler = new Handler(message -> {
            //set 1 more, it means frame will run from 1
            countText.setText(String.valueOf(message.what));

            //add this line to prevent null drawable
            if (gifDrawable == null || gifDrawable.isRecycled()) {
                return true;
            }

            currentFrame = message.what - 2;
            gifDrawable.seekToFrame(message.what - 1);
            return true;
        });
    }

    private void showDetails(){
        //display detail again
        File imageFile = new File(StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0)));
        String title = imageFile.getName();
        String fileSizeStr = Formatter.formatFileSize(getActivity(), fileSize);
        String resolution = gifDrawable.getIntrinsicWidth() + "x" + gifDrawable.getIntrinsicHeight();
        String noOfFrame = String.valueOf(gifDrawable.getNumberOfFrames());
        String duration = TimeFormatter.formatDuration(gifDrawable.getDuration());
        String path;
        // The external storage root in the parent folder is replaced by a device label: a file in
        // <root>/Pictures is shown as <label>/Pictures.
        path = imageFile.getParent().replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(),
                getResources().getString(R.string.allshare_nearby_my_device));
        String fileName = getResources().getString(R.string.title) + ": " + title;
        String sizeStr = getResources().getString(R.string.file_size_new) + ": " + fileSizeStr;
        String resolutionStr = getResources().getString(R.string.picture_size_title) + ": " + resolution;
        String noOfFrameStr = getResources().getString(R.string.detail_no_of_frame) + ": " + noOfFrame;
        String durationStr = getResources().getString(R.string.duration) + ": " + duration;
        String pathStr = getResources().getString(R.string.path) + ": " + path;
        ((TextView) rootView.findViewById(R.id.title)).setText(fileName);
        ((TextView) rootView.findViewById(R.id.resolution)).setText(resolutionStr);
        ((TextView) rootView.findViewById(R.id.size)).setText(sizeStr);
        ((TextView) rootView.findViewById(R.id.size)).setTextColor(mode == MODE_COMPRESS ?
                Color.RED : getResources().getColor(R.color.bottom_normal_text));
        ((TextView) rootView.findViewById(R.id.path)).setText(pathStr);
        ((TextView) rootView.findViewById(R.id.noOfFrame)).setText(noOfFrameStr);
        ((TextView) rootView.findViewById(R.id.duration)).setText(durationStr);

        //animate
        int[] ids = new int[]{R.id.title, R.id.size, R.id.resolution, R.id.noOfFrame, R.id.duration, R.id.path};
        // Each row fades in with a delay of 150 ms times its index; the loop starts at index 1, so
        // size starts at 150 ms and path at 750 ms.
        for(int i = 1 ;  i <= ids.length - 1; i++){
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_detail);
            fadeIn.setStartOffset(i*150); // delay between animate each item
            rootView.findViewById(ids[i]).startAnimation(fadeIn);
        }
        rootView.findViewById(R.id.path).setSelected(true);
    }

    /**
     * Setup functions for share containers
     */
    private void setupShareButtons(){
        // The panel starts hidden and is shown by the share button. Each target button passes the
        // first URI and one fixed package name to StudioUtils.shareToApp, while "more" opens the
        // generic share path.
        shareContainer = rootView.findViewById(R.id.share_container);
        shareContainer.setVisibility(View.GONE);
        shareContainer.findViewById(R.id.facebook).setOnClickListener(view -> {
            StudioUtils.shareToApp(getActivity() , "com.facebook.katana", selectedUris.get(0), 0);
        });
        shareContainer.findViewById(R.id.skype).setOnClickListener(view -> {
            StudioUtils.shareToApp(getActivity(), "com.skype.raider", selectedUris.get(0), 0);
        });

        shareContainer.findViewById(R.id.messenger).setOnClickListener(view -> {
            StudioUtils.shareToApp(getActivity(), "com.facebook.orca", selectedUris.get(0), 0);
        });

        shareContainer.findViewById(R.id.whatsapp).setOnClickListener(view -> {
            StudioUtils.shareToApp(getActivity(), "com.whatsapp", selectedUris.get(0), 0);
        });

        shareContainer.findViewById(R.id.viber).setOnClickListener(view -> {
            StudioUtils.shareToApp(getActivity(), "com.viber.voip", selectedUris.get(0), 0);
        });

        shareContainer.findViewById(R.id.snapchat).setOnClickListener(view -> {
            StudioUtils.shareToApp(getActivity(), "com.snapchat.android", selectedUris.get(0), 0);
        });

        shareContainer.findViewById(R.id.twitter).setOnClickListener(view -> {
            StudioUtils.shareToApp(getActivity(), "com.twitter.android", selectedUris.get(0), 0);
        });

        shareContainer.findViewById(R.id.tumblr).setOnClickListener(view -> {
            StudioUtils.shareToApp(getActivity(), "com.tumblr", selectedUris.get(0), 0);
        });

        shareContainer.findViewById(R.id.pinterest).setOnClickListener(view -> {
            StudioUtils.shareToApp(getActivity(), "com.pinterest", selectedUris.get(0), 0);
        });

        shareContainer.findViewById(R.id.more).setOnClickListener(view -> {
            shareGif();
        });
    }

    /**
     * Used before long actions so the preview stops; the play button and control bar are shown
     * again.
     */
    private void pausePlayerIfPlaying(){
        //if it is playing, should pause
        if (gifDrawable != null && !gifDrawable.isRecycled() && gifDrawable.isPlaying()) {
            gifDrawable.pause();
            updatePlayIcon(gifDrawable.isRunning());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the registration done in setupNetworkReceiver during onCreateView.
        getContext().unregisterReceiver(networkReceiver);

        if(zoomAttacher != null) {
            zoomAttacher.cleanup();
        }
        zoomAttacher = null;

        //clear player
        if(gifPreview != null) {
            gifPreview.setImageDrawable(null);
        }
        gifPreview = null;

        // The guard skips a recycled drawable; the drawable and preview references are cleared
        // either way.
        if(gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
        }
        gifDrawable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Action on compress button clicked
     */
    private final View.OnClickListener compressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Playback is paused first so the seek bar holds the frame that is on screen.
            pausePlayerIfPlaying();

            String inputPath = StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0));
            // MODE_NONE has no branch, so the click does nothing there; the done button is also
            // hidden in that mode.
            switch (mode){
                case MODE_IMAGES:
                    //save as png
                    SaveFrameTask task = new SaveFrameTask();
                    // Passes the zero-based index of the shown frame to the save task.
                    task.execute(seekBar.getProgress() - 1);
                    break;
                case MODE_COMPRESS:
                case MODE_SETTING:
                    // The compressed copy goes to StudioUtils.savePath under a new timestamp name,
                    // and the screen closes 750 ms after the dialog reports completion.
                    String cmpName = StudioUtils.savePath + "/" + StudioUtils.createTimestamp() + ".gif";
                    dialogController.showCompressDialog(inputPath, cmpName, false,
                            () -> dismissLater(), gifDrawable.getIntrinsicWidth(), gifDrawable.getIntrinsicHeight());
                    break;

                case MODE_VIDEO:
                    //config file path
                    String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                            + Environment.DIRECTORY_MOVIES;

                    //create parent folder
                    File parent = new File(dir);
                    // The Movies folder on external storage is created when missing; the MP4 takes
                    // a timestamp name there.
                    if (parent.isFile() || !parent.exists()) {
                        parent.mkdir();
                    }

                    //output file
                    String outPath = dir + "/" + StudioUtils.createTimestamp() + ".mp4";
                    //show export dialog
                    dialogController.showSpeedDialog(getActivity(), inputPath, outPath, gifDrawable.getNumberOfFrames(),
                            gifDrawable.getDuration(), () -> dismissLater());

                    break;
            }
        }
    };

    /**
     * Save a specific frame to file
     */
    private class SaveFrameTask extends AsyncTask<Integer, Void, String>{
        /**
         * Created and shown in onPreExecute on the UI thread, and dismissed in onPostExecute
         * whatever the result.
         */
        private LoadingDialog progressDialog;
        @Override
        protected String doInBackground(Integer... integers) {
            //SAVE
            if(gifDrawable == null || gifDrawable.isRecycled()){
                // A null path makes onPostExecute close the progress dialog and do nothing else.
                return null;
            }

            // The argument is the zero-based frame index; the bitmap is recycled right after
            // saving the PNG.
            Bitmap img = gifDrawable.seekToFrameAndGet(integers[0]);
            //generate large img path
            String imgPath = StudioUtils.saveBitmapAsPng(img, StudioUtils.createTimestamp());
            //recycle to free memory
            StudioUtils.recycleBitmap(img);

            return imgPath;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            progressDialog.dismiss();
            if( path != null) {
                // Trigger media scanner to run for the file
                StudioUtils.scanMediaFile(getActivity(), path);

                // Show here the intent to open the result
                try {
                    // Opens a new share screen whose only URI is the saved PNG, then closes this
                    // one after 750 ms.
                    Bundle bundle = new Bundle();
                    ArrayList<Uri> selectedUris = new ArrayList<>();
                    //add to import list
                    selectedUris.add(Uri.fromFile(new File(path)));
                    bundle.putParcelableArrayList("selected_list", selectedUris);
                    bundle.putInt("input_type", 4359);

                    //Initialize share image fragment
                    ShareImageFragment shareImageFragment = new ShareImageFragment();
                    shareImageFragment.setArguments(bundle);
                    shareImageFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), null);

                    //before dismiss this dialog
                    dismissLater();
                } catch (Exception e){
                    StudioUtils.logError(e);
                    //try to get subfolder from path
                    File file = new File(path);
                    // If opening the new screen fails, the toast shows the path from the parent
                    // folder name on: for /a/b/Frames/x.png it shows Frames/x.png.
                    path = path.substring(path.indexOf(file.getParentFile().getName()));
                    Toast.makeText(getActivity(), getString(R.string.saved_in_ps, path), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = dialogController.createProgressDialog(true, 1f);
            progressDialog.setMessage(getResources().getString(R.string.processing_msg));
            progressDialog.setBackground(R.drawable.dialog_background);
            progressDialog.show(false);
        }
    }

    public class DeleteFileTask extends AsyncTask<Void, Void, Void> {
        private LoadingDialog progressDialog;
        /**
         * Stays 0 when no dialog controller exists, which makes the elapsed time large so the
         * result is handled at once.
         */
        private long startTime = 0;
        private boolean deleted = false;

        @Override
        protected Void doInBackground(Void... voids) {
            File f = new File(StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0)));
            // Counts as deleted when the delete call succeeds or when the file no longer exists.
            deleted = f.delete() || !f.exists();
            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);
            final Runnable runnableCode = () -> {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // On failure only the progress dialog closes and the screen stays open.
                    if (!deleted)
                        return;
                    Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_LONG).show();
                    dismiss();
                } catch (Exception e){
                    StudioUtils.logError(e);
                }
            };
            //start a handler with at least 550ms time
            long stopTime = System.currentTimeMillis();
            // Keeps the progress dialog up for at least 550 ms: a delete that took 200 ms waits
            // another 350 ms before the result runs.
            if(stopTime - startTime < 550){
                Handler handler = new Handler();
                handler.postDelayed(runnableCode, 550 - (stopTime - startTime));
            } else {
                runnableCode.run();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //show progress dialog
            if (dialogController != null) {
                progressDialog = dialogController.createProgressDialog(true, 1f);
                progressDialog.setMessage(getResources().getString(R.string.processing_msg));
                progressDialog.setBackground(R.drawable.dialog_background);
                progressDialog.show(false);
                startTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity has to be a StudioActivity to supply the dialog controller.
        dialogController = ((StudioActivity)getActivity()).getDialogController();

        rootView = inflater.inflate(R.layout.share_fragment, container, false);
        bottomBar = rootView.findViewById(R.id.share_bottombar);

        gifPreview = rootView.findViewById(R.id.gif_preview);

        //assign to control btn when play
        controlButton = rootView.findViewById(R.id.controlBtn);
        controlButton.setOnClickListener(controlClickListener);
        gifPreview.setOnClickListener(controlClickListener);

        bottomSheet = (BottomSheetLayout) rootView.findViewById(R.id.bottomsheet);
        controlBar = rootView.findViewById(R.id.control_bar);
        // A fresh AdView is made for each view creation; loadAds attaches it to the banner
        // container.
        adView = new AdView(getActivity());
        doneButton = rootView.findViewById(R.id.done_btn);
        titleText = rootView.findViewById(R.id.actionbar_title);
        adsFullView = rootView.findViewById(R.id.ads_full);
        detailContainer = rootView.findViewById(R.id.detail_container);

        //hide done button in none and setting modes
        doneButton.setVisibility((mode == MODE_NONE || mode == MODE_SETTING) ? View.GONE : View.VISIBLE);
        doneButton.setOnClickListener(compressClickListener);
        // The compress entry in the bottom bar appears only in setting mode.
        rootView.findViewById(R.id.bottom_compress).setVisibility(mode == MODE_SETTING ?
                View.VISIBLE : View.GONE);

        //init ui
        updateTitleText();
        setupShareButtons();
        setupNetworkReceiver();
        tintShareIcons();
        setupCloseButton();

        // isBusy blocks the back key until the loading thread's UI callback has run.
        isBusy = true;
        // The GIF is decoded off the UI thread; any failure leaves gifDrawable null, which makes
        // the UI callback dismiss the dialog.
        Thread openPlayerThread = new Thread(() -> {
            try {
                //load gif
                gifDrawable = new GifDrawable(StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0)));
                // get file size
                fileSize = new File(StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0))).length();
            } catch (Exception e) {
                StudioUtils.logError(e);
                gifDrawable = null;
            }

            //run on UI thread
            getActivity().runOnUiThread(() -> {
                if (gifDrawable != null && !gifDrawable.isRecycled()) {
                    //set gif drawable
                    gifPreview.setImageDrawable(gifDrawable);

                    gifPreview.setVisibility(View.VISIBLE);
                    gifDrawable.setTransform(frameRenderer);
                    //start position
                    gifDrawable.seekToFrame(0);
                    gifDrawable.stop();

                    // Any earlier attacher is cleaned up before a new one wraps the preview.
                    if(zoomAttacher != null) {
                        zoomAttacher.cleanup();
                    }
                    zoomAttacher = null;

                    //wrap zoom attacher
                    zoomAttacher = new PhotoViewAttacher(gifPreview);
                    //add listener
                    zoomAttacher.setOnPhotoTapListener(new SheetDismissListener(this));
                    //set bottom bar visible
                    bottomBar.setVisibility(View.VISIBLE);
                    //set up seekbar
                    setupSeekBar();
                    //show the play button
                    updatePlayIcon(false);
                    //display details
                    showDetails();

                    //perform slide animation
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_90);
                    rootView.findViewById(R.id.bottom_card).startAnimation(animation);

                    Animation topAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_90);
                    View view = rootView.findViewById(R.id.top_card);
                    view.startAnimation(topAnimation);
                    animation.setAnimationListener(new StudioRefreshListener(this));
                } else {
                    //dismiss dialog
                    dismiss();
                }
                //unlock action
                isBusy = false;
            });
        });
        // Maximum priority is asked for to shorten the wait before the preview appears.
        openPlayerThread.setPriority(Thread.MAX_PRIORITY);
        openPlayerThread.start();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With cancel disabled, the key listener alone decides what back does.
        setCancelable(false);
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            //block if process is busy
            if (isBusy && KeyEvent.KEYCODE_BACK == keyCode) {
                return true;
            }
            // Prevent dialog close on back press button
            if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                handleBack();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        //Fix dialog fullscreen
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to fill the screen in both directions.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Dismiss dialog
     */
    @Override
    public void dismiss() {
        // After the dialog closes, pauseOnStop resets the drawable, only the first time.
        super.dismiss();
        //stop player
        pauseOnStop();
    }

    @Override
    public void onNetworkAvailable() {
        // Reloads the banner when the base class reports that the network is back.
        super.onNetworkAvailable();
        //load ads again
        loadAds(StudioUtils.adsAllowed);
    }

    public void onBottomBarOnClick(final View v) {
        switch (v.getId()) {
            case R.id.bottom_setas:
                // Hands the first URI to StudioUtils.setAsImage.
                StudioUtils.setAsImage(getActivity(), selectedUris.get(0), true);
                break;
            case R.id.bottom_share:
                // The share button toggles the share panel: it slides in over the details, or
                // slides out through hideShareSheet.
                if(shareContainer.getVisibility() != View.VISIBLE) {
                    Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                    slideIn.setInterpolator(StudioUtils.createInterpolator());
                    shareContainer.setVisibility(View.VISIBLE);
                    detailContainer.setVisibility(View.GONE);
                    shareContainer.startAnimation(slideIn);
                } else {
                    hideShareSheet();
                }
                break;
            case R.id.bottom_delete:
                // Deletion runs only through the listener passed to the confirm dialog;
                // DeleteFileTask then closes this screen once the file is gone.
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    DeleteFileTask deleteTask = new DeleteFileTask();
                    deleteTask.execute();
                };
                String msg = getResources().getString(R.string.delete_selection_one);
                AlertDialog.Builder builder = dialogController.createConfirmDialog(msg, dialogClickListener, null);
                AlertDialog dialog = builder.create();
                StudioUtils.styleDialog(getActivity(), dialog);
                break;
        }
    }
}
