package com.media.zatashima.studio.tenor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One Tenor media format: its URL and its dimensions [width, height].
 */
public class MediaItem {

    private String url;
    private List<Integer> dims;

    public String getUrl() {
        return url != null ? url : "";
    }

    public List<Integer> getDims() {
        return dims != null ? dims : new ArrayList<>();
    }
}
