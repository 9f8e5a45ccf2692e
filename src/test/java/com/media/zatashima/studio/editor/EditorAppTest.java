package com.media.zatashima.studio.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.EditorFragment;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.testing.AppTest;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.GLAnimateWidget;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import org.junit.Assert;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * The editor as the app opens it: StudioActivity started from the launcher, past the version
 * warning, then showFragment(2, bundle) with the bundle the pickers hand over.
 */
@Config(shadows = FfprobeRetriever.class)
abstract class EditorAppTest extends AppTest {
    StudioActivity activity;
    EditorFragment editor;

    /** The app started from the launcher, the tutorial seen and the version warning put off. */
    StudioActivity start() {
        activity = startApp(launcherIntent(), true);
        return activity;
    }

    /** Opens the editor on media registered in MediaStore, as HomeFragment forwards a pick. */
    EditorFragment open(int inputType, Uri... uris) {
        return open(bundle(inputType, uris));
    }

    /** The bundle a picker's result hands to the editor. */
    static Bundle bundle(int inputType, Uri... uris) {
        Bundle bundle = new Bundle();
        ArrayList<Uri> list = new ArrayList<>();
        for (Uri uri : uris) {
            list.add(uri);
        }
        bundle.putParcelableArrayList("selected_list", list);
        bundle.putInt("input_type", inputType);
        return bundle;
    }

    EditorFragment open(Bundle bundle) {
        if (activity == null) {
            start();
        }
        activity.showFragment(2, bundle);
        settle(50);
        editor = (EditorFragment) activity.getCurrentFragment();
        await("the editor's frames", () -> frameCount() > 0 && !text(view(R.id.control_bar), R.id.text_total).isEmpty());
        firstFrameDrawn();
        await("the loading dialog to close", () -> !activity.getDialogController().getProgressDialog().isShowing());
        return editor;
    }

