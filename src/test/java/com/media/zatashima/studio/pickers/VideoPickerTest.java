/*
 * Drives the video picker and the trimmer through the real screens: each test makes MP4 files with
 * video(), starts the app, and reaches the picker from a home button or the trimmer through a
 * camera result. startTrimmer takes over wherever a screen has asked for the trimmer; it stands in
 * for the media player by handing the shadow VideoView a length and firing its prepared callback.
 * drag and tap feed the trimmer's timeline and the picker's grid with touch events, and albums
 * reads the folder popup's rows as text for comparison.
 */
package com.media.zatashima.studio.pickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.video.TrimmerActivity;
import com.media.zatashima.studio.video.VideoSelectorActivity;
import com.media.zatashima.studio.video.format.TimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** Videos: picked by album, trimmed to a range; a video the camera records goes to the trimmer. */
public class VideoPickerTest extends PickerAppTest {

    /**
     * Starts the trimmer the caller asked for; its video gets ready as MediaPlayer reports it
     * (Robolectric's VideoView plays nothing itself).
     */
    static TrimmerActivity startTrimmer(Activity caller, long durationMs) {
        // This takes the caller's next request for a result off the queue, so a second call would
        // see only a later request; the request code is asserted exactly as the screens use it.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(TrimmerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4102, started.requestCode);
        TrimmerActivity trimmer = Robolectric.buildActivity(TrimmerActivity.class, started.intent).setup().get();
        ShadowVideoView player = shadowOf((VideoView) trimmer.findViewById(R.id.video_loader));
        // The length is set before the prepared callback runs, so anything the trimmer reads in
        // that callback already sees the video's duration in ms.
        player.setDuration((int) durationMs);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        settle(600);
        return trimmer;
    }

