/*
 * Runs the app's main screen: it swaps one of four fragment kinds into a shared container,
 * reshapes the toolbar for whichever one is showing, and forwards toolbar clicks, back presses,
 * menu choices and activity results to the current fragment. The working setup waits for the
 * external storage write permission; onPermissionGranted then loads settings, starts background
 * setup of the encoders and the reminder alarm, runs a license check on another thread, and routes
 * a shared or opened file to the editor, home or video trimmer. Screen recording starts and binds
 * RecorderService and listens for start and stop broadcasts, while the serviceBound,
 * recordingActive and recreating flags decide whether onDestroy ends the whole process.
 * Interstitial and rewarded ads are cached in fields that loadBannerAd refills whenever they are
 * empty.
 */
package com.media.zatashima.studio;

import android.animation.Animator;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.encoder.Compression;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.fragment.EditorFragment;
import com.media.zatashima.studio.fragment.HomeFragment;
import com.media.zatashima.studio.fragment.MainFragment;
import com.media.zatashima.studio.fragment.MenuFragment;
import com.media.zatashima.studio.fragment.QuickEditFragment;
import com.media.zatashima.studio.model.BitmapHolder;
import com.media.zatashima.studio.model.RateUsManager;
import com.media.zatashima.studio.screenrecord.RecorderService;
import com.media.zatashima.studio.screenrecord.ScreenRecorderActivity;
import com.media.zatashima.studio.task.BackgroundTask;
import com.media.zatashima.studio.utils.ScreenUtils;
import com.media.zatashima.studio.utils.WorkDirManager;
import com.media.zatashima.studio.utils.Control;
import com.media.zatashima.studio.utils.GifCompressor;
import com.media.zatashima.studio.utils.GifEncoderFour;
import com.media.zatashima.studio.utils.GifEncoderOne;
import com.media.zatashima.studio.utils.GifEncoderThree;
import com.media.zatashima.studio.utils.GifEncoderTwo;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class StudioActivity extends BaseActivity {

    /**
     * Action strings shared by the broadcast sent from onServiceConnected and the filter
     * registered in startRecorderService; PlaybackStatus compares each incoming action against
     * them.
     */
    private static final String ACTION_STOP = "stop";
    private static final String ACTION_START = "start";

    /**
     * Set in onCreate and cleared only on onDestroy's branch that ends the process, so after a
     * recreate it points at the newest activity; onNewIntent reaches the current fragment through
     * it.
     */
    private static StudioActivity instance;

    /**
     * Null until onCreateOptionsMenu runs; until then every setMenuItemVisible call is skipped and
     * the items keep their inflated visibility.
     */
    private Menu optionsMenu;
    private DialogHelper dialogController;
    private LinearLayout saveCancelLayout;
    private FrameLayout homeActionbar;
    private MaxHeightFrameLayout adsRoot;
    private Toolbar toolbar;
    private TextView countText;
    private TextView cancelButton;
    private TextView applyButton;
    private TextView titleText;
    /**
     * Non-null from startRecorderService until stopRecorder stops the service and clears it.
     */
    private Intent serviceIntent;
    /**
     * Registered in startRecorderService and unregistered by stopRecorder or onDestroy; it is
     * nulled after unregistering so the other path does not unregister it a second time.
     */
    private PlaybackStatus playbackReceiver;
    /**
     * Registered in onPermissionGranted and unregistered in onDestroy on both of its paths.
     */
    private BroadcastReceiver connectivityReceiver;
    private FrameLayout fragmentContainer;
    private InterstitialAd interstitialAd;
    private View permissionLayout;
    private View mainRoot;
    /**
     * Created only below API 29; onDestroy checks it for null before releasing it.
     */
    private LicenseChecker licenseChecker;
    private BackgroundTask backgroundTask;
    /**
     * Replaced on every showFragment call; onActionBarClick, onBackPressed, onActivityResult and
     * the other forwarding methods dereference it, so a fragment must have been shown first.
     */
    private MenuFragment currentFragment = null;
    /**
     * Type that was current before the latest showFragment call; both type fields start at 0, the
     * home type.
     */
    private int previousFragmentType = 0;
    private int currentFragmentType = 0;
    /**
     * Private copy made by showPreview and recycled by hidePreview, so the caller's bitmap is
     * never held here.
     */
    private Bitmap previewBitmap = null;
    private ImageView previewView = null;
    /**
     * True only while hidePreview's fade runs; onBackPressed ignores back presses during that
     * time.
     */
    private boolean animating = false;
    private FrameLayout spinnerContainer = null;
    private MaterialSpinner spinner = null;
    /**
     * True from onServiceConnected until stopRecorder, onDestroy or onServiceDisconnected;
     * unbindService is only called while it is set.
     */
    private boolean serviceBound = false;
    /**
     * While true, onDestroy skips the process teardown so recording is not cut off when the
     * activity goes away.
     */
    private boolean recordingActive = false;
    /**
     * Set by recreate and read by onDestroy, so a configuration-style recreate does not end the
     * process.
     */
    private boolean recreating = false;

    //ads
    private RewardedAd videoAd = null;

    /**
     * When notifications are enabled it broadcasts ACTION_START, which PlaybackStatus turns into
     * launching ScreenRecorderActivity; otherwise it asks the service to show its own window. In
     * both cases the task then moves to the background and recording is marked active. onDestroy's
     * teardown branch sets this field to null.
     */
    private ServiceConnection recorderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            RecorderService recorderService = ((RecorderService.LocalBinder) service).getService();
            // hasOverlayPermission demands the overlay right in exactly this notifications-off
            // case, since the service's window is shown instead of the broadcast.
            if (NotificationManagerCompat.from(StudioActivity.this).areNotificationsEnabled()) {
                Intent intent = new Intent();
                intent.setAction(ACTION_START);
                StudioActivity.this.sendBroadcast(intent);
            } else {
                recorderService.showWindow();
            }
            StudioActivity.this.serviceBound = true;
            // Passing true moves the whole task back even when this activity is not the task's
            // root.
            StudioActivity.this.moveTaskToBack(true);
            StudioActivity.this.recordingActive = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost, not after unbindService, so stopRecorder
            // and onDestroy clear these flags themselves.
            StudioActivity.this.serviceBound = false;
            StudioActivity.this.recordingActive = false;
        }
    };

    private void checkLicense() {
        if (Build.VERSION.SDK_INT >= 29) {
            // Posted to the UI thread because this method runs on a worker thread.
            runOnUiThread(() -> StudioUtils.showVersionWarning(this, true));
            return;
        }
        StudioUtils.logMessage("TAG12", "CheckLicense");
        String deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
        LicenseResultListener licenseCheckerCallback = new LicenseResultListener();
        licenseChecker = new LicenseChecker(this,
                new ServerManagedPolicy(this,
                new AESObfuscator(StudioUtils.hashSeed, getPackageName(), deviceId)),
                getString(R.string.base_64));
        // checkAccess returns at once; the verdict arrives later through one of
        // LicenseResultListener's callbacks.
        licenseChecker.checkAccess(licenseCheckerCallback);
    }

    /**
     * Returns the most recently created activity, or null after the process-ending teardown in
     * onDestroy.
     */
    public static StudioActivity getInstance() {
        return instance;
    }

    /**
     * Entered from onCreate, from onActivityResult or from onRequestPermissionsResult once storage
     * permission is held. It fades out the permission overlay, starts listening for connectivity,
     * wires the toolbar buttons, shows the action bar, prepares settings and helpers, then picks
     * the first fragment from the launch intent.
     */
    private void onPermissionGranted() {
        // The overlay is only set to GONE when the fade finishes; before that it stays in the
        // layout at falling opacity.
        permissionLayout.animate().alpha(0.0F)
                .setDuration(getResources().getInteger(R.integer.short_animation_close))
                .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                StudioActivity.this.permissionLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationStart(Animator animator) {}
        }).start();
        // On each connectivity change with a network present, the banner is reloaded with load set
        // to whether ads are allowed.
        registerReceiver(connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (StudioUtils.isNetworkAvailable(context)) {
                    StudioActivity.this.loadBannerAd(StudioUtils.adsAllowed);
                }
            }
        }, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Cancel and apply are only wired here, so before permission is granted they do nothing.
        cancelButton.setOnClickListener(this::onActionBarClick);
        applyButton.setOnClickListener(this::onActionBarClick);
        // Undoes the hide done in onCreate.
        getSupportActionBar().show();
        Intent launchIntent = getIntent();
        // Reset, load and init run in this order before initializeData, whose worker thread reads
        // StudioUtils.adsAllowed.
        StudioUtils.reset();
        StudioUtils.loadSettings(this);
        StudioUtils.init(this);
        initializeData();
        // prepareInBackground runs before checkLicense on the same thread, at the highest thread
        // priority.
        Thread thread = new Thread(() -> {
            prepareInBackground();
            checkLicense();
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        // Share and open actions are routed by the file's input type; a MAIN intent may carry a
        // finished recording under video_record; any other intent, including a null one, lands on
        // home.
        if (launchIntent != null && launchIntent.getAction() != null
                && (launchIntent.getAction().equals("android.intent.action.SEND")
                || launchIntent.getAction().equals("android.intent.action.EDIT")
                || launchIntent.getAction().equals("android.intent.action.VIEW")
                || launchIntent.getAction().equals("android.intent.action.SEND_MULTIPLE"))) {
            try {
                Bundle bundle = new Bundle();
                ArrayList<Uri> list = new ArrayList<>();
                Uri streamUri;
                // SEND carries one URI in the stream extra.
                if (launchIntent.getAction().equals("android.intent.action.SEND")) {
                    streamUri = (Uri) launchIntent.getParcelableExtra("android.intent.extra.STREAM");
                } else if (launchIntent.getAction().equals("android.intent.action.SEND_MULTIPLE")) {
                    // Example: three shared URIs, one of which resolves to no path, leave two file
                    // URIs, so the editor opens with the list and input type 4359. With one or
                    // zero usable URIs the code continues below with streamUri set to null, not
                    // with the single list entry.
                    ArrayList<Uri> streamUris = launchIntent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                    if (streamUris != null && streamUris.size() > 1) {
                        for (Uri uri : streamUris) {
                            String path = StudioUtils.getPathFromUri(this, uri);
                            if (path != null) {
                                list.add(Uri.fromFile(new File(path)));
                            }
                        }
                        if (list.size() > 1) {
                            bundle.putParcelableArrayList("selected_list", list);
                            bundle.putInt("input_type", 4359);
                            showFragment(2, bundle);
                            return;
                        }
                    }
                    streamUri = null;
                } else {
                    // EDIT and VIEW carry the file in the intent's data URI.
                    streamUri = launchIntent.getData();
                }
                String path = StudioUtils.getPathFromUri(this, streamUri);
                int inputType = StudioUtils.getInputType(path);
                Toast toast;
                // A file is opened only when its path resolves, the file exists and its input type
                // is not -1. Type 4360 opens home and then the video trimmer on the path; 4361
                // passes the bundle to home; any other type opens the editor as 4358 when
                // canOpenAsVideo accepts the path, otherwise home shows motion_photo_msg.
                if (path != null && new File(path).exists() && inputType != -1) {
                    list.add(Uri.fromFile(new File(path)));
                    bundle.putParcelableArrayList("selected_list", list);
                    bundle.putInt("input_type", inputType);
                    if (inputType == 4360) {
                        showHome(null);
                        // getCurrentFragment already returns the HomeFragment created by showHome,
                        // although that fragment's transaction is committed asynchronously.
                        StudioUtils.openVideoTrimmer(this, getCurrentFragment(), path, true);
                        return;
                    }
                    if (inputType == 4361) {
                        showHome(bundle);
                        return;
                    }
                    if (StudioUtils.canOpenAsVideo(path)) {
                        bundle.putInt("input_type", 4358);
                        showFragment(2, bundle);
                        return;
                    }
                    showHome(null);
                    toast = Toast.makeText(this, R.string.motion_photo_msg, Toast.LENGTH_LONG);
                } else {
                    showHome(null);
                    toast = Toast.makeText(this, R.string.error_pay, Toast.LENGTH_LONG);
                }
                toast.show();
            } catch (Exception e) {
                StudioUtils.logError(e);
                showHome(null);
                Toast.makeText(this, R.string.error_pay, Toast.LENGTH_LONG).show();
            }
        } else if (launchIntent != null && "android.intent.action.MAIN".equals(launchIntent.getAction())) {
            showHome(null);
            String videoPath = launchIntent.getStringExtra("video_record");
            // stopRecorder checks each of its fields, so with no recording started it only clears
            // recordingActive.
            stopRecorder();
            if (videoPath != null && new File(videoPath).exists()) {
                StudioUtils.openVideoTrimmer(this, getCurrentFragment(), videoPath, false);
                // Overwrites the recording path in the launch intent, which getIntent returns
                // again on any later call of this method.
                launchIntent.putExtra("video_record", "");
            }
        } else {
            showHome(null);
        }
    }

    /**
     * Runs on a new thread. It schedules or cancels the repeating reminder alarm, stores the media
     * counts once, initializes the compression, bitmap, encoder and control helpers with this
     * context, and starts loading the FFmpeg binary.
     */
    private void initializeData() {
        new Thread(() -> {
            PendingIntent pendingIntent = StudioUtils.getReminderIntent(this);
            AlarmManager alarmManager = (AlarmManager) getSystemService("alarm");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The reminder needs both the notification setting, which defaults to on, and ads
            // being allowed; otherwise the alarm is cancelled through the same PendingIntent.
            if (preferences.getBoolean("setting_notification", true) && StudioUtils.adsAllowed) {
                int imageCount = preferences.getInt("no_of_image_key", -1);
                int videoCount = preferences.getInt("no_of_video_key", -1);
                // -1 is the default for a missing key, so the current image and video counts are
                // stored only when either value is absent; later runs keep the stored values.
                if (imageCount < 0 || videoCount < 0) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("no_of_image_key", StudioUtils.countImages(this));
                    editor.putInt("no_of_video_key", StudioUtils.countVideos(this));
                    editor.apply();
                }
                Calendar now = Calendar.getInstance();
                Calendar reminder = Calendar.getInstance();
                // today at 21:00 with the current minute and second
                reminder.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 21,
                        now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                // Example: at 22:15:30 the reminder is today 21:15:30, which has already passed,
                // so the first trigger is tomorrow at 21:15:30; at 08:05:10 it is today at
                // 21:05:10.
                long timeInMillis = reminder.getTimeInMillis();
                // One day is 86400000 ms and the interval of three days is 259200000 ms; as an
                // inexact alarm the system may shift each delivery.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        now.after(reminder) ? timeInMillis + TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS)
                        : timeInMillis, TimeUnit.MILLISECONDS.convert(3L, TimeUnit.DAYS), pendingIntent);
            } else {
                alarmManager.cancel(pendingIntent);
            }
            Compression.init(this);
            BitmapHolder.init(this);
            Encoder.init(this);
            GifCompressor.init(this);
            GifEncoderOne.initialize(this);
            GifEncoderTwo.initialize(this);
            GifEncoderThree.initialize(this);
            GifEncoderFour.initialize(this);
            Control.init(this);
            try {
                // loadBinary reports through FFmpegLoadHandler asynchronously;
                // FFmpegNotSupportedException, which the library throws on devices it cannot
                // serve, is swallowed here.
                FFmpeg.getInstance(getApplicationContext()).loadBinary(new FFmpegLoadHandler(this));
            } catch (FFmpegNotSupportedException e) {}
        }).start();
    }

    private void prepareInBackground() {}

    /**
     * Fills the toolbar spinner with four upper-cased labels. A selection is forwarded as a screen
     * index to MainFragment.setScreen only while a MainFragment is current, and is ignored
     * otherwise.
     */
    private void setupSpinner() {
        String gif = getString(R.string.spinner_gif).toUpperCase();
        String giphy = getString(R.string.spinner_giphy1).toUpperCase();
        String tenor = getString(R.string.spinner_tenor).toUpperCase();
        String other = getString(R.string.spinner_other).toUpperCase();
        spinner.setItems(new String[]{gif, giphy, tenor, other});
        spinner.setOnItemSelectedListener(
                (MaterialSpinner.OnItemSelectedListener<String>) (view, position, id, item) -> {
                    if (currentFragment instanceof MainFragment) ((MainFragment) currentFragment).setScreen(position, false);
                });
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel size read from the dimension.
        spinner.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.actionbar_text_size));
        // The Roboto Medium typeface is applied only on API 21 and up and when the language
        // setting, which defaults to en, is not Korean.
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("setting_language", "en")
                .equalsIgnoreCase("ko") && Build.VERSION.SDK_INT >= 21) {
            spinner.setTypeface(ResourcesCompat.getFont(this, R.font.roboto_medium));
        }
    }

    /**
     * Requests an interstitial only when ads are allowed and none is cached. The immersive flag is
     * read once, when the request is made, and applied to the ad once it loads; a failed load or
     * any exception leaves the cache empty.
     */
    private void loadInterstitialAd() {
        try {
            if (StudioUtils.adsAllowed && interstitialAd == null) {
                boolean immersive = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("hide_navigation_v2", false);
                InterstitialAd.load(this, getString(R.string.ads_full),
                        new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        StudioActivity.this.interstitialAd = ad;
                        StudioActivity.this.interstitialAd.setImmersiveMode(immersive);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        super.onAdFailedToLoad(error);
                        StudioActivity.this.interstitialAd = null;
                    }
                });
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
            interstitialAd = null;
        }
    }

    /**
     * Same pattern as loadInterstitialAd for the rewarded ad: it is requested only when allowed
     * and absent, the immersive flag is applied on load, and a failure empties the cache.
     */
    private void loadRewardedAd() {
        try {
            if (StudioUtils.adsAllowed) {
                boolean immersive = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("hide_navigation_v2", false);
                if (videoAd == null) {
                    RewardedAd.load(this, getString(R.string.ads_video),
                            new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd ad) {
                            super.onAdLoaded(ad);
                            StudioActivity.this.videoAd = ad;
                            StudioActivity.this.videoAd.setImmersiveMode(immersive);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            super.onAdFailedToLoad(error);
                            StudioActivity.this.videoAd = null;
                        }
                    });
                }
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
            videoAd = null;
        }
    }

    /**
     * Type 0 is HomeFragment; a null bundle leaves the fragment without arguments.
     */
    private void showHome(Bundle bundle) {
        showFragment(0, bundle);
    }

    /**
     * Tears recording down in order: stop listening for broadcasts, unbind, then stop the service.
     * A service that is both started and bound only ends once it is unbound and stopped, so both
     * calls are needed; each step checks its own field, so repeated calls are harmless.
     */
    private void stopRecorder() {
        PlaybackStatus receiver = playbackReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
            playbackReceiver = null;
        }
        ServiceConnection connection = this.recorderConnection;
        if (connection != null && serviceBound) {
            unbindService(connection);
            serviceBound = false;
        }
        Intent intent = serviceIntent;
        if (intent != null) {
            stopService(intent);
            serviceIntent = null;
        }
        recordingActive = false;
    }

    /**
     * First refills the interstitial and rewarded caches, then handles the banner. With load true
     * it sets size and unit if missing, requests an ad and shows the view on success while
     * recording lastAdTime; with load false the view is attached but hidden. When ads are not
     * allowed the whole ad container is hidden.
     */
    private void loadBannerAd(boolean load) {
        try {
            loadInterstitialAd();
            loadRewardedAd();
            if (StudioUtils.adsAllowed) {
                // skip a reload within a second of the last loaded banner, or while one is loading
                if (load && System.currentTimeMillis() - this.lastAdTime <= 1000L || adView.isLoading()) {
                    return;
                }
                if (adView != null) {
                    // The size is recomputed from the screen on every call and the view is
                    // attached into adsRoot before any request.
                    AdSize adSize = ScreenUtils.getBannerSize(this);
                    StudioUtils.attachAdView(adsRoot, adView, adSize);
                    if (load) {
                        // An AdView accepts its size and unit ID only once, so they are set only
                        // while still unset.
                        if (adView.getAdSize() == null) {
                            adView.setAdSize(adSize);
                        }
                        if (adView.getAdUnitId() == null) {
                            adView.setAdUnitId(StudioUtils.getBannerAdUnitId(this, 2));
                        }
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                        adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                // The listener reads the field again instead of capturing the
                                // view, and does nothing once it is null.
                                AdView view = StudioActivity.this.adView;
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                    StudioActivity.this.lastAdTime = System.currentTimeMillis();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                super.onAdFailedToLoad(error);
                                AdView view = StudioActivity.this.adView;
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        });
                        StudioUtils.showAdPlaceholder(this, this, adView);
                    } else {
                        adView.setVisibility(View.GONE);
                    }
                }
            } else if (adsRoot != null) {
                adsRoot.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Asks AppOpsManager whether this package may draw over other apps. The int-op overload of
     * checkOp is not public API, so it is reached through reflection; a result of 0 is
     * MODE_ALLOWED. Outside a binder call getCallingUid returns this app's own uid. Any reflection
     * or security failure is logged and treated as not allowed.
     */
    public boolean checkOverlayOp() {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService("appops");
            // op 24 is OP_SYSTEM_ALERT_WINDOW
            return ((Integer) AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(appOpsManager, Integer.valueOf(24), Integer.valueOf(Binder.getCallingUid()),
                    getApplicationContext().getPackageName())).intValue() == 0;
        } catch (Exception e) {
            StudioUtils.logError(e);
            return false;
        }
    }

    public boolean hasStoragePermission() {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
    }

    /**
     * Returns true without checking when the API level is 21 or lower or notifications are
     * enabled, because then the recorder does not need its own window. Otherwise API 23 and up use
     * Settings.canDrawOverlays, and API 22, or a device missing that method, falls back to
     * checkOverlayOp.
     */
    public boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT > 21 && !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    return Settings.canDrawOverlays(getApplicationContext());
                } catch (NoSuchMethodError e) {}
            }
            return checkOverlayOp();
        }
        return true;
    }

    public MenuFragment getCurrentFragment() {
        return currentFragment;
    }

    public int getSelectedSpinnerIndex() {
        MaterialSpinner materialSpinner = spinner;
        // Returns 0 when the spinner has not been found yet.
        return materialSpinner != null ? materialSpinner.getSelectedIndex() : 0;
    }

    public DialogHelper getDialogController() {
        return dialogController;
    }

    public int getPreviousFragmentType() {
        return previousFragmentType;
    }

    /**
     * Toolbar preset for detail screens. Like the other show...Toolbar methods it sets the
     * fragment's top margin, the action bar's up button, the toolbar background, the menu items
     * and the header views together; here only action_detail is visible, the title shows and the
     * window background replaces the home image.
     */
    public void showDetailToolbar() {
        setFragmentTopMargin(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
        }
        if (toolbar != null) {
            toolbar.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.toolbar_padding_right), 0);
            if (Build.VERSION.SDK_INT < 21) {
                toolbar.setBackgroundResource(R.drawable.actionbar_bg_no_divider);
            } else {
                toolbar.setBackgroundColor(getResources().getColor(R.color.window_bg));
                toolbar.setElevation(0.0F);
            }
        }
        setMenuItemVisible(R.id.action_delete, false);
        setMenuItemVisible(R.id.action_cancel, false);
        setMenuItemVisible(R.id.action_detail, true);
        setMenuItemVisible(R.id.action_save, false);
        setMenuItemVisible(R.id.action_settings, false);
        setMenuItemVisible(R.id.action_redo, false);
        setMenuItemVisible(R.id.action_undo, false);
        if (saveCancelLayout != null) {
            saveCancelLayout.setVisibility(View.GONE);
        }
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(View.GONE);
        }
        if (countText != null) {
            countText.setVisibility(View.GONE);
            countText.setText("");
        }
        if (titleText != null) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setTextColor(getResources().getColor(R.color.bottom_normal_text));
        }
        if (mainRoot != null) {
            mainRoot.setBackgroundColor(getResources().getColor(R.color.window_bg));
        }
        if (homeActionbar != null) {
            homeActionbar.setVisibility(View.GONE);
        }
    }

    /**
     * Home preset: the fragment starts at the top under a transparent toolbar, every menu item is
     * hidden, the title is hidden, and the root gets the day or night home background with the
     * home header visible. The up icon is always ic_back here, unlike the night-dependent choice
     * in the other presets.
     */
    public void showHomeToolbar() {
        setFragmentTopMargin(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back);
        }
        if (toolbar != null) {
            toolbar.setPadding(0, 0, 0, 0);
            toolbar.setBackgroundColor(0);
            if (Build.VERSION.SDK_INT >= 21) {
                toolbar.setElevation(0.0F);
            }
        }
        setMenuItemVisible(R.id.action_delete, false);
        setMenuItemVisible(R.id.action_cancel, false);
        setMenuItemVisible(R.id.action_detail, false);
        setMenuItemVisible(R.id.action_save, false);
        setMenuItemVisible(R.id.action_settings, false);
        setMenuItemVisible(R.id.action_redo, false);
        setMenuItemVisible(R.id.action_undo, false);
        if (saveCancelLayout != null) {
            saveCancelLayout.setVisibility(View.GONE);
        }
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(View.GONE);
        }
        if (countText != null) {
            countText.setVisibility(View.GONE);
            countText.setText("");
        }
        if (titleText != null) {
            titleText.setVisibility(View.GONE);
            titleText.setTextColor(getResources().getColor(R.color.bottom_normal_text));
        }
        if (mainRoot != null) {
            mainRoot.setBackgroundResource(nightMode ? R.drawable.home_bg_dark : R.drawable.home_bg);
        }
        if (homeActionbar != null) {
            homeActionbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Quick-edit preset: the fragment sits below the action bar, only action_save is visible, and
     * the title is set to bottom_quick_edit.
     */
    public void showQuickEditToolbar() {
        setFragmentTopMargin(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
        }
        if (toolbar != null) {
            toolbar.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.toolbar_padding_right), 0);
            toolbar.setBackgroundResource(R.drawable.actionbar_bg_no_divider);
            if (Build.VERSION.SDK_INT >= 21) {
                toolbar.setElevation(0.0F);
            }
        }
        setMenuItemVisible(R.id.action_delete, false);
        setMenuItemVisible(R.id.action_detail, false);
        setMenuItemVisible(R.id.action_cancel, false);
        setMenuItemVisible(R.id.action_save, true);
        setMenuItemVisible(R.id.action_settings, false);
        setMenuItemVisible(R.id.action_redo, false);
        setMenuItemVisible(R.id.action_undo, false);
        if (saveCancelLayout != null) {
            saveCancelLayout.setVisibility(View.GONE);
        }
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(View.GONE);
        }
        if (countText != null) {
            countText.setVisibility(View.GONE);
            countText.setText("");
        }
        if (titleText != null) {
            titleText.setText(getText(R.string.bottom_quick_edit));
            titleText.setVisibility(View.VISIBLE);
            titleText.setTextColor(getResources().getColor(R.color.bottom_normal_text));
        }
        if (mainRoot != null) {
            mainRoot.setBackgroundColor(getResources().getColor(R.color.window_bg));
        }
        if (homeActionbar != null) {
            homeActionbar.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog's positive action opens the overlay permission screen for this package; the
     * result comes back as request 514, where onActivityResult checks again and starts recording
     * if allowed.
     */
    public void showOverlayPermissionDialog() {
        StudioUtils.styleDialog(this, dialogController.createRecordFailureDialog((dialog, which) -> {
            try {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 514);
            } catch (Exception e) {
                StudioUtils.logError(e);
            }
        }, null).create());
    }

    /**
     * Same as showInterstitialAd(Runnable) with no follow-up action.
     */
    public boolean showInterstitialAd() {
        return showInterstitialAd(null);
    }

    /**
     * API 26 and up require startForegroundService for a service started from the app. The
     * receiver is registered for both actions: start opens the consent, stop tears down.
     */
    public void startRecorderService() {
        serviceIntent = new Intent(this, RecorderService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            // API 34 lets the service into the foreground only after the capture consent, so it
            // is started plainly while this activity is in the foreground.
            if (Build.VERSION.SDK_INT >= 34) {
                startService(serviceIntent);
            } else {
                startForegroundService(serviceIntent);
            }
        } else {
            startService(serviceIntent);
        }
        // BIND_AUTO_CREATE hands the binder to recorderConnection; the service was also started,
        // so it runs until stopRecorder both unbinds and stops it.
        bindService(serviceIntent, recorderConnection, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered later on the main thread, so this receiver is registered
        // before ACTION_START is sent from there.
        playbackReceiver = new PlaybackStatus();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_START);
        filter.addAction(ACTION_STOP);
        // From API 34 a receiver of the app's own broadcasts must be marked not exported (the
        // flag exists from API 33).
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(playbackReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playbackReceiver, filter);
        }
    }

    /**
     * Types 0 to 3 map to home, main, editor and quick edit. Example: going from the editor (2) to
     * home (0) leaves previousFragmentType at 2 and currentFragmentType at 0. Each call replaces
     * the container's fragment with a fade and adds the change to the back stack.
     */
    public void showFragment(int fragmentType, Bundle bundle) {
        FragmentManager fragmentManager = getFragmentManager();
        previousFragmentType = currentFragmentType;
        if (fragmentType == 0) {
            currentFragment = new HomeFragment();
        } else if (fragmentType == 1) {
            currentFragment = new MainFragment();
        } else if (fragmentType == 2) {
            currentFragment = new EditorFragment();
        } else if (fragmentType == 3) {
            currentFragment = new QuickEditFragment();
        }
        currentFragmentType = fragmentType;
        currentFragment.setArguments(bundle);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.fade_in_fragment, R.animator.fade_out_fragment)
                .replace(R.id.fragment, currentFragment).addToBackStack(null)
                .commitAllowingStateLoss();
        StudioUtils.logMessage("TAG", "fragment transaction " + currentFragment);
    }

    /**
     * Hides the preview and recycles the bitmap copy owned by this activity. With animate true it
     * fades from opaque to transparent over duration ms and does the cleanup when the fade ends,
     * flagging animating meanwhile; otherwise it cleans up at once.
     */
    public void hidePreview(int duration, boolean animate) {
        if (animate) {
            AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(duration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    StudioActivity.this.previewView.setVisibility(View.GONE);
                    // The image view is emptied before the bitmap is recycled, so it never draws a
                    // recycled bitmap.
                    StudioActivity.this.previewView.setImageBitmap(null);
                    if (StudioActivity.this.previewBitmap != null && !StudioActivity.this.previewBitmap.isRecycled()) {
                        StudioActivity.this.previewBitmap.recycle();
                    }
                    StudioActivity.this.previewBitmap = null;
                    StudioActivity.this.animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {
                    StudioActivity.this.previewView.setVisibility(View.VISIBLE);
                    StudioActivity.this.animating = true;
                }
            });
            previewView.startAnimation(animation);
        } else {
            previewView.setVisibility(View.GONE);
            previewView.setImageBitmap(null);
            Bitmap bitmap = previewBitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                previewBitmap.recycle();
            }
            previewBitmap = null;
        }
    }

    /**
     * Takes over the caller's bitmap: it keeps an immutable ARGB_8888 copy and recycles the
     * original, so callers must not use the bitmap afterwards. A null or already recycled bitmap
     * clears the image but still shows the view; with no preview view nothing happens.
     */
    public void showPreview(Bitmap bitmap) {
        if (previewView != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                previewBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                previewView.setImageBitmap(previewBitmap);
            } else {
                previewView.setImageBitmap(null);
            }
            previewView.setVisibility(View.VISIBLE);
        }
    }

    public void setBusy(boolean busy) {}

    /**
     * Main preset. showActionBar false hides the action bar, adds right padding and uses the plain
     * background; true shows it and, on API 21 and up, uses elevation when elevated, or below that
     * a divider background. This preset leaves the fragment's top margin as it was.
     */
    public void showMainToolbar(boolean showActionBar, boolean elevated) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (showActionBar) {
                actionBar.show();
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeAsUpIndicator(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
            } else {
                actionBar.hide();
            }
        }
        if (toolbar != null) {
            toolbar.setPadding(0, 0,
                    showActionBar ? 0 : getResources().getDimensionPixelSize(R.dimen.toolbar_padding_right), 0);
            int background = R.drawable.actionbar_bg_no_divider;
            if (showActionBar) {
                if (Build.VERSION.SDK_INT >= 21) {
                    toolbar.setBackgroundColor(getResources().getColor(R.color.window_bg));
                    toolbar.setElevation(elevated
                            ? getResources().getDimensionPixelOffset(R.dimen.elevation) : 0.0F);
                    StudioUtils.setShadowColors(this, nightMode, toolbar);
                } else {
                    if (elevated) {
                        background = R.drawable.actionbar_bg_divider;
                    }
                    toolbar.setBackgroundResource(background);
                }
            } else {
                toolbar.setBackgroundResource(background);
            }
            // The menu items are hidden in a posted runnable that runs after the current message,
            // and any error there is only logged.
            toolbar.post(() -> {
                try {
                    setMenuItemVisible(R.id.action_delete, false);
                    setMenuItemVisible(R.id.action_cancel, false);
                    setMenuItemVisible(R.id.action_detail, false);
                    setMenuItemVisible(R.id.action_save, false);
                    setMenuItemVisible(R.id.action_settings, false);
                    setMenuItemVisible(R.id.action_redo, false);
                    setMenuItemVisible(R.id.action_undo, false);
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
            });
        }
        if (saveCancelLayout != null) {
            saveCancelLayout.setVisibility(View.GONE);
        }
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(View.GONE);
        }
        if (countText != null) {
            countText.setVisibility(View.GONE);
            countText.setText("");
        }
        if (titleText != null) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setTextColor(getResources().getColor(R.color.bottom_normal_text));
        }
        if (mainRoot != null) {
            mainRoot.setBackgroundColor(getResources().getColor(R.color.window_bg));
        }
        if (homeActionbar != null) {
            homeActionbar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when an ad is actually shown. onFinished runs once: at once when ads are
     * not allowed or none is cached, otherwise when the ad is dismissed or fails to show, after
     * which a new ad is requested. The cache is cleared as soon as the ad shows, so the same ad is
     * never shown twice.
     */
    public boolean showInterstitialAd(Runnable onFinished) {
        if (!StudioUtils.adsAllowed) {
            if (onFinished != null) {
                onFinished.run();
            }
            return false;
        }
        if (interstitialAd != null && !isFinishing()) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    if (onFinished != null) {
                        onFinished.run();
                    }
                    StudioActivity.this.interstitialAd = null;
                    StudioActivity.this.loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    super.onAdFailedToShowFullScreenContent(error);
                    if (onFinished != null) {
                        onFinished.run();
                    }
                    StudioActivity.this.interstitialAd = null;
                    StudioActivity.this.loadInterstitialAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    StudioActivity.this.interstitialAd = null;
                }
            });
            interstitialAd.show(this);
            return true;
        }
        if (onFinished != null) {
            onFinished.run();
        }
        return false;
    }

    public void setMenuItemVisible(int itemId, boolean visible) {
        Menu menu = optionsMenu;
        if (menu != null) {
            menu.findItem(itemId).setVisible(visible);
        }
    }

    /**
     * Selection preset: the up button is hidden, delete and cancel are visible, the count text is
     * shown empty and the title hidden; the elevation follows the same rules as
     * setToolbarElevated.
     */
    public void showSelectionToolbar(boolean elevated) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
        }
        if (toolbar != null) {
            toolbar.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.toolbar_padding_right), 0);
            if (Build.VERSION.SDK_INT < 21) {
                toolbar.setBackgroundResource(elevated ? R.drawable.actionbar_bg_divider
                        : R.drawable.actionbar_bg_no_divider);
            } else {
                toolbar.setBackgroundColor(getResources().getColor(R.color.window_bg));
                toolbar.setElevation(elevated
                        ? getResources().getDimensionPixelOffset(R.dimen.elevation) : 0.0F);
                StudioUtils.setShadowColors(this, nightMode, toolbar);
            }
        }
        setMenuItemVisible(R.id.action_delete, true);
        setMenuItemVisible(R.id.action_cancel, true);
        setMenuItemVisible(R.id.action_detail, false);
        setMenuItemVisible(R.id.action_save, false);
        setMenuItemVisible(R.id.action_settings, false);
        setMenuItemVisible(R.id.action_redo, false);
        setMenuItemVisible(R.id.action_undo, false);
        if (saveCancelLayout != null) {
            saveCancelLayout.setVisibility(View.GONE);
        }
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(View.GONE);
        }
        if (countText != null) {
            countText.setVisibility(View.VISIBLE);
            countText.setText("");
            countText.setTextColor(getResources().getColor(R.color.bottom_normal_text));
        }
        if (titleText != null) {
            titleText.setVisibility(View.GONE);
        }
        if (mainRoot != null) {
            mainRoot.setBackgroundColor(getResources().getColor(R.color.window_bg));
        }
        if (homeActionbar != null) {
            homeActionbar.setVisibility(View.GONE);
        }
    }

    public void setTitleText(String title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Edit preset: the fragment sits below the action bar, save is visible, undo and redo follow
     * showUndoRedo, and the title is set to edit_new.
     */
    public void showEditToolbar(boolean showUndoRedo) {
        setFragmentTopMargin(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(nightMode ? R.drawable.ic_back : R.drawable.ic_back_black);
        }
        if (toolbar != null) {
            toolbar.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.toolbar_padding_right), 0);
            toolbar.setBackgroundResource(R.drawable.actionbar_bg_no_divider);
            if (Build.VERSION.SDK_INT >= 21) {
                toolbar.setElevation(0.0F);
            }
        }
        setMenuItemVisible(R.id.action_delete, false);
        setMenuItemVisible(R.id.action_detail, false);
        setMenuItemVisible(R.id.action_cancel, false);
        setMenuItemVisible(R.id.action_save, true);
        setMenuItemVisible(R.id.action_settings, false);
        setMenuItemVisible(R.id.action_redo, showUndoRedo);
        setMenuItemVisible(R.id.action_undo, showUndoRedo);
        if (saveCancelLayout != null) {
            saveCancelLayout.setVisibility(View.GONE);
        }
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(View.GONE);
        }
        if (countText != null) {
            countText.setVisibility(View.GONE);
            countText.setText("");
        }
        if (titleText != null) {
            titleText.setText(getText(R.string.edit_new));
            titleText.setVisibility(View.VISIBLE);
            titleText.setTextColor(getResources().getColor(R.color.bottom_normal_text));
        }
        if (mainRoot != null) {
            mainRoot.setBackgroundColor(getResources().getColor(R.color.window_bg));
        }
        if (homeActionbar != null) {
            homeActionbar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the permission is held. After an earlier refusal it offers a dialog
     * leading to this app's settings page, started for result 513 when forResult is set, and the
     * dialog's other button finishes the activity. Otherwise it shows the system prompt, whose
     * answer reaches onRequestPermissionsResult with 513; after a refusal with do not ask again,
     * that prompt is answered as denied at once.
     */
    public void requestStoragePermission(boolean forResult) {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                StudioUtils.styleDialog(this, dialogController.createPermissionSettingsDialog((dialog, which) -> {
                    try {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        if (forResult) {
                            startActivityForResult(intent, 513);
                        } else {
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        StudioUtils.logError(e);
                    }
                }, (dialog, which) -> finish()).create());
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 513);
            }
        }
    }

    /**
     * Example: a count of 3 uses the plural string, while 0 and 1 both use the singular one.
     */
    public void setSelectedCount(int count) {
        if (countText != null) {
            countText.setVisibility(View.VISIBLE);
            countText.setText(getString(count > 1 ? R.string.number_of_albums_selected_other
                    : R.string.number_of_albums_selected_one, Integer.valueOf(count)));
        }
    }

    /**
     * The banner is reloaded whenever visibility changes, with load set by whether a network is
     * available now.
     */
    public void setAdsVisible(boolean visible) {
        if (adsRoot != null) {
            adsRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        loadBannerAd(StudioUtils.isNetworkAvailable(this));
    }

    public void setSpinnerIndex(int index) {
        spinner.setSelectedIndex(index);
    }

    /**
     * Shows or hides the source spinner in the toolbar.
     */
    public void setSpinnerVisible(boolean visible) {
        if (spinnerContainer != null) {
            spinnerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setPreviewVisible(boolean visible) {
        if (previewView != null) {
            previewView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Below API 21 a divider background stands in for elevation; from 21 the window colour plus
     * elevation and the shadow colours are used.
     */
    public void setToolbarElevated(boolean elevated) {
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT < 21) {
                toolbar.setBackgroundResource(elevated ? R.drawable.actionbar_bg_divider
                        : R.drawable.actionbar_bg_no_divider);
            } else {
                toolbar.setBackgroundColor(getResources().getColor(R.color.window_bg));
                toolbar.setElevation(elevated
                        ? getResources().getDimensionPixelOffset(R.dimen.elevation) : 0.0F);
                StudioUtils.setShadowColors(this, nightMode, toolbar);
            }
        }
    }

    /**
     * true pushes the fragment below the action bar by its height, false lets it start at the top,
     * under the toolbar. The cast requires the container's parent to be a RelativeLayout.
     */
    public void setFragmentTopMargin(boolean belowActionBar) {
        if (fragmentContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            layoutParams.topMargin = belowActionBar
                    ? getResources().getDimensionPixelSize(R.dimen.actionbar_height) : 0;
            fragmentContainer.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onNetworkAvailable() {
        super.onNetworkAvailable();
        // Reloads the banner when the network returns, loading only if ads are allowed.
        loadBannerAd(StudioUtils.adsAllowed);
    }

    /**
     * Wired to the toolbar cancel and apply buttons in onPermissionGranted; the current fragment
     * decides what the click does.
     */
    public void onActionBarClick(View view) {
        currentFragment.onActionBarClick(view);
    }

    /**
     * Example routes: 513 with permission now held runs onPermissionGranted, while 513 without it
     * falls through to finish. 514 rechecks the overlay right after 200 ms and starts recording or
     * shows a failure toast; 4371, the settings screen, reloads settings; 4115 finishes; any other
     * code goes to the current fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 513) {
            if (hasStoragePermission()) {
                onPermissionGranted();
                return;
            }
        } else if (requestCode == 514) {
            new Handler().postDelayed(() -> {
                if (hasOverlayPermission()) {
                    startRecorderService();
                } else {
                    Toast.makeText(this, R.string.setting_record_failure, Toast.LENGTH_LONG).show();
                }
            }, 200L);
            return;
        } else if (requestCode == 4371) {
            StudioUtils.loadSettings(this);
            return;
        } else if (requestCode != 4115) {
            currentFragment.onActivityResult(requestCode, resultCode, resultData);
            return;
        }
        finish();
    }

    /**
     * Back is ignored while the preview fades out. The fragment gets the first chance; if it
     * declines, the app offers the rate dialog when online and simply finishes when offline. The
     * default back handling is never invoked.
     */
    @Override
    public void onBackPressed() {
        if (animating) {
            return;
        }
        if (!currentFragment.canHandleBack()) {
            if (StudioUtils.isNetworkAvailable(this)) {
                RateUsManager.maybeShowRateDialog(this, true);
            } else {
                finish();
            }
        }
    }

    /**
     * Wired to the toolbar's home_setting view in onCreate.
     */
    public void onBottomBarOnClick(View view) {
        currentFragment.onBottomBarOnClick(view);
    }

    /**
     * Builds the toolbar and looks up the views, keeps the action bar hidden until permission is
     * granted, creates the banner view and dialog helper, publishes the instance, and then either
     * continues setup or shows the permission overlay and asks for storage permission.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // android:fragments is the key under which the framework saves fragment state; clearing it
        // before super.onCreate stops the old fragments from being restored when StudioUtils says
        // they should be dropped.
        if (savedInstanceState != null && StudioUtils.shouldDropFragmentState(this)
                && savedInstanceState.getParcelable("android:fragments") != null) {
            savedInstanceState.putParcelable("android:fragments", null);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifstudio);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        saveCancelLayout = (LinearLayout) toolbar.findViewById(R.id.save_cancel);
        spinnerContainer = (FrameLayout) toolbar.findViewById(R.id.spinner_container);
        spinner = (MaterialSpinner) toolbar.findViewById(R.id.spinner);
        countText = (TextView) toolbar.findViewById(R.id.countText);
        cancelButton = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
        applyButton = (TextView) toolbar.findViewById(R.id.toolbar_apply);
        titleText = (TextView) toolbar.findViewById(R.id.title);
        mainRoot = findViewById(R.id.main_root);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_black);
        getSupportActionBar().setTitle(R.string.setting_gif);
        getSupportActionBar().hide();
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment);
        adsRoot = (MaxHeightFrameLayout) findViewById(R.id.ads_root);
        permissionLayout = findViewById(R.id.permission_layout);
        permissionLayout.setBackgroundResource(R.drawable.bg);
        homeActionbar = (FrameLayout) toolbar.findViewById(R.id.home_actionbar);
        toolbar.findViewById(R.id.home_setting).setOnClickListener(this::onBottomBarOnClick);
        setupSpinner();
        // Created before onPermissionGranted, whose connectivity receiver may call loadBannerAd at
        // any time after registration.
        adView = new AdView(this);
        dialogController = new DialogHelper(this);
        previewView = (ImageView) findViewById(R.id.hack_frame);
        instance = this;
        if (hasStoragePermission()) {
            onPermissionGranted();
        } else {
            permissionLayout.setVisibility(View.VISIBLE);
            requestStoragePermission(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gifstudio, menu);
        // Kept so the toolbar presets can toggle items later.
        optionsMenu = menu;
        return true;
    }

    /**
     * When neither recording nor recreating, it releases the license checker and background task,
     * clears the static instance, connection and work directory, frees Glide memory, stores
     * last_time_opened and ends the process. The lines after that branch run only while recording
     * or recreating: they drop the receivers, unbind the service and reset both flags.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!recordingActive && !recreating) {
            if (licenseChecker != null) {
                licenseChecker.onDestroy();
            }
            if (backgroundTask != null) {
                try {
                    backgroundTask.release();
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
            }
            instance = null;
            playbackReceiver = null;
            recorderConnection = null;
            WorkDirManager.clearWorkDir();
            StudioUtils.release();
            Glide.get(this).getBitmapPool().clearMemory();
            Glide.get(this).clearMemory();
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putLong("last_time_opened", System.currentTimeMillis()).apply();
            System.gc();
            // System.exit does not return, so the unregister steps below are never reached on this
            // path.
            System.exit(0);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (playbackReceiver != null) {
            unregisterReceiver(playbackReceiver);
            playbackReceiver = null;
        }
        if (recorderConnection != null && serviceBound) {
            unbindService(recorderConnection);
            serviceBound = false;
        }
        recordingActive = false;
        recreating = false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Reached when the activity already exists, for example when a finished recording relaunches
     * it; it stops the recorder and opens the trimmer on the recorded file if it exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && "android.intent.action.MAIN".equals(intent.getAction())) {
            String videoPath = intent.getStringExtra("video_record");
            stopRecorder();
            if (videoPath != null && new File(videoPath).exists()) {
                StudioUtils.openVideoTrimmer(getInstance(), getInstance().getCurrentFragment(), videoPath, false);
            }
        }
    }

    /**
     * Settings opens SettingActivity for request 4371, so onActivityResult reloads the settings
     * afterwards. The up button finishes the activity only when the current fragment declines to
     * handle back; the superclass is called in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_settings) {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 4371);
            overridePendingTransition(R.anim.up_in, 0);
        } else if (itemId == android.R.id.home && !currentFragment.canHandleBack()) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which the system gives when the request is interrupted, counts as
        // a refusal and finishes the activity like a denial.
        if (requestCode == 513) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                onPermissionGranted();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Asks again on every return from the stopped state; requestStoragePermission does nothing
        // when the permission is already held.
        requestStoragePermission(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dialogController == null) {
            dialogController = new DialogHelper(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 80 is ComponentCallbacks2.TRIM_MEMORY_COMPLETE, so Glide releases as much as it can each
        // time the activity stops.
        Glide.with(this).onLowMemory();
        Glide.with(this).onTrimMemory(80);
    }

    /**
     * Forwarded to the current fragment, which decides what the sub-menu click does.
     */
    public void onSubMenuOnClick(View view) {
        currentFragment.onSubMenuOnClick(view);
    }

    @Override
    public void recreate() {
        super.recreate();
        // super.recreate only schedules the relaunch, so the flag is set before onDestroy reads
        // it.
        recreating = true;
    }

    /**
     * Receives the broadcasts registered in startRecorderService. Only ACTION_START opens
     * ScreenRecorderActivity, in a new cleared task; ACTION_STOP (a refused consent) stops the
     * recorder. An intent with no
     * action throws inside the try and is only logged.
     */
    public class PlaybackStatus extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(ACTION_START)) {
                    Intent recorderIntent = new Intent();
                    // The recorder screen is started from a broadcast, with the task of this
                    // activity already moved to the back.
                    recorderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    recorderIntent.setClass(StudioActivity.this.getApplicationContext(), ScreenRecorderActivity.class);
                    StudioActivity.this.startActivity(recorderIntent);
                    StudioActivity.this.overridePendingTransition(R.anim.fade_in, 0);
                } else if (ACTION_STOP.equals(intent.getAction())) {
                    stopRecorder();
                }
            } catch (Exception e) {
                StudioUtils.logError(e);
            }
        }
    }

    /**
     * Each callback ignores a verdict that arrives once the activity is finishing; allow and
     * applicationError only log, and dontAllow also shows the version warning for that one reason.
     */
    private class LicenseResultListener implements LicenseCheckerCallback {
        @Override
        public void allow(int reason) {
            if (StudioActivity.this.isFinishing()) {
                return;
            }
            StudioUtils.logMessage("TAG12", "CheckLicense_allow: " + reason);
        }

        @Override
        public void applicationError(int errorCode) {
            if (StudioActivity.this.isFinishing()) {
                return;
            }
            StudioUtils.logMessage("TAG12", "CheckLicense_applicationError: " + errorCode);
        }

        @Override
        public void dontAllow(int reason) {
            if (StudioActivity.this.isFinishing()) {
                return;
            }
            StudioUtils.logMessage("TAG12", "CheckLicense_dontAllow: " + reason);
            // 561 is the not-licensed response
            if (reason == 561) {
                try {
                    StudioUtils.showVersionWarning(StudioActivity.this, false);
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
            }
        }
    }
}
