/*
 * A data binding mapper that builds ActivityTrimmerBinding for the activity_trimmer layout. A
 * layout id is first translated through INTERNAL_LAYOUT_ID_LOOKUP to a local id: 1 for
 * activity_trimmer, and 0 for any id the table lacks. For a known layout, the root view's tag must
 * be "layout/activity_trimmer_0" before a binding is made. collectDependencies hands the base
 * adapters mapper to the data binding library as this mapper's dependency.
 */
package com.media.zatashima.studio;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.media.zatashima.studio.databinding.ActivityTrimmerBinding;

import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Binds only activity_trimmer, to ActivityTrimmerBinding. For every other layout id both lookups
 * return null.
 */
public class TrimmerDataBinderMapper extends DataBinderMapper {
    /**
     * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, and the > 0
     * tests read 0 as "not this mapper's layout".
     */
    private static final int LAYOUT_ACTIVITYTRIMMER = 1;

    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_trimmer, LAYOUT_ACTIVITYTRIMMER);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Any layout other than activity_trimmer maps to 0 and falls through to return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                // A root view for a layout this mapper owns cannot be bound without its tag, so
                // the call fails with an exception instead of returning null.
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_ACTIVITYTRIMMER: {
                    // Only the exact tag builds the binding; any other tag throws
                    // IllegalArgumentException, naming the tag it received.
                    if("layout/activity_trimmer_0".equals(tag)) {
                        return new ActivityTrimmerBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_trimmer is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Null or empty arrays return null before any lookup. For activity_trimmer, the only other
        // outcome is an exception when views[0] has no tag, because this form never builds a
        // binding.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // This is the reverse of the tag check: the exact tag gives the layout resource, and any
        // other tag gives 0.
        return "layout/activity_trimmer_0".equals(tag) ? R.layout.activity_trimmer : 0;
    }

    /**
     * The layout declares no variables, so the only BR id is 0, "_all".
     */
    @Override
    public String convertBrIdToString(int localId) {
        return localId == 0 ? "_all" : null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // DataBinderMapperImpl from baseAdapters is the data binding library's own mapper and the
        // only dependency returned.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new DataBinderMapperImpl());
        return result;
    }
}
