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
    public void onDestroy() {
        super.onDestroy();
        // Banner calls happen only while ads are allowed and a banner exists.
        if (StudioUtils.adsAllowed && adView != null) adView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // lifecycleHelper is null below API 21, so the monitor calls are skipped there.
        if (lifecycleHelper != null) lifecycleHelper.unregister();
        if (StudioUtils.adsAllowed && adView != null) adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        StudioUtils.applyNavigationBarStyle(null, getDialog());
        if (lifecycleHelper != null) lifecycleHelper.register();
        if (StudioUtils.adsAllowed && adView != null) adView.resume();
    }

    @Override
    public void onStart() {
        // Style the bars while the dialog window is not focusable
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        StudioUtils.applyNavigationBarStyle(null, getDialog());
        super.onStart();
        // The flag must be cleared again, or the dialog window would not take focus or key input.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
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
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(this, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode is only detected on Marshmallow and later. Earlier versions always keep it
        // false.
        if (StudioUtils.isAndroidMarshmallowOrLater()) {
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;

            nightMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
        }

        if (Build.VERSION.SDK_INT >= 21) lifecycleHelper = new NetworkMonitor(getActivity(), this);
    }

}
