/*
 * Drives the My GIFs screen against a local web service that serves GIFs registered under search
 * words, for each source chosen in the toolbar spinner. choose opens the screen only on a test's
 * first call, while activity is still null, and on every call switches the spinner to the given
 * source. awaitRows waits for a grid of exactly the given size. browse seeds two GIFs, checks
 * trending and search, then taps the match to preview it and download it into the export screen.
 * The offline and error tests check that the no-internet view replaces the grid.
 */
package com.media.zatashima.studio.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.media.zatashima.studio.adapter.AdGridAdapter;
import com.media.zatashima.studio.fragment.ShareFragment;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Test;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pro.gif.videotogif.gifeditor.gifmaker.R;

/** GIPHY and Tenor in My GIFs (StudioActivity's spinner): trending, search, preview, download. */
public class GifSearchTest extends OnlineTest {
    /**
     * Screen modes of the two sources; choose also treats them as positions in the spinner's full
     * item list and compares them with its selected index.
     */
    private static final int GIPHY = 1;
    private static final int TENOR = 2;

    /**
     * Looked up on every call, so the lambdas given to await read the current view each time they
     * poll.
     */
    private RecyclerView grid() {
        return activity.findViewById(R.id.recycler_view);
    }

    /** My GIFs from the home screen, then a source (its screen mode) chosen in the toolbar's spinner. */
    private void choose(int mode) {
        // Later calls in the same test skip this block and switch source on the activity that is
        // already open.
        if (activity == null) {
            start();
            click(R.id.home_my_gif);
            settle(1000);
        }
        MaterialSpinner spinner = activity.findViewById(R.id.spinner);
        spinner.expand();
        idle();
        // the list leaves out the chosen source
        int row = mode < spinner.getSelectedIndex() ? mode : mode - 1;
        // Example: with GIPHY (1) selected, TENOR (2) is drop-down row 1; with TENOR selected,
        // GIPHY (1 < 2) is also row 1.
        spinner.getListView().performItemClick(null, row, row);
        settle(100);
    }

    /**
     * Passes only when the grid holds an AdGridAdapter with exactly rows items and is visible, so
     * a list of another length left over from earlier does not satisfy it; the adapter is read
     * after a half-second settle.
     */
    private AdGridAdapter awaitRows(String what, int rows) {
        await(what, () -> grid().getAdapter() instanceof AdGridAdapter
                && grid().getAdapter().getItemCount() == rows && grid().getVisibility() == View.VISIBLE);
        settle(500);
        return (AdGridAdapter) grid().getAdapter();
    }

