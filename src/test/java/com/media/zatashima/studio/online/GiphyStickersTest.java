/*
 * Opens the editor on two images, then its sticker panel, whose GIPHY page is found as the pager
 * child that has a text input. The web service holds stickers and a plain GIF that share a search
 * word, so the search must list only the sticker. Clicking that sticker must download it and add
 * it to the editor's sticker container at its own size. openStickerPanel stores the editor in a
 * field that the test reads later. Offline, the page hides its grid, shows the no-internet view
 * and sends no request.
 */
package com.media.zatashima.studio.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.media.zatashima.studio.decoration.StickerItem;
import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.fragment.EditorFragment;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;
import standin.StandInService;

/** GIPHY stickers in the editor: the sticker panel's first page, searched, and one added. */
public class GiphyStickersTest extends OnlineTest {
    /**
     * Set by openStickerPanel; the test reads it afterwards for the sticker container and the
     * panel root.
     */
    private EditorFragment editor;

    /** The editor on two pictures, as HomeFragment hands a pick over, with its sticker panel open. */
    private View openStickerPanel() throws Exception {
        ArrayList<Uri> list = new ArrayList<>();
        // Two 64x48 images, one red and one green, are registered in the media store as PNGs to
        // give the editor frames for a sticker to sit on.
        list.add(media.add(Media.png(storage("DCIM/a.png"), 64, 48, Color.RED), "image/png", 0, 64, 48));
        list.add(media.add(Media.png(storage("DCIM/b.png"), 64, 48, Color.GREEN), "image/png", 0, 64, 48));
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("selected_list", list);
        // The same input_type that ImagePickerTest expects from a multi-image pick.
        bundle.putInt("input_type", 4359);
        start().showFragment(2, bundle);
        settle(50);
        // The current fragment right after the switch is taken as the editor and cast without a
        // check.
        editor = (EditorFragment) activity.getCurrentFragment();
        // A non-empty total-frames label marks the frames as loaded before the decoration and
        // sticker panels are opened.
        await("the editor's frames", () -> editor.getView() != null
                && ((android.widget.TextView) editor.getView().findViewById(R.id.text_total)).length() > 0);
        editor.getView().findViewById(R.id.bottom_decoration).performClick();
        settle(400);
        editor.getView().findViewById(R.id.decoration_sticker).performClick();
        settle(1000);
        ViewGroup pager = editor.getView().findViewById(R.id.emoji_viewpager);
        // The pager's children are searched for a page holding input_edittext, so the GIPHY page
        // is found whatever its position; if none has one, the test fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.input_edittext) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no GIPHY page");
    }

    @Test
    public void aStickerIsSearchedAndAddedToTheFrames() throws Exception {
        // The plain GIF added below shares the word kitty with the cat sticker, so a search that
        // mixed GIFs in would show two items.
        web.addSticker(Media.gif(storage("web/wave.gif"), 60, 40, 100, Color.RED, Color.GREEN), "hello");
        File catGif = Media.gif(storage("web/cat.gif"), 50, 30, 100, Color.BLUE, Color.RED);
        String cat = web.addSticker(catGif, "kitty");
        web.addGif(Media.gif(storage("web/notsticker.gif"), 20, 20, 100, Color.BLUE), "kitty");
        View page = openStickerPanel();
        GridView grid = page.findViewById(R.id.grid);
        await("trending stickers", () -> grid.getCount() == 2);
        // Trending must call the stickers endpoint with rating g and limit 144.
        assertTrue(web.requests().toString(), web.requests().stream().anyMatch(r ->
                r.startsWith("api.giphy.com/v1/stickers/trending?") && r.contains("rating=g") && r.contains("limit=144")));

        ((EditText) page.findViewById(R.id.input_edittext)).setText("kitty");
        page.findViewById(R.id.text_done_btn).performClick();
        await("the search's one sticker", () -> grid.getCount() == 1 && grid.getVisibility() == View.VISIBLE);
        // The grid's items are the sticker URLs the service hands out, compared with giphyUrl of
        // the cat id.
        assertEquals(StandInService.giphyUrl(cat), grid.getAdapter().getItem(0));

        grid.performItemClick(null, 0, 0);
        StickerView stickers = editor.getView().findViewById(R.id.sticker_container);
        // Waiting on the container's size covers the download that the click starts.
        await("the sticker on the frames", () -> stickers.getSize() == 1);
        File cached = new File(StudioUtils.DOWNLOAD_CACHE_DIR, cat + "_0_.gif");
        // The sticker is cached under the id plus _0_, byte for byte the served file, and the
        // sticker item points at that path.
        assertArrayEquals(bytes(catGif), bytes(cached));
        StickerItem sticker = stickers.getStickList().get(0);
        assertEquals(cached.getPath(), sticker.getPath());
        // The sticker keeps the GIF's own 50 by 30 pixels.
        assertEquals(50, sticker.getWidth());
        assertEquals(30, sticker.getHeight());
        settle(1000);
        // After a one-second pause the panel root is gone, so adding a sticker closes the panel.
        assertEquals(View.GONE, editor.getView().findViewById(R.id.emoji_root).getVisibility());
    }

    @Test
    public void offlineThePanelSaysSo() throws Exception {
        web.addSticker(Media.gif(storage("web/wave.gif"), 60, 40, 100, Color.RED), "hello");
        // The network goes before the editor opens, so the page's first load already sees no
        // connection.
        offline();
        View page = openStickerPanel();
        settle(500);
        assertEquals(View.GONE, page.findViewById(R.id.grid).getVisibility());
        assertTrue(page.findViewById(R.id.no_internet).isShown());
        // The registered sticker is never requested.
        assertTrue(web.requests().isEmpty());
    }
}
