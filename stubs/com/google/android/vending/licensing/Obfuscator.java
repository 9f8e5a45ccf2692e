// Stand-in for Play licensing: what a policy stores its state through (nothing is stored here).
package com.google.android.vending.licensing;

/**
 * Hides the stored licence state from other apps. The refusing stand-in stores none.
 */
public interface Obfuscator {
}
