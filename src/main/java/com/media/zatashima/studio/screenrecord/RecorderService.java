/*
 * Runs a draggable record button as a system overlay window and turns taps on it, its cancel
 * button and a notification into the start and stop of a screen recording. ScreenRecorderActivity
 * binds to the service, calls enterForeground once consent exists (API 34 and up), and hands over
 * a started encoder through attachEncoder, which keeps the output path and posts the stop
 * notification. Every stop route ends in onStartCommand with action "stop". That call cancels the
 * notification, stops the encoder and, unless the error extra is set, scans the file and opens
 * StudioActivity with its path before stopping the service. Both touch listeners share
 * layoutParams, lastRawX/lastRawY, pressTime and isRecording, so a drag or tap on either view
 * moves or toggles the same window.
 */
package com.media.zatashima.studio.screenrecord;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.utils.StudioUtils;

import java.io.File;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class RecorderService extends Service {
    private WindowManager windowManager;
    private View floatingView;
    private WindowManager.LayoutParams layoutParams;
    private ImageView recordIcon;
    private ScreenEncoder encoder;
    /**
     * Last raw pointer position on screen; each move event adds the offset from this point to the
     * window position.
     */
    private float lastRawX, lastRawY;
    /**
     * Time of the last ACTION_DOWN; a release within 150 ms of it counts as a tap.
     */
    private long pressTime;
    private AppCompatImageView cancelButton;
    /**
     * Output path taken from the attached encoder. It is kept here because stopEncoder clears the
     * encoder before onStartCommand scans the file and passes the path on.
     */
    private String savedPath;
    /**
     * Decides what a tap on the icon does: false starts a recording, true stops it.
     */
    private boolean isRecording = false;

    /**
     * Builds the overlay layout parameters, inflates the button and wires its listeners; the view
     * is only put on screen by showWindow.
     */
    private void initView() {
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        int LAYOUT_FLAG;
        // From API 26 apps may only add overlays of type TYPE_APPLICATION_OVERLAY; older releases
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.type = LAYOUT_FLAG;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Not focusable, so key input stays with the app underneath, and touches outside the
        // button pass through to it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With top-left gravity, x and y are plain offsets from the screen corner, so drag offsets
        // can be added to them directly.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        LayoutInflater layoutInflater = LayoutInflater.from(getApplication());
        floatingView = layoutInflater.inflate(R.layout.recorder_service_layout, null);
        recordIcon = (ImageView) floatingView.findViewById(R.id.window_iv);
        cancelButton = floatingView.findViewById(R.id.cancel);

        // Drags the whole window when the touch lands on the container rather than on the icon.
        floatingView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: last point (100, 200), new point (130, 190) gives offsets of 30 and
                    // -10, so the window moves 30 px right and 10 px up.
                    int xDiff = (int) (event.getRawX() - lastRawX);
                    int yDiff = (int) (event.getRawY() - lastRawY);
                    layoutParams.x += xDiff;
                    layoutParams.y += yDiff;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    windowManager.updateViewLayout(floatingView, layoutParams);
                    return true;
                case MotionEvent.ACTION_UP:
                    break;
                default:
                    return true;
            }
            // Reached only on DOWN and UP, so the next drag measures from where the finger went
            // down.
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();
            return true;
        });

        // This listener returns true and so consumes the icon's events, which never reach the
        // container listener. The drag code is therefore repeated here, and tap handling is added
        // on release.
        recordIcon.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int xDiff = (int) (event.getRawX() - lastRawX);
                    int yDiff = (int) (event.getRawY() - lastRawY);
                    layoutParams.x += xDiff;
                    layoutParams.y += yDiff;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    windowManager.updateViewLayout(floatingView, layoutParams);
                    return true;
                case MotionEvent.ACTION_UP:
                    // Movement is ignored: a 120 ms press toggles recording, while a 400 ms drag
                    // just ends.
                    if (System.currentTimeMillis() - pressTime <= 150) {
                        if (!isRecording) {
                            isRecording = true;
                            //start record
                            Intent in = new Intent();
                            // The action "start" is broadcast to any registered receiver. With
                            // notifications enabled the button hides, because the notification
                            // offers stop; otherwise the icon becomes the stop button.
                            in.setAction("start");
                            sendBroadcast(in);
                            if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
                                hideWindow();
                            } else {
                                recordIcon.setImageResource(R.drawable.ic_stop_record);
                            }
                        } else {
                            //stop
                            isRecording = false;
                            // Stopping goes through onStartCommand, the same path the notification
                            // uses, so cleanup and the editor launch happen in one place.
                            Intent stopIntent = new Intent(getApplicationContext(), RecorderService.class);
                            stopIntent.setAction("stop");
                            getApplicationContext().startService(stopIntent);
                        }
                    }
                    break;
                default:
                    return true;
            }
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();
            return true;
        });

        // Stops the encoder at once, then runs the shared "stop" path; stopEncoder there finds no
        // encoder and does nothing more.
        cancelButton.setOnClickListener(v -> {
            isRecording = false;
            stopEncoder();
            Intent stopIntent = new Intent(getApplicationContext(), RecorderService.class);
            stopIntent.setAction("stop");
            getApplicationContext().startService(stopIntent);
        });
    }

    /**
     * Lets clients in the same process reach the service object directly.
     */
    public class LocalBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The window must exist before anything calls showWindow, hideWindow or stopEncoder.
        initView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same notification id is used by notify and cancel, so those calls replace or
            // remove this foreground notification.
            // API 34 allows a media projection service into the foreground only after the user's
            // consent: ScreenRecorderActivity calls enterForeground then.
            if (Build.VERSION.SDK_INT < 34) {
                enterForeground();
            }
        }
    }

    /**
     * Runs the service in the foreground with the "stop" notification; from API 29 as a media
     * projection service, which MediaProjectionManager.getMediaProjection requires.
     */
    public void enterForeground() {
        Notification notification = buildNotification(getApplicationContext()).build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(234324244, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(234324244, notification);
        }
    }

    /**
     * Resets the icon to its idle state. The earlier hideWindow keeps addView from being called on
     * a view that is already attached.
     */
    public void showWindow() {
        isRecording = false;
        recordIcon.setImageResource(R.drawable.window_record_play);
        hideWindow();
        windowManager.addView(floatingView, layoutParams);
    }

    public void showNotification(Context context) {
        // Without notifications no stop entry is posted; the overlay icon acts as the stop control
        // instead.
        if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = buildNotification(context);

        // notificationId is a unique int for each notification you must define
        notificationManager.notify(234324244, mBuilder.build());
    }

    /**
     * Called once the encoder has started; the notification gives the user a way to stop it.
     */
    public void attachEncoder(ScreenEncoder encoder) {
        this.encoder = encoder;
        savedPath = encoder.getOutputPath();
        showNotification(getApplicationContext());
    }

    public void hideWindow() {
        // The view has a parent only while it is attached, so repeated calls do nothing.
        if (floatingView.getParent() != null) {
            windowManager.removeView(floatingView);
        }
    }

    /**
     * The null check makes repeated stops harmless: the first call stops and clears the encoder,
     * and later calls skip it.
     */
    public void stopEncoder() {
        if (encoder != null) {
            hideWindow();
            encoder.stopRecording();
            encoder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Takes the overlay down so it does not stay on screen after the service ends.
        hideWindow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent, which is ignored here.
        if (intent != null) {
            String action = intent.getAction();
            if ("stop".equals(action)) {
                //cancel notifcation
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(234324244);

                isRecording = false;
                stopEncoder();
                // The extra is set by ScreenRecorderActivity when consent is refused or setup
                // fails.
                if (!intent.getBooleanExtra("error_record_screen", false)) {
                    //if can not record-> do not need to scan Media File
                    StudioUtils.scanMediaFile(getApplicationContext(), savedPath);
                    //editor video
                    try {
                        Intent in = new Intent();
                        in.setAction(Intent.ACTION_MAIN);
                        in.addCategory(Intent.CATEGORY_LAUNCHER);
                        // A context that is not an activity needs NEW_TASK to start an activity;
                        // CLEAR_TASK replaces any existing task of the app.
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        in.setComponent(new ComponentName(getApplicationContext().getPackageName(), StudioActivity.class.getName()));
                        in.putExtra("video_record", savedPath);
                        getApplicationContext().startActivity(in);
                        savedPath = null;
                    } catch (Exception e) {
                        StudioUtils.logError(e);

                        // Fallback message shows the path from the parent folder's name on, e.g.
                        // "/storage/emulated/0/ScreenRecorder/record-a.mp4" becomes
                        // "ScreenRecorder/record-a.mp4".
                        int index = savedPath.indexOf(new File(savedPath).getParentFile().getName());

                        String str = savedPath.substring(index);

                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.saved_in_ps, str), Toast.LENGTH_LONG).show();
                    }
                }

                // Runs on every "stop", including the error case, ending the started state.
                stopSelf();
            }
        }
        return START_STICKY;
    }


    /**
     * Builds the ongoing "stop" notification used both for the foreground state and for the posted
     * notification; tapping it sends "stop" to this service.
     */
    private NotificationCompat.Builder buildNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelDesc = context.getString(R.string.screen_record);
        String title = context.getResources().getString(R.string.stop_screen_record);
        Intent resumeIntent = new Intent(context, RecorderService.class);
        resumeIntent.setAction("stop");

        // FLAG_IMMUTABLE is required for PendingIntents from API 31; FLAG_UPDATE_CURRENT reuses
        // the existing PendingIntent for request code 0.
        PendingIntent resumePIntent = PendingIntent.getService(context, 0, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Runs before the builder refers to channel id "GIF".
        StudioUtils.createNotificationChannel(context, notificationManager);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "GIF")
                .setSmallIcon(R.drawable.ic_pause_circle_outline_black_24dp)
                .setContentTitle(channelDesc)
                .setContentText((CharSequence) title)
                .setContentIntent(resumePIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_ALARM)
                .setWhen(0L);
        return mBuilder;
    }
}
