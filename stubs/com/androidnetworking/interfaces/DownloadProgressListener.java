// Replacement for Fast-Android-Networking: a download's progress, on the main thread.
package com.androidnetworking.interfaces;

/**
 * Bytes written so far and the body's length (-1 when the server does not say), on the main thread.
 */
public interface DownloadProgressListener {

    void onProgress(long bytesDownloaded, long totalBytes);
}
