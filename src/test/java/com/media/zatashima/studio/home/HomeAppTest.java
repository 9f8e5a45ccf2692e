package com.media.zatashima.studio.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.testing.AppTest;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The app started from its launcher, with what a user does on the home and GIF screens. */
abstract class HomeAppTest extends AppTest {

    /** Launches the app as the launcher does. */
    protected StudioActivity start(boolean tutorialSeen) {
        return start(launcherIntent(), tutorialSeen);
    }

    /** Starts the app with an intent, the tutorial seen or not, past the version warning. */
    protected StudioActivity start(Intent intent, boolean tutorialSeen) {
        app.getSharedPreferences("help", Context.MODE_PRIVATE).edit()
                .putBoolean("helpClicked_v2", tutorialSeen).commit();
        StudioActivity activity = launch(intent).get();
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

    protected static void click(StudioActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Lets the main looper's clock run on by ms, running what falls due (animations, delays). */
    protected static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like waitFor, but the main looper's clock runs on too, so delayed work comes due. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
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

    protected static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0);
        touch(view, MotionEvent.ACTION_UP, 0);
        idle();
    }

    protected static void longPress(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 0);
        settle(800);
        touch(view, MotionEvent.ACTION_UP, 0);
        idle();
    }

    protected static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(StudioActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        return null;
    }
}
