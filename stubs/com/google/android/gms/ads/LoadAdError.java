// Stand-in for AdMob: no ad network here; the error every ad load fails with.
package com.google.android.gms.ads;

/**
 * Why an ad failed to load. Here every load fails with {@link AdRequest#ERROR_CODE_NETWORK_ERROR}.
 */
public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
