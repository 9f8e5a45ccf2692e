/*
 * An ObjectBox entity that keeps one nullable string under a long id, and ManageFrameInfoCursor
 * saves it as a row. The no-argument constructor gives id 0 and a null string, which is the state
 * ObjectBox treats as not yet stored. Once put assigns an id, the cursor copies it back with
 * setIndex. Because equality and hashing include that id, the hash code of an object changes after
 * its first save.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import w6.g_2;
import w6.k_2;

@Entity
public final class ManageFrameInfo {
    /**
     * ObjectBox fills this id on put; it stays 0 until the object is saved.
     */
    @Id
    private long index;

    private String frameInfoStr;

    public ManageFrameInfo() {
        this(0L, null, 3, null);
    }

    public ManageFrameInfo(long index, String frameInfoStr) {
        this.index = index;
        this.frameInfoStr = frameInfoStr;
    }

    // Bits set in mask replace the matching argument with its default value.
    public ManageFrameInfo(long index, String frameInfoStr, int mask, g_2 marker) {
        // Example: mask 1 forces index to 0 while keeping the string, and mask 3 clears both
        // fields.
        this((mask & 1) != 0 ? 0L : index, (mask & 2) != 0 ? null : frameInfoStr);
    }

    public final long getIndex() {
        return index;
    }

    public final String getFrameInfoStr() {
        return frameInfoStr;
    }

    public final void setIndex(long index) {
        this.index = index;
    }

    public final void setFrameInfoStr(String frameInfoStr) {
        this.frameInfoStr = frameInfoStr;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ManageFrameInfo)) {
            return false;
        }

        ManageFrameInfo info = (ManageFrameInfo) other;

        if (this.index != info.index) {
            return false;
        }

        if (!k_2.a(this.frameInfoStr, info.frameInfoStr)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example: index 7 with string "a" gives 7 * 31 + 97 = 314, since "a".hashCode() is 97.
        int result = Long.hashCode(this.index);
        result = result * 31;
        String infoStr = this.frameInfoStr;

        return result + (infoStr != null ? infoStr.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ManageFrameInfo(index=" + this.index + ", frameInfoStr=" + this.frameInfoStr + ")";
    }

}
