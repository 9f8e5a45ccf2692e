// Replacement for Fast-Android-Networking: file downloads over HttpURLConnection.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.internal.ANRequestQueue;

/**
 * Entry point: start-up, downloads, and cancelling requests by tag.
 */
public class AndroidNetworking {

    private AndroidNetworking() {
    }

    /** Nothing needs setting up: each request opens its own connection. */
    public static void initialize(Context context) {
    }

    /** A download of the URL into the file {@code fileName} in the folder {@code dirPath}. */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }

    /** Cancels the running requests with this tag; each reports a cancelled ANError. */
    public static void cancel(Object tag) {
        ANRequestQueue.getInstance().cancelRequestWithGivenTag(tag, false);
    }
}
