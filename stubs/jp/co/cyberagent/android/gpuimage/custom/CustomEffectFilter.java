// Stand-in: the app's own effect filters (Instagram-like, "magic", animated effects) that GPUImage 2.1.0 lacks; draws the input unchanged.
package jp.co.cyberagent.android.gpuimage.custom;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class CustomEffectFilter extends GPUImageFilter {

    /** The context is where the app's own filters load their tables from; unused here. */
    public CustomEffectFilter(Context context) {
        super();
    }
}
