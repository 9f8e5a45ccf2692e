// Replacement for Fast-Android-Networking: the running requests, so they can be cancelled by tag.
package com.androidnetworking.internal;

import com.androidnetworking.common.ANRequest;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the requests that are running until they finish.
 */
public class ANRequestQueue {

    private static final ANRequestQueue INSTANCE = new ANRequestQueue();
    private final Set<ANRequest> requests = new HashSet<>();

    public static ANRequestQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void addRequest(ANRequest request) {
        requests.add(request);
    }

    public synchronized void finish(ANRequest request) {
        requests.remove(request);
    }

    public synchronized void cancelRequestWithGivenTag(Object tag, boolean forceCancel) {
        for (ANRequest request : requests) {
            if (tag != null && tag.equals(request.getTag())) {
                request.cancel(forceCancel);
            }
        }
    }
}
