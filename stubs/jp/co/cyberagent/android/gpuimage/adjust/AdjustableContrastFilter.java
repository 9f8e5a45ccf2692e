// Stand-in: the editor's contrast slider filter that GPUImage 2.1.0 lacks, on GPUImageContrastFilter.
package jp.co.cyberagent.android.gpuimage.adjust;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;

public class AdjustableContrastFilter extends GPUImageContrastFilter
        implements AdjustableFilter {

    public AdjustableContrastFilter() {
        super(1.0f);
    }

    /** Slider 0..100 (50 leaves the image unchanged) to contrast 0..2. */
    public static float toRealValue(int value) {
        return value / 50f;
    }

    @Override
    public void setValue(int value) {
        setContrast(toRealValue(value));
    }
}
