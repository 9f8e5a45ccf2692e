package com.media.zatashima.studio;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.media.zatashima.studio.utils.StudioUtils;

import java.lang.ref.WeakReference;

/**
 * Result of loading the ffmpeg binary when the studio starts. Video import and export need it; a
 * failure is logged, and each ffmpeg job reports its own failure to the user.
 */
class FFmpegLoadHandler extends LoadBinaryResponseHandler {

    private final WeakReference<StudioActivity> activity;

    FFmpegLoadHandler(StudioActivity activity) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void onSuccess() {
        StudioUtils.logMessage("FFmpeg", "ffmpeg is ready");
    }

    @Override
    public void onFailure() {
        StudioActivity studio = activity.get();
        StudioUtils.logMessage("FFmpeg", "ffmpeg cannot run on this device"
                + (studio != null ? " (" + studio.getPackageName() + ")" : ""));
    }
}
