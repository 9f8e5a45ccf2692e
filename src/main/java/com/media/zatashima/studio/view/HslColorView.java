package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base for views holding one current color, readable as an RGB int or as HSL parts. Both setColor
 * overloads must update that one color, so getColor and the HSL getters always agree.
 */
public abstract class HslColorView extends androidx.appcompat.widget.r {

    public HslColorView(Context context) {
        super(context);
        new HslColor(0f, 100f, 50f);
    }

    public HslColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new HslColor(0f, 100f, 50f);
    }

    public HslColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new HslColor(0f, 100f, 50f);
    }

    /**
     * Returns the current color.
     * @return The current color as an RGB integer.
     */
    abstract public int getColor();

    /**
     * Returns the current hue in the HSL color representation.
     * @return The current hue.
     */
    abstract public float getHue();

    /**
     * Returns the current saturation in the HSL color representation.
     * @return The current saturation.
     */
    abstract public float getSaturation();

    /**
     * Returns the current lightness in the HSL color representation.
     * @return The current lightness.
     */
    abstract public float getLightness();

    /**
     * Sets the current color.
     * @param color new color as an RGB int.
     */
    abstract public void setColor(int color);

    /**
     * Sets the current color.
     * @param color An HslColor color.
     */
    abstract public void setColor(HslColor color);

}
