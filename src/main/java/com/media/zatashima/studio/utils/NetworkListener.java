/*
 * Receives network available and unavailable events, delivered on the UI thread.
 */
package com.media.zatashima.studio.utils;

public interface NetworkListener {
  void onNetworkAvailable();
  void onNetworkUnavailable();
}
