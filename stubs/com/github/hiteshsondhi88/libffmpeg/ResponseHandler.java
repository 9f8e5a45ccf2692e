// Replacement for FFmpegAndroid (runs Debian's ffmpeg): the start and end of a job.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * The start and the end of a job, on the main thread.
 */
public interface ResponseHandler {

    void onStart();

    void onFinish();
}
