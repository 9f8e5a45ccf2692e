/*
 * An ObjectBox entity that stores one nullable string under a long id, and
 * ManageEditFeatureInfoCursor writes it as a row. The no-argument constructor, which ObjectBox
 * uses to build instances, starts the id at 0. The cursor's put then writes the assigned id back
 * through setIndex. equals and hashCode both use the id and the string, so the first put of a new
 * object changes its hash code.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import w6.g_2;
import w6.k_2;

@Entity
public final class ManageEditFeatureInfo {
    /**
     * The id that ObjectBox reads and assigns; 0 marks an object that has not been stored yet.
     */
    @Id
    private long index;

    private String featureInfoStr;

    public ManageEditFeatureInfo() {
        this(0L, null, 3, null);
    }

    public ManageEditFeatureInfo(long index, String featureInfoStr) {
        this.index = index;
        this.featureInfoStr = featureInfoStr;
    }

    // Bits set in mask replace the matching argument with its default value.
    public ManageEditFeatureInfo(long index, String featureInfoStr, int mask, g_2 marker) {
        // Example: mask 2 keeps the given index and sets the string to null. Mask 3, which the
        // no-argument constructor passes, gives index 0 and a null string.
        this((mask & 1) != 0 ? 0L : index, (mask & 2) != 0 ? null : featureInfoStr);
    }

    public final long getIndex() {
        return index;
    }

    public final String getFeatureInfoStr() {
        return featureInfoStr;
    }

    public final void setIndex(long index) {
        this.index = index;
    }

    public final void setFeatureInfoStr(String featureInfoStr) {
        this.featureInfoStr = featureInfoStr;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ManageEditFeatureInfo)) {
            return false;
        }

        ManageEditFeatureInfo info = (ManageEditFeatureInfo) other;

        if (this.index != info.index) {
            return false;
        }

        if (!k_2.a(this.featureInfoStr, info.featureInfoStr)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example: index 5 and a null string give 5 * 31 + 0 = 155. Long.hashCode first folds the
        // upper 32 bits of the id into the lower 32.
        int result = Long.hashCode(this.index);
        result = result * 31;
        String infoStr = this.featureInfoStr;

        return result + (infoStr != null ? infoStr.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ManageEditFeatureInfo(index=" + this.index + ", featureInfoStr=" + this.featureInfoStr + ")";
    }

}
