package com.media.zatashima.studio.view;

import android.graphics.drawable.Drawable;

/**
 * The drawable as it is, tinted with one colour while selected or pressed.
 */
public class TintedDrawable extends TintStateDrawable {

    public TintedDrawable(Drawable drawable, int color) {
        // A normal colour of 0 with SRC_ATOP leaves the image unchanged.
        super(drawable, color, 0);
    }
}
