// Replacement for FFmpegAndroid (runs Debian's ffmpeg): thrown when a command runs already.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Thrown by FFmpeg.execute while another command is running: one runs at a time.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
