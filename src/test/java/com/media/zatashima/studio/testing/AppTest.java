package com.media.zatashima.studio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.media.zatashima.studio.StudioActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Base of the app's tests: the app as Robolectric starts it from the manifest, with the storage
 * permission granted as a user would and a MediaStore of the files a test registers.
 * No test destroys StudioActivity: its exit path ends the process (System.exit).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected FakeMediaProvider media;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        media = FakeMediaProvider.install();
    }

    /** Dialogs outlive their test (app statics stay in the JVM): close the ones left open. */
    @After
    public void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    /** External storage as the app sees it. */
    protected File storage(String child) {
        return new File(Environment.getExternalStorageDirectory(), child);
    }

    /** The manifest's launcher intent. */
    protected Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts StudioActivity with an intent, as the system would, and runs the main looper. */
    protected ActivityController<StudioActivity> launch(Intent intent) {
        ActivityController<StudioActivity> controller =
                Robolectric.buildActivity(StudioActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Starts the app with an intent, the tutorial seen or not, and closes the licence stand-in's
     * version warning in the test's own code (the user has no way past it): the tests begin behind it.
     */
    protected StudioActivity startApp(Intent intent, boolean tutorialSeen) {
        app.getSharedPreferences("help", Context.MODE_PRIVATE).edit()
                .putBoolean("helpClicked_v2", tutorialSeen).commit();
        StudioActivity activity = launch(intent).get();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) != null
                    && activity.getString(R.string.open_store).contentEquals(
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText())) {
                dialog.dismiss();
            }
        }
        settle(100);
        return activity;
    }

    /** Lets the main looper's clock run on by ms, running what falls due (animations, delays). */
    protected static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like waitFor, but the main looper's clock runs on too, so delayed work comes due. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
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

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    protected static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
