// Stand-in: the editor's exposure slider filter that GPUImage 2.1.0 lacks, on GPUImageExposureFilter.
package jp.co.cyberagent.android.gpuimage.adjust;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;

public class AdjustableExposureFilter extends GPUImageExposureFilter
        implements AdjustableFilter {

    public AdjustableExposureFilter() {
        super(0.0f);
    }

    /** Slider 0..100 (50 leaves the image unchanged) to exposure -2..2. */
    public static float toRealValue(int value) {
        return (value - 50) / 25f;
    }

    @Override
    public void setValue(int value) {
        setExposure(toRealValue(value));
    }
}
