// Stand-in: the editor preview's filter group (adjustments + one switchable effect) that GPUImage 2.1.0 lacks, on GPUImageFilterGroup.
package jp.co.cyberagent.android.gpuimage.adjust;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * The adjustments (AdjustableFilter) followed by one effect that can be switched off per frame.
 * All members run on the GL thread.
 */
public class AdjustableFilterGroup extends GPUImageFilterGroup {

    private final float backgroundShade;
    /** False by default, so it already holds while the super constructor merges the filters. */
    private boolean effectOff;
    /**
     * The frame's size and its offset into the effect range with the range's span, which the
     * app's animated effects take; the stand-in effects draw unchanged, so they are only kept.
     */
    private int frameWidth, frameHeight, effectOffset, effectSpan;

    /**
     * @param backgroundShade grey level (0..1) the output is cleared to before each draw
     */
    public AdjustableFilterGroup(List<GPUImageFilter> filters, float backgroundShade) {
        super(filters);
        this.backgroundShade = backgroundShade;
    }

    /**
     * Puts newFilter in oldFilter's place, or at the end when oldFilter is not in the group. Once
     * the group is initialized, the new filter is initialized and the old one destroyed.
     */
    public void replaceFilter(GPUImageFilter oldFilter, GPUImageFilter newFilter) {
        List<GPUImageFilter> filters = getFilters();
        int index = filters.indexOf(oldFilter);
        if (index >= 0) {
            filters.set(index, newFilter);
        } else {
            filters.add(newFilter);
        }
        if (isInitialized()) {
            newFilter.ifNeedInit();
            if (index >= 0) oldFilter.destroy();
        }
        updateMergedFilters();
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public void setEffectProgress(int offset, int span) {
        effectOffset = offset;
        effectSpan = span;
    }

    /**
     * Draws the effect (every filter that is no AdjustableFilter) only while enabled; the
     * adjustments are always drawn.
     */
    public void setEffectEnabled(boolean enabled) {
        if (effectOff == !enabled) return;
        effectOff = !enabled;
        updateMergedFilters();
        // The number of passes changed, so the intermediate framebuffers are made again.
        if (getOutputWidth() > 0 && getOutputHeight() > 0) {
            onOutputSizeChanged(getOutputWidth(), getOutputHeight());
        }
    }

    @Override
    public void updateMergedFilters() {
        super.updateMergedFilters();
        if (!effectOff) return;
        Iterator<GPUImageFilter> merged = getMergedFilters().iterator();
        while (merged.hasNext()) {
            if (!(merged.next() instanceof AdjustableFilter)) merged.remove();
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (getOutputWidth() == 0 || getOutputHeight() == 0) {
            // No size given yet: the intermediate framebuffers take the current viewport's.
            int[] viewport = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
            onOutputSizeChanged(viewport[2], viewport[3]);
        }
        GLES20.glClearColor(backgroundShade, backgroundShade, backgroundShade, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }
}
