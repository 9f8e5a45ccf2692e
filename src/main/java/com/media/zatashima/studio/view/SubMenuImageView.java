/*
 * A NonCrashImageView that hands itself to ViewUtils.applyTypeface; both constructors end in the
 * three-argument one, so the call runs once per view.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import com.media.zatashima.studio.utils.ViewUtils;

public class SubMenuImageView extends NonCrashImageView {
    public SubMenuImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SubMenuImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        ViewUtils.applyTypeface(this);
    }
}
