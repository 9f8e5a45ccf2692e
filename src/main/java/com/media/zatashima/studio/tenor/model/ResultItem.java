package com.media.zatashima.studio.tenor.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One Tenor result: its id and its "media" list, one entry per set of formats.
 */
public class ResultItem {

    public String id = "";

    @SerializedName("media")
    private List<MediaItemWrapper> mediaItemWrapper;

    public List<MediaItemWrapper> getMediaItemWrapper() {
        return mediaItemWrapper != null ? mediaItemWrapper : new ArrayList<>();
    }
}
