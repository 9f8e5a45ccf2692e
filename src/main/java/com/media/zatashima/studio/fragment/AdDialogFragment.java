package com.media.zatashima.studio.fragment;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.utils.NetworkListener;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.utils.NetworkMonitor;

/**
 * Dialog base that forwards lifecycle calls to an optional banner and network monitor. adView is
 * left for subclasses to assign.
 */
public class AdDialogFragment extends DialogFragment implements NetworkListener {

    protected AdView adView;
    protected boolean nightMode = false;
    protected long lastTapTime = 0;
    private NetworkMonitor lifecycleHelper;

    @Override
    public void O() {
        super.O();
        // Banner calls happen only while ads are allowed and a banner exists.
        if (StudioUtils.adsAllowed && adView != null) adView.a();
    }

    @Override
    public void S() {
        super.S();
        // lifecycleHelper is null below API 21, so the monitor calls are skipped there.
        if (lifecycleHelper != null) lifecycleHelper.a();
        if (StudioUtils.adsAllowed && adView != null) adView.c();
    }

    @Override
    public void T() {
        super.T();
        StudioUtils.applyNavigationBarStyle(null, n0());
        if (lifecycleHelper != null) lifecycleHelper.b();
        if (StudioUtils.adsAllowed && adView != null) adView.d();
    }

    @Override
    public void U() {
        // Style the bars while the dialog window is not focusable
        n0().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        StudioUtils.applyNavigationBarStyle(null, n0());
        super.U();
        // The flag must be cleared again, or the dialog window would not take focus or key input.
        n0().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onNetworkAvailable() {
    }

    @Override
    public void onNetworkUnavailable() {
    }

    /**
     * Shows the dialog by adding it under tag in a new transaction on the given manager.
     */
    @Override
    public void a(FragmentManager manager, String tag) {
        FragmentTransaction fragmentTransaction = manager.a();
        fragmentTransaction.add(this, tag);
        fragmentTransaction.b();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // Night mode is only detected on Marshmallow and later. Earlier versions always keep it
        // false.
        if (StudioUtils.isAndroidMarshmallowOrLater()) {
            int nightModeFlags =
                    A().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;

            nightMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
        }

        if (Build.VERSION.SDK_INT >= 21) lifecycleHelper = new NetworkMonitor(b(), this);
    }

}
