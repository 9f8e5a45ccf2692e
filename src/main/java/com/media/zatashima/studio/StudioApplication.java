package com.media.zatashima.studio;

import androidx.multidex.MultiDexApplication;

import c.a.a_2;
import c.b.a.l;

import co.uk.rushorm.core.n;

import com.google.android.gms.ads.p;
import com.media.zatashima.studio.editmode.HistoryStore;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.format.AppContext;

import java.util.ArrayList;
import java.util.List;

public class StudioApplication extends MultiDexApplication {

    /**
     * Runs once per process, before any activity starts. Each initializer receives the application
     * context rather than an activity.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        StudioUtils.disableAds(getApplicationContext());
        p.a(getApplicationContext());
        AppContext.setContext(getApplicationContext());
        HistoryStore.init(getApplicationContext());
        a_2.a(getApplicationContext());


        // TextInfo is the only class registered with the ORM here.
        List<Class> OrmRegisterClasses = new ArrayList<Class>();
        OrmRegisterClasses.add(TextInfo.class);
        n.a(
                new co.uk.rushorm.android.a_2(getApplicationContext(), OrmRegisterClasses));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        l.a(StudioApplication.this).a();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        l.a(StudioApplication.this).a(level);
    }
}
