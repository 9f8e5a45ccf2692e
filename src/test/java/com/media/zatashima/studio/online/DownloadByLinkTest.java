/*
 * Robolectric tests for the home screen's download button, working against the test web server
 * held in the web field. That server serves registered videos and GIFs, records each request and
 * can return a set HTTP status. The submit helper starts the activity when needed, opens the link
 * dialog, picks video or GIF, types the link and presses OK. Results are checked in several
 * places: the trimmer intent's "path" extra and the saved file's bytes, the ShareFragment's
 * "selected_list" argument, toasts for failures, and the files left in the target folders.
 */
package com.media.zatashima.studio.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.media.zatashima.studio.fragment.ShareFragment;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.TrimmerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import pro.gif.videotogif.gifeditor.gifmaker.R;
import standin.StandInService;

/** Home's download button: a video by its page's link (link-info API), a GIF by its address. */
public class DownloadByLinkTest extends OnlineTest {

    /** The download-link dialog from the home screen, with a link typed and OK pressed. */
    private AlertDialog submit(boolean video, String link) {
        // A test that has already called start(), such as the missing-GIF test, keeps its
        // activity, so its folder count is taken on the same screen.
        if (activity == null) {
            start();
        }
        click(R.id.home_download);
        AlertDialog dialog = latestAlert();
        // The kind is chosen before the link is typed. Only the video choice is checked against
        // the list of accepted hosts.
        dialog.findViewById(video ? R.id.download_video : R.id.download_gif).performClick();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(link);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pause lets the check of the link run, or the download start.
        settle(100);
        return dialog;
    }

    private File movies(String name) {
        return storage("Movies/" + name);
    }

    @Test
    public void aVideoIsDownloadedAndOpenedInTheTrimmer() throws Exception {
        File mp4 = Media.mp4(storage("web/clip.mp4"), 64, 48, 10, Color.RED, Color.BLUE);
        // The page's title holds a colon and a slash. The saved file name drops both, giving
        // "Holiday day1.mp4".
        web.addVideo("https://vimeo.com/1234", "Holiday: day/1", mp4);
        // a page on no listed host is refused in the dialog
        AlertDialog refused = submit(true, "https://example.org/1234");
        assertTrue(refused.isShowing());
        assertEquals(activity.getString(R.string.error_link),
                String.valueOf(((TextInputLayout) refused.findViewById(R.id.text_input_layout)).getError()));
        refused.dismiss();

        submit(true, "https://vimeo.com/1234");
        File saved = movies("Holiday day1.mp4");
        await("the trimmer", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent trimmer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TrimmerActivity.class.getName(), trimmer.getComponent().getClassName());
        assertEquals(saved.getPath(), trimmer.getStringExtra("path"));
        assertArrayEquals(bytes(mp4), bytes(saved));
        // The first request goes to the info API on either of two hosts, with the page link
        // URL-encoded. The request list is the failure message.
        assertTrue(web.requests().toString(), web.requests().get(0).matches(
                "info-[ab]\\.downloads\\.example/api/info\\?url=https%3A%2F%2Fvimeo\\.com%2F1234"));
    }

    @Test
    public void aGifIsDownloadedAndOpenedForExport() throws Exception {
        File gif = Media.gif(storage("web/party.gif"), 40, 30, 100, Color.RED, Color.GREEN);
        String id = web.addGif(gif, "party");
        submit(false, StandInService.giphyUrl(id));
        await("the export screen", () -> shown(ShareFragment.class) != null);
        Uri uri = shown(ShareFragment.class).getArguments().<Uri>getParcelableArrayList("selected_list").get(0);
        File saved = new File(uri.getPath());
        // Canonical paths are compared so that differently written forms of the same folder still
        // match.
        assertEquals(new File(StudioUtils.savePath).getCanonicalPath(), saved.getParentFile().getCanonicalPath());
        assertArrayEquals(bytes(gif), bytes(saved));
    }

    @Test
    public void offlineTheButtonSaysSo() {
        // The network is cut before start, so the button only shows a toast. The latest dialog is
        // still the same object, which means no dialog opened.
        offline();
        start();
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.home_download);
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    /** The link-info API's HTTP 500: its message is taken for the address, whose download fails. */
    @Test
    public void aServerErrorEndsTheVideoDownload() throws Exception {
        submit(true, "https://vimeo.com/gone");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is recognised by its download_progress view.
        assertTrue(progress.findViewById(R.id.download_progress) != null);
        await("the failure", () -> activity.getString(R.string.download_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        // Only the info request is recorded, and the test asserts that no file is left in Movies.
        assertEquals(1, web.requests().size());
        // list() gives null when Movies was never created, which counts as empty.
        String[] movies = storage("Movies").list();
        assertTrue(movies == null || movies.length == 0);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    /** The link-info API down (HTTP 503): the video download fails. */
    @Test
    public void anUnavailableLinkServiceFailsTheVideoDownload() {
        web.setStatus(503);
        submit(true, "https://vimeo.com/1234");
        await("the failure", () -> activity.getString(R.string.download_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A GIF address the server doesn't have: the download fails and leaves no file. */
    @Test
    public void aMissingGifFailsAndLeavesNoFile() {
        start();
        File folder = new File(StudioUtils.savePath);
        // The file count is taken before the download, and a missing folder counts as 0, so the
        // check after it shows that nothing was added.
        int before = folder.list() == null ? 0 : folder.list().length;
        submit(false, StandInService.giphyUrl("missing"));
        await("the failure", () -> activity.getString(R.string.download_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, folder.list() == null ? 0 : folder.list().length);
        assertFalse(shown(ShareFragment.class) != null);
    }
}
