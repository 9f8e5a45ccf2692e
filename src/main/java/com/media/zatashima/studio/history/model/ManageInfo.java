/*
 * An ObjectBox entity holding a single nullable effect string under a long id, and
 * ManageInfoCursor persists it. New objects start with id 0 from the no-argument constructor. The
 * cursor's put sets the id that ObjectBox assigns. The id and the string together decide equals
 * and hashCode, so an object's hash shifts when it is first stored.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import w6.g_2;
import w6.k_2;

@Entity
public final class ManageInfo {
    /**
     * Primary key read and assigned by ObjectBox; 0 means not yet stored.
     */
    @Id
    private long index;

    private String effectInfoStr;

    public ManageInfo() {
        this(0L, null, 3, null);
    }

    public ManageInfo(long index, String effectInfoStr) {
        this.index = index;
        this.effectInfoStr = effectInfoStr;
    }

    // Bits set in mask replace the matching argument with its default value.
    public ManageInfo(long index, String effectInfoStr, int mask, g_2 marker) {
        // Example: mask 1 with index 9 and string "x" yields index 0 and "x"; mask 3 yields 0 and
        // null.
        this((mask & 1) != 0 ? 0L : index, (mask & 2) != 0 ? null : effectInfoStr);
    }

    public final long getIndex() {
        return index;
    }

    public final String getEffectInfoStr() {
        return effectInfoStr;
    }

    public final void setIndex(long index) {
        this.index = index;
    }

    public final void setEffectInfoStr(String effectInfoStr) {
        this.effectInfoStr = effectInfoStr;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ManageInfo)) {
            return false;
        }

        ManageInfo info = (ManageInfo) other;

        if (this.index != info.index) {
            return false;
        }

        if (!k_2.a(this.effectInfoStr, info.effectInfoStr)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Example: index 2 with a null string hashes to 2 * 31 + 0 = 62.
        int result = Long.hashCode(this.index);
        result = result * 31;
        String infoStr = this.effectInfoStr;

        return result + (infoStr != null ? infoStr.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ManageInfo(index=" + this.index + ", effectInfoStr=" + this.effectInfoStr + ")";
    }

}
