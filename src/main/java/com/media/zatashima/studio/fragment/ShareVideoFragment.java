/*
 * Shows one video from the "selected_list" argument in a full-screen dialog with a play/pause
 * overlay, a seek bar, file details, share actions and a delete action, plus a banner ad area.
 * Setup runs in onCreate (arguments, possible interstitial) and then onCreateView, which wires
 * views, ads and the connectivity receiver and loads the video. Most playback setup waits for the
 * VideoView's prepared callback, which stores the MediaPlayer that setupSeekBar and showDetails
 * later read. A main-looper Handler moves the seek bar while playing. onDestroyView undoes the
 * receiver registration and releases playback.
 */
package com.media.zatashima.studio.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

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
import com.media.zatashima.studio.view.MaxHeightFrameLayout;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;
import com.media.zatashima.studio.view.LoadingDialog;

import pro.gif.videotogif.gifeditor.gifmaker.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Uses inherited state from AdDialogFragment: adView, lastTapTime and nightMode are not declared
 * here and are shared with the superclass.
 */
public class ShareVideoFragment extends AdDialogFragment {

    View rootView;
    private ArrayList<Uri> selectedUris;
    private RelativeLayout controlBar;
    private VideoView videoView;
    /**
     * Only set inside the prepared callback through adjustVideoSize, so anything that reads it
     * must run after the video has been prepared.
     */
    private MediaPlayer mediaPlayer;
    private Handler progressHandler;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private DiscreteSeekBar seekBar;
    /**
     * Whether the video was playing when the user began dragging the seek bar, so playback can
     * resume when the drag ends.
     */
    private boolean wasPlaying = false;
    private DialogHelper dialogHelper;
    private ImageView playButton;
    private FrameLayout playView;
    private View bottomBar = null;
    private BottomSheetLayout bottomSheet;
    private LinearLayout shareContainer;
    private View adsFullView;
    /**
     * Registered in setupConnectivityReceiver during onCreateView and unregistered in
     * onDestroyView; the two calls must stay paired.
     */
    private BroadcastReceiver connectivityReceiver;
    private LinearLayout detailContainer;

    @Override
    public void onStart() {
        // Stretches the dialog window to fill the screen in both directions once the dialog
        // exists.
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Casts the host activity, so this fragment can only be shown from a StudioActivity.
        dialogHelper = ((StudioActivity) getActivity()).getDialogController();
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.share_video_fragment, container, false);

        bottomBar = rootView.findViewById(R.id.share_bottombar);

        videoView = (VideoView) rootView.findViewById(R.id.video_preview);

        playButton = (ImageButton) rootView.findViewById(R.id.controlBtn);
        bottomSheet = (BottomSheetLayout)rootView.findViewById(R.id.bottomsheet);
        controlBar = (RelativeLayout)rootView.findViewById(R.id.control_bar);
        playView = (FrameLayout) rootView.findViewById(R.id.play_view);
        adView = new AdView(getActivity());

        adsFullView = rootView.findViewById(R.id.ads_full);

        detailContainer = (LinearLayout)rootView.findViewById(R.id.detail_container);

        // Order matters: the share buttons and ad views must be looked up before
        // setupConnectivityReceiver, which calls refreshAds and hides adsFullView, and
        // setupControls must run before the video is set so the prepared listener is in place.
        setupShareButtons();
        setupConnectivityReceiver();

        tintBottomButtons();
        bottomBar.setVisibility(View.VISIBLE);

        setupControls();

        // Requires a non-empty selectedUris; only the first Uri is ever played, shared or deleted.
        Uri inputUri = selectedUris.get(0);
        String inputPath = StudioUtils.getPathFromUri(getActivity(), inputUri);

        // The Uri is rebuilt from a file path resolved by StudioUtils rather than passed through
        // directly.
        videoView.setVideoURI(Uri.parse(inputPath));

        // A transparent surface lets the video fade in when the prepared callback animates its
        // alpha to 1.
        videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        videoView.requestFocus();

