// Stand-in for AdMob: no ad network here; the interstitial load callback (only failures arrive).
package com.google.android.gms.ads.interstitial;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * Result of {@link InterstitialAd#load}; here always onAdFailedToLoad, on the main thread.
 */
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {

    static void fail(InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError(
                AdRequest.ERROR_CODE_NETWORK_ERROR, "No ad network on this host", "com.google.android.gms.ads")));
    }
}
