package com.media.zatashima.studio.giphy.download;

import android.app.Activity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.media.zatashima.studio.utils.StudioUtils;

import java.io.File;

/**
 * Downloads an online GIF into the app's caches: a preview goes to
 * PREVIEW_CACHE_DIR/name_1_.gif, a full download to DOWNLOAD_CACHE_DIR/name_0_.gif. The listener
 * hears onStart, onProgress (0..100) and onFinish with the file's path, or null on failure, all
 * on the main thread.
 */
public class DownloadTask {

    public interface Listener {
        void onStart();

        void onProgress(int progress);

        void onFinish(String path);
    }

    private final String url;
    private final File target;
    private Listener listener;

    public DownloadTask(Activity activity, String name, String url, boolean preview) {
        this.url = url;
        this.target = new File(preview ? StudioUtils.PREVIEW_CACHE_DIR : StudioUtils.DOWNLOAD_CACHE_DIR,
                name + (preview ? "_1_.gif" : "_0_.gif"));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts the download; call on the main thread. */
    public void execute() {
        if (listener != null) listener.onStart();
        if (url == null || url.isEmpty()) {
            if (listener != null) listener.onFinish(null);
            return;
        }
        AndroidNetworking.download(url, target.getParent(), target.getName()).build()
                .setDownloadProgressListener((done, total) -> {
                    if (listener != null && total > 0) listener.onProgress((int) (done * 100 / total));
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        if (listener != null) listener.onFinish(target.getAbsolutePath());
                    }

                    @Override
                    public void onError(ANError error) {
                        StudioUtils.logMessage("DownloadTask", "download failed: " + error);
                        if (listener != null) listener.onFinish(null);
                    }
                });
    }
}
