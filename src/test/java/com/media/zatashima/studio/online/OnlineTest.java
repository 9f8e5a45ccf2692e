package com.media.zatashima.studio.online;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.testing.AppTest;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import pro.gif.videotogif.gifeditor.gifmaker.R;
import standin.StandInService;

/**
 * The app with its online clients answered by the stand-in service (stubs/standin), which each
 * test starts on 127.0.0.1:443. The clients reach it under the hosts the code names through the
 * JVM's hosts file (-Djdk.net.hosts.file) and trust it through -Djavax.net.ssl.trustStore, the
 * keystore whose key the service serves with (both given by the pom's surefire argLine).
 */
abstract class OnlineTest extends AppTest {
    protected StandInService web;
    protected StudioActivity activity;

    @Before
    public void startStandIn() throws Exception {
        // the app's caches are static paths that outlive a test: start them empty
        for (String cache : new String[]{StudioUtils.DOWNLOAD_CACHE_DIR, StudioUtils.PREVIEW_CACHE_DIR}) {
            File[] files = new File(cache).listFiles();
            for (File file : files != null ? files : new File[0]) {
                file.delete();
            }
        }
        String store = System.getProperty("javax.net.ssl.trustStore");
        assertNotNull("-Djavax.net.ssl.trustStore names the stand-in's keystore", store);
        web = new StandInService(new File(store),
                System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
    }

    @After
    public void stopStandIn() {
        if (web != null) {
            web.stop();
        }
    }

    /** The app from its launcher, the tutorial seen, past the version warning. */
    protected StudioActivity start() {
        app.getSharedPreferences("help", Context.MODE_PRIVATE).edit()
                .putBoolean("helpClicked_v2", true).commit();
        activity = launch(launcherIntent()).get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && activity.getString(R.string.open_store).contentEquals(
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText())) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
        settle(100);
        return activity;
    }

    /** No network, as ConnectivityManager reports it to the app's own checks. */
    protected void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        settle(400);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** Lets the main looper's clock run on by ms, running what falls due. */
    protected static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for work on other threads (the network), with the main looper's clock running on. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            settle(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
