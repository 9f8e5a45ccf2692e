/*
 * Holds a file's name, size and modification time; compareTo orders entries by name alone with
 * String.compareTo, so size and time never affect sorting.
 */
package com.media.zatashima.studio.model;

public class FileEntry implements Comparable<FileEntry> {

    public String name = "";
    public long size = 0;
    public long modified = 0;

    public FileEntry(String name, long size, long lastModified) {
        this.name = name;
        this.size = size;
        this.modified = lastModified;
    }

    @Override
    public int compareTo(FileEntry fileEntry) {
        return name.compareTo(fileEntry.name);
    }
}
