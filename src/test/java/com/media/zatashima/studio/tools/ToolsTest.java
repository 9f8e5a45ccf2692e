package com.media.zatashima.studio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.media.zatashima.studio.testing.AppTest;

/** The tool screens as the app starts them, with a finger on their views. */
abstract class ToolsTest extends AppTest {

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    static void drag(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            send(view, down, action, xy[i], xy[i + 1]);
        }
        send(view, down, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        idle();
    }

    static void send(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** What the view shows, drawn as the screen would draw it. */
    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The activity has finished with this result code. */
    static void assertFinishedWith(Activity activity, int resultCode) {
        assertTrue("finishing", activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }
}
