package com.media.zatashima.studio.video.format;

import android.util.DisplayMetrics;

/** Converts dp to pixels */
public class DensityUtil
{
	/** Converts density-independent pixels into actual pixels on canvas */
	public static int dpToPx(final int dp) {
		final float density = getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel, e.g. 3 dp at density 2.75 gives 8.25 + 0.5,
		// which truncates to 8.
		return (int) (dp * density + 0.5F);
	}

	public static DisplayMetrics getDisplayMetrics() {
		return AppContext.getContext().getResources().getDisplayMetrics();
	}
}
