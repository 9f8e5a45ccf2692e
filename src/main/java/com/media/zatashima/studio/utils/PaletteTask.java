/*
 * First FFmpeg step of a full-quality GIF export: a loadBinary handler that, once the binary is
 * ready, builds one palette from all numbered PNG frames into palette.png and hands the run to
 * PaletteEncodeCallback. Its fields carry generatePalette's arguments on to encodeGifWithPalette.
 * A failed load or a busy FFmpeg shows a toast and calls Control.finish.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.zatashima.studio.encoder.Encoder;

import pro.gif.videotogif.gifeditor.gifmaker.R;

final class PaletteTask extends LoadBinaryResponseHandler
{
    final Context context;
    final FFmpeg ffmpeg;
    final String outputPath;
    final float frameRate;
    final long startTime;
    final int frameCount;
    final boolean optimize;
    /**
     * Holds the bounceType from generatePalette and is passed back as that.
     */
    final int transparent;

    PaletteTask(Context context, FFmpeg ffmpeg, String outputPath, float frameRate, long startTime, int frameCount, boolean optimize, int transparent) {
        this.context = context;
        this.ffmpeg = ffmpeg;
        this.outputPath = outputPath;
        this.frameRate = frameRate;
        this.startTime = startTime;
        this.frameCount = frameCount;
        this.optimize = optimize;
        this.transparent = transparent;
    }

    @Override
    public void onFinish()
    {

    }

    @Override
    public void onFailure()
    {
        Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show();
        Control.finish();
    }

    @Override
    public void onSuccess()
    {
        // reserve_transparent=1 keeps one palette entry for transparency, so transparent
        // backgrounds survive the later paletteuse step.
        String[] command = new String[]{
            Encoder.getAuthKey(context) + "",
            "-r", "1",
            "-y",
            "-i", StudioUtils.tempDirectory + "/img_%03d.png",
            "-threads", "8",
            "-vf", "palettegen=reserve_transparent=1",
            "-r", "1",
            StudioUtils.tempDirectory + "/palette.png"
        };

        try
        {
            ffmpeg.execute(command, new PaletteEncodeCallback(this));
        }
        catch (FFmpegCommandAlreadyRunningException e)
        {
            StudioUtils.logError(e);
            Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show();
            Control.finish();
        }
    }
}
