/*
 * Toggles playback on the host ShareFragment for any tap, whether it lands on the photo or outside
 * it.
 */
package com.media.zatashima.studio.fragment;

import android.view.View;
import uk.co.senab.photoview.PhotoViewAttacher;


class SheetDismissListener implements PhotoViewAttacher.OnPhotoTapListener {

    final ShareFragment host;

    SheetDismissListener(ShareFragment host) {
        this.host = host;
    }

    public void onOutsidePhotoTap() {
        host.togglePlayback();
    }

    @Override
    public void onPhotoTap(View view, float deltaX, float deltaY) {
        host.togglePlayback();
    }
}