    /** Trending lists both GIFs, a search the matching one, whose preview shows and is downloaded. */
    private void browse(int source, String apiHost) throws Exception {
        // Both GIFs are 40x30. The wave GIF is tagged hello and the cat GIF kitty; addGif returns
        // the id that the app reports as the source path and uses in cache file names.
        web.addGif(Media.gif(storage("web/wave.gif"), 40, 30, 100, Color.GREEN, Color.RED), "hello");
        File catGif = Media.gif(storage("web/cat.gif"), 40, 30, 100, Color.BLUE, Color.GREEN);
        String cat = web.addGif(catGif, "kitty");
        choose(source);
        AdGridAdapter adapter = awaitRows("trending", 2);
        // The cat GIF, added second, is expected in trending row 1.
        assertEquals(cat, adapter.getItem(1).getSourcePath());

        ((EditText) activity.findViewById(R.id.giphy_search_text)).setText("kitty");
        click(R.id.giphy_done);
        awaitRows("the search's one GIF", 1);
        // The adapter taken during trending is read again, so this holds only if the search
        // reloads that same adapter.
        assertEquals(cat, adapter.getItem(0).getSourcePath());
        // The request log is the failure message; the search must reach the source's API host with
        // the typed word as q.
        assertTrue(web.requests().toString(), web.requests().stream().anyMatch(r ->
                r.startsWith(apiHost) && r.contains("search?") && r.contains("q=kitty")));

        View row = grid().findViewHolderForAdapterPosition(0).itemView;
        // Sends touch events to the row rather than calling performClick, so the row's own touch
        // handling opens the preview.
        tap(row);
        ImageView preview = activity.findViewById(R.id.gif_preview);
        await("the preview", () -> preview.getDrawable() instanceof GifDrawable);
        Bitmap frame = ((GifDrawable) preview.getDrawable()).getCurrentFrame();
        // The cat GIF's frames are blue, then green, so the first shown frame is blue at the
        // centre of the 40x30 image.
        assertEquals(Color.BLUE, frame.getPixel(20, 15));
        // The preview copy is named with the id plus _1_ and must match the served file byte for
        // byte.
        assertArrayEquals(bytes(catGif), bytes(new File(StudioUtils.PREVIEW_CACHE_DIR, cat + "_1_.gif")));

        click(R.id.bottom_download);
        await("the export screen", () -> shown(ShareFragment.class) != null);
        // The download goes to the download cache under the id plus _0_; the export screen's
        // selected_list must hold that file's Uri.
        File downloaded = new File(StudioUtils.DOWNLOAD_CACHE_DIR, cat + "_0_.gif");
        assertArrayEquals(bytes(catGif), bytes(downloaded));
        ShareFragment share = shown(ShareFragment.class);
        assertEquals(Uri.fromFile(downloaded), share.getArguments().getParcelableArrayList("selected_list").get(0));
        assertEquals(4361, share.getArguments().getInt("input_type"));
    }

    @Test
    public void giphyTrendingAndSearchPreviewedAndDownloaded() throws Exception {
        browse(GIPHY, "api.giphy.com/v1/gifs/");
    }

    @Test
    public void tenorTrendingAndSearchPreviewedAndDownloaded() throws Exception {
        browse(TENOR, "api.tenor.com/v1/");
    }

    @Test
    public void offlineEachSourceSaysSo() {
        // The network is reported missing before either source is chosen, so each source's first
        // load already sees no connection.
        offline();
        for (int source : new int[]{GIPHY, TENOR}) {
            choose(source);
            assertTrue(activity.findViewById(R.id.no_internet).isShown());
        }
        // An empty request log shows that neither source tried the network while none was
        // reported.
        assertTrue(web.requests().isEmpty());
    }

    /** A service that answers an error status is shown as unreachable, not as the last list. */
    @Test
    public void aSourceThatFailsSaysSo() throws Exception {
        web.addGif(Media.gif(storage("web/wave.gif"), 40, 30, 100, Color.GREEN), "hello");
        choose(GIPHY);
        awaitRows("GIPHY's trending", 1);
        // From here the service answers with status 503, so Tenor's trending request fails.
        web.setStatus(503);
        choose(TENOR);
        // Waiting for Tenor's request first means the view is judged after Tenor was actually
        // asked.
        await("Tenor's answer", () -> web.requests().stream().anyMatch(r -> r.startsWith("api.tenor.com")));
        await("the no-internet view", () -> activity.findViewById(R.id.no_internet).isShown());
        assertEquals(View.GONE, grid().getVisibility());

        choose(GIPHY);
        // A count of 2 shows that GIPHY is asked again rather than its earlier trending list being
        // reused; the grid must then stay hidden instead of showing that list.
        await("GIPHY's answer", () -> web.requests().stream().filter(r -> r.startsWith("api.giphy.com")).count() == 2);
        await("the no-internet view", () -> activity.findViewById(R.id.no_internet).isShown());
        assertEquals(View.GONE, grid().getVisibility());
    }

    /**
     * Sends a down and then an up, each stamped with the current uptime, at x 0 and half the
     * view's height, straight to the view; each event is recycled after dispatch, and a
     * half-second settle follows.
     */
    private static void tap(View view) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            MotionEvent event = MotionEvent.obtain(now, now, action, 0, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        settle(500);
    }
}
