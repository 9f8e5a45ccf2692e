package com.media.zatashima.studio.pickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.testing.AppTest;
import com.media.zatashima.studio.testing.Media;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** The app as a user starts it, with the pickers its home buttons open and media to pick. */
abstract class PickerAppTest extends AppTest {

    /** The home screen's last request for a result, and the screen it started. */
    ShadowActivity.IntentForResult request;

    /** Launches the app from the launcher, past the tutorial and the version warning. */
    StudioActivity startApp() {
        return startApp(launcherIntent(), true);
    }

    /** Taps a home button and starts the screen it asked for, with the intent it built. */
    <T extends Activity> T openFromHome(StudioActivity studio, int button, Class<T> screen) {
        studio.findViewById(button).performClick();
        idle();
        request = shadowOf(studio).getNextStartedActivityForResult();
        assertNotNull("nothing started", request);
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    /** Hands the screen's result back to the home screen, as the system does when it finishes. */
    void returnToHome(StudioActivity studio, Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(studio).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** An image in a folder of external storage, days old, registered with MediaStore. */
    File image(String folder, String name, int color, int daysOld) throws IOException {
        File file = storage(folder + "/" + name);
        if (name.endsWith(".png")) {
            Media.png(file, 40, 30, color);
        } else if (name.endsWith(".gif")) {
            Media.gif(file, 40, 30, 100, color, Color.WHITE);
        } else {
            Media.jpeg(file, 40, 30, color);
        }
        file.setLastModified(System.currentTimeMillis() - daysOld * 86_400_000L);
        media.add(file, name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg",
                0, 40, 30);
        return file;
    }

    /** An H.264 MP4 made by ffmpeg (one solid colour a second, 10 fps), registered with MediaStore. */
    File video(String folder, String name, int... colors) throws IOException {
        File file = Media.mp4(storage(folder + "/" + name), 64, 48, 10, colors);
        long durationMs = describe(file);
        media.add(file, "video/mp4", durationMs, 64, 48);
        return file;
    }

    /**
     * Robolectric's MediaMetadataRetriever knows only what a test tells it: it is told the
     * video's real length and size, as ffprobe reads them. Returns the length in ms.
     */
    long describe(File file) throws IOException {
        String probe = Media.run(java.util.List.of("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:format=duration", "-of", "csv=p=0", file.getPath()));
        String[] lines = probe.trim().split("\\s+");
        String[] size = lines[0].split(",");
        long durationMs = Math.round(Double.parseDouble(lines[1]) * 1000);
        for (DataSource source : new DataSource[]{DataSource.toDataSource(file.getPath()),
                DataSource.toDataSource(app, Uri.fromFile(file)), DataSource.toDataSource(app, Uri.parse(file.getPath()))}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
        }
        return durationMs;
    }

    /** A finger's tap on the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }
}
