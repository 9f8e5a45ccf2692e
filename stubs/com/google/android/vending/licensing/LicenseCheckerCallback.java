// Stand-in for Play licensing: the result of a licence check.
package com.google.android.vending.licensing;

/**
 * Receives the result of {@link LicenseChecker#checkAccess(LicenseCheckerCallback)}; the reasons
 * are {@link Policy} response codes.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
