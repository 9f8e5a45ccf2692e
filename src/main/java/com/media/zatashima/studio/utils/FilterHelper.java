/*
 * Maps each FilterType constant to a GPUImage filter and builds the ordered list of filter choices
 * offered to the user. buildFilterList makes OptionItem entries that pair a label, a FilterType, a
 * drawable resource id and a boolean flag. A caller turns a chosen type into a filter through
 * createFilter or createFilterWithStrength. createFilterWithStrength builds its own adjustable
 * filters for six slider types and FILTER_GROUP, and passes every other listed effect type to
 * createFilter, so both paths yield the same kind of filter for those effects. Nothing is cached:
 * every call allocates new objects, and the class keeps no state between calls.
 */
package com.media.zatashima.studio.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.media.zatashima.studio.model.OptionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.adjust.AdjustableBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableContrastFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableExposureFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableFilterGroup;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableHueFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableSaturationFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.custom.CustomEffectFilter;
import jp.co.cyberagent.android.gpuimage.custom.OverlayImageBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageAddBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBalanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorDodgeBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDarkenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDifferenceBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDissolveBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDivideBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExclusionBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLinearBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLuminosityBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetectionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSourceOverBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSubtractBlendFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageZoomBlurFilter;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Holds only static methods and no fields, so no setup or call order is needed before using any
 * method. Each result depends only on the arguments and on resources reached through the given
 * Context.
 */
public class FilterHelper {

    /**
     * Each constant is matched by name in the switch statements below, never by ordinal, so
     * reordering constants does not change which filter a type yields here. UPGRADE_TO_PRO has no
     * case in createFilter and reaches its IllegalStateException there, while
     * createFilterWithStrength turns it into a plain GPUImageFilter. Several constants, such as
     * CONTRAST, BRIGHTNESS, OPACITY, TONE_CURVE, FALSE_COLOR, TOASTER2 and every BLEND_ type, have
     * no entry in buildFilterList, even though createFilter builds them.
     */
    public enum FilterType {
        NO_EFFECT, UPGRADE_TO_PRO, CONTRAST, GRAYSCALE, SHARPEN, SEPIA, SOBEL_EDGE_DETECTION,
        THREE_X_THREE_CONVOLUTION, FILTER_GROUP, MICROSCOPE, LICHTENSTEIN,
        CROSS_STITCHING, COLOR_SHIFT, CROSS_HATCH, ZOOM_BLUR, EMBOSS, ASCII, SCALE,
        ROTATE_CIRCLE, DYNAMIC_GLITCH, POSTERIZE, GAMMA, BRIGHTNESS, INVERT, HUE,
        PIXELATION, SATURATION, EXPOSURE, HIGHLIGHT_SHADOW,
        MONOCHROME, OPACITY, RGB, WHITE_BALANCE, VIGNETTE, TONE_CURVE,
        //blending filter
        BLEND_COLOR_BURN, BLEND_COLOR_DODGE, BLEND_DARKEN, BLEND_DIFFERENCE,
        BLEND_DISSOLVE, BLEND_EXCLUSION, BLEND_SOURCE_OVER, BLEND_HARD_LIGHT, BLEND_LIGHTEN,
        BLEND_ADD, BLEND_DIVIDE, BLEND_MULTIPLY, BLEND_OVERLAY, BLEND_SCREEN,
        BLEND_ALPHA, BLEND_COLOR, BLEND_HUE, BLEND_SATURATION, BLEND_LUMINOSITY, BLEND_LINEAR_BURN,
        BLEND_SOFT_LIGHT, BLEND_SUBTRACT, BLEND_CHROMA_KEY, BLEND_NORMAL,

        LOOKUP_AMATORKA,

        I_1977, I_AMARO, I_BRANNAN, I_EARLYBIRD, I_HEFE, I_HUDSON, I_INKWELL,
        I_LOMO, I_LORDKELVIN, I_NASHVILLE, I_RISE, I_SIERRA, I_SUTRO, I_TOASTER, I_VALENCIA,
        I_WALDEN, I_XPROII,

        BULGE_DISTORTION, COLOR_BALANCE, GLASS_SPHERE, HAZE, KUWAHARA, SWIRL, FALSE_COLOR,
        LEVELS, FAIRYTALE, SUNRISE, SUNSET, WHITECAT, BLACKCAT, SKINWHITEN,
        HEALTHY, SWEETS,
        ROMANCE, SAKURA, WARM, ANTIQUE, NOSTALGIA, CALM, LATTE, TENDER, COOL,
        EMERALD, EVERGREEN, CRAYON, SKETCH,
        BROOKLYN, FREUD, PIXAR,
        TOASTER2,

        B01, B02, B03, B04, B05, B06, B07, B08, B09, B10,
        B11, B12, B13, B14, B15, B16, B17, B18, B19, B20,
        B21, B22, B23, B24, B25, B26, B27, B28, B29, B30
    }

