/*
 * Receives each extracted thumbnail bitmap with its source Uri, position and index, then a
 * completion call.
 */
package com.media.zatashima.studio.video.trim;

import android.graphics.Bitmap;
import android.net.Uri;

public interface ThumbnailCallback {

    void onThumbnail(Uri uri, long position, long index, Bitmap bitmap);

    void onComplete();
}
