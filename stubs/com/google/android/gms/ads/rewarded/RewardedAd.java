// Stand-in for AdMob: no ad network here, every rewarded ad load fails, so none is shown.
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * A rewarded full-screen ad. {@link #load} always reports onAdFailedToLoad, so no instance is made.
 */
public abstract class RewardedAd {

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        RewardedAdLoadCallback.fail(callback);
    }

    public abstract void setImmersiveMode(boolean immersiveModeEnabled);
}
