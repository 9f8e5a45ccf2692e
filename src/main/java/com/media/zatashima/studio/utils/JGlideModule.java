package com.media.zatashima.studio.utils;

import android.content.Context;

import c.b.a.l;
import c.b.a.m;
import c.b.a.u.a_2;

import com.bumptech.glide.load.engine.n.f_2;
import com.bumptech.glide.load.engine.n.g_2;
import com.bumptech.glide.load.engine.n.i;

/**
 * Nothing is registered in registerComponents; only the options in applyOptions are changed.
 */
public class JGlideModule implements a_2 {

  @Override
  public void applyOptions(Context context, m builder) {
    StudioUtils.logMessage("TAG1234", "JGlideModule");

    // add disk cache
    builder.a(new f_2(context, "imgcache", 100 * 1024 * 1024));

    // Memory cache and bitmap pool 20% larger than the calculated defaults
    i calculator = new i(context);
    int defaultMemoryCacheSize = calculator.b();
    int defaultBitmapPoolSize = calculator.a();

    // Example: a default of 50,000,000 bytes becomes 60,000,000. The int cast drops any fraction.
    double newMemoryCacheSize = (1.2 * defaultMemoryCacheSize);
    double newBitmapPoolSize = (1.2 * defaultBitmapPoolSize);
    builder.a(new g_2((int) newMemoryCacheSize));
    builder.a(new com.bumptech.glide.load.engine.m.f_2((int) newBitmapPoolSize));
  }

  @Override
  public void registerComponents(Context context, l glide) {

  }
}
