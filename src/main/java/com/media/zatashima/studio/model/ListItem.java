/*
 * Holds an entry's index, title and path, fixed at construction, plus a selected flag that starts
 * false and is the only state that changes.
 */
package com.media.zatashima.studio.model;

public class ListItem implements Comparable<ListItem> {

    private final int index;
    private final String title, path;
    private boolean selected = false;

    public ListItem(int index, String title, String path) {
        this.index = index;
        this.title = title;
        this.path = path;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Orders by title only, using String.compareTo, so comparison is case-sensitive: "Zoo" sorts
     * before "apple".
     */
    @Override
    public int compareTo(ListItem listItem) {
        return title.compareTo(listItem.title);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
