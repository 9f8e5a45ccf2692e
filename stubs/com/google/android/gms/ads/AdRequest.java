// Stand-in for AdMob: no ad network here, a request carries nothing and every load fails.
package com.google.android.gms.ads;

/**
 * An ad request. It carries no targeting here, since no ad network is reached.
 */
public class AdRequest {

    /** The code of the error every load fails with here. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
