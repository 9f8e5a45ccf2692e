package com.media.zatashima.studio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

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
            s5.ViewUtils.logException(e);
        }
    }
}
