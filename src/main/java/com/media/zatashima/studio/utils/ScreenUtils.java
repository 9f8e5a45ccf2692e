/*
 * Converts dp to pixels, reads screen metrics, and derives AdMob banner sizes from the screen
 * width and app resources. Several methods cast the Context to Activity. The banner methods,
 * getScreenWidthDp and getStatusBarHeight fall back to defaults on failure, while getUsableHeight
 * and getScreenWidth let the exception through.
 */
package com.media.zatashima.studio.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;

import java.lang.reflect.Field;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class ScreenUtils {
  public static int dpToPx(Context context, float dp) {
    float density = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 2.625 gives
    // 26.25 + 0.5, which truncates to 26.
    return (int) (dp * density + 0.5f);
  }

  public static AdSize getBannerSize(Context context) {
    StudioUtils.logMessage("TAG123456", "getBannerSize");
    boolean isTablet = false;
    try {
      isTablet = context.getResources().getBoolean(R.bool.isTablet);
      DisplayMetrics displayMetrics = new DisplayMetrics();
      ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      float density = displayMetrics.density;
      // This is the screen width in dp, e.g. 1080 px at density 3 gives 360.
      int w = (int) (displayMetrics.widthPixels / density);
      return new AdSize(w, context.getResources().getInteger(R.integer.ads_size));
    } catch (Exception ex) {
      StudioUtils.logError(ex);
      // Fallback when the resources or the Activity cast fail: phones get 320×50 plus 4, i.e.
      // 320×54, and tablets get 468×60 plus 6, i.e. 468×66. isTablet stays false if its own lookup
      // threw.
      AdSize adSize = isTablet ? AdSize.FULL_BANNER : AdSize.BANNER;
      int h = adSize.getHeight() + ((isTablet) ? 6 : 4);
      return new AdSize(adSize.getWidth(), h);
    }
  }

  public static AdSize getBigBannerSize(Context context, AdSize banner) {
    StudioUtils.logMessage("TAG123456", "getBigBannerSize");
    boolean isTablet = false;
    try {
      isTablet = context.getResources().getBoolean(R.bool.isTablet);
      // Takes 90% of the banner height, rounded, but keeps the full height when that result is not
      // above ads_size; e.g. a height of 60 gives 54.
      int scaledHeight = (int) (banner.getHeight() * 0.9f + 0.5f);
      if (scaledHeight <= context.getResources().getInteger(R.integer.ads_size)) {
        scaledHeight = banner.getHeight();
      }
      int h = scaledHeight +
          (context.getResources().getInteger(R.integer.ads_margin_top) + context.getResources().getInteger(R.integer.ads_margin_bottom))
          ;

      // The margins are added and an odd total is rounded up to even, e.g. 54 + 4 + 5 = 63 becomes
      // 64.
      if (h % 2 != 0) {
        h = h + 1;
      }
      return new AdSize(banner.getWidth(), h);
    } catch (Exception ex) {
      StudioUtils.logError(ex);
      AdSize adSize = isTablet ? AdSize.FULL_BANNER : AdSize.BANNER;
      int h = adSize.getHeight() + ((isTablet) ? 6 : 4);
      return new AdSize(adSize.getWidth(), h);
    }
  }

  public static int getUsableHeight(Context context) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int h = displayMetrics.heightPixels;
    // Subtracts the status bar height, which is 0 if it could not be read.
    return h - getStatusBarHeight(context);
  }

  public static int getScreenWidth(Context context) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    return displayMetrics.widthPixels;
  }

  public static int getScreenWidthDp(Context context) {
    try {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      float density = displayMetrics.density;
      return (int) (displayMetrics.widthPixels / density);
    } catch (Exception e) {
      StudioUtils.logError(e);
    }
    return 0;
  }

  public static int getStatusBarHeight(Context context) {
    int result = 0;
    try {
      // Reads the framework's internal status_bar_height dimension id by reflection and resolves
      // it to pixels; any failure leaves the result at 0.
      Class<?> c = Class.forName("com.android.internal.R$dimen");
      Object o = c.newInstance();
      Field field = c.getField("status_bar_height");
      int x = Integer.parseInt(field.get(o).toString());
      result = context.getResources().getDimensionPixelSize(x);
    } catch (Exception e) {
      StudioUtils.logError(e);
    }
    return result;
  }
}
