/*
 * Pairs a fixed list position with an enabled flag that callers can change later through
 * setEnabled.
 */
package com.media.zatashima.studio.model;

public class SelectionState {

    private final int position;
    private boolean enabled = false;

    public SelectionState(int position, boolean enabled) {
        this.position = position;
        this.enabled = enabled;
    }

    public int getPosition() {
        return position;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
