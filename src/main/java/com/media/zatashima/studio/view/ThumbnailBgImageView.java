/*
 * A RoundedCornerImageView that builds one l5.GlideViewTarget around itself in its constructor and
 * returns that same instance from getGlideTarget on every call.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

public class ThumbnailBgImageView extends RoundedCornerImageView {
    private final l5.GlideViewTarget glideTarget;

    public ThumbnailBgImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailBgImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        glideTarget = new l5.GlideViewTarget(this);
    }

    public l5.GlideViewTarget getGlideTarget() {
        return glideTarget;
    }
}
