package com.media.zatashima.studio.share;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.testing.AppTest;
import com.media.zatashima.studio.testing.Media;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The app started from its launcher, with GIFs whose frames tell their order and orientation. */
abstract class ShareAppTest extends AppTest {
    static final int[] RGB = {Color.RED, Color.GREEN, Color.BLUE};

    /** Launches the app as the launcher does, tutorial seen, past the version warning. */
    StudioActivity start() {
        return startApp(launcherIntent(), true);
    }

    /**
     * A GIF registered in MediaStore: one frame per colour, w x h, each with a black block in its
     * top-left quarter, so a frame's colour gives its place and the block its orientation.
     */
    File gif(String name, int w, int h, int delayMs, int... colors) throws IOException {
        List<Bitmap> frames = new ArrayList<>();
        for (int color : colors) {
            Bitmap frame = Media.solid(w, h, color);
            new Canvas(frame).drawBitmap(Media.solid(w / 2, h / 2, Color.BLACK), 0, 0, null);
            frames.add(frame);
        }
        File file = Media.gif(storage("DCIM/" + name), delayMs, frames);
        media.add(file, "image/gif", 0, w, h);
        return file;
    }

    /** A GIF file read back: its frames and their delays in ms. */
    static final class Gif {
        final List<Bitmap> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();

        int width() {
            return frames.get(0).getWidth();
        }

        int height() {
            return frames.get(0).getHeight();
        }

        /** The colour of each frame (read in its bottom-right quarter). */
        List<Integer> colors() {
            List<Integer> colors = new ArrayList<>();
            for (Bitmap frame : frames) {
                colors.add(nearest(frame.getPixel(frame.getWidth() * 3 / 4, frame.getHeight() * 3 / 4)));
            }
            return colors;
        }

        /** Where the black block of the frame is: "TL", "TR", "BL" or "BR". */
        String block(int index) {
            Bitmap frame = frames.get(index);
            int w = frame.getWidth(), h = frame.getHeight();
            String[] names = {"TL", "TR", "BL", "BR"};
            int[][] at = {{w / 4, h / 4}, {w * 3 / 4, h / 4}, {w / 4, h * 3 / 4}, {w * 3 / 4, h * 3 / 4}};
            for (int i = 0; i < 4; i++) {
                if (nearest(frame.getPixel(at[i][0], at[i][1])) == Color.BLACK) {
                    return names[i];
                }
            }
            return "none";
        }
    }

    static Gif read(File file) throws IOException {
        Gif gif = new Gif();
        gif.frames.addAll(Media.gifFrames(file, gif.delays));
        return gif;
    }

    /** The nearest of black, white, red, green, blue and yellow (GIF palettes move colours a little). */
    static int nearest(int color) {
        int[] known = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        int best = known[0];
        int bestDistance = Integer.MAX_VALUE;
        for (int k : known) {
            int d = Math.abs(Color.red(k) - Color.red(color)) + Math.abs(Color.green(k) - Color.green(color))
                    + Math.abs(Color.blue(k) - Color.blue(color));
            if (d < bestDistance) {
                bestDistance = d;
                best = k;
            }
        }
        return best;
    }

    /** An app installed on the device that takes ACTION_SEND of the MIME type. */
    void installShareTarget(String packageName, String mimeType) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The bundle the app's share screens are opened with. */
    static Bundle selected(File file, int inputType, Integer mode) {
        Bundle bundle = new Bundle();
        ArrayList<Uri> list = new ArrayList<>();
        list.add(Uri.fromFile(file));
        bundle.putParcelableArrayList("selected_list", list);
        bundle.putInt("input_type", inputType);
        if (mode != null) {
            bundle.putInt("MODE", mode);
        }
        return bundle;
    }

    /** Shows a share dialog the way GifMaker and HomeFragment do. */
    static <T extends DialogFragment> T show(StudioActivity activity, T dialog, Bundle args) {
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager().beginTransaction(), null);
        idle();
        return dialog;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return (T) fragment;
            }
        }
        return null;
    }

    /** The newest alert dialog still showing. */
    static AlertDialog alert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    static void ok(AlertDialog dialog) {
        assertNotNull("no dialog", dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** A tap at x (in the middle of the view's height). */
    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    static Intent nextStarted(StudioActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
