package com.media.zatashima.studio.model;

import android.content.Context;

/**
 * In-memory pixel holder of a BitmapInfo. Frames keep their pixels in the work directory through
 * Compression, so a holder has nothing of its own to prepare or free.
 */
public class BitmapHolder {

    public static void init(Context context) {
    }

    public void release() {
    }
}
