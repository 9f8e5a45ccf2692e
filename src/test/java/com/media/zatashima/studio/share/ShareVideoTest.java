/*
 * Drives the video share dialog end to end: open() writes a small MP4, registers it in the test
 * media store, starts StudioActivity, shows ShareVideoFragment for that one file and then feeds a
 * prepared player to the dialog's VideoView so its controls come up. Both tests call open() first,
 * because the activity, video and root fields are only set there. One test follows the play
 * button, which hides itself while playing. The other follows the share buttons to the intents
 * they start, then the delete button through its confirmation until the file is gone and the
 * dialog closed.
 */
package com.media.zatashima.studio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.ShareVideoFragment;
import com.media.zatashima.studio.testing.Media;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The video share screen as GifMaker opens it after a GIF is turned into an MP4. */
public class ShareVideoTest extends ShareAppTest {
    private StudioActivity activity;
    private File video;
    private View root;

    private void open() throws Exception {
        // A 64x48 clip in shared storage; media.add then registers it under video/mp4 so the
        // dialog can look it up through the media store.
        video = Media.mp4(storage("Movies/out.mp4"), 64, 48, 10, Color.RED, Color.BLUE);
        media.add(video, "video/mp4", 2000, 64, 48);
        activity = start();
        // The dialog's arguments carry just this file and the input type 4361; settle lets the
        // fragment lay out and run posted work before its view is read.
        ShareVideoFragment dialog = show(activity, new ShareVideoFragment(), selected(video, 4361, null));
        settle(500);
        root = dialog.getView();
        // the platform's player reports the file prepared
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The shadow player has to know the clip (2000 ms long, no preparation delay) before
        // setDataSource, which is why addMediaInfo comes first.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getAbsolutePath());
        player.prepare();
        VideoView videoView = root.findViewById(R.id.video_preview);
        // Hands the prepared player to the listener the dialog set on the VideoView, as the
        // platform would once the file is ready; the second settle lets the resulting UI changes
        // run.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        settle(500);
    }

    @Test
    public void playsAndPausesTheVideo() throws Exception {
        open();
        VideoView videoView = root.findViewById(R.id.video_preview);
        // The title ends with the file name, so the dialog takes its name from the selected file.
        assertTrue(((TextView) root.findViewById(R.id.title)).getText().toString().endsWith("out.mp4"));
        assertEquals(View.VISIBLE, root.findViewById(R.id.controlBtn).getVisibility());
        // The same button both plays and pauses: it goes GONE while the video plays and comes back
        // VISIBLE on pause.
        click(root, R.id.controlBtn);
        assertTrue(videoView.isPlaying());
        assertEquals(View.GONE, root.findViewById(R.id.controlBtn).getVisibility());
        click(root, R.id.controlBtn);
        assertEquals(false, videoView.isPlaying());
        assertEquals(View.VISIBLE, root.findViewById(R.id.controlBtn).getVisibility());
    }

    @Test
    public void sharesAndDeletesTheVideo() throws Exception {
        installShareTarget("com.whatsapp", "video/mp4");
        open();
        // The share panel has to be opened with bottom_share before its target buttons can be
        // clicked.
        click(root, R.id.bottom_share);
        click(root, R.id.whatsapp);
        // A direct target gets an intent addressed to its package with the file's exact MIME type.
        Intent sent = nextStarted(activity);
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("video/mp4", sent.getType());
        click(root, R.id.more);
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());

        click(root, R.id.bottom_delete);
        ok(alert());
        // The dialog is expected to close once the file is deleted, so await polls until both have
        // happened.
        await("deleted and closed", () -> !video.exists() && shown(activity, ShareVideoFragment.class) == null);
    }
}
