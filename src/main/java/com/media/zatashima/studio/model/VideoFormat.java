package com.media.zatashima.studio.model;

/**
 * Size and bit rate an encoder accepts, as chosen by StudioUtils.chooseEncoderSize.
 */
public class VideoFormat {

    public final int width;
    public final int height;
    public final int bitRate;

    public VideoFormat(int width, int height, int bitRate) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
    }

    @Override
    public String toString() {
        return width + "x" + height + " @ " + bitRate + " bps";
    }
}
