/*
 * Watches for cellular or Wi-Fi networks by registering itself as a ConnectivityManager callback,
 * and forwards each available or unavailable event to the listener on the activity's UI thread.
 * Call register before unregister. If setup in the constructor failed, both calls only log the
 * resulting error.
 */
package com.media.zatashima.studio.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

@TargetApi(21)
public class NetworkMonitor extends ConnectivityManager.NetworkCallback {
  private final NetworkListener listener;
  private ConnectivityManager connectivityManager;
  private NetworkRequest networkRequest;
  private final Activity activity;

  public NetworkMonitor(Activity activity, NetworkListener listener) {
    this.listener = listener;
    this.activity = activity;
    try {
      connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Transport types on one request are alternatives, so a network with either cellular or
      // Wi-Fi matches.
      networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
    } catch (Exception ex) {
      connectivityManager = null;
      networkRequest = null;
      StudioUtils.logError(ex);
    }
  }

  public void unregister() {
    try {
      connectivityManager.unregisterNetworkCallback(this);
    } catch (Exception ex) {
      StudioUtils.logError(ex);
    }
  }

  public void register() {
    try {
      connectivityManager.registerNetworkCallback(networkRequest, this);
    } catch (Exception ex) {
      StudioUtils.logError(ex);
    }
  }

  @Override
  public void onAvailable(Network network) {
    StudioUtils.logMessage("TAG1234", "onAvailable");
    try {
      // Connectivity callbacks arrive off the main thread, so the listener call is moved to the UI
      // thread; the null check allows a null listener.
      activity.runOnUiThread(() -> {
        if (listener != null) {
          listener.onNetworkAvailable();
        }
      });
    } catch (Exception ex) {
      StudioUtils.logError(ex);
    }
  }

  @Override
  public void onUnavailable() {
    StudioUtils.logMessage("TAG1234", "onUnavailable");
    try {
      activity.runOnUiThread(() -> {
        if (listener != null) {
          listener.onNetworkUnavailable();
        }
      });
    } catch (Exception ex) {
      StudioUtils.logError(ex);
    }
  }
}
