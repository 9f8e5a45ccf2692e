package com.media.zatashima.studio.model;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * An image of the image picker: a gallery file (its name is its path) or an item the system photo
 * picker returned, which has a URI but no path (external). selected mirrors whether the item is
 * in the picker's selection as last shown.
 */
public class MediaItem extends MediaFile {

    private transient Uri uri;
    private boolean selected;
    private boolean external;

    /**
     * uri may be null for a file, whose URI is then made from its path.
     */
    public MediaItem(String path, Uri uri, long duration, long dateTaken, long fileSize, boolean selected) {
        super(path);
        this.uri = uri;
        setDuration(duration);
        setDateTaken(dateTaken);
        setFileSize(fileSize);
        this.selected = selected;
    }

    public Uri getUri() {
        if (uri == null && !TextUtils.isEmpty(getName())) {
            uri = Uri.fromFile(new File(getName()));
        }
        return uri;
    }

    public String getPath() {
        return getName();
    }

    public long getSize() {
        return getFileSize();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }
}