    /**
     * Builds a fresh list in stages: add 65 named effects, sort them by trimmed label ignoring
     * case, then place fixed entries around the sorted block. The result has 97 items: None at
     * index 0, 1977 at index 1, the sorted effects at 2 through 66, and Blending 1 to 30 at 67
     * through 96. The context is used only to fetch the localized label for the None entry.
     */
    public static List<OptionItem> buildFilterList(Context context) {
        List<OptionItem> filterList = new ArrayList<OptionItem>();

        // Each OptionItem takes the label, the FilterType later handed to createFilter, a drawable
        // resource id and a boolean flag. The order in which entries are added before the sort
        // does not matter, because the sort alone decides where each one lands.
        filterList.add(new OptionItem("Amaro", FilterType.I_AMARO, R.drawable.amaro,  false));
        filterList.add(new OptionItem("Brannan", FilterType.I_BRANNAN, R.drawable.brannan,  false));

        filterList.add(new OptionItem("Bulge Distortion", FilterType.BULGE_DISTORTION, R.drawable.bulge_distortion,  false));

        filterList.add(new OptionItem("Color Balance", FilterType.COLOR_BALANCE, R.drawable.color_balance,  false));
        filterList.add(new OptionItem("EarlyBird", FilterType.I_EARLYBIRD, R.drawable.earlybird,  false));

        filterList.add(new OptionItem("Gamma", FilterType.GAMMA, R.drawable.gamma,  false));
        filterList.add(new OptionItem("Glass Sphere", FilterType.GLASS_SPHERE, R.drawable.glass_sphere,  false));
        filterList.add(new OptionItem("GrayScale", FilterType.GRAYSCALE, R.drawable.grayscale,  false));

        filterList.add(new OptionItem("Haze", FilterType.HAZE, R.drawable.haze,  false));
        filterList.add(new OptionItem("Hefe", FilterType.I_HEFE, R.drawable.hefe,  false));
        // The sort compares this label as spelled, HightLight, not the FilterType name, so it
        // lands between Hefe and Hudson.
        filterList.add(new OptionItem("HightLight Shadow", FilterType.HIGHLIGHT_SHADOW, R.drawable.hightlight_shadow,  false));
        filterList.add(new OptionItem("Hudson", FilterType.I_HUDSON, R.drawable.hudson,  false));
        filterList.add(new OptionItem("Inkwell", FilterType.I_INKWELL, R.drawable.inkwell,  false));

        filterList.add(new OptionItem("Kuwahara", FilterType.KUWAHARA, R.drawable.kuwahara,  false));

        filterList.add(new OptionItem("Levels", FilterType.LEVELS, R.drawable.levels,  false));
        filterList.add(new OptionItem("Lomo", FilterType.I_LOMO, R.drawable.lomo,  false));
        filterList.add(new OptionItem("Lord Kelvin", FilterType.I_LORDKELVIN, R.drawable.lord_kelvin,  false));

        filterList.add(new OptionItem("Mono Chrome", FilterType.MONOCHROME, R.drawable.mono_chrome,  false));

        filterList.add(new OptionItem("Nash Ville", FilterType.I_NASHVILLE, R.drawable.nash_ville,  false));

        filterList.add(new OptionItem("Rise", FilterType.I_RISE, R.drawable.rise,  false));

        filterList.add(new OptionItem("Sepia", FilterType.SEPIA, R.drawable.sepia,  false));
        filterList.add(new OptionItem("Sharpen", FilterType.SHARPEN, R.drawable.sharpen,  false));
        filterList.add(new OptionItem("Sierra", FilterType.I_SIERRA, R.drawable.sierra,  false));
        filterList.add(new OptionItem("Sutro", FilterType.I_SUTRO, R.drawable.sutro,  false));
        filterList.add(new OptionItem("Swirl", FilterType.SWIRL, R.drawable.swirl,  false));

        // Added after Swirl here, but the sort moves it among the P labels, just after Pixar,
        // because pixa precedes pixe.
        filterList.add(new OptionItem("Pixelation", FilterType.PIXELATION, R.drawable.pixelation,  false));

        filterList.add(new OptionItem("Toaster", FilterType.I_TOASTER, R.drawable.toaster,  false));

        filterList.add(new OptionItem("Valencia", FilterType.I_VALENCIA, R.drawable.valencia,  false));
        filterList.add(new OptionItem("Vignette", FilterType.VIGNETTE, R.drawable.vignette,  false));

        filterList.add(new OptionItem("Walden", FilterType.I_WALDEN, R.drawable.walden,  false));
        filterList.add(new OptionItem("Xproll", FilterType.I_XPROII, R.drawable.xproll,  false));
        // MicroScope and the entries down to Ascii are added out of alphabetical order; after
        // sorting, Ascii ends up third in the sorted block, after Amaro and Antique.
        filterList.add(new OptionItem("MicroScope", FilterType.MICROSCOPE, R.drawable.microscope,  false));
        filterList.add(new OptionItem("Lichtenstein", FilterType.LICHTENSTEIN, R.drawable.lichtenstein,  false));

        filterList.add(new OptionItem("Cross Stitching", FilterType.CROSS_STITCHING, R.drawable.cross_stitching,  false));
        filterList.add(new OptionItem("Color shift", FilterType.COLOR_SHIFT, R.drawable.color_shift,  false));
        filterList.add(new OptionItem("Cross hatch", FilterType.CROSS_HATCH, R.drawable.cross_hatch,  false));
        filterList.add(new OptionItem("Zoom blur", FilterType.ZOOM_BLUR, R.drawable.zoom_blur,  false));
        // Scale reuses the Zoom blur drawable, and Rotate circle below reuses the MicroScope
        // drawable, so each pair shows the same image while mapping to different FilterType
        // values.
        filterList.add(new OptionItem("Scale", FilterType.SCALE, R.drawable.zoom_blur,  false));
        filterList.add(new OptionItem("Rotate circle", FilterType.ROTATE_CIRCLE, R.drawable.microscope,  false));
        filterList.add(new OptionItem("Dynamic glitch", FilterType.DYNAMIC_GLITCH, R.drawable.dynamic_glitch,  false));
        filterList.add(new OptionItem("Ascii", FilterType.ASCII, R.drawable.ascii,  false));

        filterList.add(new OptionItem("Fairytale", FilterType.FAIRYTALE, R.drawable.fairytale,  false));
        // Sunrise is the first entry to pass true as the last argument. Twelve of the 65 sorted
        // entries do, and the flag moves with its entry through the sort unchanged.
        filterList.add(new OptionItem("Sunrise", FilterType.SUNRISE, R.drawable.sunrise,  true));

        filterList.add(new OptionItem("Whitecat", FilterType.WHITECAT, R.drawable.whitecat,  true));
        filterList.add(new OptionItem("Sunset", FilterType.SUNSET, R.drawable.sunset, true));

        filterList.add(new OptionItem("Blackcat", FilterType.BLACKCAT, R.drawable.blackcat,  true));
        // Skin whiten passes false although its neighbours pass true; the flag is set per entry,
        // so each line has to be checked on its own when it changes.
        filterList.add(new OptionItem("Skin whiten", FilterType.SKINWHITEN, R.drawable.skin_whiten,  false));
        filterList.add(new OptionItem("Healthy", FilterType.HEALTHY, R.drawable.healthy,  true));
        filterList.add(new OptionItem("Sweets", FilterType.SWEETS, R.drawable.sweets,  true));

        filterList.add(new OptionItem("Romance", FilterType.ROMANCE, R.drawable.romance,  false));

        filterList.add(new OptionItem("Sakura", FilterType.SAKURA, R.drawable.sakura,  false));
        filterList.add(new OptionItem("Warm", FilterType.WARM, R.drawable.warm,  false));
        filterList.add(new OptionItem("Antique", FilterType.ANTIQUE, R.drawable.antique,  false));

        filterList.add(new OptionItem("Nostalgia", FilterType.NOSTALGIA, R.drawable.nostalgia,  true));

        filterList.add(new OptionItem("Calm", FilterType.CALM, R.drawable.calm,  false));

        filterList.add(new OptionItem("Latte", FilterType.LATTE, R.drawable.latte,  true));

        filterList.add(new OptionItem("Tender", FilterType.TENDER, R.drawable.tender,  false));
        filterList.add(new OptionItem("Cool", FilterType.COOL, R.drawable.cool,  false));

        // The sort compares the spelling Emarald, which places it after EarlyBird, since a sorts
        // before m in the second character.
        filterList.add(new OptionItem("Emarald", FilterType.EMERALD, R.drawable.emarald, true));
        filterList.add(new OptionItem("Evergreen", FilterType.EVERGREEN, R.drawable.evergreen, true));

        filterList.add(new OptionItem("Crayon", FilterType.CRAYON, R.drawable.crayon, false));
        filterList.add(new OptionItem("Sketch", FilterType.SKETCH, R.drawable.sketch,  false));

        filterList.add(new OptionItem("Brooklyn", FilterType.BROOKLYN, R.drawable.brooklyn, true));
        filterList.add(new OptionItem("Freud", FilterType.FREUD, R.drawable.freud, true));
        // Pixar is the last of the 65 entries that are sorted together; each item added after the
        // sort keeps the position it is inserted at.
        filterList.add(new OptionItem("Pixar", FilterType.PIXAR, R.drawable.pixar, false));

        //sort by name, ignoring case
        Collections.sort(filterList, (o1, o2) -> o1.getName().trim().compareToIgnoreCase(o2.getName().trim()));

        // Added after the sort and at index 0, so it is pinned to the front rather than ranked by
        // its text. The None entry inserted at the end later shifts it to index 1.
        filterList.add(0, new OptionItem("1977", FilterType.I_1977, R.drawable.i_1977,  false));
        // Appending these after the sort keeps them at the end in numeric order. If they were
        // sorted, the character-by-character comparison would put Blending 10 through 19 between
        // Blending 1 and Blending 2, because the character 1 precedes 2, and the whole group would
        // sit between Blackcat and Brannan.
        filterList.add(new OptionItem("Blending 1", FilterType.B01, R.drawable.blending_1,  false));
        filterList.add(new OptionItem("Blending 2", FilterType.B02, R.drawable.blending_2,  false));
        filterList.add(new OptionItem("Blending 3", FilterType.B03, R.drawable.blending_3,  false));
        filterList.add(new OptionItem("Blending 4", FilterType.B04, R.drawable.blending_4,  false));
        filterList.add(new OptionItem("Blending 5", FilterType.B05, R.drawable.blending_5,  false));
        filterList.add(new OptionItem("Blending 6", FilterType.B06, R.drawable.blending_6,  false));
        filterList.add(new OptionItem("Blending 7", FilterType.B07, R.drawable.blending_7,  false));
        filterList.add(new OptionItem("Blending 8", FilterType.B08, R.drawable.blending_8,  false));
        filterList.add(new OptionItem("Blending 9", FilterType.B09, R.drawable.blending_9,  false));
        filterList.add(new OptionItem("Blending 10", FilterType.B10, R.drawable.blending_10,  false));
        // From Blending 11 through Blending 30 the flag is true, twenty entries in all, while
        // Blending 1 to 10 pass false.
        filterList.add(new OptionItem("Blending 11", FilterType.B11, R.drawable.blending_11,  true));
        filterList.add(new OptionItem("Blending 12", FilterType.B12, R.drawable.blending_12,  true));
        filterList.add(new OptionItem("Blending 13", FilterType.B13, R.drawable.blending_13,  true));
        filterList.add(new OptionItem("Blending 14", FilterType.B14, R.drawable.blending_14,  true));
        filterList.add(new OptionItem("Blending 15", FilterType.B15, R.drawable.blending_15,  true));
        filterList.add(new OptionItem("Blending 16", FilterType.B16, R.drawable.blending_16,  true));
        filterList.add(new OptionItem("Blending 17", FilterType.B17, R.drawable.blending_17,  true));
        filterList.add(new OptionItem("Blending 18", FilterType.B18, R.drawable.blending_18,  true));
        filterList.add(new OptionItem("Blending 19", FilterType.B19, R.drawable.blending_19,  true));
        filterList.add(new OptionItem("Blending 20", FilterType.B20, R.drawable.blending_20,  true));
        filterList.add(new OptionItem("Blending 21", FilterType.B21, R.drawable.blending_21,  true));
        filterList.add(new OptionItem("Blending 22", FilterType.B22, R.drawable.blending_22,  true));
        filterList.add(new OptionItem("Blending 23", FilterType.B23, R.drawable.blending_23,  true));
        filterList.add(new OptionItem("Blending 24", FilterType.B24, R.drawable.blending_24,  true));
        filterList.add(new OptionItem("Blending 25", FilterType.B25, R.drawable.blending_25,  true));
        filterList.add(new OptionItem("Blending 26", FilterType.B26, R.drawable.blending_26,  true));
        filterList.add(new OptionItem("Blending 27", FilterType.B27, R.drawable.blending_27,  true));
        filterList.add(new OptionItem("Blending 28", FilterType.B28, R.drawable.blending_28,  true));
        filterList.add(new OptionItem("Blending 29", FilterType.B29, R.drawable.blending_29,  true));
        filterList.add(new OptionItem("Blending 30", FilterType.B30, R.drawable.blending_30,  true));

        // Inserted last and at index 0, so None is first whatever its localized text is; sorting
        // it would have placed it by that text, which changes with the locale. Its type,
        // NO_EFFECT, makes createFilter return null instead of a filter.
        filterList.add(0, new OptionItem(context.getString(R.string.none), FilterType.NO_EFFECT, R.drawable.origin_thumb,  false));

        // The caller gets a new ArrayList it may modify; each call rebuilds all 97 entries and
        // fetches the None label again.
        return filterList;
    }

