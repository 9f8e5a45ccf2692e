package com.media.zatashima.studio.tenor.model;

/**
 * The GIF formats of one Tenor media entry: full size, medium and tiny. A format missing from
 * the response reads as one with an empty URL.
 */
public class MediaItemWrapper {

    private MediaItem gif;
    private MediaItem mediumgif;
    private MediaItem tinygif;

    public MediaItem getGif() {
        return gif != null ? gif : new MediaItem();
    }

    public MediaItem getMediumgif() {
        return mediumgif != null ? mediumgif : new MediaItem();
    }

    public MediaItem getTinygif() {
        return tinygif != null ? tinygif : new MediaItem();
    }
}
