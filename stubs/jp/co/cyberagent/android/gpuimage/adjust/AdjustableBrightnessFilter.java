// Stand-in: the editor's brightness slider filter that GPUImage 2.1.0 lacks, on GPUImageBrightnessFilter.
package jp.co.cyberagent.android.gpuimage.adjust;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;

public class AdjustableBrightnessFilter extends GPUImageBrightnessFilter
        implements AdjustableFilter {

    public AdjustableBrightnessFilter() {
        super(0.0f);
    }

    /** Slider 0..100 (50 leaves the image unchanged) to brightness -0.5..0.5. */
    public static float toRealValue(int value) {
        return (value - 50) / 100f;
    }

    @Override
    public void setValue(int value) {
        setBrightness(toRealValue(value));
    }
}
