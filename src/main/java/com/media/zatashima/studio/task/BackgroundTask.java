package com.media.zatashima.studio.task;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.media.zatashima.studio.utils.StudioUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A job on a worker thread of its own, tied to a screen's lifecycle: execute calls onStart, runs
 * doInBackground off the main thread, then delivers onSuccess or onError on the main thread,
 * unless the owner has been destroyed by then. release stops the worker and what is still queued.
 */
public abstract class BackgroundTask {

    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(new StudioUtils.PriorityThreadFactory(Thread.NORM_PRIORITY));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LifecycleOwner owner;

    protected BackgroundTask(LifecycleOwner owner) {
        this.owner = owner;
    }

    protected void onStart() {
    }

    protected abstract Object doInBackground(Object param) throws Exception;

    protected abstract void onSuccess(Object result);

    protected abstract void onError(Throwable error);

    /** Must be called on the main thread. */
    public void execute(Object param) {
        onStart();
        executor.execute(() -> {
            Object result = null;
            Throwable error = null;
            try {
                result = doInBackground(param);
            } catch (Throwable t) {
                StudioUtils.logError(t);
                error = t;
            }
            Object value = result;
            Throwable failure = error;
            mainHandler.post(() -> {
                if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                    return;
                }
                if (failure == null) {
                    onSuccess(value);
                } else {
                    onError(failure);
                }
            });
        });
        executor.shutdown();
    }

    public void release() {
        executor.shutdownNow();
    }
}
