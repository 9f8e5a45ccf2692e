// Stand-in for AdMob: no ad network here; the rewarded ad load callback (only failures arrive).
package com.google.android.gms.ads.rewarded;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * Result of {@link RewardedAd#load}; here always onAdFailedToLoad, on the main thread.
 */
public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd> {

    static void fail(RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError(
                AdRequest.ERROR_CODE_NETWORK_ERROR, "No ad network on this host", "com.google.android.gms.ads")));
    }
}
