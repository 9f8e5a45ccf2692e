// Stand-in for Play licensing: the AES obfuscator; the refusing stand-in stores nothing, so no key is made.
package com.google.android.vending.licensing;

/**
 * The library's AES obfuscator, keyed by a salt, the package name and the device id. The refusing
 * stand-in stores no licence state, so it derives no key.
 */
public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
