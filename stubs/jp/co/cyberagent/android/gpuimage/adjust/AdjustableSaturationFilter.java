// Stand-in: the editor's saturation slider filter that GPUImage 2.1.0 lacks, on GPUImageSaturationFilter.
package jp.co.cyberagent.android.gpuimage.adjust;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

public class AdjustableSaturationFilter extends GPUImageSaturationFilter
        implements AdjustableFilter {

    public AdjustableSaturationFilter() {
        super(1.0f);
    }

    /** Slider 0..100 (50 leaves the image unchanged) to saturation 0..2. */
    public static float toRealValue(int value) {
        return value / 50f;
    }

    @Override
    public void setValue(int value) {
        setSaturation(toRealValue(value));
    }
}
