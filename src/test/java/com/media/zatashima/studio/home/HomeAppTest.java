package com.media.zatashima.studio.home;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.testing.AppTest;

import org.robolectric.shadows.ShadowDialog;

/** The app started from its launcher, with what a user does on the home and GIF screens. */
abstract class HomeAppTest extends AppTest {

    /** Launches the app as the launcher does. */
    protected StudioActivity start(boolean tutorialSeen) {
        return start(launcherIntent(), tutorialSeen);
    }

    /** Starts the app with an intent, the tutorial seen or not, past the version warning. */
    protected StudioActivity start(Intent intent, boolean tutorialSeen) {
        return startApp(intent, tutorialSeen);
    }

    protected static void click(StudioActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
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
