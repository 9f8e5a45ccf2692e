/*
 * Handles the H.264 encode started by ImageSequenceVideoTask: progress lines fill the second half
 * of the bar, success scans the MP4 and opens the video share dialog, and onFinish clears the
 * image files, releases the editor's resources after 850 ms and calls Control.finish. onFailure
 * only shows a toast.
 */
package com.media.zatashima.studio.utils;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;


import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.ShareVideoFragment;

import java.io.File;
import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

class VideoEncodeCallback implements FFmpegExecuteResponseHandler
{
    final ImageSequenceVideoTask task;

    VideoEncodeCallback(ImageSequenceVideoTask task) {
        this.task = task;
    }

    @Override
    public void onFinish()
    {
        StudioUtils.clearTempFolder();

        new Handler(task.context.getMainLooper()).postDelayed(() ->
                ((StudioActivity) task.context).getCurrentFragment().releaseResources(), 850
        );

        StudioUtils.logMessage("TAG2", "finish2: " + (System.currentTimeMillis() - task.startTime));

        Control.finish();
    }

    @Override
    public void onFailure(String s)
    {
        Toast.makeText(task.context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onProgress(String s)
    {
        StudioUtils.logMessage("TAG2", s);

        try
        {
            if (s.startsWith("frame="))
            {
                int index = s.indexOf("fps=");
                String time = s.substring("frame=".length(), index - 1);
                time = time.trim();
                int cF = Integer.parseInt(time);
                // Frame 60 of 120 gives 25, shown as 75; the first half came from the saving
                // tasks' file count.
                int fR = cF * 50 / task.frameCount;
                Control.update(String.valueOf(fR + 50));
            }
        }
        catch(Exception e)
        {
            StudioUtils.logError(e);
        }
    }

    @Override
    public void onSuccess(String s)
    {
        StudioUtils.scanMediaFile(task.context, task.outputPath);
        try
        {
            Bundle bundle = new Bundle();
            ArrayList<Uri> uriList = new ArrayList<>();
            uriList.add(Uri.fromFile(new File(task.outputPath)));

            bundle.putParcelableArrayList("selected_list", uriList);
            // input_type is 4360 here, where the GIF shares use 4361.
            bundle.putInt("input_type", 4360);

            ShareVideoFragment shareFragment = new ShareVideoFragment();
            shareFragment.setArguments(bundle);
            shareFragment.show(((StudioActivity) task.context).getSupportFragmentManager().beginTransaction(), null);
        }
        catch (Exception e)
        {
            // When the dialog fails, the toast gives the path from the parent folder's name on and
            // is posted to the main looper.
            String printPh = task.outputPath.substring(task.outputPath.indexOf(new File(task.outputPath).getParentFile().getName()));
            new Handler(task.context.getMainLooper()).post(() ->
                    Toast.makeText(task.context, task.context.getResources().getString(R.string.saved_in_ps, printPh), Toast.LENGTH_LONG).show()
            );
        }
    }

    @Override
    public void onStart()
    {

    }
}