    /** A finger drags from x by dx over the view. */
    static void drag(View view, float x, float dx) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The move and the up both land at x + dx, 50 ms apart; for example, drag(bar, 48, 68)
        // sends the down at 48, then the move and the up at 116.
        float[] xs = {x, x + dx, x + dx};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + i * 50, actions[i], xs[i], y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /** Once the videos are in, the albums with their counts, as the bottom bar's folder list shows them. */
    ArrayList<String> albums(VideoSelectorActivity picker) {
        RecyclerView grid = picker.findViewById(R.id.folder_list);
        // The folder popup is opened only after the grid shows videos, because the album counts
        // come from the same load.
        await("the videos", () -> grid.getAdapter().getItemCount() > 0);
        picker.findViewById(R.id.folder_layout).performClick();
        PopupWindow folders = shadowOf(app).getLatestPopupWindow();
        RecyclerView list = (RecyclerView) folders.getContentView();
        // The popup's list is never laid out by a window here, so it is measured and laid out by
        // hand at 320 by 400 px; only rows that fit in that height become children and get read.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.folder_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.image_num)).getText());
        }
        // The popup is dismissed so that the next getLatestPopupWindow call returns the menu the
        // test opens after this one.
        folders.dismiss();
        return rows;
    }

    @Test
    public void videoPickedByAlbumTrimmedAndReturned() throws Exception {
        // The file gets one second per colour, so clip and trip last 3 s, old lasts 1 s, and Trips
        // holds two videos.
        video("DCIM/Camera", "clip.mp4", 0xFF0000, 0x00FF00, 0x0000FF);
        video("Movies/Trips", "old.mp4", 0xFFFF00);
        File trip = video("Movies/Trips", "trip.mp4", 0x00FFFF, 0xFF00FF, 0xFFFFFF);
        StudioActivity studio = startApp();
        VideoSelectorActivity picker = openFromHome(studio, R.id.home_video, VideoSelectorActivity.class);
        RecyclerView grid = picker.findViewById(R.id.folder_list);
        // Each album takes the last segment of its folder's path as its name.
        assertEquals(Arrays.asList(picker.getString(R.string.all_video) + " 3", "Camera 1", "Trips 2"), albums(picker));

        MaterialSpinner albums = picker.findViewById(R.id.spinner);
        ImagePickerTest.chooseFolder(albums, "Trips");
        picker.findViewById(R.id.more_option).performClick();
        // Sorting by name descending puts trip.mp4 before old.mp4, so cell 0 is trip, and trip is
        // the Uri the result must carry.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sort_name_dsc).performClick();
        settle(400);
        assertEquals(2, grid.getAdapter().getItemCount());
        tap(ImagePickerTest.cell(grid, 0));

        // 3000 ms matches trip's three colours.
        TrimmerActivity trimmer = startTrimmer(picker, 3000);
        View bar = trimmer.findViewById(R.id.timeLineBar);
        // 24 dp in px; the left handle sits that far inside the bar's padding, which is where the
        // drag starts.
        float inset = 24 * trimmer.getResources().getDisplayMetrics().density;
        drag(bar, bar.getPaddingLeft() + inset, 68);
        TextView start = trimmer.findViewById(R.id.video_start);
        TextView end = trimmer.findViewById(R.id.video_end);
        trimmer.findViewById(R.id.finishBtn).performClick();
        idle();

        Intent result = shadowOf(trimmer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        assertEquals(Arrays.asList(Uri.fromFile(trip)), result.getParcelableArrayListExtra("selected_list"));
        assertEquals(4360, result.getIntExtra("input_type", 0));
        long from = result.getLongExtra("video_start", -1);
        long to = result.getLongExtra("video_end", -1);
        // 68 of the strip's pixels into a 3 s video that fills the strip.
        int strip = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - (int) (2 * inset);
        // With a 272 px strip, the start is 3000 * 68 / 272 = 750 ms, within 15 ms; the untouched
        // end stays at the full 3000 ms, within 50 ms.
        assertEquals(3000 * 68 / (double) strip, from, 15);
        assertEquals(3000, to, 50);
        assertEquals(TimeFormatter.formatDurationWithMillis(from), start.getText().toString());
        assertEquals(TimeFormatter.formatDurationWithMillis(to), end.getText().toString());

        // The picker hands the trimmer's result on to the home screen and closes.
        shadowOf(picker).receiveResult(trimmer.getIntent(), Activity.RESULT_OK, result);
        // The picker finishes on the trimmer's OK and passes the same Intent on as its own result.
        assertTrue(picker.isFinishing());
        assertEquals(result, shadowOf(picker).getResultIntent());
    }

    @Test
    public void videoRecordedByCameraGoesToTheTrimmer() throws Exception {
        File clip = video("DCIM/Camera", "recorded.mp4", 0xFF0000);
        StudioActivity studio = startApp();
        studio.findViewById(R.id.home_record).performClick();
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(studio).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());

        // The camera hands back a file Uri, and the trimmer must receive that file's plain path in
        // its "path" extra.
        shadowOf(studio).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        idle();
        TrimmerActivity trimmer = startTrimmer(studio, 1000);
        assertEquals(clip.getPath(), trimmer.getIntent().getStringExtra("path"));
        // Not finishing shows that the trimmer accepted the recorded video.
        assertFalse(trimmer.isFinishing());
    }

    /** Paused at 2 s, the end moved back to 1.5 s: played again, it stops at the new end. */
    @Test
    public void playbackStopsAtAnEndMovedBeforeWhereItPaused() throws Exception {
        File clip = video("DCIM/Camera", "recorded.mp4", 0xFF0000, 0x00FF00, 0x0000FF);
        StudioActivity studio = startApp();
        studio.findViewById(R.id.home_record).performClick();
        idle();
        ShadowActivity.IntentForResult camera = shadowOf(studio).getNextStartedActivityForResult();
        shadowOf(studio).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        idle();
        TrimmerActivity trimmer = startTrimmer(studio, 3000);
        VideoView player = trimmer.findViewById(R.id.video_loader);
        View play = trimmer.findViewById(R.id.controlBtn);
        // The video plays from the start, is sought to 2 s, and is then paused by the tap on the
        // surface.
        play.performClick();
        player.seekTo(2000);
        settle(200);
        trimmer.findViewById(R.id.layout_surface_view).performClick();

        View bar = trimmer.findViewById(R.id.timeLineBar);
        float inset = 24 * trimmer.getResources().getDisplayMetrics().density;
        float strip = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight() - 2 * inset;
        // The drag starts on the right handle and moves it left by half the strip, bringing the
        // end from 3000 ms to about 1500 ms.
        drag(bar, bar.getWidth() - bar.getPaddingRight() - inset, -strip / 2);
        play.performClick();
        // 1600 ms lies past the moved end, so within the 200 ms that follow, the trimmer must stop
        // the player and leave it at position 0.
        player.seekTo(1600);
        settle(200);
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
    }

    /** A folder's videos make one album, though a subfolder's sort between them. */
    @Test
    public void videosOfOneFolderMakeOneAlbum() throws Exception {
        // The video in the subfolder sits between the two in Movies, yet Movies still counts 2 and
        // the subfolder is its own album named "a".
        video("Movies", "a.mp4", 0xFF0000);
        video("Movies/a", "b.mp4", 0x00FF00);
        video("Movies", "c.mp4", 0x0000FF);
        VideoSelectorActivity picker = openFromHome(startApp(), R.id.home_video, VideoSelectorActivity.class);
        assertEquals(Arrays.asList(picker.getString(R.string.all_video) + " 3", "Movies 2", "a 1"), albums(picker));
    }
}
