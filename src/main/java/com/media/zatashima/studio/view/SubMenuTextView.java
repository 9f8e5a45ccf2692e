/*
 * An AppCompatTextView that, once the superclass constructor has applied its layout attributes,
 * passes itself to ViewUtils.applyTypeface.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.media.zatashima.studio.utils.ViewUtils;

public class SubMenuTextView extends AppCompatTextView {
    public SubMenuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyFont();
    }

    private void applyFont() {
        ViewUtils.applyTypeface(this);
    }
}
