/*
 * Wraps one drawable in a state list and tints it through a color filter chosen on each state
 * change: the selected color while the view is selected or pressed, the normal color otherwise.
 * Because every state maps to the same drawable, only the tint tells the states apart.
 */
package com.media.zatashima.studio.view;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class TintStateDrawable extends StateListDrawable
{
    private final int selectedColor;
    private final int normalColor;

    public TintStateDrawable(Drawable drawable, int selectedColor, int normalColor)
    {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        addState(new int[]{android.R.attr.state_selected},drawable);
        addState(new int[]{android.R.attr.state_pressed}, drawable);
        // The empty state set matches any state, so it acts as the fallback after the selected and
        // pressed entries.
        addState(new int[]{}, drawable);
    }

    public boolean isStateful()
    {
        return true;
    }

    protected boolean onStateChange(int[] states)
    {
        boolean foundColor = false;
        for (int state : states) {
            if (state == android.R.attr.state_selected || state == android.R.attr.state_pressed) {
                foundColor = true;
                break;
            }
        }
        // A selected color of 0 turns the highlight off, so selected or pressed states fall back
        // to the normal tint.
        if (foundColor && selectedColor != 0) {
            // Selected or pressed: tint with the selected color, if one is set.
            super.setColorFilter(new PorterDuffColorFilter(selectedColor,PorterDuff.Mode.SRC_ATOP));
        } else {
            super.setColorFilter(new PorterDuffColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP));
        }
        // The superclass picks the matching state entry and reports whether it changed.
        return super.onStateChange(states);
    }
}
