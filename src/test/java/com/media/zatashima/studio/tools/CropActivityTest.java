package com.media.zatashima.studio.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.media.zatashima.studio.CropActivity;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The crop screen as the editor's adjust button opens it (request 4097), and its result. */
public class CropActivityTest extends ToolsTest {

    private static final int TL = Color.RED, TR = Color.GREEN, BL = Color.BLUE, BR = Color.YELLOW;

    /** A 400x300 frame whose quarters have four colours. */
    private static Bitmap quarters() {
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        int[] colors = {TL, TR, BL, BR};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150, paint);
        }
        return frame;
    }

    /** Opens the screen as EditorFragment does: the frame as the cached bitmap, its state as extras. */
    private CropActivity open(float[] rect, boolean flipH, boolean flipV, float degree) {
        StudioUtils.setCachedBitmap(quarters());
        Intent intent = new Intent(app, CropActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("flip_v", flipV);
        intent.putExtra("flip_h", flipH);
        intent.putExtra("image_rect", rect);
        intent.putExtra("degree", degree);
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        settle(1000);
        return activity;
    }

    private static Intent done(Activity activity) {
        click(activity, R.id.finishBtn);
        assertFinishedWith(activity, Activity.RESULT_OK);
        return shadowOf(activity).getResultIntent();
    }

    private static void assertResult(Intent result, float[] rect, boolean flipH, boolean flipV, float degree) {
        assertArrayEquals(rect, result.getFloatArrayExtra("image_rect"), 0.002f);
        assertEquals("flip_h", flipH, result.getBooleanExtra("flip_h", !flipH));
        assertEquals("flip_v", flipV, result.getBooleanExtra("flip_v", !flipV));
        assertEquals(degree, result.getFloatExtra("degree", -1), 0f);
    }

    @Test
    public void eachAspectFlipRotateAndResetComeBackAsTheEditorReadsThem() {
        float[] whole = {0, 0, 1, 1};
        // aspect button, window it gives on the 400x300 frame (fractions)
        Object[][] aspects = {{R.id.crop_1_1, new float[]{0.125f, 0, 0.875f, 1}},
                {R.id.crop_3_4, new float[]{0.21875f, 0, 0.78125f, 1}},
                {R.id.crop_3_2, new float[]{0, 0.05556f, 1, 0.94444f}},
                {R.id.crop_16_9, new float[]{0, 0.125f, 1, 0.875f}}};
        for (Object[] aspect : aspects) {
            CropActivity crop = open(whole, false, false, 0);
            click(crop, (Integer) aspect[0]);
            assertTrue(crop.findViewById((Integer) aspect[0]).isSelected());
            assertResult(done(crop), (float[]) aspect[1], false, false, 0);
        }

        // Free after 16:9 keeps the window and lets it be resized out of that shape.
        CropActivity crop = open(whole, false, false, 0);
        click(crop, R.id.crop_16_9);
        click(crop, R.id.crop_free);
        View view = crop.findViewById(R.id.cropImageView);
        float scale = Math.min(view.getWidth() / 400f, view.getHeight() / 300f);
        float left = (view.getWidth() - 400 * scale) / 2;
        float bottom = view.getHeight() / 2f + 0.375f * 300 * scale;
        drag(view, left, bottom, left + 100 * scale, bottom);
        assertResult(done(crop), new float[]{0.25f, 0.125f, 1, 0.875f}, false, false, 0);

        // A quarter turn takes the mirror along: the frame mirrored left to right, turned, is the
        // frame turned and mirrored top to bottom.
        float[] saved = {0.1f, 0.2f, 0.6f, 0.7f};
        crop = open(saved, true, false, 90);
        click(crop, R.id.crop_rotate_cw);
        click(crop, R.id.crop_flip_h);
        assertResult(done(crop), new float[]{0.2f, 0.1f, 0.7f, 0.6f}, true, true, 180);

        // Reset goes back to the state the editor gave, whatever was done since.
        crop = open(saved, true, false, 90);
        click(crop, R.id.crop_1_1);
        click(crop, R.id.crop_rotate_ccw);
        click(crop, R.id.crop_flip_v);
        click(crop, R.id.btn_reset);
        assertTrue(crop.findViewById(R.id.crop_free).isSelected());
        assertFalse(crop.findViewById(R.id.crop_1_1).isSelected());
        assertResult(done(crop), saved, true, false, 90);

        crop = open(saved, true, false, 90);
        click(crop, R.id.cancelBtn);
        assertFinishedWith(crop, Activity.RESULT_CANCELED);
    }

    @Test
    public void theCropTheEditorMakesIsWhatTheWindowShowedAfterTurnsAndFlips() {
        // The editor's frame is mirrored top to bottom: its bottom quarters are shown on top. Turned
        // clockwise and mirrored top to bottom again, its top-right quarter is shown top left.
        CropActivity crop = open(new float[]{0, 0, 1, 1}, false, true, 0);
        click(crop, R.id.crop_rotate_cw);
        click(crop, R.id.crop_flip_v);
        View view = crop.findViewById(R.id.cropImageView);
        // Turned, the 400x300 frame is shown 300 wide and 400 high, fitted and centred.
        float scale = Math.min(view.getWidth() / 300f, view.getHeight() / 400f);
        RectF image = new RectF(0, 0, 300 * scale, 400 * scale);
        image.offset((view.getWidth() - image.width()) / 2, (view.getHeight() - image.height()) / 2);
        int shownTopLeft = render(view).getPixel((int) (image.left + image.width() / 4),
                (int) (image.top + image.height() / 4));
        assertEquals(Integer.toHexString(TR), Integer.toHexString(shownTopLeft));
        // The window's bottom-right corner dragged to the middle: the window holds the quarter
        // shown top left.
        drag(view, image.right - 1, image.bottom - 1, image.centerX() + 20, image.centerY() + 20,
                image.centerX(), image.centerY());
        Intent result = done(crop);
        assertArrayEquals(new float[]{0, 0, 0.5f, 0.5f}, result.getFloatArrayExtra("image_rect"), 0.01f);

        // The editor applies the result to its frame and crops it so (StudioUtils.transformBitmap).
        BitmapInfo frame = new BitmapInfo(null);
        frame.setFileHandler(4097);
        frame.saveBitmap(quarters(), 0);
        float[] r = result.getFloatArrayExtra("image_rect");
        frame.setCropRect(r[0], r[1], r[2], r[3]);
        frame.setFlipH(result.getBooleanExtra("flip_h", false));
        frame.setFlipV(result.getBooleanExtra("flip_v", false));
        frame.setDegree(result.getFloatExtra("degree", 0));
        Bitmap cropped = StudioUtils.transformBitmap(frame, true);
        assertEquals(150, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        for (int[] p : new int[][]{{5, 5}, {144, 5}, {5, 194}, {144, 194}, {75, 100}}) {
            assertEquals(Integer.toHexString(shownTopLeft), Integer.toHexString(cropped.getPixel(p[0], p[1])));
        }
    }
}
