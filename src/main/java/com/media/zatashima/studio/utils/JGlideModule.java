/*
 * Configures Glide at startup with a 100 MiB disk cache named "imgcache" in the app's internal
 * cache directory, plus a memory cache and a bitmap pool that are each 1.2 times the defaults
 * Glide computes for the device.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class JGlideModule implements GlideModule {

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    StudioUtils.logMessage("TAG1234", "JGlideModule");

    // add disk cache
    builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "imgcache", 100 * 1024 * 1024));

    // Memory cache and bitmap pool 20% larger than the calculated defaults
    MemorySizeCalculator calculator = new MemorySizeCalculator(context);
    int defaultMemoryCacheSize = calculator.getMemoryCacheSize();
    int defaultBitmapPoolSize = calculator.getBitmapPoolSize();

    // For example, a 20,000,000-byte default becomes 24,000,000, and the int casts below drop any
    // fraction.
    double newMemoryCacheSize = (1.2 * defaultMemoryCacheSize);
    double newBitmapPoolSize = (1.2 * defaultBitmapPoolSize);
    builder.setMemoryCache(new LruResourceCache((int) newMemoryCacheSize));
    builder.setBitmapPool(new LruBitmapPool((int) newBitmapPoolSize));
  }

  /**
   * No extra components are registered, so Glide keeps its built-in loaders.
   */
  @Override
  public void registerComponents(Context context, Glide glide) {

  }
}
