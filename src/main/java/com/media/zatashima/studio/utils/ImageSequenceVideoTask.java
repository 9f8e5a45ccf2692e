/*
 * Second step of the video export: a loadBinary handler that, once the FFmpeg binary is ready,
 * encodes the numbered JPEG files in StudioUtils.tempDirectory into an H.264 MP4 at outputPath.
 * encodeFramesToVideo creates it with frame rate, size, crf and file count, and
 * VideoEncodeCallback reads these fields back for progress, timing and sharing. A failed load or a
 * busy FFmpeg shows a toast and calls Control.finish.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.zatashima.studio.encoder.Encoder;

import pro.gif.videotogif.gifeditor.gifmaker.R;

final class ImageSequenceVideoTask extends LoadBinaryResponseHandler
{
    final Context context;
    /**
     * Frames per second, already converted from the interval by encodeFramesToVideo.
     */
    final float frameRate;
    final int width;
    final int height;
    final int crf;
    final String outputPath;
    final FFmpeg ffmpeg;
    /**
     * Number of image files, including mirrored copies for a loop; progress is divided by it.
     */
    final int frameCount;
    /**
     * Export start time in milliseconds, for the final timing log.
     */
    final long startTime;

    ImageSequenceVideoTask(Context context, float frameRate, int width, int height, int crf, String outputPath, FFmpeg ffmpeg, int frameCount, long startTime) {
        this.context = context;
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
        this.crf = crf;
        this.outputPath = outputPath;
        this.ffmpeg = ffmpeg;
        this.frameCount = frameCount;
        this.startTime = startTime;
    }

    @Override
    public void onFinish()
    {

    }

    @Override
    public void onFailure()
    {
        Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
        Control.finish();
    }

    @Override
    public void onSuccess()
    {
        // -s and the first -c:v describe the input images, the second -c:v and what follows the
        // output; the scale filter rounds both sides down to even numbers for yuv420p.
        String[] command = new String[]{
            Encoder.getAuthKey(context) + "",
            "-y",
            "-f", "image2",
            "-r", "" + frameRate,
            "-s", width + "x" + height,
            "-c:v", "mjpeg",
            "-i", StudioUtils.tempDirectory + "/img_%03d.jpg",
            "-c:v", "libx264",
            "-crf", "" + crf,
            "-profile:v", "baseline",
            "-pix_fmt", "yuv420p",
            "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2",
            "-b:v", "500K",
            "-threads", "8",
            outputPath
        };

        try {
            ffmpeg.execute(command, new VideoEncodeCallback(this));
        } catch (FFmpegCommandAlreadyRunningException e) {
            StudioUtils.logError(e);
            Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
            Control.finish();
        }
    }
}
