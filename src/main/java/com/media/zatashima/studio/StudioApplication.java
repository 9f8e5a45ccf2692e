/*
 * Sets up process-wide services once when the app starts, in this order: StudioUtils.disableAds,
 * Mobile Ads, the shared AppContext, HistoryStore, the Android networking client, and RushORM,
 * with TextInfo as its only registered class. Low-memory and trim-memory signals are passed on to
 * Glide's caches.
 */
package com.media.zatashima.studio;

import androidx.multidex.MultiDexApplication;

import com.androidnetworking.AndroidNetworking;

import co.uk.rushorm.android.AndroidInitializeConfig;
import co.uk.rushorm.core.RushCore;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.media.zatashima.studio.editmode.HistoryStore;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.format.AppContext;

import java.util.ArrayList;
import java.util.List;

public class StudioApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        StudioUtils.disableAds(getApplicationContext());
        // Each initializer receives the application context rather than the Application, so
        // nothing holds a shorter-lived context.
        MobileAds.initialize(getApplicationContext());
        AppContext.setContext(getApplicationContext());
        HistoryStore.init(getApplicationContext());
        AndroidNetworking.initialize(getApplicationContext());


        // TextInfo is the only class given to RushCore, so it is the only type this setup
        // registers for persistence.
        List<Class> OrmRegisterClasses = new ArrayList<Class>();
        OrmRegisterClasses.add(TextInfo.class);
        RushCore.initialize(
                new AndroidInitializeConfig(getApplicationContext(), OrmRegisterClasses));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // On a system low-memory signal, Glide's in-memory caches are emptied.
        Glide.get(StudioApplication.this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The trim level is passed straight through, so Glide decides how much of its caches to
        // drop.
        Glide.get(StudioApplication.this).trimMemory(level);
    }
}
