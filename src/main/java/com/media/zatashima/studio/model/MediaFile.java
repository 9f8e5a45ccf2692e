/*
 * Describes one media item by name with its duration, size, date taken, open count, position and
 * index, plus checked, marked and starred flags. compareTo sorts newest first by date taken,
 * getDateString formats that date once and caches it, and clone gives a field-by-field copy.
 */
package com.media.zatashima.studio.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MediaFile implements Serializable, Comparable<MediaFile>, Cloneable {

    private String name;
    private long duration;
    boolean checked = false;
    private boolean marked = false;
    /**
     * Position and index both start at -1 until setPosition or setIndex is called.
     */
    private int position = -1;
    private int openCount = 0;
    private long dateTaken;
    private long fileSize;
    private int index = -1;
    private String dateString;
    private boolean starred;

    public MediaFile(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(MediaFile MediaFile) {
        // Returning the sign avoids truncating the long difference to int. Example: this item
        // taken at 2000 and the other at 1000 gives 1000 - 2000 = -1000, so -1 and the newer item
        // sorts first.
        long result = MediaFile.getDateTaken() - getDateTaken();
        if (result == 0L) {
            return 0;
        } else if (result < 0L) {
            return -1;
        }
        return 1;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public long getDuration() {
        return duration;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getPosition() {
        return position;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly; every field here is a primitive or a String, so
        // the copy shares no mutable state.
        return super.clone();
    }

    public int getIndex() {
        return index;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public String getDateString() {
        // Built once in day/month/year form with the default time zone; a later setDateTaken does
        // not refresh the cached string.
        if (dateString == null || dateString.isEmpty()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            dateString = simpleDateFormat.format(new Date(dateTaken));
        }
        return dateString;
    }

    public int getOpenCount() {
        return openCount;
    }

    public String getName() {
        return name;
    }

    public void incrementOpenCount() {
        this.openCount++;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isStarred() {
        return starred;
    }
}
