// Replacement for FFmpegAndroid (runs Debian's ffmpeg): the results of one ffmpeg command.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Each output line of the command, then its whole output on success (exit code 0) or failure,
 * then onFinish; all on the main thread.
 */
public interface FFmpegExecuteResponseHandler extends ResponseHandler {

    void onSuccess(String message);

    void onProgress(String message);

    void onFailure(String message);
}