    /**
     * The player's first frame: GL never draws here, so the test plays the GL thread's part and
     * calls the widget's first-frame listener as drawFrame does once a frame is on screen.
     */
    void firstFrameDrawn() {
        try {
            Field field = GLAnimateWidget.class.getDeclaredField("drawFinishListener");
            field.setAccessible(true);
            GLAnimateWidget.OnDrawFinishListener listener = (GLAnimateWidget.OnDrawFinishListener) field.get(widget());
            field.set(widget(), null);
            Thread gl = new Thread(listener::onDrawFinished);
            gl.start();
            gl.join();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        settle(1000);
    }

    /** The frames the editor holds, as its frame grid lists them. */
    int frameCount() {
        View grid = editor.getView() == null ? null : editor.getView().findViewById(R.id.edit_gird);
        RecyclerView.Adapter<?> adapter = grid == null ? null : ((RecyclerView) grid).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    GLAnimateWidget widget() {
        return (GLAnimateWidget) view(R.id.gl_animate);
    }

    View view(int id) {
        return editor.getView().findViewById(id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A tool button, routed by the layout's android:onClick through StudioActivity. */
    void click(int id) {
        view(id).performClick();
        settle(400);
    }

    /** A finger put down at (x, y), moved to the other x values in turn and lifted at the last. */
    static void drag(View view, float y, float... xs) {
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, xs[0], y);
        for (int i = 1; i < xs.length; i++) {
            settle(16);
            send(view, down, MotionEvent.ACTION_MOVE, xs[i], y);
        }
        // The finger rests before it lifts, so the move ends there rather than flinging on.
        settle(200);
        send(view, down, MotionEvent.ACTION_MOVE, xs[xs.length - 1], y);
        send(view, down, MotionEvent.ACTION_UP, xs[xs.length - 1], y);
        settle(50);
    }

    /** A long press at the first x, then a drag to the others (a pick-up-and-move). */
    static void dragAfterPress(View view, float y, float... xs) {
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, xs[0], y);
        settle(800);
        float from = xs[0];
        for (int i = 1; i < xs.length; i++) {
            for (int step = 1; step <= 20; step++) {
                settle(50);
                send(view, down, MotionEvent.ACTION_MOVE, from + (xs[i] - from) * step / 20f, y);
            }
            from = xs[i];
        }
        settle(200);
        send(view, down, MotionEvent.ACTION_UP, from, y);
        settle(50);
    }

    static void tap(View view, float x, float y) {
        drag(view, y, x);
    }

    static void touch(View view, long downTime, int action, float x, float y) {
        send(view, downTime, action, x, y);
    }

    private static void send(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a seek bar's thumb from its current place to the given value. */
    static void slide(DiscreteSeekBar bar, int value) {
        float inset = bar.getPaddingLeft() + 9 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - bar.getPaddingRight() - 9 * bar.getResources().getDisplayMetrics().density - inset;
        float from = inset + width * (bar.getProgress() - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        float to = inset + width * (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        drag(bar, bar.getHeight() / 2f, from, (from + to) / 2, to);
    }

    /** Drags a range bar's handle from one frame number (1-based) to another; frames in all. */
    static void range(View bar, int frames, int from, int to) {
        float inset = bar.getPaddingLeft() + 10 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - bar.getPaddingRight() - 10 * bar.getResources().getDisplayMetrics().density - inset;
        drag(bar, bar.getHeight() / 2f, inset + width * (from - 1) / (frames - 1), inset + width * (to - 1) / (frames - 1));
    }

    /** Saves through the toolbar's save button and the save dialog (GIF or video); the file. */
    File save(boolean gif) {
        File dir = new File(gif ? StudioUtils.savePath
                : Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MOVIES);
        String suffix = gif ? ".gif" : ".mp4";
        List<File> before = saved(dir, suffix);
        menu(R.id.action_save);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (!gif) {
            dialog.findViewById(R.id.save_as_video).performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done when the editor has handed over to the share screen and gone back.
        await("the saved " + suffix, () -> StudioActivity.getInstance().getCurrentFragment() != editor);
        List<File> files = saved(dir, suffix);
        files.removeAll(before);
        Assert.assertEquals(1, files.size());
        return files.get(0);
    }

    private static List<File> saved(File dir, String suffix) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /** The frames of a GIF file as ffmpeg decodes them, with their delays in ms (gifsicle). */
    static List<Bitmap> gifFrames(File file, List<Integer> delays) throws IOException {
        File dir = Files.createTempDirectory("gif").toFile();
        Media.run(List.of("ffmpeg", "-loglevel", "error", "-i", file.getPath(), "-vsync", "0",
                dir.getPath() + "/f%03d.png"));
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 1; new File(dir, String.format("f%03d.png", i)).exists(); i++) {
            frames.add(BitmapFactory.decodeFile(new File(dir, String.format("f%03d.png", i)).getPath()));
        }
        Matcher delay = Pattern.compile("delay (\\d+(\\.\\d+)?)s").matcher(
                Media.run(List.of("gifsicle", "--info", file.getPath())));
        while (delay.find()) {
            delays.add(Math.round(Float.parseFloat(delay.group(1)) * 1000));
        }
        return frames;
    }

    static int centre(Bitmap bitmap) {
        return Media.rgb(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    /** The action view of an options-menu item, clicked as in the toolbar. */
    void menu(int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Assert.assertTrue("menu item shown", toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().findItem(itemId).getActionView().performClick();
        settle(100);
    }

    /** The editor's frame list (the one its loader, grid and player share). */
    @SuppressWarnings("unchecked")
    List<BitmapInfo> frames() {
        try {
            Field field = EditorFragment.class.getDeclaredField("bitmapInfos");
            field.setAccessible(true);
            return (List<BitmapInfo>) field.get(editor);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The colour at the centre of a frame, read back from the file the editor wrote. */
    static int colour(BitmapInfo frame) {
        return centre(StudioUtils.transformBitmap(frame, true));
    }

    /** Whether two colours are equal within a lossy codec's error. */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    static void assertNear(int expected, int actual) {
        if (!near(expected, actual)) {
            throw new AssertionError(String.format("expected #%06X, was #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF));
        }
    }

    /** The showing alert whose positive button reads as given, or null. */
    static AlertDialog alert(String positive) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null && positive.contentEquals(button.getText())) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    /** Delivers an activity's result to the editor the way the framework routes it. */
    void deliver(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
        settle(200);
    }

    /** The intent of the activity the editor started last for a result. */
    Intent started() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

}
