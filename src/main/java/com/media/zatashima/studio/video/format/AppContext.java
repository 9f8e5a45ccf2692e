/*
 * Holds one application-wide Context in a static field; setContext must run before any reads.
 */
package com.media.zatashima.studio.video.format;

import android.content.Context;

public class AppContext
{
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }
}
