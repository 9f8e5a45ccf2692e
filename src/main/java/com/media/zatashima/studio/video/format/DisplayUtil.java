/*
 * Returns the screen width in pixels, using the Context in AppContext, which must already be set.
 */
package com.media.zatashima.studio.video.format;

import android.util.DisplayMetrics;

public final class DisplayUtil
{
	public static int getScreenWidth() {
      DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
      return dm.widthPixels;
	}
}
