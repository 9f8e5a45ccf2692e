// Stand-in for AdMob: no ad network here; full-screen ad events (never raised, no ad is shown).
package com.google.android.gms.ads;

/**
 * Events of a shown full-screen ad. No ad ever loads here, so none is shown.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
