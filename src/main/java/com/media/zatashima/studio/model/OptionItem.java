/*
 * Pairs a display name with a FilterHelper.FilterType and a fixed position. Name, type and
 * visibility are set only by the constructor; checked starts false and is the only flag changed
 * afterwards, through setChecked.
 */
package com.media.zatashima.studio.model;

import com.media.zatashima.studio.utils.FilterHelper;

public class OptionItem {

    private final int position;
    private String name;
    private FilterHelper.FilterType type;
    private boolean visible = false;
    private boolean checked = false;

    public OptionItem(String name, FilterHelper.FilterType type, int position, boolean visible) {
        this.name = name;
        this.type = type;
        this.position = position;
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getPosition() {
        return position;
    }

    public FilterHelper.FilterType getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isChecked() {
        return checked;
    }
}
