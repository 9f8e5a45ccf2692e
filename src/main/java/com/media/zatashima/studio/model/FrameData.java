/*
 * Holds one frame's data bytes and table bytes with its index, delay and transparency flag; index,
 * delay and the flag are fixed at construction, while setData and setTable replace the arrays.
 * Arrays are kept and returned by reference, never copied.
 */
package com.media.zatashima.studio.model;

public class FrameData {

    private byte[] data;
    private byte[] table;
    private int delay;
    private int index;
    private boolean transparent = false;

    public FrameData(byte[] data, byte[] table, int index, boolean transparent, int delay) {
        this.data = data;
        this.table = table;
        this.delay = delay;
        this.transparent = transparent;
        this.index = index;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getDelay() {
        return delay;
    }

    public void setTable(byte[] table) {
        this.table = table;
    }

    public byte[] getTable() {
        return table;
    }

    public int getIndex() {
        return index;
    }

    public boolean isTransparent() {
        return transparent;
    }
}
