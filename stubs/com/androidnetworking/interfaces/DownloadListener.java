// Replacement for Fast-Android-Networking: told, on the main thread, how a download ended.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * The end of a download, on the main thread: the file is complete, or the error says why not.
 */
public interface DownloadListener {

    void onDownloadComplete();

    void onError(ANError error);
}
