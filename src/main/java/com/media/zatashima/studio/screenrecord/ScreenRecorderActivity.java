/*
 * Gets the user's consent to capture the screen, waits out a short countdown, then starts a
 * ScreenEncoder sized for the display and hands it to RecorderService. onCreate binds the service
 * and opens the system consent dialog. onActivityResult then, on consent, moves the service to the
 * foreground where API 34 needs it before getMediaProjection, and on refusal or any exception
 * tears down the service. The teardown broadcasts "stop" with error_record_screen. recorderService
 * is filled in by the connection callback and used from onActivityResult.
 */
package com.media.zatashima.studio.screenrecord;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.media.zatashima.studio.model.VideoFormat;
import com.media.zatashima.studio.utils.StudioUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class ScreenRecorderActivity extends AppCompatActivity {

    private TextView countText;
    /**
     * Kept in a field so the exception path can stop the projection it obtained.
     */
    MediaProjection mediaProjection;
    private ScreenEncoder encoder;
    private RecorderService recorderService;
    private Intent serviceIntent;
    private MediaProjectionManager projectionManager;
    /**
     * Stores the service instance taken from its LocalBinder; a disconnection leaves the field as
     * it was.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            recorderService = ((RecorderService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };

    private void initViews() {
        countText = findViewById(R.id.countText);
    }

    /**
     * Request to start screen capture, which will show a system consent dialog to the user.
     */
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestScreenCapture() {
        projectionManager =
                (MediaProjectionManager) getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);

        // BIND_AUTO_CREATE creates the service, and with it the overlay view, if it is not already
        // running.
        serviceIntent = new Intent(this, RecorderService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The request code is not checked when the result comes back.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 1);
    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation (0) and a fade-out for the closing activity.
        overridePendingTransition(0, R.anim.fade_out);
    }


    @TargetApi(21)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT >= 34) {
                    // Now that the user consented, the service may enter the foreground as a media
                    // projection service, which getMediaProjection requires.
                    recorderService.enterForeground();
                }
                // The result code and data from the consent dialog are passed on unchanged to get
                // the projection.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);

                if (mediaProjection == null) {
                    return;
                }
                // With notifications on, a visible countdown of 3.5 s runs; without them the text
                // stays hidden and recording starts after 1 s.
                boolean showCountdown = NotificationManagerCompat.from(ScreenRecorderActivity.this).areNotificationsEnabled();
                int countdownMs = showCountdown ? 3500 : 1000;

                countText.setVisibility(showCountdown ? View.VISIBLE : View.GONE);
                countText.setText("3");
                // Ticks every 500 ms; a tick at 2500 ms shows "2", and a tick under 500 ms makes
                // the text fully transparent.
                new CountDownTimer(countdownMs, 500) {

                    public void onTick(long millisUntilFinished) {
                        if (showCountdown) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (countText != null) {
                                    countText.setText(String.valueOf(millisUntilFinished / 1000));
                                    if (millisUntilFinished < 500) {
                                        countText.setAlpha(0f);
                                    }
                                }
                            });
                        }
                    }

                    public void onFinish() {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Display display = getWindowManager().getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            // Real metrics give the full display size, including system bars.
                            display.getRealMetrics(metrics);

                            int UI_WIDTH = metrics.widthPixels,
                                    UI_HEIGHT = metrics.heightPixels;

                            VideoFormat info;
                            int w = UI_WIDTH;
                            int h = UI_HEIGHT;
                            // Example: 1080x2400 is 2,592,000 pixels, not below 1920*1080 =
                            // 2,073,600, so 8 MiB is passed to chooseEncoderSize; 720x1280 would
                            // pass 4 MiB.
                            int MAX_SIZE = w * h < (1920 * 1080) ? 4 * 1024 * 1024 : 8 * 1024 * 1024;
                            info = StudioUtils.chooseEncoderSize(MediaFormat.MIMETYPE_VIDEO_AVC, UI_WIDTH, UI_HEIGHT, MAX_SIZE);
                            StudioUtils.logMessage("TAG1234", "EncoderInfo: " + info.toString());
                            // The size returned by chooseEncoderSize replaces the display size for
                            // both the encoder and the file name.
                            UI_WIDTH = info.width;
                            UI_HEIGHT = info.height;
                            int bitRate = info.bitRate;
                            File recordsDir = new File(Environment.getExternalStorageDirectory()
                                    .getAbsolutePath() + File.separator + "ScreenRecorder");
                            if (!recordsDir.exists()) {
                                recordsDir.mkdirs();
                            }
                            // Gives names like "record-<width>x<height>-yyyy-MM-dd_HH-mm-ss.mp4"
                            // in the ScreenRecorder folder at the root of external storage.
                            String recordFileName = "record"
                                    + "-" + UI_WIDTH + "x" + UI_HEIGHT
                                    + "-" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())
                                    + ".mp4";
                            File output = new File(recordsDir.getAbsolutePath() + File.separator + recordFileName);

                            encoder = new ScreenEncoder(UI_WIDTH,
                                    UI_HEIGHT,
                                    bitRate,
                                    getResources().getDisplayMetrics().densityDpi,
                                    mediaProjection,
                                    output.getAbsolutePath());
                            encoder.start();
                            // Attach only after start, so the service gets the output path and
                            // posts its stop notification; once the activity finishes, the
                            // recording runs on under the service.
                            recorderService.attachEncoder(encoder);
                            finish();
                        });
                    }
                }.start();
            } else {
                // Consent refused: no encoder exists yet. The service is unbound and stopped, and
                // "stop" is broadcast with the error flag.
                recorderService.stopEncoder();
                if (serviceConnection != null) {
                    unbindService(serviceConnection);
                }
                if (serviceIntent != null) {
                    stopService(serviceIntent);
                }
                Intent stopIntent = new Intent();
                stopIntent.setAction("stop");
                stopIntent.putExtra("error_record_screen", true);
                sendBroadcast(stopIntent);
                finish();
            }
        } catch (Exception e) {
            StudioUtils.logError(e);
            // Stops any projection already obtained. unbindService throws IllegalArgumentException
            // when nothing is bound, which is ignored here.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
            }
            if (serviceIntent != null) {
                stopService(serviceIntent);
            }
            Intent stopIntent = new Intent();
            stopIntent.setAction("stop");
            stopIntent.putExtra("error_record_screen", true);
            sendBroadcast(stopIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_recorder);
        initViews();

        requestScreenCapture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
