// Stand-in for AdMob: no ad network here, so initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * AdMob's entry point. There is no ad network to reach here, so there is nothing to initialise.
 */
public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
