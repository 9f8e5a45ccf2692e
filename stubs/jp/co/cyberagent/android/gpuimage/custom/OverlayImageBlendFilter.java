// Stand-in: the blend with a drawable overlay that GPUImage 2.1.0 lacks, on GPUImageOverlayBlendFilter (drawable as second input).
package jp.co.cyberagent.android.gpuimage.custom;

import android.content.Context;
import android.graphics.BitmapFactory;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;

public class OverlayImageBlendFilter extends GPUImageOverlayBlendFilter {

    public OverlayImageBlendFilter(Context context, int drawableRes) {
        super();
        setBitmap(BitmapFactory.decodeResource(context.getResources(), drawableRes));
    }
}
