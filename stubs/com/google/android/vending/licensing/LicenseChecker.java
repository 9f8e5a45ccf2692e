// Stand-in for Play licensing: a licence server that always refuses (no key is made or checked).
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Checks the app's licence. The Play licensing service can't be had here, so every check is
 * refused: {@link #checkAccess(LicenseCheckerCallback)} reports
 * {@code dontAllow(Policy.NOT_LICENSED)} at once, on the calling thread, whatever the policy
 * says. The public key is neither decoded nor used.
 */
public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