        Animation inFromBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_90);
        rootView.findViewById(R.id.bottom_card).startAnimation(inFromBottom);

        Animation inFromTop = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_90);
        rootView.findViewById(R.id.top_card).startAnimation(inFromTop);


        return rootView;
    }

    private void tintBottomButtons() {
        // tint share and delete icons
        TextView bottomShareText = rootView.findViewById(R.id.bottom_share_txt);
        TextView bottomDeleteText = rootView.findViewById(R.id.bottom_delete_txt);
        int primaryColor = getResources().getColor(R.color.active_color);

        // Index 1 of getCompoundDrawables is the top drawable, so each button's top icon is
        // swapped for a copy tinted with the active color.
        TintedDrawable tinted = new TintedDrawable(bottomShareText.getCompoundDrawables()[1], primaryColor);
        bottomShareText.setCompoundDrawablesWithIntrinsicBounds(null, tinted, null, null);

        tinted = new TintedDrawable(bottomDeleteText.getCompoundDrawables()[1], primaryColor);
        bottomDeleteText.setCompoundDrawablesWithIntrinsicBounds(null, tinted, null, null);
    }

    private void setupControls() {
        boolean darkTheme = nightMode;

        // setup closed button
        ImageView closeBtn = (ImageView) rootView.findViewById(R.id.btn_close);
        closeBtn.setImageResource(darkTheme ? R.drawable.ic_back : R.drawable.ic_back_black);

        // The close button follows the same path as the hardware back key, so it first closes any
        // open share menu or sheet before dismissing.
        closeBtn.setOnClickListener(v -> handleBackPress());

        // setup bottom button click
        rootView.findViewById(R.id.bottom_share).setOnClickListener(this::onBottomBarOnClick);
        rootView.findViewById(R.id.bottom_delete).setOnClickListener(this::onBottomBarOnClick);

        // Runs once the video is ready: adjustVideoSize must come first because it stores mp in
        // mediaPlayer, which setupSeekBar and showDetails both read.
        videoView.setOnPreparedListener(mp -> {
            adjustVideoSize(mp);
            setupSeekBar();
            showDetails();
            // Seeks to the start and pauses so the first frame shows and the control bar is
            // animated into view by updateControls.
            seekTo(0);
            videoView.pause();
            updateControls();

            videoView.animate().setDuration(getResources().getInteger(R.integer.short_animation_open)).alpha(1f).start();
        });
        // On completion the video returns to position 0 and the controls reappear; it does not
        // loop.
        videoView.setOnCompletionListener(mp -> onPlaybackComplete());

        playView.setOnClickListener(v -> {
            togglePlayback();
        });

        playButton.setOnClickListener(v -> {
            togglePlayback();
        });

        playButton.setOnClickListener(v -> {
            togglePlayback();
        });

        // Drives the seek bar on the main thread: message 1 redraws the time and position, then
        // reschedules itself every 50 ms while the video is playing.
        progressHandler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // getCurrentPosition is in milliseconds; it is divided by 1000 for the short
                    // time label, while the seek bar below uses raw milliseconds to match its max
                    // set from getDuration.
                    currentTimeText.setText(TimeFormatter.formatDurationShort(videoView.getCurrentPosition() / 1000));

                    seekBar.setProgress(videoView.getCurrentPosition());

                    // Any other message code, or a paused video, clears every pending message,
                    // which stops the update loop until togglePlayback sends message 1 again.
                    if(msg.what == 1 && videoView.isPlaying())
                        progressHandler.sendEmptyMessageDelayed(1, 50);
                    else
                        progressHandler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
            }
        };
    }

    private void seekTo(long position) {
        if (videoView != null)
            videoView.seekTo((int) position);
    }

    private void adjustVideoSize(MediaPlayer mp) {
        mediaPlayer = mp;

        ViewGroup.LayoutParams videoParam = videoView.getLayoutParams();

        // Fits the video inside playView while keeping its aspect ratio.
        float videoProportion = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();

        int frameWidth = playView.getMeasuredWidth();
        int frameHeight = playView.getMeasuredHeight();
        float screenProportion = (float) frameWidth / (float) frameHeight;

        // Example: a 1920x1080 video (ratio 1.78) in a 1080x1500 frame (ratio 0.72) is wider, so
        // width becomes 1080 and height 1080 / 1.78 = 607; a taller video instead takes the full
        // frame height.
        if (videoProportion > screenProportion){
            videoParam.width = frameWidth;
            videoParam.height = (int) ((float)frameWidth / videoProportion);
        } else {
            videoParam.width = (int) ((float)frameHeight * videoProportion);
            videoParam.height = frameHeight;
        }

        videoView.setLayoutParams(videoParam);

        // make overlay mask disappear after 150 ms
        videoView.postDelayed(() -> {
            try {
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(300);
                fadeOut.setAnimationListener(new OverlayHideListener(this));

                rootView.findViewById(R.id.video_overlay).startAnimation(fadeOut);
            } catch (Exception e) {
                StudioUtils.logError(e);
            }

        }, 150);
    }

    private void refreshAds(boolean show) {
        try {
            // When ads are off, both the banner container and the full-screen ad button are hidden
            // and nothing is loaded.
            if (!StudioUtils.adsAllowed) {
                rootView.findViewById(R.id.ads_container).setVisibility(View.GONE);
                adsFullView.setVisibility(View.GONE);
            } else {
                if (adView != null) {
                    // avoid reloading too soon after the last load
                    if ((show && System.currentTimeMillis() - lastTapTime <= 1000) || adView.isLoading()) {
                        return;
                    }

                    // The banner is attached to its container on every call that gets past the
                    // early return, even when show is false.
                    AdSize size = ScreenUtils.getBannerSize(getActivity());
                    StudioUtils.attachAdView((MaxHeightFrameLayout) rootView.findViewById(R.id.ads_container), adView,
                            size);

                    // show true requests a new banner; size and unit id are set only on the first
                    // load because they are only set while still null.
                    if (show) {
                        if (adView.getAdSize() == null)
                            adView.setAdSize(size);

                        if (adView.getAdUnitId() == null)
                            adView.setAdUnitId(StudioUtils.getBannerAdUnitId(getActivity(), 4));

                        AdRequest adRequest = new AdRequest.Builder()
                                .build();
                        adView.loadAd(adRequest);

                        // The listener is set after loadAd; it shows the banner on success and
                        // hides it on failure.
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                if (ShareVideoFragment.this.adView != null) {
                                    ShareVideoFragment.this.adView.setVisibility(View.VISIBLE); 
                                    // lastTapTime records the last successful load, which feeds
                                    // the one-second guard above: a show request within 1000 ms of
                                    // it returns early.
                                    lastTapTime = System.currentTimeMillis();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError errorCode) {
                                super.onAdFailedToLoad(errorCode);
                                if (ShareVideoFragment.this.adView != null) {
                                    ShareVideoFragment.this.adView.setVisibility(View.GONE);
                                }
                            }
                        });

                        // Shows a placeholder for the banner through StudioUtils while the request
                        // is in flight.
                        StudioUtils.showAdPlaceholder(getActivity(), this, adView);
                    } else {
                        adView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    private void animateControlBar(boolean show) {
        Animation sizeAnim = null;
        if (show) {
            // Scales the control bar vertically from 0 to full height, anchored at its bottom
            // edge, and hides the divider while the bar is visible.
            sizeAnim = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f);

            sizeAnim.setDuration(this.getResources().getInteger(R.integer.short_animation_open));
            controlBar.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            // The bar stays visible during the shrink and is only set to GONE, with the divider
            // shown again, when the animation ends.
            controlBar.setVisibility(View.VISIBLE);
            sizeAnim = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            sizeAnim.setDuration(this.getResources().getInteger(R.integer.short_animation_open));

            sizeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (controlBar != null)
                        controlBar.setVisibility(View.GONE);
                    getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        controlBar.startAnimation(sizeAnim);
    }

    private void handleBackPress() {
        // Back handling runs in priority order: close the share menu, else close the bottom sheet,
        // else dismiss the whole dialog.
        if (shareContainer.getVisibility() == View.VISIBLE) {
            hideShareMenu();
        }
        else if (bottomSheet.isSheetShowing()) {
            bottomSheet.dismissSheet();
        } else {
            // After dismissal, the rate dialog may be offered only when ads are allowed.
            dismiss();
            if (StudioUtils.adsAllowed) {
                RateUsManager.maybeShowRateDialog(getContext(), false);
            }
        }
    }

    private void hideShareMenu() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The details view is restored and refilled only after the slide-down animation
                // finishes.
                shareContainer.setVisibility(View.GONE);
                detailContainer.setVisibility(View.VISIBLE);
                showDetails();
            }

        });
        shareContainer.startAnimation(animation);
    }

    private void shareVideo() {
        // From API 23 the system chooser is used; older versions show an in-app picker inside the
        // bottom sheet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Parcelable parcelable;
            if (selectedUris.get(0).toString().startsWith("file://")) {
                String selectedImagePath = selectedUris.get(0).getPath();
                File file = new File(selectedImagePath);
                parcelable = StudioUtils.getVideoUri(getActivity(), file);
            }
            else
                parcelable = selectedUris.get(0);

            share.putExtra(Intent.EXTRA_STREAM, parcelable);
            share.setType("video/*");

            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_new)));
        } else {
            // Create new intent picker
            Intent intent = new Intent(Intent.ACTION_SEND);

            Parcelable parcelable;
            if (selectedUris.get(0).toString().startsWith("file://")) {
                String selectedImagePath = selectedUris.get(0).getPath();
                File file = new File(selectedImagePath);
                parcelable = StudioUtils.getVideoUri(getActivity(), file);
            }
            else
                parcelable = selectedUris.get(0);

            intent.putExtra(Intent.EXTRA_STREAM, parcelable);
            intent.setType("video/*");

            // Picking a target closes the sheet and launches the chosen app with the same
            // ACTION_SEND intent.
            IntentPickerSheetView pickerSheet = new IntentPickerSheetView(getActivity(), intent, getResources().getString(R.string.share_new),
                    target -> {
                        bottomSheet.dismissSheet();
                        startActivity(target.getConcreteIntent(intent));
                    });
            // Targets in the picker are sorted alphabetically by their label.
            pickerSheet.setSortMethod((lhs, rhs) -> lhs.label.compareTo(rhs.label));
            bottomSheet.showWithSheetView(pickerSheet);
        }
    }

    private void setupConnectivityReceiver() {
        boolean adsAllowed = StudioUtils.adsAllowed;
        // The full-screen ad button starts hidden; clicking it asks the activity to show an
        // interstitial.
        adsFullView.setVisibility(View.GONE);

        adsFullView.setOnClickListener(v -> ((StudioActivity)getActivity()).showInterstitialAd());

        final long startTime = System.currentTimeMillis();
        // Loads the banner immediately only if the network is up right now; otherwise refreshAds
        // just attaches the hidden banner.
        boolean firstConnected = StudioUtils.isNetworkAvailable(getActivity());
        // make sure we do one refresh when app loads as we don't know whether there is connected network or not
        refreshAds(firstConnected);

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only reacts when a connection is available; loss of network leaves the current
                // ad state alone.
                if (StudioUtils.isNetworkAvailable(context)) {
                    // don't refresh if start activity too short
                    if (System.currentTimeMillis() - startTime < 1000)
                        return;

                    refreshAds(StudioUtils.adsAllowed);
                }
            }
        };
        // Listens for the platform connectivity broadcast so ads can reload once a network
        // appears.
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private void setupSeekBar() {
        if (controlBar != null) {
            currentTimeText = (TextView) controlBar.findViewById(R.id.text_count);

            totalTimeText = (TextView) controlBar.findViewById(R.id.text_total);
            // Needs mediaPlayer, so this must only run from the prepared callback.
            totalTimeText.setText(TimeFormatter.formatDuration(mediaPlayer.getDuration()));

            seekBar = (DiscreteSeekBar) controlBar.findViewById(R.id.control_seekbar);
            // Seek bar range is 0 to the duration in milliseconds, the same unit used by seekTo
            // and getCurrentPosition.
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar.setMin(0);
            seekBar.setProgress(0);

            seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

                @Override
                public void onTrackingCancelled(DiscreteSeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                    // Restarts playback after a drag only if it was playing when the drag began.
                    if (wasPlaying)
                        videoView.start();
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                    // Only user drags seek the video; programmatic setProgress calls from the
                    // progress handler are ignored here.
                    if (fromUser) {
                        currentTimeText.setText(TimeFormatter.formatDuration(value));
                        seekTo(value);
                    }
                }

                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                    // Pausing during the drag keeps the progress handler from moving the thumb
                    // under the user's finger.
                    wasPlaying = videoView.isPlaying();
                    videoView.pause();
                }
            });
        }
    }

    private void showDetails() {
        // Details come from two sources: name, size and folder from the file on disk, resolution
        // and duration from the prepared MediaPlayer.
        String videoPath = StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0));
        File videoFile = new File(videoPath);
        String videoTitle = videoFile.getName();
        String fileSize = Formatter.formatFileSize(getActivity(), videoFile.length());
        String videoDimen = mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight();
        String duration = TimeFormatter.formatDuration(mediaPlayer.getDuration());

        String directory = videoFile.getParent();
        // The external storage root at the start of the folder path is replaced by a readable
        // device label string.
        String directoryName = directory.replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(),
                getResources().getString(R.string.allshare_nearby_my_device));

        String title = getResources().getString(R.string.title) + ": " + videoTitle;
        String size = getResources().getString(R.string.file_size_new) + ": " + fileSize;
        String resoltuion = getResources().getString(R.string.detail_resoluton) + ": " + videoDimen;
        String timeDuration = getResources().getString(R.string.duration) + ": " + duration;
        String path =  getResources().getString(R.string.path) + ": " + directoryName;

        ((TextView)rootView.findViewById(R.id.title)).setText(title);
        ((TextView)rootView.findViewById(R.id.resolution)).setText(resoltuion);
        ((TextView)rootView.findViewById(R.id.size)).setText(size);
        ((TextView)rootView.findViewById(R.id.path)).setText(path);
        ((TextView)rootView.findViewById(R.id.duration)).setText(timeDuration);

        int[] fieldIds = new int[]{R.id.title, R.id.size, R.id.resolution, R.id.duration, R.id.path};
        // The loop starts at index 1 of fieldIds; each field's fade-in is delayed by i times 150
        // ms, so resolution at index 2 starts at 300 ms and path at index 4 at 600 ms.
        for (int i = 1; i <= fieldIds.length - 1; ++i) {
            Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_detail);
            fadeIn.setStartOffset(i * 150);
            int fieldId = fieldIds[i];
            rootView.findViewById(fieldId).startAnimation(fadeIn);
        }

        rootView.findViewById(R.id.path).setSelected(true);
    }

    private void setupShareButtons() {
        shareContainer = (LinearLayout) rootView.findViewById(R.id.share_container);
        // The share grid starts hidden and is toggled by the bottom share button.
        shareContainer.setVisibility(View.GONE);

        // Each button sends the first Uri to one fixed app package through StudioUtils.shareToApp;
        // the last argument is 1 for most targets and 0 for the final two.
        shareContainer.findViewById(R.id.facebook).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.facebook.katana", selectedUris.get(0), 1));
        shareContainer.findViewById(R.id.skype).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.skype.raider", selectedUris.get(0), 1));
        shareContainer.findViewById(R.id.messenger).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.facebook.orca", selectedUris.get(0), 1));
        shareContainer.findViewById(R.id.whatsapp).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.whatsapp", selectedUris.get(0), 1));

        shareContainer.findViewById(R.id.viber).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.viber.voip", selectedUris.get(0), 1));
        shareContainer.findViewById(R.id.snapchat).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.snapchat.android", selectedUris.get(0), 1));

        shareContainer.findViewById(R.id.twitter).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.twitter.android", selectedUris.get(0), 1));
        shareContainer.findViewById(R.id.tumblr).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.tumblr", selectedUris.get(0), 0));
        shareContainer.findViewById(R.id.pinterest).setOnClickListener(v -> StudioUtils.shareToApp(getActivity(), "com.pinterest", selectedUris.get(0), 0));
        // The more button falls back to the generic chooser or picker in shareVideo.
        shareContainer.findViewById(R.id.more).setOnClickListener(v -> shareVideo());
    }

    private void togglePlayback() {
        if (videoView == null)
            return;

        // No-op once onDestroyView has nulled videoView.
        if (videoView.isPlaying()) {
            videoView.pause();
            progressHandler.removeMessages(1);
        } else {
            videoView.start();
            // Starting playback kicks off the 50 ms progress loop; pausing removes its pending
            // message.
            progressHandler.sendEmptyMessage(1);
        }

        updateControls();
    }

    private void onPlaybackComplete() {
        // Rewinds without starting playback, so updateControls shows the play button and control
        // bar again.
        seekTo(0);
        updateControls();
    }

    private void updateControls() {
        playButton.setVisibility(videoView.isPlaying() ? View.GONE : View.VISIBLE);
        // The control bar is shown while paused and shrunk away while playing.
        animateControlBar(!videoView.isPlaying());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Stops the progress loop first so no message touches views after they are gone.
            progressHandler.removeCallbacksAndMessages(null);
            getActivity().unregisterReceiver(connectivityReceiver);

            videoView.suspend();
            // Nulling videoView makes seekTo and togglePlayback return early if called afterwards;
            // any failure in this cleanup is swallowed.
            videoView = null;
            mediaPlayer.release();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With the dialog not cancelable, the key listener below is the only thing that reacts to
        // the back key.
        setCancelable(false);
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // Handles back only on key release and consumes it; other keys and the key press pass
            // through.
            if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                handleBackPress();
                return true;
            } else {
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StudioApplication app = (StudioApplication) getActivity().getApplicationContext();
        setStyle(0, R.style.FullScreenDialogStyle);

        Bundle args = getArguments();
        // With no arguments selectedUris stays null, so callers must always supply the
        // "selected_list" list.
        if (args != null)
            selectedUris = args.getParcelableArrayList("selected_list");

        // show an interstitial with a 70% chance
        try {
            // Shows an interstitial when a 70 percent roll succeeds and StudioUtils also allows an
            // ad; errors are logged and never block opening.
            if (StudioUtils.rollPercentage(70) && StudioUtils.shouldShowAd(getActivity())) {
                ((StudioActivity)getActivity()).showInterstitialAd();
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();

        // Reloads the banner when the superclass reports a network, using the current ads setting
        // as the show flag.
        refreshAds(StudioUtils.adsAllowed);
    }

    /**
     * Deletes the first selected video off the main thread behind a loading dialog, then closes
     * this fragment on success.
     */
    public class DeleteVideoTask extends AsyncTask<Void, Void, Void> {
        private long startTime = 0;
        private LoadingDialog loadingDialog;
        private boolean deleted = false;

        @Override
        protected Void doInBackground(Void... voids) {
            File file = new File(StudioUtils.getPathFromUri(getActivity(), selectedUris.get(0)));

            // Counts as deleted if delete succeeds or the file was already missing.
            deleted = file.delete() || !file.exists();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Runnable completeTask = () -> {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // On failure the loading dialog closes but the fragment stays open with no
                // message.
                if (!deleted)
                    return;
                Toast.makeText(getActivity(), R.string.done, Toast.LENGTH_LONG).show();

                ShareVideoFragment.this.dismiss();
            };

            long now = System.currentTimeMillis();
            // Keeps the loading dialog up for at least 550 ms: if deletion took 200 ms, completion
            // is posted 350 ms later, otherwise it runs at once.
            if (now - startTime < 550L) {
                new Handler().postDelayed(completeTask, 550L - (now - startTime));
            } else {
                completeTask.run();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (dialogHelper != null) {
                // startTime is only set when a dialog is shown; without dialogHelper it stays 0,
                // so completion runs immediately.
                loadingDialog = dialogHelper.createProgressDialog(true, 1.0F);
                loadingDialog.setMessage(getResources().getString(R.string.processing_msg));
                loadingDialog.setBackground(R.drawable.dialog_background);
                loadingDialog.show(false);

                startTime = System.currentTimeMillis();
            }
        }
    }

    public void onBottomBarOnClick(View view) {
        switch (view.getId()) {
            case R.id.bottom_share:
                // Opening the share grid hides the details panel and slides the grid up; pressing
                // again slides it back down.
                if (shareContainer.getVisibility() != View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                    animation.setInterpolator(StudioUtils.createInterpolator());

                    shareContainer.setVisibility(View.VISIBLE);
                    detailContainer.setVisibility(View.GONE);
                    shareContainer.startAnimation(animation);
                } else
                    hideShareMenu();
                break;

            case R.id.bottom_delete:
                // setup delete button click
                String msg = getResources().getString(R.string.delete_selection_one);
                // Deletion starts only after the user confirms in the dialog; the cancel action is
                // null.
                DialogInterface.OnClickListener deleteAction = (dialog, which) -> {
                    new DeleteVideoTask().execute();
                };
                // The built dialog is passed to StudioUtils.styleDialog and is not shown directly
                // in this method.
                AlertDialog dialog =  dialogHelper.createConfirmDialog(msg, deleteAction, null).create();
                StudioUtils.styleDialog(getActivity(), dialog);
                break;
        }
    }
}
