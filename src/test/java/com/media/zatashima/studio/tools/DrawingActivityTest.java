/*
 * Each test saves a solid frame into a BitmapInfo and places it, together with any layer so far,
 * in StudioUtils statics before launching DrawingActivity with mode and screen-rect extras. It
 * then drags and clicks through the inherited helpers and checks the paint view's rendered pixels
 * along the way. Finally it presses finish, waits for the activity to end, and decodes the layer
 * left in StudioUtils.getFirstInfo. The first test covers paint mode from an empty layer; the
 * second covers eraser mode starting from a given red layer.
 */
package com.media.zatashima.studio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.media.zatashima.studio.drawing.DrawingActivity;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.testing.Media;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * The drawing screen as the editor's drawing (4103) and eraser (4119) buttons open it, and the
 * layer it hands back through StudioUtils.
 */
public class DrawingActivityTest extends ToolsTest {

    /**
     * An opaque mid grey, distinct from both the pen colour and transparency, so the background
     * check cannot pass by accident.
     */
    private static final int FRAME = 0xFF808080;

    /** A 200x100 frame as the editor keeps it: its pixels in the work folder. */
    private static BitmapInfo frame() {
        BitmapInfo frame = new BitmapInfo(null);
        frame.setFileHandler(4103);
        frame.saveBitmap(Media.solid(200, 100, FRAME), 0);
        return frame;
    }

