// Stand-in: the editor's hue slider filter that GPUImage 2.1.0 lacks, on GPUImageHueFilter.
package jp.co.cyberagent.android.gpuimage.adjust;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;

public class AdjustableHueFilter extends GPUImageHueFilter
        implements AdjustableFilter {

    public AdjustableHueFilter() {
        super(0.0f);
    }

    /** Slider 0..100 (0 leaves the image unchanged) to a hue rotation of 0..360 degrees. */
    public static float toRealValue(int value) {
        return value * 3.6f;
    }

    @Override
    public void setValue(int value) {
        setHue(toRealValue(value));
    }
}
