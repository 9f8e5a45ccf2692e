package com.media.zatashima.studio.recorder;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the system's capture-consent screen returns on "Start now": the result data carries a
 * projection token, here a binder that records the calls the app makes on the projection (the
 * system side of MediaProjection; Robolectric has no shadow of it).
 */
final class Consent {
    final List<String> calls = new CopyOnWriteArrayList<>();
    private volatile IMediaProjectionCallback callback;
    /** The system refuses to start the projection (its process gone). */
    volatile boolean startFails;

    Intent resultData() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("start")) {
                        if (startFails) {
                            throw new RemoteException("gone");
                        }
                        callback = (IMediaProjectionCallback) args[0];
                    }
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) {
                        return token;
                    }
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The user ends the capture from the system UI (the status bar's stop). */
    void stopFromSystem() throws RemoteException {
        callback.onStop();
    }
}
