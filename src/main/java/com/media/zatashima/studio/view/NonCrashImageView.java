package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.media.zatashima.studio.utils.StudioUtils;

/**
 * An ImageView that logs a failure while drawing (such as a thumbnail whose bitmap was recycled)
 * instead of crashing.
 */
public class NonCrashImageView extends AppCompatImageView {
    public NonCrashImageView(Context context) {
        super(context);
    }

    public NonCrashImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonCrashImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }
}
