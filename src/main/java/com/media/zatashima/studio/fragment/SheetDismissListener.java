package com.media.zatashima.studio.fragment;

import android.view.View;

import h.a.a.a.d_2;

/**
 * Both callbacks ignore their arguments and only call host.togglePlayback().
 */
class SheetDismissListener implements d_2.f_2 {

    final ShareFragment host;

    SheetDismissListener(ShareFragment host) {
        this.host = host;
    }

    @Override
    public void a() {
        host.togglePlayback();
    }

    @Override
    public void a(View view, float deltaX, float deltaY) {
        host.togglePlayback();
    }
}
