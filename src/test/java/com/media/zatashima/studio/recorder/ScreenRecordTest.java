package com.media.zatashima.studio.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.screenrecord.RecorderService;
import com.media.zatashima.studio.screenrecord.ScreenRecorderActivity;
import com.media.zatashima.studio.testing.AppTest;
import com.media.zatashima.studio.video.TrimmerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Screen recording as the user runs it: the home screen's button, the capture consent, the
 * countdown, the recording, and its stop from the notification or the overlay, which brings the
 * MP4 back into the app. The screen is a device: Robolectric makes a real VirtualDisplay but
 * draws no frames into the encoder, so a test hands the encoder a frame as the screen would.
 */
public class ScreenRecordTest extends AppTest {
    private static final int STOP_NOTIFICATION = 234324244;
    private final Consent consent = new Consent();
    private NotificationManager notifications;

    @Before
    public void setUpRecorder() {
        // The system creates a service on bindService and connects it (Robolectric's real bound
        // services); started services are only recorded, and the test delivers them.
        System.setProperty("robolectric.bindRealServices", "true");
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDownRecorder() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void recordsFromHomeAndStopsFromTheNotification() throws Exception {
        StudioActivity studio = launch(launcherIntent()).get();
        // Android 14 refuses a receiver of the app's own broadcasts without an export flag.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            studio.findViewById(R.id.home_record_screen).performClick();
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        File video = record(true);
        drawFrame();
        RecorderService service = service();
        // API 34 allows the media projection type only after consent, and capture needs it.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());

        Notification stop = shadowOf(notifications).getNotification(STOP_NOTIFICATION);
        assertTrue(shadowOf(stop.contentIntent).isImmutable());
        stop.contentIntent.send();
        deliverStop(service);

        assertNull(shadowOf(notifications).getNotification(STOP_NOTIFICATION));
        assertTrue(consent.calls.contains("stop"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.getAbsolutePath()));
        Intent reopen = nextStarted(StudioActivity.class);
        assertEquals(Intent.ACTION_MAIN, reopen.getAction());
        assertEquals(video.getAbsolutePath(), reopen.getStringExtra("video_record"));
        launch(reopen);
        assertEquals(video.getAbsolutePath(), nextStarted(TrimmerActivity.class).getStringExtra("path"));
    }

    @Test
    public void asksForOverlaysWithoutNotificationsAndStopsFromTheOverlay() throws Exception {
        shadowOf(notifications).setNotificationsEnabled(false);
        StudioActivity studio = launch(launcherIntent()).get();
        studio.findViewById(R.id.home_record_screen).performClick();
        idle();
        overlayDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(studio).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // Started in a new task, the settings screen would cancel the result at once.
        assertEquals(0, settings.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(studio).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        idle();

        ImageView button = overlay().findViewById(R.id.window_iv);
        tap(button);
        File video = record(false);
        drawFrame();
        assertEquals(R.drawable.ic_stop_record, shadowOf(button.getDrawable()).getCreatedFromResId());
        RecorderService service = service();
        tap(button);
        deliverStop(service);

        assertNull(overlay());
        assertNull(capture());
        assertEquals(video.getAbsolutePath(), nextStarted(StudioActivity.class).getStringExtra("video_record"));
    }

    @Test
    public void refusedConsentStopsTheRecorderAndSavesNothing() {
        StudioActivity studio = launch(launcherIntent()).get();
        studio.findViewById(R.id.home_record_screen).performClick();
        ActivityController<ScreenRecorderActivity> recorder = askConsent();
        ShadowActivity.IntentForResult ask = shadowOf(recorder.get()).getNextStartedActivityForResult();
        shadowOf(recorder.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertTrue(recorder.get().isFinishing());
        ShadowApplication shadowApp = shadowOf(app);
        assertEquals(RecorderService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // Nothing keeps the service alive: StudioActivity, too, lets go of it on the "stop".
        assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
        assertTrue(shadowApp.getReceiversForIntent(new Intent("stop")).isEmpty());
        File[] saved = storage("ScreenRecorder").listFiles();
        assertTrue(saved == null || saved.length == 0);
        assertNull(nextStarted(StudioActivity.class));
    }

    @Test
    public void aProjectionThatFailsToStartEndsTheRecorder() {
        StudioActivity studio = launch(launcherIntent()).get();
        studio.findViewById(R.id.home_record_screen).performClick();
        ActivityController<ScreenRecorderActivity> recorder = askConsent();
        ShadowActivity.IntentForResult ask = shadowOf(recorder.get()).getNextStartedActivityForResult();
        consent.startFails = true;
        shadowOf(recorder.get()).receiveResult(ask.intent, Activity.RESULT_OK, consent.resultData());
        idle();

        assertTrue(recorder.get().isFinishing());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void endingTheCaptureFromTheSystemEndsTheRecording() throws Exception {
        StudioActivity studio = launch(launcherIntent()).get();
        studio.findViewById(R.id.home_record_screen).performClick();
        File video = record(true);
        // API 34 lets capture start only with a projection callback registered.
        assertFalse(consent.calls.contains("stop"));
        consent.stopFromSystem();
        waitFor("the recording to end", 5000, () -> consent.calls.contains("stop") && capture() == null);
        waitFor("the recording with no frame deleted", 5000, () -> !video.exists());
    }

    /**
     * From the "start" broadcast to a running recording: the consent screen, the countdown, the
     * encoder. Returns the recording's file.
     */
    private File record(boolean countdownShown) throws Exception {
        ActivityController<ScreenRecorderActivity> recorder = askConsent();
        ShadowActivity.IntentForResult ask = shadowOf(recorder.get()).getNextStartedActivityForResult();
        shadowOf(recorder.get()).receiveResult(ask.intent, Activity.RESULT_OK, consent.resultData());
        assertEquals(countdownShown ? View.VISIBLE : View.GONE,
                recorder.get().findViewById(R.id.countText).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(countdownShown ? 3500 : 1000));
        idle();
        assertTrue(recorder.get().isFinishing());
        File dir = storage("ScreenRecorder");
        waitFor("the recording's file", 5000, () -> dir.listFiles() != null && dir.listFiles().length == 1);
        File video = dir.listFiles()[0];
        assertTrue(video.getName(), video.getName().matches("record-\\d+x\\d+-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        // The projection mirrors the screen into a display of the size the name gives.
        waitFor("the capture display", 5000, () -> capture() != null);
        DisplayMetrics size = new DisplayMetrics();
        capture().getRealMetrics(size);
        assertEquals(video.getName().split("-")[1], size.widthPixels + "x" + size.heightPixels);
        return video;
    }

    /** The screen draws a frame: the running encoder gets it as its input surface would pass it on. */
    private void drawFrame() {
        MediaCodec codec = ReflectionHelpers.getField(ReflectionHelpers.getField(service(), "encoder"), "encoder");
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(new byte[]{0, 0, 0, 1});
        codec.queueInputBuffer(index, 0, 4, 0, 0);
    }

    /** The activity the "start" broadcast opens, up to its request for capture consent. */
    private ActivityController<ScreenRecorderActivity> askConsent() {
        idle();
        Intent start = nextStarted(ScreenRecorderActivity.class);
        assertNotNull(start);
        ActivityController<ScreenRecorderActivity> recorder =
                Robolectric.buildActivity(ScreenRecorderActivity.class, start).setup();
        idle();
        Intent capture = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        ShadowActivity.IntentForResult ask = shadowOf(recorder.get()).peekNextStartedActivityForResult();
        assertEquals(capture.getComponent(), ask.intent.getComponent());
        return recorder;
    }

    /** The "stop" the notification or the overlay sent, delivered to the service as the system does. */
    private void deliverStop(RecorderService service) {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent stop = started.get(started.size() - 1);
        assertEquals("stop", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        idle();
    }

    /** The running RecorderService, reached through a binding of its own. */
    private RecorderService service() {
        RecorderService[] found = new RecorderService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                found[0] = ((RecorderService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(new Intent(app, RecorderService.class), connection, 0);
        idle();
        app.unbindService(connection);
        idle();
        return found[0];
    }

    /** The dialog that asks for the overlay permission. */
    private AlertDialog overlayDialog() {
        String message = Html.fromHtml(app.getString(R.string.setting_record_failure)).toString();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), message)) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no overlay permission dialog");
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The virtual display the recording mirrors the screen into, or null (also while the encoder's
     * thread is adding or removing it: Robolectric's display list is not safe across threads).
     */
    private Display capture() {
        Display[] displays;
        try {
            displays = app.getSystemService(DisplayManager.class).getDisplays();
        } catch (ArrayIndexOutOfBoundsException changing) {
            return null;
        }
        for (Display display : displays) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return display;
            }
        }
        return null;
    }

    private View overlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.window_iv) != null) {
                return view;
            }
        }
        return null;
    }

    private static void tap(View view) {
        long now = System.currentTimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private Intent nextStarted(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
