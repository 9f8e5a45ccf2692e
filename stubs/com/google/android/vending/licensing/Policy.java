// Stand-in for Play licensing: a licence policy and the server's response codes.
package com.google.android.vending.licensing;

/**
 * Decides whether the app may run, from the licence server's responses.
 */
public interface Policy {

    /** The server says the user holds no licence. */
    int NOT_LICENSED = 0x0231;

    boolean allowAccess();
}
