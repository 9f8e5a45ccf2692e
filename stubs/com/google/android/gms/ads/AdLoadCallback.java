// Stand-in for AdMob: no ad network here; the full-screen ad load callback (only failures arrive).
package com.google.android.gms.ads;

/**
 * Result of loading a full-screen ad. Here only {@link #onAdFailedToLoad(LoadAdError)} is called.
 */
public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
