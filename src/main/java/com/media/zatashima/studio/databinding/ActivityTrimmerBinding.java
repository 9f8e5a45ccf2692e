package com.media.zatashima.studio.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.media.zatashima.studio.video.view.VideoTrimmerView;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Binding of layout activity_trimmer (root tagged "layout/activity_trimmer_0"): its views with ids
 * and no variables.
 */
public class ActivityTrimmerBinding extends ViewDataBinding {

    public final MaxHeightFrameLayout adContainer;
    public final View adsLayout;
    public final VideoTrimmerView trimmerView;

    public ActivityTrimmerBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        adContainer = root.findViewById(R.id.ad_container);
        adsLayout = root.findViewById(R.id.ads_layout);
        trimmerView = root.findViewById(R.id.trimmer_view);
        // The layout tag has served to pick this binding; the root then carries the binding.
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
