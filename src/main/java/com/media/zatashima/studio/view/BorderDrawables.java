/*
 * Builds a rectangle that shades left to right from a fixed start color to the caller's color,
 * with a fixed 1-pixel outline; the public factory only hands its color pair to the private
 * builder.
 */
package com.media.zatashima.studio.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class BorderDrawables {
    public static final Drawable createBorderDrawable(int width, int height, int color) {
        return createGradient(
                new int[]{Color.parseColor("#00000000"), color},
                width,
                height
        );
    }

    private static Drawable createGradient(int[] color, int width, int height) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                color);
        drawable.setShape(GradientDrawable.RECTANGLE);
        int strokeColor = Color.parseColor("#a5a5a5");
        int strokeWidth = 1;

        drawable.setStroke(strokeWidth, strokeColor);
        // Sets the intrinsic size the drawable reports, so views that size to their content use
        // these pixel values.
        drawable.setSize(width, height);
        return drawable;
    }
}
