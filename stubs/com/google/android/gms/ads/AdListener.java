// Stand-in for AdMob: no ad network here; the banner listener (only failures ever arrive).
package com.google.android.gms.ads;

/**
 * Banner events. Here an AdView only ever reports {@link #onAdFailedToLoad(LoadAdError)}.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClosed() {
    }
}
