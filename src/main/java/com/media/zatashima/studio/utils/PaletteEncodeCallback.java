/*
 * Handles the palette run started by PaletteTask: on success it starts the final GIF encode
 * through GifMaker.encodeGifWithPalette with the task's settings, on failure it shows a toast and
 * calls Control.finish; progress lines are only logged.
 */
package com.media.zatashima.studio.utils;

import android.widget.Toast;


import pro.gif.videotogif.gifeditor.gifmaker.R;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;

class PaletteEncodeCallback implements FFmpegExecuteResponseHandler
{
    final PaletteTask task;

    PaletteEncodeCallback(PaletteTask task)
    {
        this.task = task;
    }

    @Override
    public void onFinish()
    {

    }

    @Override
    public void onFailure(String s)
    {
        Toast.makeText(task.context, R.string.error_pay, Toast.LENGTH_LONG).show();
        Control.finish();
    }

    @Override
    public void onProgress(String s)
    {
        StudioUtils.logMessage("TAG2", s);
    }

    @Override
    public void onSuccess(String s)
    {
        // task.transparent holds the bounceType that generatePalette passed, and task.optimize the
        // lowerOptimize flag.
        GifMaker.encodeGifWithPalette(task.context, task.outputPath, task.frameRate, task.startTime, task.frameCount, task.optimize, task.transparent);
    }

    @Override
    public void onStart()
    {

    }
}
