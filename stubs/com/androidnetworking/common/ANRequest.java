// Replacement for Fast-Android-Networking: a download request run over HttpURLConnection.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.internal.ANRequestQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A download: {@link #startDownload(DownloadListener)} fetches the URL on its own thread and writes
 * the body to the file. Progress and the result are delivered on the main thread. A status of 400
 * or more is an ANError with that code and the error body (detail "responseFromServerError"); a
 * failed connection is an ANError with code 0 (detail "connectionError"); a cancel is an ANError
 * marked cancelled. On any error the partial file is deleted.
 */
public class ANRequest<T extends ANRequest> {

    private static final int PROGRESS_INTERVAL_MS = 50;

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Object tag;
    private final Priority priority;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadProgressListener downloadProgressListener;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    private ANRequest(DownloadBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        tag = builder.tag;
        priority = builder.priority;
    }

    public Object getTag() {
        return tag;
    }

    @SuppressWarnings("unchecked")
    public T setDownloadProgressListener(DownloadProgressListener listener) {
        downloadProgressListener = listener;
        return (T) this;
    }

    public void startDownload(DownloadListener listener) {
        ANRequestQueue.getInstance().addRequest(this);
        // Each request starts its own thread at once, and the priority taken from the builder is
        // never read. The library instead runs requests on an executor that orders them by
        // priority.
        new Thread(() -> download(listener), "AndroidNetworking-download").start();
    }

    /** Stops the transfer; the listener gets a cancelled ANError. */
    public void cancel(boolean forceCancel) {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void download(DownloadListener listener) {
        File file = null;
        ANError error = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code >= 400) {
                error = new ANError();
                error.setErrorCode(code);
                error.setErrorDetail("responseFromServerError");
                error.setErrorBody(readBody(conn.getErrorStream()));
            } else {
                file = new File(dirPath, fileName);
                writeBody(conn, file);
            }
        } catch (IOException e) {
            error = new ANError(e);
            error.setErrorDetail("connectionError");
        } finally {
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
            ANRequestQueue.getInstance().finish(this);
        }
        if (cancelled) {
            error = new ANError();
            error.markRequestCancelled();
        }
        if (error != null) {
            if (file != null) {
                file.delete();
            }
            ANError result = error;
            mainHandler.post(() -> listener.onError(result));
        } else {
            mainHandler.post(listener::onDownloadComplete);
        }
    }

    private void writeBody(HttpURLConnection conn, File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        long total = conn.getContentLengthLong();
        long written = 0;
        long lastReport = 0;
        long reported = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int read;
            while (!cancelled && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                long now = SystemClock.uptimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    reported = written;
                    reportProgress(written, total);
                }
            }
        }
        if (!cancelled && written != reported) {
            reportProgress(written, total);
        }
    }

    private void reportProgress(long bytesDownloaded, long totalBytes) {
        DownloadProgressListener listener = downloadProgressListener;
        if (listener != null) {
            mainHandler.post(() -> listener.onProgress(bytesDownloaded, totalBytes));
        }
    }

    private static String readBody(InputStream in) {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Builds a download request.
     */
    public static class DownloadBuilder<T extends DownloadBuilder> {

        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;
        private Priority priority = Priority.MEDIUM;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        @SuppressWarnings("unchecked")
        public T setTag(Object tag) {
            this.tag = tag;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setPriority(Priority priority) {
            this.priority = priority;
            return (T) this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
