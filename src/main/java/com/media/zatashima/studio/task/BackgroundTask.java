package com.media.zatashima.studio.task;

import com.media.zatashima.studio.utils.StudioUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A worker thread the studio keeps for its background jobs; release stops it and what is still
 * queued when the app exits.
 */
public class BackgroundTask {

    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(new StudioUtils.PriorityThreadFactory(Thread.NORM_PRIORITY));

    public void release() {
        executor.shutdownNow();
    }
}
