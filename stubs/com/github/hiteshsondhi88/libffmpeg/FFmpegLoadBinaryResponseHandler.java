// Replacement for FFmpegAndroid (runs Debian's ffmpeg): whether the ffmpeg binary is there.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * onStart, then onSuccess when the binary can run or onFailure when not, then onFinish; on the
 * main thread.
 */
public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {

    void onFailure();

    void onSuccess();
}
