/*
 * A MyTextView that passes itself to ViewUtils.applyTypeface right after the superclass
 * constructor has read its attributes.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import com.media.zatashima.studio.utils.ViewUtils;

public class BottomBarTextView extends MyTextView {
    public BottomBarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont();
    }

    private void applyFont() {
        ViewUtils.applyTypeface(this);
    }
}
