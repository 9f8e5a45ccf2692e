// Replacement for FFmpegAndroid (runs Debian's ffmpeg): the device can't run the library's binary.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Declared by FFmpeg.loadBinary for devices the bundled binary does not support. The system
 * ffmpeg used here has no such check: a missing binary is reported to the handler instead.
 */
public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
