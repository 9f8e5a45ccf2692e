/*
 * Tests ShareFragment as opened after a save: open() makes a three-frame 40x20 red, green and blue
 * GIF, shows the fragment with its bundle in mode 0, and waits for the bottom bar to appear. The
 * tests check the info texts, then play, pause and seek the preview by sampling its drawn pixels.
 * They then follow the share, set-as and delete buttons, checking that each content URI the app
 * hands out resolves, through the content resolver's "_data" column, to the GIF's own path.
 */
package com.media.zatashima.studio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.ShareFragment;

import org.junit.Test;

import java.io.File;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The GIF share screen (ShareFragment) as the app opens it after a save, a compress or a pick. */
public class ShareDialogTest extends ShareAppTest {
    /**
     * Set by open(), which every test calls first.
     */
    private StudioActivity activity;
    private File gif;
    private ShareFragment dialog;

    /** Opens the screen, as after a save (mode 0), on a fresh 40x20 red-green-blue GIF. */
    private View open() throws Exception {
        gif = gif("saved.gif", 40, 20, 100, RGB);
        activity = start();
        // 4361 goes in as the input type and 0 as MODE, the after-save mode.
        dialog = show(activity, new ShareFragment(), selected(gif, 4361, 0));
        await("GIF loaded", () -> dialog.getView() != null
                && dialog.getView().findViewById(R.id.share_bottombar).getVisibility() == View.VISIBLE);
        settle(1000);
        return dialog.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Samples 5/8 across and just below the middle, which lies right of and below the black
     * top-left block, so it reads the frame's colour.
     */
    private static int shownColor(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return nearest(shot.getPixel(view.getWidth() * 5 / 8, view.getHeight() / 2 + 4));
    }

    /** The file a content URI that the app hands out stands for. */
    private String pathOf(Uri uri) {
        // "_data" holds the file path behind the URI; moveToFirst fails the test when the URI
        // matches no row, and the try block closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void playsPausesAndSeeksThePreview() throws Exception {
        View root = open();
        assertTrue(text(root, R.id.resolution), text(root, R.id.resolution).endsWith("40x20"));
        assertTrue(text(root, R.id.noOfFrame).endsWith("3"));
        assertTrue(text(root, R.id.title).endsWith("saved.gif"));
        View preview = root.findViewById(R.id.gif_preview);
        assertEquals(0xFFFF0000, shownColor(preview));

        // Play hides the button, and after the first frame's 100 ms delay the preview has moved to
        // green, so 110 ms is enough to see the change.
        click(root, R.id.controlBtn);
        assertEquals(View.GONE, root.findViewById(R.id.controlBtn).getVisibility());
        assertEquals(0xFFFF0000, shownColor(preview));
        settle(110);
        assertEquals(0xFF00FF00, shownColor(preview));

        click(root, R.id.controlBtn);
        settle(500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.control_bar).getVisibility());
        View seekBar = root.findViewById(R.id.control_seekbar);
        // A tap at the bar's left end seeks to frame 1 and one at its last pixel seeks to frame 3,
        // as both the counter and the picture show.
        tap(seekBar, 0);
        settle(50);
        assertEquals("1", text(root, R.id.text_count));
        assertEquals(0xFFFF0000, shownColor(preview));
        tap(seekBar, seekBar.getWidth() - 1);
        settle(50);
        assertEquals("3", text(root, R.id.text_count));
        assertEquals(0xFF0000FF, shownColor(preview));
    }

    @Test
    public void sharesToAnAppOrThroughTheChooser() throws Exception {
        installShareTarget("com.whatsapp", "image/gif");
        View root = open();
        click(root, R.id.bottom_share);
        assertEquals(View.VISIBLE, root.findViewById(R.id.share_container).getVisibility());

        click(root, R.id.whatsapp);
        Intent sent = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("image/gif", sent.getType());
        assertEquals(gif.getAbsolutePath(), pathOf(sent.getParcelableExtra(Intent.EXTRA_STREAM)));

        // No Skype package is registered here, and the intent started names its package id in its
        // data.
        click(root, R.id.skype);
        assertTrue(nextStarted(activity).getData().toString().contains("id=com.skype.raider"));

        click(root, R.id.more);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        assertEquals(gif.getAbsolutePath(), pathOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void setsTheGifAs() throws Exception {
        View root = open();
        click(root, R.id.bottom_setas);
        Intent attach = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/gif", attach.getType());
        assertEquals(gif.getAbsolutePath(), pathOf(attach.getData()));
    }

    @Test
    public void deletesTheGifOnceConfirmed() throws Exception {
        View root = open();
        // Delete only asks first, so the file is still there until the dialog is confirmed.
        click(root, R.id.bottom_delete);
        assertTrue(gif.exists());
        ok(alert());
        await("deleted and closed", () -> !gif.exists() && !dialog.isAdded());
    }
}
