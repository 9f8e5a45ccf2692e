package com.media.zatashima.studio.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.media.zatashima.studio.utils.StudioUtils;

/**
 * Base for editor menus. Subclasses handle clicks and back presses and release their own
 * resources.
 */
public abstract class MenuFragment extends Fragment {

    public abstract void onSubMenuOnClick(View view);

    public abstract void onBottomBarOnClick(View view);

    public abstract void onActionBarClick(View view);

    public abstract void releaseResources();

    public abstract boolean canHandleBack();

    protected boolean nightMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // nightMode is read only on Marshmallow and later. Before that it stays false.
        if (StudioUtils.isAndroidMarshmallowOrLater()) {
            int nightModeFlags =
                    getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;

            nightMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES);
        }
    }
}
