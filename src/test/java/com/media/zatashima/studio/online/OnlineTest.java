package com.media.zatashima.studio.online;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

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
        activity = startApp(launcherIntent(), true);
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

}
