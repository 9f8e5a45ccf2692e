/*
 * A rounded image view that draws an optional border over its content, with width and colour read
 * from the layout attributes, and that owns one l5.GlideViewTarget built around itself, handed out
 * by getGlideTarget.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import l4.AttrIds;

public class BackgroundImageView extends RoundedCornerImageView {
    private final Paint borderPaint = s5.ViewUtils.createPaint();
    private final l5.GlideViewTarget glideTarget;

    public BackgroundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackgroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int strokeWidth = 0;
        int strokeColor = 0;
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                    AttrIds.BORDER_ATTRS, 0, 0);
            try {
                // A missing attribute leaves width and colour at 0.
                int dimensionPixelSize = a.getDimensionPixelSize(AttrIds.BORDER_WIDTH, 0);
                strokeWidth = dimensionPixelSize;
                strokeColor = a.getColor(AttrIds.BORDER_COLOR, 0);
            } catch (Exception e) {
                s5.ViewUtils.logException(e);
            } finally {
                s5.ViewUtils.recycle(a);
            }
        }
        borderPaint.setColor(strokeColor);
        // A stroke is centred on the outline, so doubling the width makes the part inside the
        // rectangle as wide as the attribute gives.
        borderPaint.setStrokeWidth(strokeWidth * 2);
        borderPaint.setStyle(Paint.Style.STROKE);

        glideTarget = new l5.GlideViewTarget(this);
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        // Colour 0, the value when no border colour is set, skips the border.
        if (borderPaint.getColor() != 0) {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
        }
    }

    public l5.GlideViewTarget getGlideTarget() {
        return glideTarget;
    }
}
