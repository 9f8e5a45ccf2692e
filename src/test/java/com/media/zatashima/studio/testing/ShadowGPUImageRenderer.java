// Stand-in for the GPU, beside ShadowPixelBuffer: keeps the image that GPUImage's renderer would
// upload as a texture, for ShadowPixelBuffer to hand back.
package com.media.zatashima.studio.testing;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

@Implements(GPUImageRenderer.class)
public class ShadowGPUImageRenderer {

    Bitmap image;

    @Implementation
    protected void setImageBitmap(Bitmap bitmap, boolean recycle) {
        image = bitmap;
    }
}
