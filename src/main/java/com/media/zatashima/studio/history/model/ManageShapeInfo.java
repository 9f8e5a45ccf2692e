/*
 * An ObjectBox entity that records one nullable shape string under a long id, which
 * ManageShapeInfoCursor stores as a row. The no-argument constructor sets id 0 and a null string.
 * ObjectBox treats id 0 as a new object and assigns an id on put, and the cursor copies that id
 * back. equals and hashCode cover both fields, so the first put alters the hash code.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import w6.g_2;
import w6.k_2;

@Entity
public final class ManageShapeInfo {
    /**
     * ObjectBox-managed id; stays 0 until the first put assigns one.
     */
    @Id
    private long index;

    private String shapeInfoStr;

    public ManageShapeInfo() {
        this(0L, null, 3, null);
    }

    public ManageShapeInfo(long index, String shapeInfoStr) {
        this.index = index;
        this.shapeInfoStr = shapeInfoStr;
    }

    // Bits set in mask replace the matching argument with its default value.
    public ManageShapeInfo(long index, String shapeInfoStr, int mask, g_2 marker) {
        // Example: mask 2 turns ("s", index 4) into index 4 with a null string, and mask 0 keeps
        // both arguments.
        this((mask & 1) != 0 ? 0L : index, (mask & 2) != 0 ? null : shapeInfoStr);
    }

    public final long getIndex() {
        return index;
    }

    public final String getShapeInfoStr() {
        return shapeInfoStr;
    }

    public final void setIndex(long index) {
        this.index = index;
    }

    public final void setShapeInfoStr(String shapeInfoStr) {
        this.shapeInfoStr = shapeInfoStr;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ManageShapeInfo)) {
            return false;
        }

        ManageShapeInfo info = (ManageShapeInfo) other;

        if (this.index != info.index) {
            return false;
        }

        if (!k_2.a(this.shapeInfoStr, info.shapeInfoStr)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example: index 1 and string "b" give 1 * 31 + 98 = 129, since "b".hashCode() is 98.
        int result = Long.hashCode(this.index);
        result = result * 31;
        String infoStr = this.shapeInfoStr;

        return result + (infoStr != null ? infoStr.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ManageShapeInfo(index=" + this.index + ", shapeInfoStr=" + this.shapeInfoStr + ")";
    }

}
