// Stand-in for Play licensing: a policy that never allows access (no licence server here).
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * The policy that follows the licence server's answers. No server can be reached here and no
 * licence is ever granted, so {@link #allowAccess()} is always false.
 */
public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }

    @Override
    public boolean allowAccess() {
        return false;
    }
}
