// Stand-in: the editor's white balance slider filter that GPUImage 2.1.0 lacks, on GPUImageWhiteBalanceFilter.
package jp.co.cyberagent.android.gpuimage.adjust;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

public class AdjustableWhiteBalanceFilter extends GPUImageWhiteBalanceFilter
        implements AdjustableFilter {

    public AdjustableWhiteBalanceFilter() {
        super(5000.0f, 0.0f);
    }

    /** Slider 0..100 (50 leaves the image unchanged) to a temperature of 3000..7000 K. */
    public static float toRealValue(int value) {
        return 5000f + (value - 50) * 40f;
    }

    @Override
    public void setValue(int value) {
        setTemperature(toRealValue(value));
    }
}
