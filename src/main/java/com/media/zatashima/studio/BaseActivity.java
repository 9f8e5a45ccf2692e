/*
 * Base activity for the studio screens. Before any view exists, it wraps the context in the saved
 * or device language and sets the night mode from the saved theme, then records whether the
 * configuration in use is dark. A network monitor is registered only between onResume and onPause.
 * The banner AdView that subclasses assign to adView is paused, resumed and destroyed along with
 * the activity. Navigation bar styling is reapplied on resume, on regained focus and when system
 * UI visibility changes, and the network callbacks are empty hooks for subclasses.
 */
package com.media.zatashima.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.utils.NetworkListener;
import com.media.zatashima.studio.utils.NetworkMonitor;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.format.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 Common parent for studio activities to setup global stuff
 Provides basic settings like theme and language preference
 */
public class BaseActivity extends AppCompatActivity implements NetworkListener {

    // basic theme for activity (dark or light)
    protected boolean nightMode = false;

    // single banner for activity
    protected AdView adView;

    // time of the last loaded ad, used to limit reloading to once per second
    protected long lastAdTime = 0;

    // local monitor of network availability
    private NetworkMonitor uiHelper;

    // Applies the saved language, defaulting to the device language on first launch
    @Override
    protected void attachBaseContext(Context newBase) {
        // Any failure while reading preferences or building the localized context is logged, and
        // the plain context is attached instead, so the activity still gets a base context.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(newBase);
            // The default is empty, so a missing key and an empty stored value both count as a
            // first launch.
            String language = preferences.getString("setting_language", "");
            boolean isFirst = false;

            // Supported language codes come from the languageAlias array. Only the device language
            // is checked against it; a stored value is used as it is.
            List<String> languages = new ArrayList<>(Arrays.asList(newBase.getResources().getStringArray(R.array.languageAlias)));

            if (TextUtils.isEmpty(language)) {
                // first time launch app, set language from current locale
                isFirst = true;
                // For example, a device language of "fr" is kept only if "fr" is in the array;
                // otherwise "en" is chosen.
                language = Locale.getDefault().getLanguage();
                if (!languages.contains(language))
                    language = "en";
            }

            // The choice is written back once, so later launches read it instead of deriving it
            // again from the device locale.
            if (isFirst) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("setting_language", language);
                editor.apply();
            }

            super.attachBaseContext(StudioUtils.setAppLocale(newBase, language));
        } catch (Exception e) {
            StudioUtils.logError(e);
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //check theme before anything else.
        if (StudioUtils.isAndroidMarshmallowOrLater()) {
            // "1" forces light, "2" forces dark, and "0" or any other string follows the system.
            // The mode is set before super.onCreate so the delegate builds this activity with it.
            // Below Marshmallow the global mode is left untouched.
            String theme = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("setting_theme", "0");
            switch (theme) {
                case "1":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "2":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                default:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }

        super.onCreate(savedInstanceState);

        if (StudioUtils.isAndroidMarshmallowOrLater()) {
            // Reads the night bit of the configuration in use, so follow-system resolves to the
            // device setting; below Marshmallow nightMode stays false.
            nightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }

        AppContext.setContext(this);

        // Needs nightMode to be resolved first, so it stays after the configuration check.
        StudioUtils.setBackgroundTone(nightMode);

        // Below API 21 the monitor stays null, which is why onPause and onResume check it before
        // use.
        uiHelper = (Build.VERSION.SDK_INT >= 21) ? new NetworkMonitor(this, this) : null;
    }

    /**
     * Empty hooks reached through NetworkListener; CropActivity overrides onNetworkAvailable to
     * reload its banner.
     */
    @Override
    public void onNetworkAvailable() {

    }

    @Override
    public void onNetworkUnavailable() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        StudioUtils.applyNavigationBarStyle(BaseActivity.this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adView is non-null only once a subclass creates one, and it is left untouched when ads
        // are not allowed.
        if (adView != null && StudioUtils.adsAllowed)
            adView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here and registering again in onResume limits network callbacks to the
        // time the activity is in the foreground.
        if (uiHelper != null)
            uiHelper.unregister();
        if (adView != null && StudioUtils.adsAllowed)
            adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        StudioUtils.applyNavigationBarStyle(BaseActivity.this, null);
        // The license check runs on every resume, so a failing check shows the warning each time
        // the screen returns.
        if (!Encoder.checkLicense(BaseActivity.this)) {
            StudioUtils.showVersionWarning(BaseActivity.this, false);
        }

        // reapply the navigation bar style whenever system UI visibility changes
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> StudioUtils.applyNavigationBarStyle(BaseActivity.this, null));

        if (uiHelper != null)
            uiHelper.register();
        if (adView != null && StudioUtils.adsAllowed)
            adView.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only regaining focus reapplies the style; losing focus changes nothing.
        if (hasFocus) {
            StudioUtils.applyNavigationBarStyle(BaseActivity.this, null);
        }
    }
}
