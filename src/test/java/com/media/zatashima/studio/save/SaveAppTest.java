package com.media.zatashima.studio.save;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.fragment.EditorFragment;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.testing.AppTest;
import com.media.zatashima.studio.testing.Media;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app started from its launcher, past the version warning, with the dialogs of
 * StudioActivity's DialogHelper as the editor, the share screens and the studio call them.
 */
abstract class SaveAppTest extends AppTest {
    StudioActivity activity;

    StudioActivity start() {
        activity = startApp(launcherIntent(), true);
        return activity;
    }

    DialogHelper dialogs() {
        return StudioActivity.getInstance().getDialogController();
    }

    /** The editor opened on a picked picture, as HomeFragment hands a pick over. */
    EditorFragment openEditor() throws IOException {
        if (activity == null) {
            start();
        } else {
            // a save ends in the studio: the editor closes a second after the share screen opens
            settle(1500);
            await("the editor closed", () -> !(activity.getCurrentFragment() instanceof EditorFragment));
        }
        Uri picked = media.add(Media.png(storage("DCIM/pick.png"), 32, 32, Color.GRAY), "image/png", 0, 32, 32);
        Bundle bundle = new Bundle();
        ArrayList<Uri> list = new ArrayList<>();
        list.add(picked);
        bundle.putParcelableArrayList("selected_list", list);
        bundle.putInt("input_type", 4359);
        activity.showFragment(2, bundle);
        await("the editor", () -> activity.getCurrentFragment() instanceof EditorFragment
                && ((EditorFragment) activity.getCurrentFragment()).getView() != null);
        settle(1000);
        return (EditorFragment) activity.getCurrentFragment();
    }

    /** Frames stored the way the editor stores them: BitmapInfo writes the pixels through Compression. */
    static ArrayList<BitmapInfo> frames(Bitmap... bitmaps) {
        ArrayList<BitmapInfo> infos = new ArrayList<>();
        long handle = System.nanoTime();
        for (int i = 0; i < bitmaps.length; i++) {
            BitmapInfo info = new BitmapInfo(null);
            info.setFileHandler(handle + i);
            info.saveBitmap(bitmaps[i], i);
            infos.add(info);
        }
        return infos;
    }

    static ArrayList<BitmapInfo> solidFrames(int w, int h, int... colors) {
        Bitmap[] bitmaps = new Bitmap[colors.length];
        for (int i = 0; i < colors.length; i++) {
            bitmaps[i] = Media.solid(w, h, colors[i]);
        }
        return frames(bitmaps);
    }

    /**
     * The editor's save dialog (EditorFragment.saveGif's call): all frames, no layers, default
     * adjustments, the given output size, delay (1/100 s) and direction.
     */
    AlertDialog saveDialog(ArrayList<BitmapInfo> infos, int w, int h, float delayCs, int direction) {
        Point none = new Point(-1, -1);
        dialogs().showSaveDialog(activity, null, infos, 0, infos.size() - 1, null, null, null, null,
                none, none, none, none, infos, new int[]{w, h}, delayCs, direction,
                new float[]{0, 1, 0, 0, 1, 5000}, false);
        idle();
        return latest();
    }

    static AlertDialog latest() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    static void ok(AlertDialog dialog) {
        assertNotNull("no dialog", dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for a new share screen of the type given and returns the file it was opened with. */
    File shared(Class<? extends Fragment> type) {
        await(type.getSimpleName(), () -> shown(type) != null);
        Fragment fragment = shown(type);
        seen.add(fragment);
        ArrayList<Uri> list = fragment.getArguments().getParcelableArrayList("selected_list");
        return new File(list.get(0).getPath());
    }

    private final Set<Fragment> seen = new HashSet<>();

    /** The share screen of the type given that showed last and was not yet returned by shared. */
    Fragment shown(Class<? extends Fragment> type) {
        Fragment found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded() && !seen.contains(fragment)) {
                found = fragment;
            }
        }
        return found;
    }

    /** A GIF file read back with Glide's decoder: its frames and their delays in 1/100 s. */
    static final class Gif {
        final List<Bitmap> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
        int width;
        int height;

        /** The colour at the centre of each frame. */
        List<Integer> colors() {
            List<Integer> colors = new ArrayList<>();
            for (Bitmap frame : frames) {
                colors.add(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
            }
            return colors;
        }

        /** The colour shown in each tick of the given 1/100 s (frames joined by an optimiser span several). */
        List<Integer> timeline(int tick) {
            List<Integer> shown = new ArrayList<>();
            for (int i = 0; i < frames.size(); i++) {
                if (delays.get(i) % tick != 0) {
                    throw new AssertionError("delay " + delays.get(i) + " is no multiple of " + tick);
                }
                for (int t = 0; t < delays.get(i) / tick; t++) {
                    shown.add(colors().get(i));
                }
            }
            return shown;
        }

        static int distinctColors(Bitmap frame) {
            Set<Integer> set = new HashSet<>();
            for (int y = 0; y < frame.getHeight(); y++) {
                for (int x = 0; x < frame.getWidth(); x++) {
                    set.add(frame.getPixel(x, y));
                }
            }
            return set.size();
        }
    }

    static Gif read(File file) throws IOException {
        Gif gif = new Gif();
        List<Integer> delaysMs = new ArrayList<>();
        gif.frames.addAll(Media.gifFrames(file, delaysMs));
        gif.width = gif.frames.get(0).getWidth();
        gif.height = gif.frames.get(0).getHeight();
        for (int delay : delaysMs) {
            gif.delays.add(delay / 10);
        }
        return gif;
    }

    /** Colours as a GIF keeps them: opaque, channels within a few steps of the drawn ones. */
    static boolean near(int expected, int actual) {
        return Color.alpha(actual) == 255
                && Math.abs(Color.red(expected) - Color.red(actual)) <= 8
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8;
    }
}
