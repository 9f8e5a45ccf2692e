// Stand-in for the GPU's offscreen rendering, which this host lacks (no EGL): a Robolectric shadow
// of GPUImage's PixelBuffer, registered for every run in robolectric.properties. It renders
// nothing and hands back the renderer's image unfiltered, the way GPUImage 2.1.0 reads it back:
// upright, or upside down when the renderer was asked for a vertical flip (as GifMaker.applyEffect
// asks; GifMaker.drawFrame turns the frame over again as it draws it).
package com.media.zatashima.studio.testing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

@Implements(PixelBuffer.class)
public class ShadowPixelBuffer {

    private int width, height;
    private GLSurfaceView.Renderer renderer;

    @Implementation
    protected void __constructor__(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected Bitmap getBitmap() {
        Bitmap image = ((ShadowGPUImageRenderer) Shadow.extract(renderer)).image;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        if (((GPUImageRenderer) renderer).isFlippedVertically()) {
            canvas.scale(1f, -1f, width / 2f, height / 2f);
        }
        canvas.drawBitmap(image, null, new Rect(0, 0, width, height), null);
        return frame;
    }

    @Implementation
    protected void destroy() {
    }
}