    /**
     * Creates the filter for the given filter type.
     *
     * @param type The filter type
     * @return the filter, or null for NO_EFFECT
     */
    public static GPUImageFilter createFilter(final Context context, final FilterType type) {
        // Switching on the enum directly means a null type throws NullPointerException before any
        // case runs. Each case builds a new filter object, so two calls never share parameter
        // values. The numbers passed below are starting values that stay in effect until a caller
        // changes the filter.
        switch (type) {
            case CONTRAST:
                // Contrast 2.0 doubles contrast relative to the library's neutral value of 1.0.
                return new GPUImageContrastFilter(2.0f);
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case SHARPEN:
                GPUImageSharpenFilter sharpness = new GPUImageSharpenFilter();
                // Set after construction because the no-argument constructor starts at sharpness
                // 0.0, which leaves the image unsharpened.
                sharpness.setSharpness(2.0f);
                return sharpness;
            case SEPIA:
                return new GPUImageSepiaToneFilter();
            case SOBEL_EDGE_DETECTION:
                return new GPUImageSobelEdgeDetectionFilter();
            case THREE_X_THREE_CONVOLUTION:
                GPUImage3x3ConvolutionFilter convolution = new GPUImage3x3ConvolutionFilter();
                // The kernel is the horizontal Sobel gradient: the columns weigh -1, 0 and 1, and
                // the middle row is doubled. A flat patch of value v gives -v + v - 2v + 2v - v +
                // v = 0, so uniform areas go dark and only left-to-right changes in brightness
                // produce output.
                convolution.setConvolutionKernel(new float[]{
                        -1.0f, 0.0f, 1.0f,
                        -2.0f, 0.0f, 2.0f,
                        -1.0f, 0.0f, 1.0f
                });
                return convolution;
            case EMBOSS:
                return new GPUImageEmbossFilter();
            case POSTERIZE:
                return new GPUImagePosterizeFilter();
            case FILTER_GROUP:
                // The group starts with an empty list and holds no child filters; anything meant
                // to run in it must be added afterwards.
                LinkedList<GPUImageFilter> filters = new LinkedList<GPUImageFilter>();
                return new GPUImageFilterGroup(filters);
            case BRIGHTNESS:
                // Brightness adds this amount to each color channel, so 0.25 lifts every channel
                // by a quarter of full range, while 0.0 would leave the image unchanged.
                return new GPUImageBrightnessFilter(0.25f);
            case SATURATION:
                // Saturation 1.0 here and exposure 0.0 below are the library's neutral values, so
                // these filters leave the image as it is until their parameter changes.
                return new GPUImageSaturationFilter(1.0f);
            case EXPOSURE:
                return new GPUImageExposureFilter(0.0f);
            case HUE:
                // Hue is given in degrees, so 90.0 rotates every color a quarter turn around the
                // color wheel.
                return new GPUImageHueFilter(90.0f);
            case GAMMA:
                // Gamma raises each channel to this power, so 2.0 darkens mid-tones: a channel at
                // 0.5 becomes 0.25, while 0 and 1 stay fixed.
                return new GPUImageGammaFilter(2.0f);
            case INVERT:
                return new GPUImageColorInvertFilter();
            case PIXELATION:
                return new GPUImagePixelationFilter();
            case HIGHLIGHT_SHADOW:
                // Shadows 0.0 and highlights 1.0 are the neutral settings, so this filter starts
                // without visible effect until either value changes.
                return new GPUImageHighlightShadowFilter(0.0f, 1.0f);
            case MONOCHROME:
                // Intensity 1 applies the tint fully; the four floats are the red, green, blue and
                // alpha of the tint color.
                return new GPUImageMonochromeFilter(1f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});
            case OPACITY:
                // Opacity 1.0 and the red, green and blue multipliers of 1.0 below keep every
                // pixel as it is until they change.
                return new GPUImageOpacityFilter(1.0f);
            case RGB:
                return new GPUImageRGBFilter(1.0f, 1.0f, 1.0f);
            case WHITE_BALANCE:
                // Temperature 7500 with tint 0 moves the color balance away from the library's
                // default temperature of 5000, while tint 0 leaves the green–magenta axis alone.
                return new GPUImageWhiteBalanceFilter(7500, 0f);
            case VIGNETTE:
                // The center is in normalized texture coordinates, so (0.5, 0.5) puts the vignette
                // in the middle of the frame at any pixel size.
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                // The color array is black. Darkening begins at distance 0.3 from the center and
                // is complete at 0.75, so pixels closer than 0.3 are untouched and those beyond
                // 0.75 are fully black.
                return new GPUImageVignetteFilter(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            case TONE_CURVE:
                GPUImageToneCurveFilter toneCurveFilter = new GPUImageToneCurveFilter();
                // The curve file is parsed from a raw resource each time this case runs;
                // openRawResource throws Resources.NotFoundException if the id does not resolve,
                // and that exception escapes createFilter.
                toneCurveFilter.setFromCurveFileInputStream(context.getResources().openRawResource(R.raw.tone_cuver_sample));
                return toneCurveFilter;

            case BLEND_DIFFERENCE:
                // Each BLEND_ case goes through createBlendFilter, which returns null when
                // reflection cannot build the class, so these types can also make createFilter
                // return null, not only NO_EFFECT.
                return createBlendFilter(context, GPUImageDifferenceBlendFilter.class);
            case BLEND_SOURCE_OVER:
                return createBlendFilter(context, GPUImageSourceOverBlendFilter.class);
            case BLEND_COLOR_BURN:
                return createBlendFilter(context, GPUImageColorBurnBlendFilter.class);
            case BLEND_COLOR_DODGE:
                return createBlendFilter(context, GPUImageColorDodgeBlendFilter.class);
            case BLEND_DARKEN:
                return createBlendFilter(context, GPUImageDarkenBlendFilter.class);
            case BLEND_DISSOLVE:
                return createBlendFilter(context, GPUImageDissolveBlendFilter.class);
            case BLEND_EXCLUSION:
                return createBlendFilter(context, GPUImageExclusionBlendFilter.class);
            case BLEND_HARD_LIGHT:
                return createBlendFilter(context, GPUImageHardLightBlendFilter.class);
            case BLEND_LIGHTEN:
                return createBlendFilter(context, GPUImageLightenBlendFilter.class);
            case BLEND_ADD:
                return createBlendFilter(context, GPUImageAddBlendFilter.class);
            case BLEND_DIVIDE:
                return createBlendFilter(context, GPUImageDivideBlendFilter.class);
            case BLEND_MULTIPLY:
                return createBlendFilter(context, GPUImageMultiplyBlendFilter.class);
            case BLEND_OVERLAY:
                // This case names OverlayImageBlendFilter from the app's custom package, the same
                // class the B01 to B30 cases build with a drawable; here it is built by reflection
                // through a no-argument constructor instead.
                return createBlendFilter(context, GPUImageOverlayBlendFilter.class);
            case BLEND_SCREEN:
                return createBlendFilter(context, GPUImageScreenBlendFilter.class);
            case BLEND_ALPHA:
                return createBlendFilter(context, GPUImageAlphaBlendFilter.class);
            case BLEND_COLOR:
                return createBlendFilter(context, GPUImageColorBlendFilter.class);
            case BLEND_HUE:
                return createBlendFilter(context, GPUImageHueBlendFilter.class);
            case BLEND_SATURATION:
                return createBlendFilter(context, GPUImageSaturationBlendFilter.class);
            case BLEND_LUMINOSITY:
                return createBlendFilter(context, GPUImageLuminosityBlendFilter.class);
            case BLEND_LINEAR_BURN:
                return createBlendFilter(context, GPUImageLinearBurnBlendFilter.class);
            case BLEND_SOFT_LIGHT:
                return createBlendFilter(context, GPUImageSoftLightBlendFilter.class);
            case BLEND_SUBTRACT:
                return createBlendFilter(context, GPUImageSubtractBlendFilter.class);
            case BLEND_CHROMA_KEY:
                return createBlendFilter(context, GPUImageChromaKeyBlendFilter.class);
            case BLEND_NORMAL:
                return createBlendFilter(context, GPUImageNormalBlendFilter.class);
            case LOOKUP_AMATORKA:
                // Declared as the two-input base type, which exposes setBitmap; the decoded bitmap
                // becomes the color table that the lookup filter reads from.
                GPUImageTwoInputFilter lookupFilter = new GPUImageLookupFilter();
                // BitmapFactory decodes a new bitmap on every call and returns null if the
                // resource cannot be decoded; that null is passed straight to setBitmap.
                lookupFilter.setBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
                return lookupFilter;

            case KUWAHARA:
                return new GPUImageKuwaharaFilter();

            case SWIRL:
                return new GPUImageSwirlFilter();

            case FALSE_COLOR:
                return new GPUImageFalseColorFilter();

            case LEVELS:
                return new GPUImageLevelsFilter();

            // The app's own filters, which GPUImage 2.1.0 lacks, have a stand-in that draws the
            // input unchanged.
            case I_1977:
                // Each case in this group passes only the context, so nothing differs between
                // I_1977, I_AMARO and the rest: every such type receives an identically built
                // CustomEffectFilter.
                return new CustomEffectFilter(context);
            case I_AMARO:
                return new CustomEffectFilter(context);
            case I_BRANNAN:
                return new CustomEffectFilter(context);
            case I_EARLYBIRD:
                return new CustomEffectFilter(context);
            case I_HEFE:
                return new CustomEffectFilter(context);
            case I_HUDSON:
                return new CustomEffectFilter(context);
            case I_INKWELL:
                return new CustomEffectFilter(context);
            case I_LOMO:
                return new CustomEffectFilter(context);
            case I_LORDKELVIN:
                return new CustomEffectFilter(context);
            case I_NASHVILLE:
                return new CustomEffectFilter(context);
            case I_RISE:
                return new CustomEffectFilter(context);
            case I_SIERRA:
                return new CustomEffectFilter(context);
            case I_SUTRO:
                return new CustomEffectFilter(context);
            case I_TOASTER:
                return new CustomEffectFilter(context);
            case I_VALENCIA:
                return new CustomEffectFilter(context);
            case I_WALDEN:
                return new CustomEffectFilter(context);
            case I_XPROII:
                return new CustomEffectFilter(context);

            // These library filters use their no-argument constructors, so they start from
            // GPUImage's own default parameters rather than values chosen here.
            case BULGE_DISTORTION:
                return new GPUImageBulgeDistortionFilter();
            case COLOR_BALANCE:
                return new GPUImageColorBalanceFilter();
            case GLASS_SPHERE:
                return new GPUImageGlassSphereFilter();
            case HAZE:
                return new GPUImageHazeFilter();

            case FAIRYTALE:
                // Like the I_ group, these named effects each get a new CustomEffectFilter built
                // only from the context, with no argument that depends on the type.
                return new CustomEffectFilter(context);
            case SUNRISE:
                return new CustomEffectFilter(context);
            case SUNSET:
                return new CustomEffectFilter(context);
            case WHITECAT:
                return new CustomEffectFilter(context);
            case BLACKCAT:
                return new CustomEffectFilter(context);
            case SKINWHITEN:
                return new CustomEffectFilter(context);
            case HEALTHY:
                return new CustomEffectFilter(context);
            case SWEETS:
                return new CustomEffectFilter(context);
            case ROMANCE:
                return new CustomEffectFilter(context);
            case SAKURA:
                return new CustomEffectFilter(context);
            case WARM:
                return new CustomEffectFilter(context);
            case ANTIQUE:
                return new CustomEffectFilter(context);
            case NOSTALGIA:
                return new CustomEffectFilter(context);
            case CALM:
                return new CustomEffectFilter(context);
            case LATTE:
                return new CustomEffectFilter(context);
            case TENDER:
                return new CustomEffectFilter(context);
            case COOL:
                return new CustomEffectFilter(context);
            case EMERALD:
                return new CustomEffectFilter(context);
            case EVERGREEN:
                return new CustomEffectFilter(context);
            case CRAYON:
                return new CustomEffectFilter(context);
            case SKETCH:
                return new CustomEffectFilter(context);
            case BROOKLYN:
                return new CustomEffectFilter(context);
            case FREUD:
                return new CustomEffectFilter(context);
            case PIXAR:
                return new CustomEffectFilter(context);
            case TOASTER2:
                return new CustomEffectFilter(context);

            //Blending with overlay images
            case B01:
                // Each Bn case pairs with the drawable of the same number, B01 with o1 through B30
                // with o30. Adding a blend needs a constant, a drawable, a case here, a case in
                // createFilterWithStrength and an entry in buildFilterList; without the case in
                // createFilterWithStrength, the preview falls back to a plain filter.
                return new OverlayImageBlendFilter(context, R.drawable.o1);
            case B02:
                return new OverlayImageBlendFilter(context, R.drawable.o2);
            case B03:
                return new OverlayImageBlendFilter(context, R.drawable.o3);
            case B04:
                return new OverlayImageBlendFilter(context, R.drawable.o4);
            case B05:
                return new OverlayImageBlendFilter(context, R.drawable.o5);
            case B06:
                return new OverlayImageBlendFilter(context, R.drawable.o6);
            case B07:
                return new OverlayImageBlendFilter(context, R.drawable.o7);
            case B08:
                return new OverlayImageBlendFilter(context, R.drawable.o8);
            case B09:
                return new OverlayImageBlendFilter(context, R.drawable.o9);
            case B10:
                return new OverlayImageBlendFilter(context, R.drawable.o10);
            case B11:
                return new OverlayImageBlendFilter(context, R.drawable.o11);
            case B12:
                return new OverlayImageBlendFilter(context, R.drawable.o12);
            case B13:
                return new OverlayImageBlendFilter(context, R.drawable.o13);
            case B14:
                return new OverlayImageBlendFilter(context, R.drawable.o14);
            case B15:
                return new OverlayImageBlendFilter(context, R.drawable.o15);
            case B16:
                return new OverlayImageBlendFilter(context, R.drawable.o16);
            case B17:
                return new OverlayImageBlendFilter(context, R.drawable.o17);
            case B18:
                return new OverlayImageBlendFilter(context, R.drawable.o18);
            case B19:
                return new OverlayImageBlendFilter(context, R.drawable.o19);
            case B20:
                return new OverlayImageBlendFilter(context, R.drawable.o20);
            case B21:
                return new OverlayImageBlendFilter(context, R.drawable.o21);
            case B22:
                return new OverlayImageBlendFilter(context, R.drawable.o22);
            case B23:
                return new OverlayImageBlendFilter(context, R.drawable.o23);
            case B24:
                return new OverlayImageBlendFilter(context, R.drawable.o24);
            case B25:
                return new OverlayImageBlendFilter(context, R.drawable.o25);
            case B26:
                return new OverlayImageBlendFilter(context, R.drawable.o26);
            case B27:
                return new OverlayImageBlendFilter(context, R.drawable.o27);
            case B28:
                return new OverlayImageBlendFilter(context, R.drawable.o28);
            case B29:
                return new OverlayImageBlendFilter(context, R.drawable.o29);
            case B30:
                return new OverlayImageBlendFilter(context, R.drawable.o30);

            case MICROSCOPE:
                // In this last group only CROSS_HATCH and ZOOM_BLUR use GPUImage classes with
                // their defaults; the others return CustomEffectFilter like the named effects
                // above.
                return new CustomEffectFilter(context);
            case LICHTENSTEIN:
                return new CustomEffectFilter(context);
            case CROSS_STITCHING:
                return new CustomEffectFilter(context);
            case COLOR_SHIFT:
                return new CustomEffectFilter(context);
            case CROSS_HATCH:
                return new GPUImageCrosshatchFilter();
            case ZOOM_BLUR:
                return new GPUImageZoomBlurFilter();
            case SCALE:
                return new CustomEffectFilter(context);
            case ROTATE_CIRCLE:
                return new CustomEffectFilter(context);
            case DYNAMIC_GLITCH:
                return new CustomEffectFilter(context);
            case ASCII:
                return new CustomEffectFilter(context);
            case NO_EFFECT:
                // Returning null rather than a filter means callers must check the result of
                // createFilter for null before using it.
                return null;
            default:
                // Of the declared constants only UPGRADE_TO_PRO reaches this throw, since every
                // other constant has a case above.
                throw new IllegalStateException("No filter of that type!");
        }
    }

