/*
 * Holds one album's name, path, count and list of MediaFile entries through plain accessors; the
 * count is stored on its own and is not derived from the list.
 */
package com.media.zatashima.studio.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Album implements Serializable {
    private int count;
    private String name;
    private String path;
    private List<MediaFile> files = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through getFiles.
     */
    public void setFiles(List<MediaFile> files) {
        this.files = files;
    }

    public int getCount() {
        return count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MediaFile> getFiles() {
        return files;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
