package com.media.zatashima.studio.utils;

import android.widget.Toast;

import c.c.a.a.f_2;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Chains the palette pass to encodeGifWithPalette, passing the task's fields through; transparent
 * goes in as bounceType.
 */
class PaletteEncodeCallback implements f_2
{
    final PaletteTask task;

    PaletteEncodeCallback(PaletteTask task)
    {
        this.task = task;
    }

    @Override
    public void a()
    {

    }

    @Override
    public void b(String s)
    {
        Toast.makeText(task.context, R.string.error_pay, Toast.LENGTH_LONG).show();
    }

    @Override
    public void c(String s)
    {
        StudioUtils.logMessage("TAG2", s);
    }

    @Override
    public void d(String s)
    {
        GifMaker.encodeGifWithPalette(task.context, task.outputPath, task.frameRate, task.startTime, task.frameCount, task.optimize, task.transparent);
    }

    @Override
    public void j()
    {

    }
}