    /** Opens the screen as EditorFragment does: the frame and the layer so far through StudioUtils. */
    private DrawingActivity open(boolean paintMode, BitmapInfo frame, Bitmap layer) {
        StudioUtils.setFirstInfo(frame);
        // Clears any second info left by an earlier test, since StudioUtils statics persist across
        // tests in the same JVM; a null layer means the screen starts from an empty one.
        StudioUtils.setSecondInfo((BitmapInfo) null);
        StudioUtils.setCachedBitmap(layer);
        Intent intent = new Intent(app, DrawingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("paint_mode", paintMode);
        // The screen rect is 200 by 100, the same size as the frame.
        intent.putExtra("screen_rect", new float[]{10, 20, 210, 120});
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        DrawingActivity activity = Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
        // Lets delayed layout and animation work run before the test touches any view.
        settle(1000);
        return activity;
    }

    private static int centre(View paint) {
        return render(paint).getPixel(paint.getWidth() / 2, paint.getHeight() / 2);
    }

    /** A line through the middle of the paint view, 60 px long, at height dy from the middle. */
    private static void line(View paint, float dy) {
        float x = paint.getWidth() / 2f, y = paint.getHeight() / 2f + dy;
        // The drag goes through the view's centre, so centre() reads a pixel the line covers when
        // dy is 0.
        drag(paint, x - 30, y, x, y, x + 30, y);
    }

    /** Saves and returns the layer the editor then reads (StudioUtils.getFirstInfo). */
    private static BitmapInfo save(Activity activity, BitmapInfo frame) {
        click(activity, R.id.finishBtn);
        // Saving finishes the activity, possibly after work posted back to the main looper;
        // waitFor keeps that looper running for up to 10 seconds.
        waitFor("the layer saved", 10000, activity::isFinishing);
        settle(100);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
        BitmapInfo layer = StudioUtils.getFirstInfo();
        // The saved layer must be a new BitmapInfo, not the frame passed in.
        assertNotSame("the saved layer, not the frame", frame, layer);
        return layer;
    }

    private static String hex(int color) {
        return Integer.toHexString(color);
    }

    @Test
    public void paintEraseUndoRedoResetAndSaveTheLayerTheEditorShows() {
        BitmapInfo frame = frame();
        DrawingActivity drawing = open(true, frame, null);
        Bitmap background = ((BitmapDrawable) ((ImageView) drawing.findViewById(R.id.img_bg)).getDrawable()).getBitmap();
        assertEquals(200, background.getWidth());
        assertEquals(FRAME, background.getPixel(100, 50));

        View picker = drawing.findViewById(R.id.text_color_picker);
        // The point picked on the picker is arbitrary; whatever colour it gives must also show on
        // the pen swatch.
        drag(picker, picker.getWidth() * 0.4f, picker.getHeight() / 3f);
        int pen = ((com.media.zatashima.studio.view.ColorPickerView) picker).getCurrentColor();
        assertEquals(pen, ((android.graphics.drawable.ColorDrawable) drawing.findViewById(R.id.pen_color).getBackground()).getColor());

        View paint = drawing.findViewById(R.id.view_paint);
        line(paint, 0);
        assertEquals(hex(pen), hex(centre(paint)));
        // In order: the pen line gives the pen colour, the eraser line clears it, undo brings it
        // back, and redo clears it again.
        click(drawing, R.id.btn_eraser);
        line(paint, 0);
        assertEquals(0, Color.alpha(centre(paint)));
        click(drawing, R.id.btn_undo);
        assertEquals(hex(pen), hex(centre(paint)));
        click(drawing, R.id.btn_redo);
        assertEquals(0, Color.alpha(centre(paint)));
        click(drawing, R.id.btn_undo);
        // The undo first restores the pen line, so the reset that follows has something to clear;
        // the next undo must not bring it back.
        click(drawing, R.id.btn_reset);
        assertEquals(0, Color.alpha(centre(paint)));
        click(drawing, R.id.btn_undo);
        assertEquals("reset is not undone", 0, Color.alpha(centre(paint)));

        click(drawing, R.id.btn_color);
        line(paint, 0);
        BitmapInfo saved = save(drawing, frame);
        Bitmap layer = StudioUtils.decodeBitmap(saved);
        assertEquals(200, layer.getWidth());
        assertEquals(100, layer.getHeight());
        assertEquals(hex(pen), hex(layer.getPixel(100, 50)));
        // A corner pixel the line never reaches stays fully transparent in the saved layer.
        assertEquals(0, layer.getPixel(5, 5));
    }

    @Test
    public void theEraserScreenDrawsOnTheLayerItIsGivenInTheWindowColour() {
        BitmapInfo frame = frame();
        Bitmap given = Media.solid(200, 100, Color.RED);
        DrawingActivity eraser = open(false, frame, given);
        // In eraser mode the colour picker is hidden and the second background stays empty.
        assertEquals(View.GONE, eraser.findViewById(R.id.text_color_picker).getVisibility());
        assertNull(((ImageView) eraser.findViewById(R.id.img_bg2)).getDrawable());

        View paint = eraser.findViewById(R.id.view_paint);
        line(paint, -40);
        click(eraser, R.id.btn_eraser);
        line(paint, 40);
        Bitmap layer = StudioUtils.decodeBitmap(save(eraser, frame));
        int window = eraser.getResources().getColor(R.color.window_bg);
        // Turns the view offset into layer rows: a 400x300 paint view fits the layer at 400 wide,
        // giving 0.5, so the lines at -40 and +40 land on rows 30 and 70.
        float layerPerView = 200f / fitted(paint);
        assertEquals(hex(window), hex(layer.getPixel(100, Math.round(50 - 40 * layerPerView))));
        assertEquals(0, Color.alpha(layer.getPixel(100, Math.round(50 + 40 * layerPerView))));
        // Pixels the strokes do not touch keep the given layer's red.
        assertEquals(hex(Color.RED), hex(layer.getPixel(3, 3)));
    }

    /** The width in view pixels the 200-wide layer is shown at (fitted into the paint view). */
    private static int fitted(View paint) {
        // Uses the smaller of the two scales: a 400x300 view gives min(2, 3) times 200, which is
        // 400.
        return Math.round(Math.min(paint.getWidth() / 200f, paint.getHeight() / 100f) * 200);
    }
}