    /**
     * Builds filterClass through its no-argument constructor. The bound on filterClass means every
     * result is a GPUImageFilter. Any Exception is caught and turned into null. That covers a
     * class with no accessible no-argument constructor, an abstract class, and an exception thrown
     * by the constructor itself. Errors are not caught and still propagate.
     */
    private static GPUImageFilter createBlendFilter(final Context context, Class<? extends GPUImageTwoInputFilter> filterClass) {
        // Each call creates a separate instance, and nothing is reused between calls, so every
        // BLEND_ request gets its own filter.
        try {
            return filterClass.newInstance();
        } catch (Exception e) {
            // This null is returned unchanged by createFilter for the matching BLEND_ type, so a
            // caller that tests only for NO_EFFECT still needs a null check.
            return null;
        }
    }

    /**
     * Creates the adjustable filter for the given filter type; types without
     * a dedicated filter fall back to the base filter.
     * The six adjustments get their slider-driven filters and FILTER_GROUP the preview group, which
     * clears to the background shade given as value. The effect types get the same filter as
     * createFilter, so the preview shows what the export renders.
     */
    public static GPUImageFilter createFilterWithStrength(Context context, FilterType type, float value) {
        // The value argument reaches only the FILTER_GROUP filter; every other branch ignores it
        // here. For a non-null type this method never returns null and never throws. NO_EFFECT,
        // UPGRADE_TO_PRO, SOBEL_EDGE_DETECTION, THREE_X_THREE_CONVOLUTION, EMBOSS, POSTERIZE,
        // OPACITY, RGB, TONE_CURVE, LOOKUP_AMATORKA and every BLEND_ type fall to the default. A
        // null type throws NullPointerException at the switch.
        GPUImageFilter filter;
        // A null type fails here too, with NullPointerException. Case order does not matter
        // because every case ends in break; a new effect constant without a case here falls to the
        // default branch and gets a plain GPUImageFilter without any error.
        switch (type) {
            case BRIGHTNESS:
                // The six slider types, brightness, contrast, hue, saturation, exposure and white
                // balance, get Adjustable filters built with no arguments, so they do not inherit
                // createFilter's fixed values such as brightness 0.25 or hue 90.
                filter = new AdjustableBrightnessFilter();
                break;
            case CONTRAST:
                filter = new AdjustableContrastFilter();
                break;
            case GRAYSCALE:
                // These delegating cases reuse createFilter, so they carry the same fixed
                // settings, for example sharpness 2.0, gamma 2.0 and the centered vignette, and
                // ignore value.
                filter = createFilter(context, type);
                break;
            case SEPIA:
                filter = createFilter(context, type);
                break;
            case SHARPEN:
                filter = createFilter(context, type);
                break;
            case GAMMA:
                filter = createFilter(context, type);
                break;
            case INVERT:
                filter = createFilter(context, type);
                break;
            case PIXELATION:
                filter = createFilter(context, type);
                break;
            case VIGNETTE:
                filter = createFilter(context, type);
                break;
            case HIGHLIGHT_SHADOW:
                filter = createFilter(context, type);
                break;
            case HUE:
                filter = new AdjustableHueFilter();
                break;
            case SATURATION:
                filter = new AdjustableSaturationFilter();
                break;
            case EXPOSURE:
                filter = new AdjustableExposureFilter();
                break;
            case MONOCHROME:
                filter = createFilter(context, type);
                break;
            case WHITE_BALANCE:
                filter = new AdjustableWhiteBalanceFilter();
                break;

            // KUWAHARA, SWIRL, FALSE_COLOR and LEVELS delegate, so they get library defaults
            // exactly as createFilter builds them.
            case KUWAHARA:
                filter = createFilter(context, type);
                break;
            case SWIRL:
                filter = createFilter(context, type);
                break;
            case FALSE_COLOR:
                filter = createFilter(context, type);
                break;
            case LEVELS:
                filter = createFilter(context, type);
                break;

            // The I_ effects delegate one by one; each case ends with break, so none falls through
            // into the next.
            case I_1977:
                filter = createFilter(context, type);
                break;
            case I_AMARO:
                filter = createFilter(context, type);
                break;
            case I_BRANNAN:
                filter = createFilter(context, type);
                break;
            case I_EARLYBIRD:
                filter = createFilter(context, type);
                break;
            case I_HEFE:
                filter = createFilter(context, type);
                break;
            case I_HUDSON:
                filter = createFilter(context, type);
                break;
            case I_INKWELL:
                filter = createFilter(context, type);
                break;
            case I_LOMO:
                filter = createFilter(context, type);
                break;
            case I_LORDKELVIN:
                filter = createFilter(context, type);
                break;
            case I_NASHVILLE:
                filter = createFilter(context, type);
                break;
            case I_RISE:
                filter = createFilter(context, type);
                break;
            case I_SIERRA:
                filter = createFilter(context, type);
                break;
            case I_SUTRO:
                filter = createFilter(context, type);
                break;
            case I_TOASTER:
                filter = createFilter(context, type);
                break;
            case I_VALENCIA:
                filter = createFilter(context, type);
                break;
            case I_WALDEN:
                filter = createFilter(context, type);
                break;
            case I_XPROII:
                filter = createFilter(context, type);
                break;

            // BULGE_DISTORTION and GLASS_SPHERE delegate here, while COLOR_BALANCE and HAZE, built
            // in the same group in createFilter, are handled further down; either placement gives
            // the same result.
            case BULGE_DISTORTION:
                filter = createFilter(context, type);
                break;
            case GLASS_SPHERE:
                filter = createFilter(context, type);
                break;

            case FAIRYTALE:
                filter = createFilter(context, type);
                break;
            case SUNRISE:
                filter = createFilter(context, type);
                break;
            case SUNSET:
                filter = createFilter(context, type);
                break;
            case WHITECAT:
                filter = createFilter(context, type);
                break;
            case BLACKCAT:
                filter = createFilter(context, type);
                break;
            case SKINWHITEN:
                filter = createFilter(context, type);
                break;
            case HEALTHY:
                filter = createFilter(context, type);
                break;
            case SWEETS:
                filter = createFilter(context, type);
                break;
            case ROMANCE:
                filter = createFilter(context, type);
                break;
            case SAKURA:
                filter = createFilter(context, type);
                break;
            case WARM:
                filter = createFilter(context, type);
                break;
            case ANTIQUE:
                filter = createFilter(context, type);
                break;
            case NOSTALGIA:
                filter = createFilter(context, type);
                break;
            case CALM:
                filter = createFilter(context, type);
                break;
            case LATTE:
                filter = createFilter(context, type);
                break;
            case TENDER:
                filter = createFilter(context, type);
                break;
            case COOL:
                filter = createFilter(context, type);
                break;
            case EMERALD:
                filter = createFilter(context, type);
                break;
            case EVERGREEN:
                filter = createFilter(context, type);
                break;
            case CRAYON:
                filter = createFilter(context, type);
                break;
            case SKETCH:
                filter = createFilter(context, type);
                break;
            case BROOKLYN:
                filter = createFilter(context, type);
                break;
            case FREUD:
                filter = createFilter(context, type);
                break;
            case PIXAR:
                filter = createFilter(context, type);
                break;
            case TOASTER2:
                filter = createFilter(context, type);
                break;

            //Blending with overlay images
            case B01:
                // Delegating makes the preview build OverlayImageBlendFilter with the same
                // numbered drawable as createFilter, B01 with o1 and so on.
                filter = createFilter(context, type);
                break;
            case B02:
                filter = createFilter(context, type);
                break;
            case B03:
                filter = createFilter(context, type);
                break;
            case B04:
                filter = createFilter(context, type);
                break;
            case B05:
                filter = createFilter(context, type);
                break;
            case B06:
                filter = createFilter(context, type);
                break;
            case B07:
                filter = createFilter(context, type);
                break;
            case B08:
                filter = createFilter(context, type);
                break;
            case B09:
                filter = createFilter(context, type);
                break;
            case B10:
                filter = createFilter(context, type);
                break;
            case B11:
                filter = createFilter(context, type);
                break;
            case B12:
                filter = createFilter(context, type);
                break;
            case B13:
                filter = createFilter(context, type);
                break;
            case B14:
                filter = createFilter(context, type);
                break;
            case B15:
                filter = createFilter(context, type);
                break;
            case B16:
                filter = createFilter(context, type);
                break;
            case B17:
                filter = createFilter(context, type);
                break;
            case B18:
                filter = createFilter(context, type);
                break;
            case B19:
                filter = createFilter(context, type);
                break;
            case B20:
                filter = createFilter(context, type);
                break;
            case B21:
                filter = createFilter(context, type);
                break;
            case B22:
                filter = createFilter(context, type);
                break;
            case B23:
                filter = createFilter(context, type);
                break;
            case B24:
                filter = createFilter(context, type);
                break;
            case B25:
                filter = createFilter(context, type);
                break;
            case B26:
                filter = createFilter(context, type);
                break;
            case B27:
                filter = createFilter(context, type);
                break;
            case B28:
                filter = createFilter(context, type);
                break;
            case B29:
                filter = createFilter(context, type);
                break;
            case B30:
                filter = createFilter(context, type);
                break;

            // COLOR_BALANCE, COLOR_SHIFT, CROSS_HATCH and HAZE sit apart from their groups but
            // behave like every other delegating case.
            case COLOR_BALANCE:
                filter = createFilter(context, type);
                break;
            case COLOR_SHIFT:
                filter = createFilter(context, type);
                break;
            case CROSS_HATCH:
                filter = createFilter(context, type);
                break;

            case HAZE:
                filter = createFilter(context, type);
                break;

            // This is the last delegating group; ASCII is the final type here that reaches
            // createFilter.
            case MICROSCOPE:
                filter = createFilter(context, type);
                break;
            case LICHTENSTEIN:
                filter = createFilter(context, type);
                break;
            case CROSS_STITCHING:
                filter = createFilter(context, type);
                break;
            case ZOOM_BLUR:
                filter = createFilter(context, type);
                break;
            case SCALE:
                filter = createFilter(context, type);
                break;
            case ROTATE_CIRCLE:
                filter = createFilter(context, type);
                break;
            case DYNAMIC_GLITCH:
                filter = createFilter(context, type);
                break;
            case ASCII:
                filter = createFilter(context, type);
                break;

            // FILTER_GROUP is the only type that receives value. It goes to AdjustableFilterGroup
            // with an empty child list, whereas createFilter builds a plain GPUImageFilterGroup
            // without such an argument.
            case FILTER_GROUP:
                LinkedList<GPUImageFilter> filters = new LinkedList<>();
                filter = new AdjustableFilterGroup(filters, value);
                break;
            default:
                // The base GPUImageFilter draws its input texture unchanged, so unmatched types
                // get an unfiltered preview instead of null.
                filter = new GPUImageFilter();
        }
        // Java's definite-assignment rule makes every branch, including default, set filter, so a
        // new case that forgets the assignment fails to compile instead of returning an unset
        // value.
        return filter;
    }
}
