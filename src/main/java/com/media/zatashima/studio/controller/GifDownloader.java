package com.media.zatashima.studio.controller;

import android.app.Dialog;
import android.view.View;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.media.zatashima.studio.utils.StudioUtils;

import java.io.File;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Downloads a GIF by its URL, showing the download dialog with its progress (its cancel button
 * stops the download), and calls back on the main thread with the file's path, or with null when
 * the download failed or was cancelled. A sticker goes into the download cache under its id
 * (id_0_.gif, the name the GIF browser uses), and one already there is handed back without a
 * download; any other GIF is saved into the save folder under a new time-stamped name.
 */
public class GifDownloader {

    public interface DownloadCallback {
        void onFinished(String filePath);
    }

    private final DialogHelper dialogHelper;
    private final String url;
    private final DownloadCallback callback;
    private final File target;
    private final String tag;

    public GifDownloader(DialogHelper dialogHelper, String url, boolean isSticker, String id,
                         DownloadCallback callback) {
        this.dialogHelper = dialogHelper;
        this.url = url;
        this.callback = callback;
        if (isSticker) {
            String name = id != null && !id.isEmpty() ? id : Integer.toHexString(url.hashCode());
            target = new File(StudioUtils.DOWNLOAD_CACHE_DIR, name.replaceAll("[^\\w.-]", "_") + "_0_.gif");
        } else {
            target = new File(StudioUtils.savePath, StudioUtils.createTimestamp() + ".gif");
        }
        tag = "gifDownload" + System.identityHashCode(this);
    }

    /** Starts the download (call on the main thread). */
    public void start() {
        if (target.isFile() && target.length() > 0) {
            callback.onFinished(target.getAbsolutePath());
            return;
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            StudioUtils.logMessage("GifDownloader", "cannot create " + dir);
        }

        final Dialog dialog = dialogHelper.createDownloadLinkDialog((d, which) -> AndroidNetworking.cancel(tag));
        final NumberProgressBar progressBar = dialog.findViewById(R.id.download_progress);
        View adView = dialog.findViewById(R.id.adView);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }

        ANRequest request = AndroidNetworking.download(url, dir == null ? "" : dir.getAbsolutePath(), target.getName())
                .setTag(tag)
                .setPriority(Priority.HIGH)
                .build();
        request.setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
            if (progressBar != null && totalBytes > 0) {
                progressBar.setProgress((int) (bytesDownloaded * 100 / totalBytes));
            }
        });
        request.startDownload(new com.androidnetworking.interfaces.DownloadListener() {
            @Override
            public void onDownloadComplete() {
                if (progressBar != null) {
                    progressBar.setProgress(100);
                }
                dismiss(dialog);
                callback.onFinished(target.getAbsolutePath());
            }

            @Override
            public void onError(ANError error) {
                StudioUtils.logMessage("GifDownloader", "download failed: " + error);
                dismiss(dialog);
                if (target.isFile()) {
                    target.delete();
                }
                callback.onFinished(null);
            }
        });
    }

    private static void dismiss(Dialog dialog) {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            StudioUtils.logError(e);
        }
    }
}
