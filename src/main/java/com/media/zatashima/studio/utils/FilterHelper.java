package com.media.zatashima.studio.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.media.zatashima.studio.model.OptionItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.a0;
import jp.co.cyberagent.android.gpuimage.a2;
import jp.co.cyberagent.android.gpuimage.b0;
import jp.co.cyberagent.android.gpuimage.b2;
import jp.co.cyberagent.android.gpuimage.b3.a_2;
import jp.co.cyberagent.android.gpuimage.b3.c_2;
import jp.co.cyberagent.android.gpuimage.b3.h_2;
import jp.co.cyberagent.android.gpuimage.b3.j;
import jp.co.cyberagent.android.gpuimage.b3.o;
import jp.co.cyberagent.android.gpuimage.b3.p;
import jp.co.cyberagent.android.gpuimage.b3.r;
import jp.co.cyberagent.android.gpuimage.c0;
import jp.co.cyberagent.android.gpuimage.c2;
import jp.co.cyberagent.android.gpuimage.c3.d1;
import jp.co.cyberagent.android.gpuimage.c3.w1;
import jp.co.cyberagent.android.gpuimage.d0;
import jp.co.cyberagent.android.gpuimage.d2;
import jp.co.cyberagent.android.gpuimage.d_2;
import jp.co.cyberagent.android.gpuimage.e0;
import jp.co.cyberagent.android.gpuimage.e1;
import jp.co.cyberagent.android.gpuimage.e2;
import jp.co.cyberagent.android.gpuimage.e_2;
import jp.co.cyberagent.android.gpuimage.f0;
import jp.co.cyberagent.android.gpuimage.f1;
import jp.co.cyberagent.android.gpuimage.f2;
import jp.co.cyberagent.android.gpuimage.g0;
import jp.co.cyberagent.android.gpuimage.g1;
import jp.co.cyberagent.android.gpuimage.g2;
import jp.co.cyberagent.android.gpuimage.g_2;
import jp.co.cyberagent.android.gpuimage.h0;
import jp.co.cyberagent.android.gpuimage.h1;
import jp.co.cyberagent.android.gpuimage.h2;
import jp.co.cyberagent.android.gpuimage.i;
import jp.co.cyberagent.android.gpuimage.i0;
import jp.co.cyberagent.android.gpuimage.i1;
import jp.co.cyberagent.android.gpuimage.i2;
import jp.co.cyberagent.android.gpuimage.j0;
import jp.co.cyberagent.android.gpuimage.j1;
import jp.co.cyberagent.android.gpuimage.j2;
import jp.co.cyberagent.android.gpuimage.k;
import jp.co.cyberagent.android.gpuimage.k0;
import jp.co.cyberagent.android.gpuimage.k1;
import jp.co.cyberagent.android.gpuimage.k2;
import jp.co.cyberagent.android.gpuimage.l;
import jp.co.cyberagent.android.gpuimage.l0;
import jp.co.cyberagent.android.gpuimage.l1;
import jp.co.cyberagent.android.gpuimage.l2;
import jp.co.cyberagent.android.gpuimage.m;
import jp.co.cyberagent.android.gpuimage.m0;
import jp.co.cyberagent.android.gpuimage.m1;
import jp.co.cyberagent.android.gpuimage.m2;
import jp.co.cyberagent.android.gpuimage.n;
import jp.co.cyberagent.android.gpuimage.n0;
import jp.co.cyberagent.android.gpuimage.n1;
import jp.co.cyberagent.android.gpuimage.n2;
import jp.co.cyberagent.android.gpuimage.o0;
import jp.co.cyberagent.android.gpuimage.o1;
import jp.co.cyberagent.android.gpuimage.o2;
import jp.co.cyberagent.android.gpuimage.p0;
import jp.co.cyberagent.android.gpuimage.p1;
import jp.co.cyberagent.android.gpuimage.p2;
import jp.co.cyberagent.android.gpuimage.q;
import jp.co.cyberagent.android.gpuimage.q0;
import jp.co.cyberagent.android.gpuimage.q1;
import jp.co.cyberagent.android.gpuimage.q2;
import jp.co.cyberagent.android.gpuimage.r0;
import jp.co.cyberagent.android.gpuimage.r1;
import jp.co.cyberagent.android.gpuimage.r2;
import jp.co.cyberagent.android.gpuimage.s;
import jp.co.cyberagent.android.gpuimage.s0;
import jp.co.cyberagent.android.gpuimage.s1;
import jp.co.cyberagent.android.gpuimage.s2;
import jp.co.cyberagent.android.gpuimage.t;
import jp.co.cyberagent.android.gpuimage.t0;
import jp.co.cyberagent.android.gpuimage.t1;
import jp.co.cyberagent.android.gpuimage.t2;
import jp.co.cyberagent.android.gpuimage.u;
import jp.co.cyberagent.android.gpuimage.u1;
import jp.co.cyberagent.android.gpuimage.u2;
import jp.co.cyberagent.android.gpuimage.v;
import jp.co.cyberagent.android.gpuimage.v1;
import jp.co.cyberagent.android.gpuimage.v2;
import jp.co.cyberagent.android.gpuimage.w;
import jp.co.cyberagent.android.gpuimage.x;
import jp.co.cyberagent.android.gpuimage.x1;
import jp.co.cyberagent.android.gpuimage.y;
import jp.co.cyberagent.android.gpuimage.y1;
import jp.co.cyberagent.android.gpuimage.z;
import jp.co.cyberagent.android.gpuimage.z1;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class FilterHelper {

    /**
     * Both factory methods switch on these constants, so a new constant needs a case in each.
     * Without one, createFilter throws IllegalStateException, while createFilterWithStrength falls
     * back to its base filter without any error. UPGRADE_TO_PRO has no case in either method, so
     * it takes exactly those two paths.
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

        /**
         * Each BNN maps to overlay drawable oN in both createFilter and createFilterWithStrength,
         * and to blending_N in buildFilterList. Keep those numbers aligned in all three places
         * when adding one.
         */
        B01, B02, B03, B04, B05, B06, B07, B08, B09, B10,
        B11, B12, B13, B14, B15, B16, B17, B18, B19, B20,
        B21, B22, B23, B24, B25, B26, B27, B28, B29, B30
    }

    /**
     * Builds the list of selectable filters, each with a display name, a FilterType and a
     * drawable. The context is used only for the localized label of the "None" entry. Every call
     * returns a new, modifiable list of 97 entries. Many constants have no entry here, among them
     * the BLEND_ types, LOOKUP_AMATORKA, TOASTER2 and UPGRADE_TO_PRO.
     */
    public static List<OptionItem> buildFilterList(Context context) {
        List<OptionItem> filterList = new ArrayList<OptionItem>();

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
        filterList.add(new OptionItem("HightLight Shadow", FilterType.HIGHLIGHT_SHADOW, R.drawable.hightlight_shadow,  false));
        filterList.add(new OptionItem("Hudson", FilterType.I_HUDSON, R.drawable.hudson,  false));
        filterList.add(new OptionItem("Inkwell", FilterType.INVERT, R.drawable.inkwell,  false));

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

        filterList.add(new OptionItem("Pixelation", FilterType.PIXELATION, R.drawable.pixelation,  false));

        filterList.add(new OptionItem("Toaster", FilterType.I_TOASTER, R.drawable.toaster,  false));

        filterList.add(new OptionItem("Valencia", FilterType.I_VALENCIA, R.drawable.valencia,  false));
        filterList.add(new OptionItem("Vignette", FilterType.VIGNETTE, R.drawable.vignette,  false));

        filterList.add(new OptionItem("Walden", FilterType.I_WALDEN, R.drawable.walden,  false));
        filterList.add(new OptionItem("Xproll", FilterType.I_XPROII, R.drawable.xproll,  false));
        filterList.add(new OptionItem("MicroScope", FilterType.MICROSCOPE, R.drawable.microscope,  false));
        filterList.add(new OptionItem("Lichtenstein", FilterType.LICHTENSTEIN, R.drawable.lichtenstein,  false));

        filterList.add(new OptionItem("Cross Stitching", FilterType.CROSS_STITCHING, R.drawable.cross_stitching,  false));
        filterList.add(new OptionItem("Color shift", FilterType.COLOR_SHIFT, R.drawable.color_shift,  false));
        filterList.add(new OptionItem("Cross hatch", FilterType.CROSS_HATCH, R.drawable.cross_hatch,  false));
        filterList.add(new OptionItem("Zoom blur", FilterType.ZOOM_BLUR, R.drawable.zoom_blur,  false));
        filterList.add(new OptionItem("Scale", FilterType.SCALE, R.drawable.zoom_blur,  false));
        filterList.add(new OptionItem("Rotate circle", FilterType.ROTATE_CIRCLE, R.drawable.microscope,  false));
        filterList.add(new OptionItem("Dynamic glitch", FilterType.DYNAMIC_GLITCH, R.drawable.dynamic_glitch,  false));
        filterList.add(new OptionItem("Ascii", FilterType.ASCII, R.drawable.ascii,  false));

        filterList.add(new OptionItem("Fairytale", FilterType.FAIRYTALE, R.drawable.fairytale,  false));
        filterList.add(new OptionItem("Sunrise", FilterType.SUNRISE, R.drawable.sunrise,  true));

        filterList.add(new OptionItem("Whitecat", FilterType.WHITECAT, R.drawable.whitecat,  true));
        filterList.add(new OptionItem("Sunset", FilterType.SUNSET, R.drawable.sunset, true));

        filterList.add(new OptionItem("Blackcat", FilterType.BLACKCAT, R.drawable.blackcat,  true));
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

        filterList.add(new OptionItem("Emarald", FilterType.EMERALD, R.drawable.emarald, true));
        filterList.add(new OptionItem("Evergreen", FilterType.EVERGREEN, R.drawable.evergreen, true));

        filterList.add(new OptionItem("Crayon", FilterType.CRAYON, R.drawable.crayon, false));
        filterList.add(new OptionItem("Sketch", FilterType.SKETCH, R.drawable.sketch,  false));

        filterList.add(new OptionItem("Brooklyn", FilterType.BROOKLYN, R.drawable.brooklyn, true));
        filterList.add(new OptionItem("Freud", FilterType.FREUD, R.drawable.freud, true));
        filterList.add(new OptionItem("Pixar", FilterType.PIXAR, R.drawable.pixar, false));

        //sort by name, ignoring case
        Collections.sort(filterList, (o1, o2) -> o1.getName().trim().compareToIgnoreCase(o2.getName().trim()));

        // Added after the sort at index 0, so its place does not depend on the comparator. Under
        // compareToIgnoreCase a digit-led name would sort ahead of "Amaro" anyway.
        filterList.add(0, new OptionItem("1977", FilterType.I_1977, R.drawable.i_1977,  false));
        // Appended after the sort so the numbered block stays in numeric order at the end.
        // Blending N pairs with B0N/BN, drawable blending_N and, in both factory methods, overlay
        // R.drawable.oN. From Blending 11 onward the last argument is true.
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

        // "None" is inserted last at index 0, so it heads the list, ahead of "1977". Its label
        // comes from string resources and can differ by locale. Because it is added after the
        // sort, the sort never reorders it. The final 97 entries are: None at 0, 1977 at 1, the 65
        // sorted entries at 2 to 66, and Blending 1 to 30 at 67 to 96. Adding an entry anywhere
        // shifts the positions after it.
        filterList.add(0, new OptionItem(context.getString(R.string.none), FilterType.NO_EFFECT, R.drawable.origin_thumb,  false));

        return filterList;
    }

    /**
     * Creates the filter for the given filter type.
     *
     * @param type The filter type
     * @return the filter, or null for NO_EFFECT
     */
    public static c0 createFilter(final Context context, final FilterType type) {
        // A null type throws NullPointerException at this switch. Null can be returned for
        // NO_EFFECT and also for any BLEND_ type whose reflective creation fails, so callers must
        // null-check whatever the type. Every branch builds a new instance, so no two calls share
        // a filter.
        switch (type) {
            case CONTRAST:
                return new q(2.0f);
            case GRAYSCALE:
                return new g0();
            case SHARPEN:
                k1 sharpness = new k1();
                sharpness.a(2.0f);
                return sharpness;
            case SEPIA:
                return new j1();
            case SOBEL_EDGE_DETECTION:
                return new l1();
            case THREE_X_THREE_CONVOLUTION:
                // Written fully qualified because the short name b_2 is not imported; b3.b_2, used
                // for I_AMARO, is also written out in full.
                jp.co.cyberagent.android.gpuimage.b_2 convolution = new jp.co.cyberagent.android.gpuimage.b_2();
                // The nine weights sum to zero, so a uniform region of value v gives -v + v - 2v +
                // 2v - v + v = 0. Only a difference between the first and third column of each row
                // contributes. Read row by row, a patch that is 0 on the left and 1 on the right
                // gives 1 + 2 + 1 = 4, with the middle row counted twice.
                convolution.a(new float[]{
                        -1.0f, 0.0f, 1.0f,
                        -2.0f, 0.0f, 2.0f,
                        -1.0f, 0.0f, 1.0f
                });
                return convolution;
            case EMBOSS:
                return new y();
            case POSTERIZE:
                return new jp.co.cyberagent.android.gpuimage.b1();
            case FILTER_GROUP:
                // A new, empty list is made on each call, so no child filters are passed in here
                // and no list is shared between groups.
                LinkedList<c0> filters = new LinkedList<c0>();
                return new d0(filters);
            case BRIGHTNESS:
                return new g_2(0.25f);
            case SATURATION:
                return new g1(1.0f);
            case EXPOSURE:
                return new a0(0.0f);
            case HUE:
                return new l0(90.0f);
            case GAMMA:
                return new e0(2.0f);
            case INVERT:
                return new n();
            case PIXELATION:
                return new jp.co.cyberagent.android.gpuimage.a1();
            case HIGHLIGHT_SHADOW:
                return new j0(0.0f, 1.0f);
            case MONOCHROME:
                return new jp.co.cyberagent.android.gpuimage.v0(1f, new float[]{0.6f, 0.45f, 0.3f, 1.0f});
            case OPACITY:
                return new jp.co.cyberagent.android.gpuimage.y0(1.0f);
            case RGB:
                return new jp.co.cyberagent.android.gpuimage.c1(1.0f, 1.0f, 1.0f);
            case WHITE_BALANCE:
                return new t1(7500, 0f);
            case VIGNETTE:
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                return new s1(centerPoint, new float[]{0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
            case TONE_CURVE:
                q1 toneCurveFilter = new q1();
                // Opens a new stream on the raw resource each time this type is created.
                // openRawResource throws Resources.NotFoundException if the resource is missing,
                // and that exception leaves createFilter uncaught.
                toneCurveFilter.a(context.getResources().openRawResource(R.raw.tone_cuver_sample));
                return toneCurveFilter;

            case BLEND_DIFFERENCE:
                // Every BLEND_ case goes through createBlendFilter. Each listed class must
                // therefore keep an accessible no-argument constructor; otherwise that type yields
                // null instead of an exception.
                return createBlendFilter(context, u.class);
            case BLEND_SOURCE_OVER:
                return createBlendFilter(context, n1.class);
            case BLEND_COLOR_BURN:
                return createBlendFilter(context, l.class);
            case BLEND_COLOR_DODGE:
                return createBlendFilter(context, m.class);
            case BLEND_DARKEN:
                return createBlendFilter(context, t.class);
            case BLEND_DISSOLVE:
                return createBlendFilter(context, v.class);
            case BLEND_EXCLUSION:
                return createBlendFilter(context, z.class);
            case BLEND_HARD_LIGHT:
                return createBlendFilter(context, h0.class);
            case BLEND_LIGHTEN:
                return createBlendFilter(context, p0.class);
            case BLEND_ADD:
                return createBlendFilter(context, d_2.class);
            case BLEND_DIVIDE:
                return createBlendFilter(context, w.class);
            case BLEND_MULTIPLY:
                return createBlendFilter(context, jp.co.cyberagent.android.gpuimage.w0.class);
            case BLEND_OVERLAY:
                return createBlendFilter(context, jp.co.cyberagent.android.gpuimage.z0.class);
            case BLEND_SCREEN:
                return createBlendFilter(context, i1.class);
            case BLEND_ALPHA:
                return createBlendFilter(context, e_2.class);
            case BLEND_COLOR:
                return createBlendFilter(context, k.class);
            case BLEND_HUE:
                return createBlendFilter(context, k0.class);
            case BLEND_SATURATION:
                return createBlendFilter(context, f1.class);
            case BLEND_LUMINOSITY:
                return createBlendFilter(context, s0.class);
            case BLEND_LINEAR_BURN:
                return createBlendFilter(context, q0.class);
            case BLEND_SOFT_LIGHT:
                return createBlendFilter(context, m1.class);
            case BLEND_SUBTRACT:
                return createBlendFilter(context, o1.class);
            case BLEND_CHROMA_KEY:
                return createBlendFilter(context, i.class);
            case BLEND_NORMAL:
                return createBlendFilter(context, jp.co.cyberagent.android.gpuimage.x0.class);
            case LOOKUP_AMATORKA:
                r1 lookupFilter = new r0();
                // Decodes a new Bitmap from resources on every call. BitmapFactory.decodeResource
                // returns null if the drawable cannot be decoded, and that null is what gets
                // passed on here.
                lookupFilter.a(BitmapFactory.decodeResource(context.getResources(), R.drawable.lookup_amatorka));
                return lookupFilter;

            case KUWAHARA:
                return new m0();

            case SWIRL:
                return new p1();

            case FALSE_COLOR:
                return new b0();

            case LEVELS:
                return new n0();

            // In the I_ cases, the short names a_2, c_2, h_2, j, o, p and r resolve through the
            // imports to the b3 package. The remaining b3 classes are written fully qualified, as
            // are gpuimage classes that share one of these short names.
            case I_1977:
                return new a_2(context);
            case I_AMARO:
                return new jp.co.cyberagent.android.gpuimage.b3.b_2(context);
            case I_BRANNAN:
                return new c_2(context);
            case I_EARLYBIRD:
                return new jp.co.cyberagent.android.gpuimage.b3.d_2(context);
            case I_HEFE:
                return new jp.co.cyberagent.android.gpuimage.b3.e_2(context);
            case I_HUDSON:
                return new jp.co.cyberagent.android.gpuimage.b3.f_2(context);
            case I_INKWELL:
                return new h_2(context);
            case I_LOMO:
                return new jp.co.cyberagent.android.gpuimage.b3.i(context);
            case I_LORDKELVIN:
                return new j(context);
            case I_NASHVILLE:
                return new jp.co.cyberagent.android.gpuimage.b3.k(context);
            case I_RISE:
                return new jp.co.cyberagent.android.gpuimage.b3.l(context);
            case I_SIERRA:
                return new jp.co.cyberagent.android.gpuimage.b3.m(context);
            case I_SUTRO:
                return new jp.co.cyberagent.android.gpuimage.b3.n(context);
            case I_TOASTER:
                return new o(context);
            case I_VALENCIA:
                return new p(context);
            case I_WALDEN:
                return new jp.co.cyberagent.android.gpuimage.b3.q(context);
            case I_XPROII:
                return new r(context);

            case BULGE_DISTORTION:
                // Fully qualified because the short name h_2 is imported from b3 and is used for
                // I_INKWELL.
                return new jp.co.cyberagent.android.gpuimage.h_2();
            case COLOR_BALANCE:
                // Fully qualified because the short name j is imported from b3 and is used for
                // I_LORDKELVIN.
                return new jp.co.cyberagent.android.gpuimage.j();
            case GLASS_SPHERE:
                return new f0();
            case HAZE:
                return new i0();

            case FAIRYTALE:
                return new f2(context);
            case SUNRISE:
                return new p2(context);
            case SUNSET:
                return new q2(context);
            case WHITECAT:
                return new v2(context);
            case BLACKCAT:
                return new x1(context);
            case SKINWHITEN:
                return new o2(context);
            case HEALTHY:
                return new h2(context);
            case SWEETS:
                return new r2(context);
            case ROMANCE:
                return new l2(context);
            case SAKURA:
                return new m2(context);
            case WARM:
                return new u2(context);
            case ANTIQUE:
                return new v1(context);
            case NOSTALGIA:
                return new j2(context);
            case CALM:
                return new a2(context);
            case LATTE:
                return new i2(context);
            case TENDER:
                return new s2(context);
            case COOL:
                return new b2(context);
            case EMERALD:
                return new d2(context);
            case EVERGREEN:
                return new e2(context);
            case CRAYON:
                return new c2(context);
            case SKETCH:
                return new n2(context);
            case BROOKLYN:
                return new z1(context);
            case FREUD:
                return new g2(context);
            case PIXAR:
                return new k2(context);
            case TOASTER2:
                return new t2(context);

            //Blending with overlay images
            case B01:
                // Overlay resources o1 to o30 follow the B number one for one.
                // createFilterWithStrength uses the same table, so change both together.
                return new y1(context, R.drawable.o1);
            case B02:
                return new y1(context, R.drawable.o2);
            case B03:
                return new y1(context, R.drawable.o3);
            case B04:
                return new y1(context, R.drawable.o4);
            case B05:
                return new y1(context, R.drawable.o5);
            case B06:
                return new y1(context, R.drawable.o6);
            case B07:
                return new y1(context, R.drawable.o7);
            case B08:
                return new y1(context, R.drawable.o8);
            case B09:
                return new y1(context, R.drawable.o9);
            case B10:
                return new y1(context, R.drawable.o10);
            case B11:
                return new y1(context, R.drawable.o11);
            case B12:
                return new y1(context, R.drawable.o12);
            case B13:
                return new y1(context, R.drawable.o13);
            case B14:
                return new y1(context, R.drawable.o14);
            case B15:
                return new y1(context, R.drawable.o15);
            case B16:
                return new y1(context, R.drawable.o16);
            case B17:
                return new y1(context, R.drawable.o17);
            case B18:
                return new y1(context, R.drawable.o18);
            case B19:
                return new y1(context, R.drawable.o19);
            case B20:
                return new y1(context, R.drawable.o20);
            case B21:
                return new y1(context, R.drawable.o21);
            case B22:
                return new y1(context, R.drawable.o22);
            case B23:
                return new y1(context, R.drawable.o23);
            case B24:
                return new y1(context, R.drawable.o24);
            case B25:
                return new y1(context, R.drawable.o25);
            case B26:
                return new y1(context, R.drawable.o26);
            case B27:
                return new y1(context, R.drawable.o27);
            case B28:
                return new y1(context, R.drawable.o28);
            case B29:
                return new y1(context, R.drawable.o29);
            case B30:
                return new y1(context, R.drawable.o30);

            case MICROSCOPE:
                return new t0(context);
            case LICHTENSTEIN:
                return new o0(context);
            case CROSS_STITCHING:
                // Fully qualified because the short name r is imported from b3 and is used for
                // I_XPROII.
                return new jp.co.cyberagent.android.gpuimage.r(context);
            case COLOR_SHIFT:
                // Fully qualified because the short name p is imported from b3 and is used for
                // I_VALENCIA.
                return new jp.co.cyberagent.android.gpuimage.p(context);
            case CROSS_HATCH:
                return new s();
            case ZOOM_BLUR:
                return new u1();
            case SCALE:
                return new h1(context);
            case ROTATE_CIRCLE:
                return new e1(context);
            case DYNAMIC_GLITCH:
                return new x(context);
            case ASCII:
                return new jp.co.cyberagent.android.gpuimage.f_2(context);
            case NO_EFFECT:
                // NO_EFFECT means no filter is applied, so null is returned.
                // createFilterWithStrength returns its base filter for this type instead.
                return null;
            default:
                // Reached only by constants that have no case above. In the current enum that is
                // UPGRADE_TO_PRO alone.
                throw new IllegalStateException("No filter of that type!");
        }
    }

    /**
     * Builds filterClass through its no-argument constructor. The bound on filterClass means every
     * result is assignable to c0. Any Exception is caught and turned into null. That covers a
     * class with no accessible no-argument constructor, an abstract class, and an exception thrown
     * by the constructor itself. Errors are not caught and still propagate.
     */
    private static c0 createBlendFilter(final Context context, Class<? extends r1> filterClass) {
        try {
            return filterClass.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the adjustable filter for the given filter type; types without
     * a dedicated filter fall back to the base filter.
     */
    public static jp.co.cyberagent.android.gpuimage.c3.a_2 createFilterWithStrength(Context context, FilterType type, float value) {
        // The value argument reaches only the FILTER_GROUP filter; every other branch ignores it
        // here. For a non-null type this method never returns null and never throws. NO_EFFECT,
        // UPGRADE_TO_PRO, SOBEL_EDGE_DETECTION, THREE_X_THREE_CONVOLUTION, EMBOSS, POSTERIZE,
        // OPACITY, RGB, TONE_CURVE, LOOKUP_AMATORKA and every BLEND_ type fall to the default. A
        // null type throws NullPointerException at the switch. The c3 base type is written fully
        // qualified because the short name a_2 is imported from b3.
        jp.co.cyberagent.android.gpuimage.c3.a_2 filter;
        switch (type) {
            case BRIGHTNESS:
                filter = new jp.co.cyberagent.android.gpuimage.c3.j(context);
                break;
            case CONTRAST:
                filter = new jp.co.cyberagent.android.gpuimage.c3.p(context);
                break;
            case GRAYSCALE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.e0(context);
                break;
            case SEPIA:
                filter = new jp.co.cyberagent.android.gpuimage.c3.e1(context);
                break;
            case SHARPEN:
                filter = new jp.co.cyberagent.android.gpuimage.c3.f1(context);
                break;
            case GAMMA:
                filter = new jp.co.cyberagent.android.gpuimage.c3.c0(context);
                break;
            case INVERT:
                filter = new jp.co.cyberagent.android.gpuimage.c3.m0(context);
                break;
            case PIXELATION:
                filter = new jp.co.cyberagent.android.gpuimage.c3.x0(context);
                break;
            case VIGNETTE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.s1(context);
                break;
            case HIGHLIGHT_SHADOW:
                filter = new jp.co.cyberagent.android.gpuimage.c3.i0(context);
                break;
            case HUE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.k0(context);
                break;
            case SATURATION:
                filter = new jp.co.cyberagent.android.gpuimage.c3.c1(context);
                break;
            case EXPOSURE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.y(context);
                break;
            case MONOCHROME:
                filter = new jp.co.cyberagent.android.gpuimage.c3.t0(context);
                break;
            case WHITE_BALANCE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.v1(context);
                break;

            case KUWAHARA:
                filter = new jp.co.cyberagent.android.gpuimage.c3.n0(context);
                break;
            case SWIRL:
                filter = new jp.co.cyberagent.android.gpuimage.c3.n1(context);
                break;
            case FALSE_COLOR:
                filter = new jp.co.cyberagent.android.gpuimage.c3.a0(context);
                break;
            case LEVELS:
                filter = new jp.co.cyberagent.android.gpuimage.c3.p0(context);
                break;

            case I_1977:
                filter = new jp.co.cyberagent.android.gpuimage.c3.c_2(context);
                break;
            case I_AMARO:
                filter = new jp.co.cyberagent.android.gpuimage.c3.d_2(context);
                break;
            case I_BRANNAN:
                filter = new jp.co.cyberagent.android.gpuimage.c3.i(context);
                break;
            case I_EARLYBIRD:
                filter = new jp.co.cyberagent.android.gpuimage.c3.v(context);
                break;
            case I_HEFE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h0(context);
                break;
            case I_HUDSON:
                filter = new jp.co.cyberagent.android.gpuimage.c3.j0(context);
                break;
            case I_INKWELL:
                filter = new jp.co.cyberagent.android.gpuimage.c3.l0(context);
                break;
            case I_LOMO:
                filter = new jp.co.cyberagent.android.gpuimage.c3.r0(context);
                break;
            case I_LORDKELVIN:
                filter = new jp.co.cyberagent.android.gpuimage.c3.s0(context);
                break;
            case I_NASHVILLE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.u0(context);
                break;
            case I_RISE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.y0(context);
                break;
            case I_SIERRA:
                filter = new jp.co.cyberagent.android.gpuimage.c3.g1(context);
                break;
            case I_SUTRO:
                filter = new jp.co.cyberagent.android.gpuimage.c3.l1(context);
                break;
            case I_TOASTER:
                filter = new jp.co.cyberagent.android.gpuimage.c3.q1(context);
                break;
            case I_VALENCIA:
                filter = new jp.co.cyberagent.android.gpuimage.c3.r1(context);
                break;
            case I_WALDEN:
                filter = new jp.co.cyberagent.android.gpuimage.c3.t1(context);
                break;
            case I_XPROII:
                filter = new jp.co.cyberagent.android.gpuimage.c3.x1(context);
                break;

            case BULGE_DISTORTION:
                filter = new jp.co.cyberagent.android.gpuimage.c3.l(context);
                break;
            case GLASS_SPHERE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.d0(context);
                break;

            case FAIRYTALE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.z(context);
                break;
            case SUNRISE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.j1(context);
                break;
            case SUNSET:
                filter = new jp.co.cyberagent.android.gpuimage.c3.k1(context);
                break;
            case WHITECAT:
                // Unlike most branches here, w1 is imported directly from c3, so the short name
                // refers to the c3 class.
                filter = new w1(context);
                break;
            case BLACKCAT:
                filter = new jp.co.cyberagent.android.gpuimage.c3.g_2(context);
                break;
            case SKINWHITEN:
                filter = new jp.co.cyberagent.android.gpuimage.c3.i1(context);
                break;
            case HEALTHY:
                filter = new jp.co.cyberagent.android.gpuimage.c3.g0(context);
                break;
            case SWEETS:
                filter = new jp.co.cyberagent.android.gpuimage.c3.m1(context);
                break;
            case ROMANCE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.z0(context);
                break;
            case SAKURA:
                filter = new jp.co.cyberagent.android.gpuimage.c3.b1(context);
                break;
            case WARM:
                filter = new jp.co.cyberagent.android.gpuimage.c3.u1(context);
                break;
            case ANTIQUE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.e_2(context);
                break;
            case NOSTALGIA:
                filter = new jp.co.cyberagent.android.gpuimage.c3.v0(context);
                break;
            case CALM:
                filter = new jp.co.cyberagent.android.gpuimage.c3.m(context);
                break;
            case LATTE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.o0(context);
                break;
            case TENDER:
                filter = new jp.co.cyberagent.android.gpuimage.c3.o1(context);
                break;
            case COOL:
                filter = new jp.co.cyberagent.android.gpuimage.c3.q(context);
                break;
            case EMERALD:
                filter = new jp.co.cyberagent.android.gpuimage.c3.w(context);
                break;
            case EVERGREEN:
                filter = new jp.co.cyberagent.android.gpuimage.c3.x(context);
                break;
            case CRAYON:
                filter = new jp.co.cyberagent.android.gpuimage.c3.r(context);
                break;
            case SKETCH:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h1(context);
                break;
            case BROOKLYN:
                filter = new jp.co.cyberagent.android.gpuimage.c3.k(context);
                break;
            case FREUD:
                filter = new jp.co.cyberagent.android.gpuimage.c3.b0(context);
                break;
            case PIXAR:
                filter = new jp.co.cyberagent.android.gpuimage.c3.w0(context);
                break;
            case TOASTER2:
                filter = new jp.co.cyberagent.android.gpuimage.c3.p1(context);
                break;

            //Blending with overlay images
            case B01:
                // Same overlay resource per B number as in createFilter; the two tables must stay
                // in step.
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o1);
                break;
            case B02:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o2);
                break;
            case B03:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o3);
                break;
            case B04:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o4);
                break;
            case B05:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o5);
                break;
            case B06:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o6);
                break;
            case B07:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o7);
                break;
            case B08:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o8);
                break;
            case B09:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o9);
                break;
            case B10:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o10);
                break;
            case B11:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o11);
                break;
            case B12:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o12);
                break;
            case B13:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o13);
                break;
            case B14:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o14);
                break;
            case B15:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o15);
                break;
            case B16:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o16);
                break;
            case B17:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o17);
                break;
            case B18:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o18);
                break;
            case B19:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o19);
                break;
            case B20:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o20);
                break;
            case B21:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o21);
                break;
            case B22:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o22);
                break;
            case B23:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o23);
                break;
            case B24:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o24);
                break;
            case B25:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o25);
                break;
            case B26:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o26);
                break;
            case B27:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o27);
                break;
            case B28:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o28);
                break;
            case B29:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o29);
                break;
            case B30:
                filter = new jp.co.cyberagent.android.gpuimage.c3.h_2(context, R.drawable.o30);
                break;

            case COLOR_BALANCE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.n(context);
                break;
            case COLOR_SHIFT:
                filter = new jp.co.cyberagent.android.gpuimage.c3.o(context);
                break;
            case CROSS_HATCH:
                filter = new jp.co.cyberagent.android.gpuimage.c3.s(context);
                break;

            case HAZE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.f0(context);
                break;

            case MICROSCOPE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.z1(context);
                break;
            case LICHTENSTEIN:
                filter = new jp.co.cyberagent.android.gpuimage.c3.q0(context);
                break;
            case CROSS_STITCHING:
                filter = new jp.co.cyberagent.android.gpuimage.c3.t(context);
                break;
            case ZOOM_BLUR:
                filter = new jp.co.cyberagent.android.gpuimage.c3.y1(context);
                break;
            case SCALE:
                // d1 is imported directly from c3, so the short name refers to the c3 class.
                filter = new d1(context);
                break;
            case ROTATE_CIRCLE:
                filter = new jp.co.cyberagent.android.gpuimage.c3.a1(context);
                break;
            case DYNAMIC_GLITCH:
                filter = new jp.co.cyberagent.android.gpuimage.c3.u(context);
                break;
            case ASCII:
                filter = new jp.co.cyberagent.android.gpuimage.c3.f_2(context);
                break;

            case FILTER_GROUP:
                // As in createFilter, the group gets a new empty list on each call. This is the
                // only branch that receives value.
                LinkedList<jp.co.cyberagent.android.gpuimage.c3.a_2> filters = new LinkedList<>();
                filter = new jp.co.cyberagent.android.gpuimage.c3.b_2(context, filters, value);
                break;
            default:
                // Every type without a case above ends here, NO_EFFECT included. Unlike
                // createFilter, which returns null for NO_EFFECT and throws for UPGRADE_TO_PRO,
                // this always yields a new base filter.
                filter = new jp.co.cyberagent.android.gpuimage.c3.a_2(context, true);
        }
        return filter;
    }
}
