package com.media.zatashima.studio.history.model;

/**
 * The crop, flips and rotation a frame had before the crop screen opened. The editor writes it as
 * the undo baseline when the crop screen returns, so flips are kept as the 0/1 ints that
 * HistoryManager.insertAdjustment takes.
 */
public class HistoryRecord {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final int flipH;
    public final int flipV;
    public final float degree;

    public HistoryRecord(float left, float top, float right, float bottom,
                         boolean flipV, boolean flipH, float degree) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.flipV = flipV ? 1 : 0;
        this.flipH = flipH ? 1 : 0;
        this.degree = degree;
    }
}
