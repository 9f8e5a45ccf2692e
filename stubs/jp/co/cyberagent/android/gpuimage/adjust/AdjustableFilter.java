// Stand-in: the editor's slider-driven adjustment (0..100 slider to a real filter parameter) that GPUImage 2.1.0 lacks.
package jp.co.cyberagent.android.gpuimage.adjust;

public interface AdjustableFilter {

    /**
     * Sets the strength from the editor's 0..100 slider; the implementation maps it to its
     * filter's parameter (its static toRealValue).
     */
    void setValue(int value);
}
