/*
 * Renders an animated sequence of BitmapInfo items on a GLSurfaceView, drawing one item per frame.
 * Each frame can add color adjustments, an effect, a color, blur or pattern background, rounded
 * corners or a shape mask, drawing and eraser overlays and a frame overlay. Public setters run on
 * the caller's thread; most store a value or bitmap and queue an *Internal method with queueEvent,
 * which updates rectangles, textures and vertex buffers on the GL thread and then calls
 * refreshFrame or requestRender. onDrawFrame loads the item at indexList[currentIdx], runs it
 * through adjustFilterChain when needed, paints the background, draws the item through
 * frameRenderer and finally the frame overlay. Playback is driven by frameHandler on the main
 * looper, which requests a render every speed - 6 ms while loadCurrentBitmap advances currentIdx
 * and keeps the drawn position in lastIdx.
 */
package com.media.zatashima.studio.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import com.media.zatashima.studio.encoder.Compression;
import com.media.zatashima.studio.model.BitmapInfo;

import graphics.EffectType;
import graphics.GlUtils;

import filters.FilterChain;
import filters.FilterNode;
import filters.FrameRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import backgrounds.BackgroundType;

import utils.FilterFactory;

import utils.ViewUtils;

import listeners.EffectListener;
import listeners.EraserInfoListener;
import listeners.FrameInfoListener;
import listeners.FrameUpdateListener;
import listeners.FirstFrameListener;
import listeners.BoundChangedListener;
import listeners.DrawingInfoListener;

public class GLAnimateView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Message code of the playback tick; frameHandler reacts only to this code and reposts it
     * after each tick.
     */
    private static final int MESSAGE_GLANIMATE_PLAY = 264;
    // index of the color adjustment node inside the filter chain
    private static final int ADJUST_FILTER = 0;

    /**
     * Gray level of the clear color, chosen once from the night-mode bits of the UI configuration:
     * the darker .1216 in night mode, .9804 otherwise. onSurfaceCreated and clearFrame both use
     * it, so the empty area matches the theme.
     */
    private final float clearGray;

    /**
     * Item list from setAdapter, held by reference. indexList entries index into it and resetAll
     * takes its size for endIdx, so it must be set before a reset or playback.
     */
    private ArrayList<BitmapInfo> items;
    private FilterChain adjustFilterChain;
    private FilterNode backgroundFilter;
    private FilterChain blurFilter;
    private FilterNode frameFilter;
    private FrameRenderer frameRenderer;

    /**
     * Texture coordinates of the current item's crop on mainTexture, rewritten by
     * updateContentRect for each loaded item. The corner order left-top, left-bottom, right-top,
     * right-bottom matches the unit square in the constructor and every other quad written in this
     * class.
     */
    private final FloatBuffer vertexBuf;
    /**
     * Surface-space quad of the item, produced by updatePreviewVertices from contentRect and the
     * scale type.
     */
    private final FloatBuffer previewBuf;
    /**
     * frameTexCoordBuf keeps the full unit square set in the constructor, so the whole frame
     * bitmap is sampled; frameBuf receives the frame position computed by updateLayout.
     */
    private final FloatBuffer frameTexCoordBuf, frameBuf;
    private final FloatBuffer drawingBuf;
    private final FloatBuffer eraserBuf;
    /**
     * Background sampling coordinates written by updateBlurBuffers; used as input coordinates of
     * the blur pass and directly for pattern and color backgrounds.
     */
    private final FloatBuffer blurCoordBuf;
    /**
     * shapeVertBuf holds the background quad position from updateLayout; shapeCoordBuf holds the
     * shape mask coordinates from updateShapeBuffers.
     */
    private final FloatBuffer shapeVertBuf, shapeCoordBuf;

    /**
     * Flip and rotation transform of the current item, rebuilt from identity in updateContentRect
     * and handed to adjustFilterChain.
     */
    private final float[] modelMatrix = new float[16];

    /**
     * Background rectangle as fractions of the surface in the order x, y, width, height. A width
     * or height of zero means no background layout exists yet, which setBackgroundInternal and
     * updateBlurBuffers test before using it.
     */
    private final float[] normalizedRect = { 0, 0, 0, 0 };

    /**
     * Center and scale of the drawing overlay in its own texture space, written by
     * updateOverlayRect; the scale signs also carry the overlay's flips.
     */
    private final float[] drawCenter = { 0.5f, 0.5f };
    /**
     * Eraser overlay center and scale, written by updateEraserBuffers and passed with the eraser
     * texture to frameRenderer.setEraser.
     */
    private final float[] blurCenter = { 0.5f, 0.5f };

    private final float[] drawScale = { 1, 1 };
    private final float[] blurScale = { 1, 1 };

    /**
     * Surface width divided by height, set in onSurfaceChanged; updateOverlayRect uses it to
     * correct rotated overlays.
     */
    private float surfaceAspect;

    /**
     * Adjustment values in the order brightness, contrast, exposure, hue, saturation, white
     * balance. 50 is the neutral value for all but hue, whose neutral is 0; needsColorAdjust and
     * resetAdjustValues use exactly these defaults.
     */
    private final int[] adjustValues = { 50, 50, 50, 0, 50, 50 };

    /**
     * playing makes loadCurrentBitmap advance after each draw; allowDraw gates onDrawFrame and is
     * set by requestRender; forcePause drops render requests and stops drawing.
     */
    private boolean playing = false;
    private boolean allowDraw = false;
    private boolean forcePause = false;

    /**
     * Item drawn last, assigned by loadCurrentBitmap; the crop, overlay and blur math read its
     * size, crop rectangle and transform.
     */
    private BitmapInfo currentBitmapInfo;

    /**
     * Scratch matrices and rectangles reused by the layout methods so each computation can run per
     * frame without allocating; each group belongs to one computation.
     */
    private final Matrix currentMatrix = new Matrix();
    private final Matrix drawingMatrix = new Matrix();
    private final Matrix eraserMatrix = new Matrix();
    private final Matrix frameMatrix = new Matrix();
    private final Matrix blurMatrix = new Matrix();
    private final Matrix patternMatrix = new Matrix();

    private BoundChangedListener boundChangedListener;
    private DrawingInfoListener drawingInfoListener;
    private EffectListener effectListener;
    private EraserInfoListener eraserInfoListener;
    private FirstFrameListener firstFrameListener;
    private FrameInfoListener frameInfoListener;
    private FrameUpdateListener frameUpdateListener;

    /**
     * Background rectangle size in surface pixels, set with normalizedRect in updateLayout;
     * updateBlurBuffers fits a box of this size into the background image.
     */
    private float contentWidth, contentHeight;
    private final RectF currentRect = new RectF();
    private final RectF cropRect = new RectF();
    private final RectF drawingRect = new RectF();
    private final RectF drawingSrcRect = new RectF();
    private final RectF eraserRect = new RectF();
    private final RectF eraserSrcRect = new RectF();
    private final RectF frameRect = new RectF();
    private final RectF frameSrcRect = new RectF();
    private final RectF blurRect = new RectF();
    private final RectF blurSrcRect = new RectF();

    /**
     * Layout boxes in surface pixels from updateContentRect2: item placement and the fitted corner
     * box use contentRect, while the background fallback and the frame fallback use viewRect.
     */
    private final RectF contentRect = new RectF();
    private final RectF viewRect = new RectF();

    private final RectF patternRect = new RectF();
    private final RectF patternSrcRect = new RectF();

    private int surfaceWidth, surfaceHeight;
    /**
     * Pixel size of the current crop for the adjust chain, axes swapped for rotated items; zero
     * means not yet computed and onDrawFrame then uses the surface size.
     */
    private int filterWidth, filterHeight;
    /**
     * Inclusive item range that is played; indexList is built from it.
     */
    private int startIdx, endIdx;
    /**
     * The remaining start/end pairs are inclusive item ranges in which the frame, drawing, eraser
     * and effect apply; onDrawFrame compares currentItem against them on every draw.
     */
    private int startFrameIdx, endFrameIdx;
    private int startDrawingIdx, endDrawingIdx;
    private int startEraserIdx, endEraserIdx;
    private int startEffectIdx, endEffectIdx;
    private EffectType effectType = EffectType.NO_EFFECT;


    /**
     * Play order, scale mode and aspect choice; each change goes through a queued Internal method
     * that rebuilds the index list or the layout.
     */
    private PlayDirection direction = PlayDirection.INCREASE;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private AspectRatio aspectRatio = AspectRatio.RATIO_FREE;

    private FrameType frameType = FrameType.FULL;
    private BackgroundType backgroundType = BackgroundType.TRANSPARENT;
    /**
     * Play positions mapped to item indices by rebuildIndexList; currentIdx and lastIdx are
     * positions in this list, not item indices.
     */
    private final ArrayList<Integer> indexList = new ArrayList<>();

    /**
     * GL texture names, -1 meaning not created. The upload methods create them on first use and
     * deleteTextures sets every one back to -1.
     */
    private int mainTexture = -1, frameTexture = -1, drawingTexture = -1, eraserTexture = -1, blurTexture = -1, patternTexture = -1, shapeTexture = -1;

    /**
     * Delay in milliseconds between playback ticks.
     */
    private int speed = 500;
    private int cornerRadius = 0;

    /**
     * currentIdx is the position to draw next and lastIdx the position drawn last; currentItem is
     * the item index actually drawn, used for the range checks and the zoom curve.
     */
    private int currentIdx = 0;
    private int lastIdx = 0;
    private int currentItem;
    private int margin = 0;
    private int startColor = Color.TRANSPARENT;
    private int endColor = Color.TRANSPARENT;
    /**
     * Zoom setting; setScaleInternal derives scalePercent from it, and 0 turns the zoom off in
     * every layout method.
     */
    private int scale = 0;

    private BitmapInfo drawingBitmapInfo;
    private BitmapInfo eraserBitmapInfo;
    private BitmapInfo frameBitmapInfo;
    private BitmapInfo blurBackgroundInfo, patternBackgroundInfo, shapeBitmapInfo;

    /**
     * Blur pass input size, chosen in updateBlurBuffers to keep the area ViewUtils.blurArea at the
     * aspect of the background crop.
     */
    private int blurWidth, blurHeight;
    /**
     * fitWidth and fitHeight are the fitted item size used for rounded corners; shapeWidth and
     * shapeHeight the same kind of box for the shape mask. Zero means not computed.
     */
    private float fitWidth = 0, fitHeight = 0, shapeWidth = 0, shapeHeight = 0;
    /**
     * Maximum inset fraction per side, reached at the middle of the item list; scale 30 gives 0.1.
     */
    private float scalePercent = 0;


    /**
     * Requests an OpenGL ES 2.0 context with 8-bit RGBA, 16-bit depth and no stencil on a
     * translucent surface, and renders only on request, so nothing changes on screen unless
     * frameHandler or a setter calls requestRender.
     */
    public GLAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        setRenderer(this);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        setRenderMode(RENDERMODE_WHEN_DIRTY);

        clearGray = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? .1216f : .9804f;

        // Unit square in the quad corner order; every buffer gets room for these 8 floats at 4
        // bytes each. Only frameTexCoordBuf and shapeCoordBuf start with this content, the others
        // are filled by the layout methods.
        float[] vertices = { 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f };
        vertexBuf = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuf.position(0);

        previewBuf = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        previewBuf.position(0);

        frameTexCoordBuf = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices);
        frameTexCoordBuf.position(0);

        frameBuf = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        frameBuf.position(0);

        drawingBuf = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        drawingBuf.position(0);

        eraserBuf = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        eraserBuf.position(0);

        blurCoordBuf = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        blurCoordBuf.position(0);

        shapeVertBuf = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        shapeVertBuf.position(0);

        shapeCoordBuf = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices);
        shapeCoordBuf.position(0);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GL_ONE as the source factor expects premultiplied-alpha colors; the clear color here
        // matches clearFrame.
        GLES20.glClearColor(clearGray, clearGray, clearGray, 1.0f);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Filters are created for each new surface. deleteTextures then sets every stored id to -1
        // so the upload methods create new textures in this context.
        adjustFilterChain = FilterFactory.createFilterChain(getContext(), effectType);
        blurFilter = FilterFactory.createBlurChain(getContext());
        frameFilter = FilterFactory.createFilter(getContext(), EffectType.NO_EFFECT);
        frameRenderer = new FrameRenderer(getContext());
        backgroundFilter = FilterFactory.createFilter(getContext(), EffectType.BG_COLOR);

        deleteTextures();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glScissor(0, 0, width, height);

        surfaceWidth = width;
        surfaceHeight = height;

        surfaceAspect = (float) width / height;

        // Small surfaces shrink the blur target: if the area is below ViewUtils.blurArea, the blur
        // size becomes its square root, e.g. 200x300 gives 60000 and a size of 244.
        int area = width * height;
        if (area < ViewUtils.blurArea) ViewUtils.setBlurSize((int) Math.sqrt(area));

        // viewRect and contentRect must match the new size before any layout below reads them.
        updateContentRect2();

        boolean restored = false;
        // Restore path: only when drawing is allowed, not force-paused and lastIdx still resolves
        // to an item, it relayouts and re-uploads every overlay texture, whose ids may have been
        // reset by onSurfaceCreated.
        if (!forcePause && allowDraw && !isItemInvalid(lastIdx)) {
            restored = true;

            currentIdx = lastIdx;
            if (currentBitmapInfo == null) currentBitmapInfo = items.get(indexList.get(currentIdx));

            updateLayout(true, true, true);

            uploadFrame();
            uploadDrawingBitmap();
            uploadEraser();
            uploadBlurBackground();
            uploadPattern();
            uploadShape();
        }

        // When force-paused, filter sizes are left as they are and the method returns without
        // rendering unless the restore path ran; requestRender would drop the request in that
        // state anyway.
        if (!forcePause) {
            updateFilters();
        }
        else {
            if (!restored) {
                return;
            }
        }

        requestRender();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Per frame: load the item, set the eraser, drawing and shape inputs of frameRenderer,
        // optionally run the adjust chain, clear and paint the background, draw the item, then the
        // frame overlay. Nothing is drawn when drawing is off, force-paused or the item cannot be
        // loaded.
        if (!allowDraw || forcePause) return;

        if (!loadCurrentBitmap()) return;
        // Reports the item index just loaded, before any drawing.
        if (frameUpdateListener != null) frameUpdateListener.onFrameChanged(currentItem);

        // Overlays apply only when their bitmap and texture exist and currentItem lies in their
        // inclusive range; otherwise -1 is passed as the texture id with the unchanged buffers.
        if (eraserBitmapInfo != null && eraserTexture != -1 &&
                currentItem >= startEraserIdx &&
                currentItem <= endEraserIdx) {
            updateEraserBuffers();
            frameRenderer.setEraser(eraserTexture, eraserBuf, blurCenter, blurScale);
        }
        else {
            frameRenderer.setEraser(-1, eraserBuf, blurCenter, blurScale);
        }

        if (drawingBitmapInfo != null && drawingTexture != -1 &&
                currentItem >= startDrawingIdx &&
                currentItem <= endDrawingIdx) {
            updateDrawingBuffers();
            frameRenderer.setDrawing(drawingTexture, drawingBuf, drawCenter, drawScale);
        }
        else {
            frameRenderer.setDrawing(-1, drawingBuf, drawCenter, drawScale);
        }

        // The shape has no item range: it applies to every item once its texture exists.
        if (shapeBitmapInfo != null && shapeTexture != -1) {
            updateShapeBuffers();
            frameRenderer.setShape(shapeTexture, shapeCoordBuf);
        }
        else {
            frameRenderer.setShape(-1, shapeCoordBuf);
        }

        // textureId starts as the raw item texture and is replaced by the chain output only when
        // an effect, a non-neutral adjustment or a flip or rotation is present.
        int textureId = mainTexture;

        if (needsColorAdjust() || currentBitmapInfo.hasTransform()) {
            // Progress is the item's offset inside the effect range, e.g. item 7 in range 5..9
            // gives 2 of 4. The last render argument is true when no effect is set or the item
            // lies outside that range.
            adjustFilterChain.setInputSize(filterWidth == 0 ? surfaceWidth : filterWidth, filterHeight == 0 ? surfaceHeight : filterHeight);
            adjustFilterChain.setTransform(modelMatrix);
            adjustFilterChain.setProgress(currentItem - startEffectIdx, endEffectIdx - startEffectIdx);
            textureId = adjustFilterChain.render(
                    mainTexture,
                    vertexBuf,
                    effectType == EffectType.NO_EFFECT || currentItem < startEffectIdx || currentItem > endEffectIdx);
        }

        // A different id means the chain drew into its own target, so the draw below samples it
        // with the chain's coordinates instead of the crop coordinates in vertexBuf.
        boolean adjusted = textureId != mainTexture;

        if (backgroundType != BackgroundType.TRANSPARENT) {
            int bgTexture = textureId;

            // type tells the background filter the kind: 2 for both blur kinds, 1 for pattern
            // types (index at or above PATTERN_01), 0 for any other non-transparent type. BLUR
            // samples the item's own, possibly adjusted, texture; BLUR_EXTERNAL and patterns
            // sample their uploaded textures.
            int type = 0;
            if (backgroundType == BackgroundType.BLUR) {
                type = 2;
            }
            else if (backgroundType == BackgroundType.BLUR_EXTERNAL) {
                type = 2;
                bgTexture = blurTexture;
            }
            else if (backgroundType.getIndex() >= BackgroundType.PATTERN_01.getIndex()) {
                type = 1;
                bgTexture = patternTexture;
            }

            updateBlurBuffers(type, adjusted);
            backgroundFilter.setValues(normalizedRect);
            backgroundFilter.setBackgroundParams(
                    startColor,
                    endColor,
                    backgroundType.getStyle(), type);
            // Blur types first render a reduced blurred copy; pattern and color pass their texture
            // through. The clear comes after that offscreen pass and right before the first
            // on-screen draw.
            int b = type == 2 ? applyBlur(bgTexture) : bgTexture;
            clearFrame();
            // Blur output is sampled with the blur chain's coordinates, the others with
            // blurCoordBuf; shapeVertBuf places the quad on the background rectangle.
            backgroundFilter.drawTexture(
                    b, type == 2 ? blurFilter.getTexCoordBuffer() : blurCoordBuf, shapeVertBuf);
        }
        else {
            clearFrame();
        }

        // Corner rounding uses the fitted size, which is 0 when there is no radius or no valid
        // fit.
        frameRenderer.setCorner(cornerRadius, fitWidth, fitHeight, currentBitmapInfo.getCornerScale());
        frameRenderer.drawTexture(textureId, adjusted ? adjustFilterChain.getTexCoordBuffer() : vertexBuf, previewBuf);

        // The frame overlay is drawn last so it covers the item and background, only within its
        // item range.
        if (frameBitmapInfo != null && frameTexture != -1 &&
                currentItem >= startFrameIdx &&
                currentItem <= endFrameIdx) {
            frameFilter.drawTexture(frameTexture, frameTexCoordBuf, frameBuf);
        }

        // After the first drawn frame, playback stops and the listener fires once, then is dropped
        // so later frames do not notify it.
        if (firstFrameListener != null) {
            stopPlayback();
            ViewUtils.log("TAG", "remove blur");
            firstFrameListener.onFirstFrameDrawn();
            firstFrameListener = null;
        }
    }

    /**
     * Renders into a blurSize square with the viewport matched to it, then restores the surface
     * viewport; without the restore the rest of the frame would be drawn into that small square.
     */
    private int applyBlur(int textureId) {
        GLES20.glViewport(0, 0, ViewUtils.blurSize, ViewUtils.blurSize);
        blurFilter.setInputSize(blurWidth, blurHeight);
        textureId = blurFilter.render(textureId, blurCoordBuf, false);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);

        return textureId;
    }

    /**
     * Playback ticks on the main looper: each tick requests a render, removes every other pending
     * callback and message so only one tick stays scheduled, and reposts itself speed - 6 ms
     * later, e.g. 494 ms for speed 500.
     */
    @SuppressLint("HandlerLeak")
    private final Handler frameHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("MissingSuperCall")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_GLANIMATE_PLAY) {
                requestRender();
                removeCallbacksAndMessages(null);
                sendEmptyMessageDelayed(MESSAGE_GLANIMATE_PLAY, speed - 6);
            }
        }
    };

    /**
     * currentIdx goes back to the last drawn position, dropping the position loadCurrentBitmap had
     * already advanced to, so a later redraw shows the same frame.
     */
    public void stopPlayback() {
        playing = false;
        currentIdx = lastIdx;
        if (frameHandler.hasMessages(MESSAGE_GLANIMATE_PLAY)) frameHandler.removeMessages(MESSAGE_GLANIMATE_PLAY);
    }

    /**
     * Pending ticks are not removed here; a duplicate is cleared by the next tick's
     * removeCallbacksAndMessages. The first tick comes after a full speed delay.
     */
    public void startPlayback() {
        playing = true;
        frameHandler.sendEmptyMessageDelayed(MESSAGE_GLANIMATE_PLAY, speed);
    }

    /**
     * Layout runs later on the GL thread, while currentIdx is set at once on the calling thread:
     * position 0 when rewinding, else the last drawn position.
     */
    public void resetPlayback(boolean rewind) {
        queueEvent(this::relayout);
        currentIdx = rewind ? 0 : lastIdx;
    }

    /**
     * Corner, margin, zoom and adjustment values are reset at once on the caller's thread;
     * resetAll then clears textures, overlays, background and play range on the GL thread.
     */
    public void setSpeedAndRestart(int speed) {
        this.speed = speed;

        cornerRadius = 0;
        margin = 0;
        scale = 0;
        scalePercent = 0;
        resetAdjustValues();
        queueEvent(this::resetAll);
    }

    public void resetAdjustments() {
        resetAdjustValues();
        queueEvent(this::reapplyFilters);
    }

    /**
     * Removes pending ticks and recycles every held bitmap on the calling thread; GL textures and
     * filters are left to releaseResources, which onPause queues.
     */
    public void release() {
        if (frameHandler != null) frameHandler.removeCallbacksAndMessages(null);
        if (currentBitmapInfo != null) currentBitmapInfo.recycle();
        currentBitmapInfo = null;
        if (drawingBitmapInfo != null) drawingBitmapInfo.recycle();
        drawingBitmapInfo = null;
        if (eraserBitmapInfo != null) eraserBitmapInfo.recycle();
        eraserBitmapInfo = null;
        if (frameBitmapInfo != null) frameBitmapInfo.recycle();
        frameBitmapInfo = null;
        if (blurBackgroundInfo != null) blurBackgroundInfo.recycle();
        blurBackgroundInfo = null;
        if (patternBackgroundInfo != null) patternBackgroundInfo.recycle();
        patternBackgroundInfo = null;
        if (shapeBitmapInfo != null) shapeBitmapInfo.recycle();
        shapeBitmapInfo = null;
    }

    /**
     * Pushes all six adjustment values to the adjust node and redraws the last frame; without an
     * adjust node only the redraw happens.
     */
    private void reapplyFilters() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });
        }

        refreshFrame();
    }

    private void relayout() {
        updateLayout(true, true, true);

        requestRender();
    }

    /**
     * Full reset on the GL thread: neutral adjustments and no effect (only when the chain has an
     * adjust node), every overlay texture deleted and bitmap recycled, default modes, the whole
     * item range, cleared layout sizes and an index list restarted at position 0.
     */
    private void resetAll() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });

            effectType = EffectType.NO_EFFECT;
            adjustFilterChain.setEffectFilter(FilterFactory.createFilter(getContext(), effectType));
        }

        if (drawingTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] { drawingTexture }, 0);
            drawingTexture = -1;
        }
        if (drawingBitmapInfo != null) {
            drawingBitmapInfo.recycle();
            drawingBitmapInfo = null;
        }

        if (eraserTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] { eraserTexture }, 0);
            eraserTexture = -1;
        }
        if (eraserBitmapInfo != null) {
            eraserBitmapInfo.recycle();
            eraserBitmapInfo = null;
        }

        if (frameTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] { frameTexture }, 0);
            frameTexture = -1;
        }
        if (frameBitmapInfo != null) {
            frameBitmapInfo.recycle();
            frameBitmapInfo = null;
        }

        if (blurTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] { blurTexture }, 0);
            blurTexture = -1;
        }
        if (blurBackgroundInfo != null) {
            blurBackgroundInfo.recycle();
            blurBackgroundInfo = null;
        }

        if (patternTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] { patternTexture }, 0);
            patternTexture = -1;
        }
        if (patternBackgroundInfo != null) {
            patternBackgroundInfo.recycle();
            patternBackgroundInfo = null;
        }

        if (shapeTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] { shapeTexture }, 0);
            shapeTexture = -1;
        }
        if (shapeBitmapInfo != null) {
            shapeBitmapInfo.recycle();
            shapeBitmapInfo = null;
        }

        frameType = FrameType.FULL;
        backgroundType = BackgroundType.TRANSPARENT;
        startColor = 0;
        endColor = 0;
        startIdx = 0;
        // Needs items to be set; an empty list gives endIdx -1 and an empty indexList, and
        // isItemInvalid then stops all drawing.
        endIdx = items.size() - 1;
        scaleType = ScaleType.FIT_CENTER;
        direction = PlayDirection.INCREASE;
        aspectRatio = AspectRatio.RATIO_FREE;

        // Boxes are recomputed for RATIO_FREE, and the cached sizes below are zeroed so the next
        // layout or background call computes them again.
        updateContentRect2();

        fitWidth = 0;
        fitHeight = 0;
        normalizedRect[0] = 0;
        normalizedRect[1] = 0;
        normalizedRect[2] = 0;
        normalizedRect[3] = 0;
        contentWidth = 0;
        contentHeight = 0;

        shapeWidth = 0;
        shapeHeight = 0;

        rebuildIndexList(true);
        currentIdx = 0;
        lastIdx = 0;

        requestRender();
    }

    /**
     * Binds mainTexture, creating and configuring it on first use, passes the item's data and size
     * to Compression.b and, when that returns true, refreshes the preview quad and crop
     * coordinates. Returns false for an invalid position, a failed texture creation or a false
     * result; only in the last case does the index still advance while playing.
     */
    private boolean loadCurrentBitmap() {
        ViewUtils.log("GLAnimateView", "item id: " + currentIdx);
        if (isItemInvalid(currentIdx)) {
            return false;
        }

        if (mainTexture == -1) {
            mainTexture = genTexture();

            if (mainTexture == -1) return false;

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mainTexture);
            GlUtils.setupTexture();
        }
        else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mainTexture);
        }

        currentBitmapInfo = items.get(indexList.get(currentIdx));
        boolean loaded = Compression.b(currentBitmapInfo.getData(), currentBitmapInfo.getWidth(), currentBitmapInfo.getHeight());

        if (loaded) {
            updatePreviewVertices();
            updateContentRect();
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        currentItem = indexList.get(currentIdx);

        // While playing, lastIdx keeps the drawn position and currentIdx moves on, so refreshFrame
        // can return to the frame on screen.
        if (playing) {
            lastIdx = currentIdx;
            currentIdx = getNextIndex();
        }

        return loaded;
    }

    /**
     * Writes the crop's texture coordinates into vertexBuf, rebuilds the flip and rotation matrix
     * and sets the filter input size. CROP_CENTER fits a box of the content aspect centered in the
     * crop: a 1000x500 item with full crop and a 400x400 content area gives x 250..750, i.e.
     * 0.25..0.75 by 0..1.
     */
    private void updateContentRect() {
        if (currentBitmapInfo == null) return;

        RectF item = currentBitmapInfo.getCropRect();
        boolean rotated = currentBitmapInfo.isRotated();

        if (scaleType == ScaleType.CROP_CENTER) {
            int w = currentBitmapInfo.getWidth(), h = currentBitmapInfo.getHeight();
            currentRect.set(item.left * w, item.top * h, item.right * w, item.bottom * h);

            // A rotated item shows its width along the content height, so the content box is
            // swapped before fitting.
            if (rotated) {
                cropRect.set(0, 0, contentRect.height(), contentRect.width());
            }
            else {
                cropRect.set(0, 0, contentRect.width(), contentRect.height());
            }

            currentMatrix.reset();
            currentMatrix.setRectToRect(cropRect, currentRect, Matrix.ScaleToFit.CENTER);
            currentMatrix.mapRect(cropRect);

            currentRect.set(
                    cropRect.left / w, cropRect.top / h,
                    cropRect.right / w, cropRect.bottom / h);
        }
        else {
            currentRect.set(item);
        }

        // Zoom follows a sine over the item list: with 5 items and scalePercent 0.1, item 2 gets
        // sin(π/2)·0.1 = 0.1 and is inset 10% per side, while items 0 and 4 are barely inset. More
        // than one item is required so the divisor is not zero.
        if (scale > 0 && items.size() > 1) {
            float s = (float) Math.sin(((float) currentItem / (items.size() - 1)) * Math.PI) * scalePercent;
            currentRect.inset(currentRect.width() * s, currentRect.height() * s);
        }

        vertexBuf.put(new float[] {
                currentRect.left, currentRect.top,
                currentRect.left, currentRect.bottom,
                currentRect.right, currentRect.top,
                currentRect.right, currentRect.bottom
        }).position(0);

        // The model matrix starts from identity for every item; the flip scale and then the
        // rotation about z are multiplied in.
        android.opengl.Matrix.setIdentityM(modelMatrix, 0);

        if (currentBitmapInfo.hasFlip()) {
            android.opengl.Matrix.scaleM(modelMatrix, 0,
                    currentBitmapInfo.isFlipHorizontal() ? -1f : 1f,
                    currentBitmapInfo.isFlipVertical() ? -1f : 1f, 1f);
        }

        if (currentBitmapInfo.hasRotation()) {
            android.opengl.Matrix.rotateM(modelMatrix, 0, currentBitmapInfo.getRotation(), 0, 0, 1);
        }

        // Crop size in pixels, axes swapped for rotated items, e.g. a 1000x500 item with a crop of
        // half its width gives 500x500.
        if (rotated) {
            filterWidth = (int) (currentBitmapInfo.getHeight() * item.height());
            filterHeight = (int) (currentBitmapInfo.getWidth() * item.width());
        }
        else {
            filterWidth = (int) (currentBitmapInfo.getWidth() * item.width());
            filterHeight = (int) (currentBitmapInfo.getHeight() * item.height());
        }
    }

    /**
     * FIT_CENTER letterboxes the cropped item inside contentRect; other scale types fill
     * contentRect. If fitSize gives 800x400 for an 800x800 area at the origin, the quad starts at
     * left 0, top 200.
     */
    private void updatePreviewVertices() {
        float top, left, width, height;
        if (scaleType == ScaleType.FIT_CENTER) {
            float vw = contentRect.width(), vh = contentRect.height();
            float[] scaled = ViewUtils.fitSize(
                    currentBitmapInfo.getCroppedWidth(), currentBitmapInfo.getCroppedHeight(),
                    vw, vh);

            width = scaled[0];
            height = scaled[1];
            left = contentRect.left + ((vw - width) / 2f);
            top = contentRect.top + ((vh - height) / 2f);
        }
        else {
            left = contentRect.left;
            top = contentRect.top;
            width = contentRect.width();
            height = contentRect.height();
        }

        // GlUtils.toVertices turns the pixel box, measured against the surface size, into the quad
        // written to previewBuf.
        float[] vertices = GlUtils.toVertices(
                left, top,
                width, height,
                surfaceWidth, surfaceHeight);
        previewBuf.put(vertices).position(0);
    }

    // Maps the current item's crop onto an overlay bitmap and computes its texture center and scale.
    private void updateOverlayRect(BitmapInfo info, RectF rect, RectF srcRect, Matrix matrix, float[] scaleValues, float[] centerValues) {
        int width = info.getWidth();
        int height = info.getHeight();
        float itemWidth = currentBitmapInfo.getWidth();
        float itemHeight = currentBitmapInfo.getHeight();

        rect.set(0, 0, itemWidth, itemHeight);
        srcRect.set(0, 0, width, height);

        // Item pixel space is first mapped onto the overlay bitmap with a centered aspect fit, so
        // the item's crop lands on the matching overlay pixels.
        matrix.reset();
        matrix.setRectToRect(rect, srcRect, Matrix.ScaleToFit.CENTER);

        RectF crop = currentBitmapInfo.getCropRect();
        rect.set(crop.left * itemWidth, crop.top * itemHeight, crop.right * itemWidth, crop.bottom * itemHeight);
        matrix.mapRect(rect);

        // For CROP_CENTER the mapped crop is narrowed to a centered box of the content aspect, as
        // updateContentRect does for the item.
        if (scaleType == ScaleType.CROP_CENTER) {
            if (info.isRotated()) {
                srcRect.set(0, 0, contentRect.height(), contentRect.width());
            }
            else {
                srcRect.set(0, 0, contentRect.width(), contentRect.height());
            }

            matrix.reset();
            matrix.setRectToRect(srcRect, rect, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(rect, srcRect);
        }

        // Rotated overlays get an x/y factor pair from the surface aspect: with aspect 0.5 and an
        // 800x400 rect, rotatedWidth is 200, giving factors 0.25 and 4; a 400x800 rect gives 1 and
        // 1.
        if (info.isRotated()) {
            float rotatedWidth = surfaceAspect * rect.height();
            scaleValues[0] = rotatedWidth / rect.width();
            scaleValues[1] = rect.width() / rotatedWidth;
        }
        else {
            scaleValues[0] = 1f;
            scaleValues[1] = 1f;
        }

        // The rect becomes 0..1 coordinates of the overlay bitmap and then gets the same sine zoom
        // as the item, so overlays stay aligned with it.
        rect.set(rect.left / width, rect.top / height, rect.right / width, rect.bottom / height);

        if (scale > 0 && items.size() > 1) {
            float s = (float) Math.sin(((float) currentItem / (items.size() - 1)) * Math.PI) * scalePercent;
            rect.inset(rect.width() * s, rect.height() * s);
        }

        centerValues[0] = rect.centerX();
        centerValues[1] = rect.centerY();

        // Flips go into the scale signs after the center is taken, so the center is unaffected.
        scaleValues[0] *= info.isFlipHorizontal() ? -1f : 1f;
        scaleValues[1] *= info.isFlipVertical() ? -1f : 1f;
    }

    /**
     * Writes the drawing overlay's quad coordinates, with drawScale and drawCenter set through
     * updateOverlayRect.
     */
    private void updateDrawingBuffers() {
        if (drawingBitmapInfo == null) return;

        updateOverlayRect(drawingBitmapInfo, drawingRect, drawingSrcRect, drawingMatrix, drawScale, drawCenter);

        drawingBuf.put(new float[] {
                drawingRect.left, drawingRect.top,
                drawingRect.left, drawingRect.bottom,
                drawingRect.right, drawingRect.top,
                drawingRect.right, drawingRect.bottom
        }).position(0);
    }

    /**
     * Same as updateDrawingBuffers for the eraser, filling eraserBuf, blurScale and blurCenter.
     */
    private void updateEraserBuffers() {
        if (eraserBitmapInfo == null) return;

        updateOverlayRect(eraserBitmapInfo, eraserRect, eraserSrcRect, eraserMatrix, blurScale, blurCenter);

        eraserBuf.put(new float[] {
                eraserRect.left, eraserRect.top,
                eraserRect.left, eraserRect.bottom,
                eraserRect.right, eraserRect.top,
                eraserRect.right, eraserRect.bottom
        }).position(0);
    }

    /**
     * With a shape box and FIT_CENTER, the cropped item is fitted centered in the box and
     * expressed as fractions of it; otherwise the whole mask is used. An item of 1000x500 in a
     * 400x400 box maps to 400x200 at y 100..300, i.e. 0..1 by 0.25..0.75.
     */
    private void updateShapeBuffers() {
        if (shapeWidth > 0 && shapeHeight > 0 && scaleType == ScaleType.FIT_CENTER) {
            patternRect.set(0, 0, currentBitmapInfo.getCroppedWidth(), currentBitmapInfo.getCroppedHeight());
            patternSrcRect.set(0, 0, shapeWidth, shapeHeight);

            patternMatrix.reset();
            patternMatrix.setRectToRect(patternRect, patternSrcRect, Matrix.ScaleToFit.CENTER);
            patternMatrix.mapRect(patternSrcRect, patternRect);

            patternRect.set(
                    patternSrcRect.left / shapeWidth, patternSrcRect.top / shapeHeight,
                    patternSrcRect.right / shapeWidth, patternSrcRect.bottom / shapeHeight);
        }
        else {
            patternRect.set(0, 0, 1, 1);
        }

        shapeCoordBuf.put(new float[] {
                patternRect.left, patternRect.top,
                patternRect.left, patternRect.bottom,
                patternRect.right, patternRect.top,
                patternRect.right, patternRect.bottom
        }).position(0);
    }

    /**
     * Builds play positions for the range: INCREASE start..end, DECREASE end..start, LOOP forward
     * then back without repeating either end, e.g. 0..3 gives 0,1,2,3,2,1, size (4*2)-2 = 6.
     * Without force it rebuilds only when the size differs from the expected count.
     */
    private void rebuildIndexList(boolean force) {
        switch (direction) {
            case INCREASE:
                if (indexList.size() != (endIdx - startIdx + 1) || force) {
                    indexList.clear();
                    for (int i = startIdx; i < endIdx + 1; i++) {
                        indexList.add(i);
                    }
                }
                break;
            case DECREASE:
                if (indexList.size() != (endIdx - startIdx + 1) || force) {
                    indexList.clear();
                    for (int i = endIdx; i >= startIdx; i--) {
                        indexList.add(i);
                    }
                }
                break;
            case LOOP:
                if (indexList.size() != ((endIdx - startIdx + 1) * 2 - 2) || force) {
                    indexList.clear();
                    for (int i = startIdx; i < endIdx + 1; i++) {
                        indexList.add(i);
                    }
                    for (int i = endIdx - 1; i >= startIdx + 1; i--) {
                        indexList.add(i);
                    }
                }
                break;
        }
    }

    /**
     * Returns -1 when glGetError reports an error after generation; glGetError returns any earlier
     * pending error flag too, which also yields -1.
     */
    private int genTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) return -1;
        return textures[0];
    }

    /**
     * Sends the adjustment values and surface size to the chain, the surface size to the renderer
     * and background filter, and the blur square size to the blur chain.
     */
    private void updateFilters() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });

            adjustFilterChain.setOutputSize(surfaceWidth, surfaceHeight);
        }
        if (frameRenderer != null) frameRenderer.setViewSize(surfaceWidth, surfaceHeight);
        if (backgroundFilter != null) backgroundFilter.setViewSize(surfaceWidth, surfaceHeight);
        if (blurFilter != null) blurFilter.setOutputSize(ViewUtils.blurSize, ViewUtils.blurSize);
    }

    /**
     * The apply methods that follow do the same work: push all six values to the adjust node and
     * redraw the last frame. Without an adjust node nothing happens, not even a redraw.
     */
    private void applyAdjustValues() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });

            refreshFrame();
        }
    }

    private void applyBrightness() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });

            refreshFrame();
        }
    }

    private void applyContrast() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });

            refreshFrame();
        }
    }

    private void applyExposure() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });

            refreshFrame();
        }
    }

    private void applyHue() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });

            refreshFrame();
        }
    }

    private void applySaturation() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });

            refreshFrame();
        }
    }

    private void applyWhiteBalance() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            node.setValues(new float[] { adjustValues[0], adjustValues[1], adjustValues[2], adjustValues[3], adjustValues[4], adjustValues[5] });

            refreshFrame();
        }
    }

    /**
     * The pattern texture is deleted on every switch; setBackgroundType has already released the
     * pattern bitmap before queueing this.
     */
    private void applyBackground(BackgroundType type, int start, int end) {
        if (patternTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] { patternTexture }, 0);
            patternTexture = -1;
        }

        setBackgroundInternal(type, start, end);
    }


    /**
     * Three steps chosen by the flags: update1 computes the fitted item box for corners and shape,
     * only when a radius or shape exists; update2 the background rectangle and bound notification;
     * update3 the frame overlay position. update2 and update3 reuse the fitted box only when
     * update1 ran in the same call and margin is zero.
     */
    private void updateLayout(boolean update1, boolean update2, boolean update3) {
        float[] fitRect = null;
        boolean hasFitRect = false;

        if (cornerRadius > 0 || shapeBitmapInfo != null) {
            if (update1) {
                fitRect = computeFitRect(true);
                hasFitRect = fitRect != null && ViewUtils.isValidRect(fitRect);

                if (hasFitRect) {
                    fitWidth = fitRect[2];
                    fitHeight = fitRect[3];

                    shapeWidth = fitWidth;
                    shapeHeight = fitHeight;
                }
                else {
                    fitWidth = 0;
                    fitHeight = 0;

                    shapeWidth = 0;
                    shapeHeight = 0;
                }
            }
        }

        float[] drawRect = null;
        if (update2) {
            // Free aspect with FIT_CENTER shrinks the background to the items' fitted box; other
            // combinations use the whole viewRect.
            boolean fillFrame = scaleType == ScaleType.FIT_CENTER && aspectRatio == AspectRatio.RATIO_FREE;
            if (fillFrame) {
                drawRect = hasFitRect && margin == 0 ? fitRect : fitRectToItems(viewRect);
            }
            else {
                drawRect = new float[] {
                        viewRect.left,
                        viewRect.top,
                        viewRect.width(),
                        viewRect.height() };
            }

            if (boundChangedListener != null) {
                boundChangedListener.onBoundChanged(
                        drawRect[0],
                        drawRect[1],
                        drawRect[2],
                        drawRect[3],
                        surfaceWidth,
                        surfaceHeight);
            }

            // Background geometry is stored only for non-transparent backgrounds; otherwise
            // normalizedRect and the content size keep their old values.
            if (backgroundType != BackgroundType.TRANSPARENT) {
                float[] vertices = GlUtils.toVertices(
                        drawRect[0], drawRect[1],
                        drawRect[2], drawRect[3],
                        surfaceWidth, surfaceHeight);
                shapeVertBuf.put(vertices).position(0);

                contentWidth = drawRect[2];
                contentHeight = drawRect[3];

                normalizedRect[0] = drawRect[0] / surfaceWidth;
                normalizedRect[1] = drawRect[1] / surfaceHeight;
                normalizedRect[2] = contentWidth / surfaceWidth;
                normalizedRect[3] = contentHeight / surfaceHeight;
            }
        }

        if (frameBitmapInfo != null && update3) {
            // Frame box priority: the fitted box when margin is zero, then the background box in
            // free-aspect FIT_CENTER, else a fresh fit against viewRect. An invalid box leaves
            // frameBuf unchanged.
            float[] rect = hasFitRect && margin == 0 ?
                    fitRect :
                    ((drawRect != null && ViewUtils.isValidRect(drawRect) && scaleType == ScaleType.FIT_CENTER && aspectRatio == AspectRatio.RATIO_FREE) ?
                            drawRect :
                            computeFitRect(false));
            if (!ViewUtils.isValidRect(rect)) return;

            // Edge frames are aspect-fitted from the frame's width and cropped height, then pushed
            // to one side. With a box top 100, height 800 and a fitted frame 200 high at top 400,
            // offsetY is -300: TOP moves it to 100, BOTTOM to 700, ending at 900. LEFT and RIGHT
            // shift horizontally the same way and keep the top offset.
            if (frameType != FrameType.FULL) {
                frameRect.set(
                        0, 0,
                        frameBitmapInfo.getWidth(), frameBitmapInfo.getCroppedHeight());
                frameSrcRect.set(
                        rect[0], rect[1],
                        rect[0] + rect[2], rect[1] + rect[3]);

                frameMatrix.reset();
                frameMatrix.setRectToRect(frameRect, frameSrcRect, Matrix.ScaleToFit.CENTER);
                frameMatrix.mapRect(frameRect);

                float offsetX = 0;
                float offsetY = rect[1] - frameRect.top;

                switch (frameType) {
                    case LEFT:
                    case RIGHT:
                        offsetX = rect[0] - frameRect.left;
                        if (frameType == FrameType.RIGHT) offsetX = -offsetX;
                        break;
                    case TOP:
                    case BOTTOM:
                        if (frameType == FrameType.BOTTOM) offsetY = -offsetY;
                        break;
                }

                frameRect.offset(offsetX, offsetY);
                rect[0] = frameRect.left;
                rect[1] = frameRect.top;
                rect[2] = frameRect.width();
                rect[3] = frameRect.height();
            }

            float[] vertices = GlUtils.toVertices(
                    rect[0], rect[1],
                    rect[2], rect[3],
                    surfaceWidth, surfaceHeight);
            frameBuf.put(vertices).position(0);
        }
    }

    /**
     * content picks contentRect, which has the margin, over viewRect; FIT_CENTER fits the items
     * into it, other types use the box as is. An exception is logged and yields an all-zero box.
     */
    private float[] computeFitRect(boolean content) {
        try {
            RectF rect = content ? contentRect : viewRect;
            return scaleType == ScaleType.FIT_CENTER ?
                    fitRectToItems(rect) :
                    new float[] { rect.left, rect.top, rect.width(), rect.height() };
        }
        catch (Exception e) {
            ViewUtils.logException(e);
        }
        return new float[]{ 0, 0, 0, 0 };
    }

    /**
     * Centers the size ViewUtils.getItemsSize reports for the list, fitted into source, and
     * returns x, y, width, height; an exception yields zeros without logging.
     */
    private float[] fitRectToItems(RectF source) {
        try {
            float width = source.width(), height = source.height();
            float[] bitmapSize = ViewUtils.getItemsSize(items, width, height);
            float[] scaled = ViewUtils.fitSize(
                    bitmapSize[0], bitmapSize[1],
                    width, height);
            float scaledW = scaled[0], scaledH = scaled[1];
            float left = source.left + ((width - scaledW) / 2);
            float top = source.top + ((height - scaledH) / 2);

            return new float[] { left, top, scaledW, scaledH };
        }
        catch (Exception e) {
            return new float[] { 0, 0, 0, 0 };
        }
    }

    // viewRect is the aspect-ratio area clamped to the surface; contentRect is the same area minus the margin.
    private void updateContentRect2() {
        // Each edge is clamped so the box never leaves the surface.
        RectF rect = ViewUtils.getAspectRect(surfaceWidth, surfaceHeight, aspectRatio);
        float left = rect.left < 0 ? 0 : rect.left;
        float top = rect.top < 0 ? 0 : rect.top;
        float right = rect.right > surfaceWidth ? surfaceWidth : rect.right;
        float bottom = rect.bottom > surfaceHeight ? surfaceHeight : rect.bottom;

        contentRect.set(left, top, right, bottom);
        viewRect.set(contentRect);

        // The margin inset is the same on all four sides.
        float inset = ViewUtils.getMarginInset(margin, contentRect.width(), contentRect.height());
        contentRect.inset(inset, inset);
    }

    /**
     * A positive radius needs a fitted size: it reuses the shape box when one exists, else runs
     * layout step one. A zero radius clears the fitted size, so frameRenderer gets no corner box.
     */
    private void setCornerRadiusInternal(int radius) {
        cornerRadius = radius;
        if ((Float.compare(fitWidth, 0) <= 0 || Float.compare(fitHeight, 0) <= 0) && cornerRadius > 0) {
            if (shapeBitmapInfo != null && shapeWidth > 0 && shapeHeight > 0) {
                fitWidth = shapeWidth;
                fitHeight = shapeHeight;
            }
            else {
                updateLayout(true, false, false);
            }
        }

        if (cornerRadius == 0) {
            fitWidth = 0;
            fitHeight = 0;
        }

        refreshFrame();
    }

    /**
     * Moves both positions to the first place the item appears; in LOOP order middle items occur
     * twice and the forward occurrence wins. An item not in the list leaves both positions
     * unchanged.
     */
    private void setIndex(int index) {
        rebuildIndexList(false);

        for (int i = 0; i < indexList.size(); i++) {
            if (indexList.get(i) == index) {
                currentIdx = i;

                lastIdx = i;

                return;
            }
        }
    }

    /**
     * Seeks the position holding item 0; when item 0 is outside the range nothing matches and the
     * positions stay as they were.
     */
    private void rewind(boolean forceLayout) {
        rebuildIndexList(true);
        for (int i = 0; i < indexList.size(); i++) {
            if (indexList.get(i) == 0) {
                currentIdx = i;

                lastIdx = i;
                break;
            }
        }

        if (forceLayout) updateLayout(true, true, true);

        requestRender();
    }

    /**
     * Redraws without advancing: currentIdx returns to the last drawn position before the request.
     */
    private void refreshFrame() {
        currentIdx = lastIdx;

        requestRender();
    }

    private void setBackgroundInternal(BackgroundType type, int startColor, int endColor) {
        backgroundType = type;
        this.startColor = startColor;
        this.endColor = endColor;

        // Transparent clears the background rectangle; other types compute it only when it is
        // still empty, keeping an existing layout.
        if (type == BackgroundType.TRANSPARENT) {
            normalizedRect[0] = 0;
            normalizedRect[1] = 0;
            normalizedRect[2] = 0;
            normalizedRect[3] = 0;
        }
        else if (Float.compare(normalizedRect[2], 0) <= 0 || Float.compare(normalizedRect[3], 0) <= 0) {
            updateLayout(false, true, false);
        }

        refreshFrame();
    }

    private void setScaleInternal(int scale) {
        this.scale = scale;
        // For example, scale 30 gives scalePercent 0.1.
        scalePercent = scale / 300f;

        refreshFrame();
    }

    private void setScaleTypeInternal(ScaleType scaleType) {
        // All three layout steps depend on the scale type, so all of them run.
        this.scaleType = scaleType;

        updateLayout(true, true, true);

        refreshFrame();
    }

    private void setFrameTypeInternal(FrameType frameType) {
        // The type is stored only when a frame bitmap exists; without one the frame texture is
        // deleted and marked -1 so onDrawFrame skips the frame.
        if (frameBitmapInfo != null) {
            this.frameType = frameType;
            updateLayout(false, false, true);
            uploadFrame();
        }
        else {
            GLES20.glDeleteTextures(1, new int[] { frameTexture }, 0);
            frameTexture = -1;
        }

        refreshFrame();
    }

    private void setEffectInternal(EffectType effectType) {
        this.effectType = effectType;
        // A new effect node is built by FilterFactory and placed in the chain; the redraw stays on
        // the last drawn frame.
        adjustFilterChain.setEffectFilter(FilterFactory.createFilter(getContext(), this.effectType));

        refreshFrame();
    }

    private void setMarginInternal(int margin) {
        // Margin changes contentRect and with it the fitted corner and shape box, so layout step
        // one runs after the boxes are recomputed.
        this.margin = margin;

        updateContentRect2();

        updateLayout(true, false, false);

        refreshFrame();
    }

    private void setAspectRatioInternal(AspectRatio aspectRatio) {
        // Aspect changes viewRect and contentRect, from which all three layout steps derive.
        this.aspectRatio = aspectRatio;

        updateContentRect2();

        updateLayout(true, true, true);

        refreshFrame();
    }

    /**
     * Playback restarts at position 0, or at the last position for DECREASE, which holds startIdx.
     */
    private void setDirectionInternal(PlayDirection newDirection) {
        direction = newDirection;

        rebuildIndexList(true);

        currentIdx = direction == PlayDirection.DECREASE ? indexList.size() - 1 : 0;

        requestRender();
    }

    /**
     * A negative idx rebuilds the list without repositioning or rendering.
     */
    private void setStartEndInternal(int start, int end, int idx) {
        startIdx = start;
        endIdx = end;

        rebuildIndexList(true);

        if (idx >= 0) {
            setIndex(idx);

            requestRender();
        }
    }

    /**
     * Switches to the external blur: the pattern texture is dropped, the blur image uploaded and
     * the type set to BLUR_EXTERNAL with the current colors. Without a blur bitmap only the
     * pattern texture is dropped.
     */
    private void updateBlurBackground() {
        if (patternTexture != -1) {
            GLES20.glDeleteTextures(1, new int[] { patternTexture }, 0);
            patternTexture = -1;
        }
        if (blurBackgroundInfo != null) {
            uploadBlurBackground();
            setBackgroundInternal(BackgroundType.BLUR_EXTERNAL, startColor, endColor);
        }
    }

    /**
     * A null bitmap deletes the texture and marks it -1 so onDrawFrame passes -1 for the drawing
     * slot.
     */
    private void updateDrawingTexture() {
        if (drawingBitmapInfo != null) {
            uploadDrawingBitmap();
        }
        else {
            GLES20.glDeleteTextures(1, new int[] { drawingTexture }, 0);
            drawingTexture = -1;
        }

        refreshFrame();
    }

    private void setStartColorInternal(int color) {
        startColor = color;

        refreshFrame();
    }

    private void setEndColorInternal(int color) {
        endColor = color;

        refreshFrame();
    }

    private void setCurrentIndexInternal(int index) {
        setIndex(index);

        requestRender();
    }

    /**
     * Uploads the pattern and applies the type only when a pattern bitmap is present; otherwise
     * nothing changes.
     */
    private void updatePatternBackground(BackgroundType type) {
        if (patternBackgroundInfo != null) {
            uploadPattern();
            setBackgroundInternal(type, startColor, endColor);
        }
    }

    private void updateEraserTexture() {
        if (eraserBitmapInfo != null) {
            uploadEraser();
        }
        else {
            GLES20.glDeleteTextures(1, new int[] { eraserTexture }, 0);
            eraserTexture = -1;
        }

        refreshFrame();
    }

    /**
     * Before the upload, a missing shape box is taken from the corner fit or recomputed by layout
     * step one; removing the shape clears the box and deletes its texture.
     */
    private void updateShapeTexture() {
        if (shapeBitmapInfo != null) {
            if ((Float.compare(shapeWidth, 0) <= 0 || Float.compare(shapeHeight, 0) <= 0)) {
                if (cornerRadius > 0 && fitWidth > 0 && fitHeight > 0) {
                    shapeWidth = fitWidth;
                    shapeHeight = fitHeight;
                }
                else {
                    updateLayout(true, false, false);
                }
            }

            uploadShape();

        }
        else {
            shapeWidth = 0;
            shapeHeight = 0;

            GLES20.glDeleteTextures(1, new int[] { shapeTexture }, 0);
            shapeTexture = -1;
        }

        refreshFrame();
    }


    /**
     * Collects up to seven live ids into one array, sets each field to -1 and deletes them with
     * one glDeleteTextures call whose count is index.
     */
    private void deleteTextures() {
        int[] textures = { -1, -1, -1, -1, -1, -1, -1 };
        int index = 0;
        if (mainTexture != -1) {
            textures[index] = mainTexture;
            index++;
            mainTexture = -1;
        }
        if (frameTexture != -1) {
            textures[index] = frameTexture;
            index++;
            frameTexture = -1;
        }
        if (drawingTexture != -1) {
            textures[index] = drawingTexture;
            index++;
            drawingTexture = -1;
        }
        if (eraserTexture != -1) {
            textures[index] = eraserTexture;
            index++;
            eraserTexture = -1;
        }
        if (blurTexture != -1) {
            textures[index] = blurTexture;
            index++;
            blurTexture = -1;
        }
        if (patternTexture != -1) {
            textures[index] = patternTexture;
            index++;
            patternTexture = -1;
        }
        if (shapeTexture != -1) {
            textures[index] = shapeTexture;
            index++;
            shapeTexture = -1;
        }

        if (index > 0) {
            GLES20.glDeleteTextures(index, textures, 0);
        }
    }

    /**
     * Position after currentIdx, wrapping to 0 when ViewUtils.isOutOfRange reports it outside the
     * list.
     */
    private int getNextIndex() {
        rebuildIndexList(false);
        int index = currentIdx + 1;
        return !ViewUtils.isOutOfRange(index, indexList) ? index : 0;
    }

    /**
     * The chain counts as having an adjust node only when it holds exactly two filters;
     * ADJUST_FILTER then indexes that node.
     */
    private boolean hasAdjustNode() {
        return adjustFilterChain != null && adjustFilterChain.getFilters() != null && adjustFilterChain.getFilters().size() == 2;
    }

    private void clearFrame() {
        GLES20.glClearColor(clearGray, clearGray, clearGray, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    private void resetAdjustValues() {
        adjustValues[0] = 50;
        adjustValues[1] = 50;
        adjustValues[2] = 50;
        adjustValues[3] = 0;
        adjustValues[4] = 50;
        adjustValues[5] = 50;
    }

    // true when there are no items or the index does not resolve to an existing item
    private boolean isItemInvalid(int index) {
        // The || order matters: indexList.get runs only after the position is known to lie inside
        // the list.
        return ViewUtils.isOutOfRange(0, items) ||
                ViewUtils.isOutOfRange(index, indexList) ||
                ViewUtils.isOutOfRange(indexList.get(index), items);
    }

    /**
     * Resources are released on the render thread through queueEvent, submitted before
     * super.onPause pauses that thread.
     */
    @Override
    public void onPause() {
        queueEvent(this::releaseResources);

        super.onPause();
    }

    /**
     * Upload steps shared by the upload methods: create and configure the texture on first use,
     * otherwise rebind it, pass the bitmap's data and size to Compression.b, then unbind. A failed
     * genTexture leaves the id at -1 and nothing is passed on.
     */
    private void uploadBlurBackground() {
        if (blurBackgroundInfo == null) return;

        if (blurTexture == -1) {
            blurTexture = genTexture();

            if (blurTexture == -1) return;

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture);
            GlUtils.setupTexture();
        }
        else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture);
        }

        Compression.b(blurBackgroundInfo.getData(), blurBackgroundInfo.getWidth(), blurBackgroundInfo.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Computes background sampling coordinates by fitting a box of the background's size,
     * centered, into the chosen image's crop. Nothing happens for color backgrounds or before the
     * layout produced a rectangle. A missing pattern or blur bitmap falls back to the current
     * item.
     */
    private void updateBlurBuffers(int type, boolean adjusted) {
        if (type > 0 &&
                (normalizedRect[2] > 0 && normalizedRect[3] > 0)) {
            BitmapInfo bitmap = null;
            if (backgroundType == BackgroundType.BLUR) {
                bitmap = currentBitmapInfo;
            }
            else if (backgroundType == BackgroundType.BLUR_EXTERNAL) {
                bitmap = blurBackgroundInfo;
            }
            else if (backgroundType.getIndex() >= BackgroundType.PATTERN_01.getIndex()) {
                bitmap = patternBackgroundInfo;
            }
            if (bitmap == null) bitmap = currentBitmapInfo;
            if (bitmap == null) return;


            RectF bgContentRect = null;
            float imageWidth, imageHeight;
            // A raw or separate image is sampled in original-pixel crop space; the adjusted item
            // texture already holds only the crop, so its full cropped size is used.
            if (!adjusted || bitmap != currentBitmapInfo) {
                bgContentRect = bitmap.getCropRect();
                imageWidth = bitmap.getOriginalWidth();
                imageHeight = bitmap.getOriginalHeight();

                blurRect.set(
                        bgContentRect.left * imageWidth, bgContentRect.top * imageHeight,
                        bgContentRect.right * imageWidth, bgContentRect.bottom * imageHeight);
            }
            else {
                imageWidth = bitmap.getCroppedWidth();
                imageHeight = bitmap.getCroppedHeight();

                blurRect.set(0, 0, imageWidth, imageHeight);
            }

            blurSrcRect.set(0, 0, contentWidth, contentHeight);

            blurMatrix.reset();
            blurMatrix.setRectToRect(blurSrcRect, blurRect, Matrix.ScaleToFit.CENTER);
            blurMatrix.mapRect(blurSrcRect);

            float rectW = blurSrcRect.width();
            float rectH = blurSrcRect.height();
            float aspect = rectW / rectH;

            // Blur size keeps area blurArea at the box aspect: if blurArea were 40000 with aspect
            // 2, it gives 282x141.
            blurWidth = (int) Math.sqrt(ViewUtils.blurArea * aspect);
            blurHeight = (int) Math.sqrt(ViewUtils.blurArea / aspect);

            // Blurring the item itself trims 5% per side so its edges stay out of the background.
            if (backgroundType == BackgroundType.BLUR) {
                blurSrcRect.inset(rectW * .05f, rectH * .05f);
            }

            // Divides by the image size to get 0..1 texture coordinates for blurCoordBuf.
            blurRect.set(
                    blurSrcRect.left / imageWidth, blurSrcRect.top / imageHeight,
                    blurSrcRect.right / imageWidth, blurSrcRect.bottom / imageHeight);

            blurCoordBuf
                    .put(new float[]{
                            blurRect.left, blurRect.top,
                            blurRect.left, blurRect.bottom,
                            blurRect.right, blurRect.top,
                            blurRect.right, blurRect.bottom})
                    .position(0);
        }
    }

    private void uploadDrawingBitmap() {
        if (drawingBitmapInfo == null) return;

        if (drawingTexture == -1) {
            drawingTexture = genTexture();

            if (drawingTexture == -1) return;

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, drawingTexture);
            GlUtils.setupTexture();
        }
        else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, drawingTexture);
        }

        Compression.b(drawingBitmapInfo.getData(), drawingBitmapInfo.getWidth(), drawingBitmapInfo.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void uploadEraser() {
        if (eraserBitmapInfo == null) return;

        if (eraserTexture == -1) {
            eraserTexture = genTexture();

            if (eraserTexture == -1) return;

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, eraserTexture);
            GlUtils.setupTexture();
        }
        else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, eraserTexture);
        }

        Compression.b(eraserBitmapInfo.getData(), eraserBitmapInfo.getWidth(), eraserBitmapInfo.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void uploadFrame() {
        if (frameBitmapInfo == null) return;

        if (frameTexture == -1) {
            frameTexture = genTexture();

            if (frameTexture == -1) return;

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
            GlUtils.setupTexture();
        }
        else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
        }

        Compression.b(frameBitmapInfo.getData(), frameBitmapInfo.getWidth(), frameBitmapInfo.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void uploadPattern() {
        if (patternBackgroundInfo == null) return;

        if (patternTexture == -1) {
            patternTexture = genTexture();

            if (patternTexture == -1) return;

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, patternTexture);
            GlUtils.setupTexture();
        }
        else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, patternTexture);
        }

        Compression.b(patternBackgroundInfo.getData(), patternBackgroundInfo.getWidth(), patternBackgroundInfo.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void uploadShape() {
        if (shapeBitmapInfo == null) return;

        if (shapeTexture == -1) {
            shapeTexture = genTexture();

            if (shapeTexture == -1) return;

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shapeTexture);
            GlUtils.setupTexture();
        }
        else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shapeTexture);
        }

        Compression.b(shapeBitmapInfo.getData(), shapeBitmapInfo.getWidth(), shapeBitmapInfo.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Frees the chains, filter, renderer and textures; onSurfaceCreated rebuilds the filters for
     * the next surface.
     */
    private void releaseResources() {
        if (adjustFilterChain != null) adjustFilterChain.release();
        if (frameFilter != null) frameFilter.destroy();
        if (frameRenderer != null) frameRenderer.destroy();
        if (backgroundFilter != null) backgroundFilter.destroy();
        if (blurFilter != null) blurFilter.release();
        deleteTextures();
    }

    /**
     * True when an effect is set or any value differs from its default; onDrawFrame also runs the
     * chain for flips and rotations.
     */
    private boolean needsColorAdjust() {
        return effectType != EffectType.NO_EFFECT ||
                adjustValues[0] != 50 || adjustValues[1] != 50 ||
                adjustValues[2] != 50 || adjustValues[3] != 0 ||
                adjustValues[4] != 50 || adjustValues[5] != 50;
    }

    /**
     * The previous bitmap is recycled on the GL thread. The listener receives true when the
     * eraser is cleared.
     */
    public void setEraserBitmap(BitmapInfo info) {
        BitmapInfo old = eraserBitmapInfo;
        eraserBitmapInfo = info;

        // The listener runs on the caller's thread before the texture update is queued.
        if (eraserInfoListener != null) eraserInfoListener.onEraserUpdated(info == null);

        queueEvent(() -> {
            if (old != null) old.recycle();
            updateEraserTexture();
        });
    }

    /**
     * allowDraw is set even when force-paused so a later request can draw; while paused the
     * request itself is dropped.
     */
    @Override
    public void requestRender() {
        allowDraw = true;
        if (forcePause) return;
        super.requestRender();
    }

    /**
     * The new bitmap replaces the field at once; the old one is recycled on the GL thread before
     * the texture is refreshed.
     */
    public void setDrawingBitmap(BitmapInfo info) {
        BitmapInfo old = drawingBitmapInfo;
        drawingBitmapInfo = info;

        if (drawingInfoListener != null) drawingInfoListener.onDrawingUpdated(info == null);

        queueEvent(() -> {
            if (old != null) old.recycle();
            updateDrawingTexture();
        });
    }

    /**
     * Unlike the drawing and eraser setters, the previous blur bitmap is recycled right away on
     * the caller's thread, and any pattern bitmap is released and cleared.
     */
    public void setBlurBackgroundBitmapInfo(BitmapInfo info) {
        if (blurBackgroundInfo != null) blurBackgroundInfo.recycle();
        if (patternBackgroundInfo != null) {
            patternBackgroundInfo.release();
            patternBackgroundInfo = null;
        }
        blurBackgroundInfo = info;

        queueEvent(this::updateBlurBackground);
    }

    /**
     * The old frame bitmap is released on the GL thread; setFrameTypeInternal then stores the type
     * and repositions and uploads the frame, or deletes the texture when info is null.
     */
    public void setFrameBitmapInfo(BitmapInfo info, FrameType frameType) {
        BitmapInfo old = frameBitmapInfo;
        frameBitmapInfo = info;

        if (frameInfoListener != null) frameInfoListener.onFrameUpdated(info == null);

        queueEvent(() -> {
            if (old != null) old.release();
            setFrameTypeInternal(frameType);
        });
    }

    public void setPatternBackgroundInfo(BackgroundType type, BitmapInfo info) {
        // The previous pattern bitmap is released on the caller's thread; the queued update
        // uploads the new one and switches the type.
        if (patternBackgroundInfo != null) patternBackgroundInfo.release();
        patternBackgroundInfo = info;

        queueEvent(() -> updatePatternBackground(type));
    }

    public void setBackgroundType(BackgroundType type, int startColor, int endColor) {
        // No-op when type and both colors are unchanged; otherwise the pattern bitmap is released
        // here and its texture is dropped in applyBackground.
        if (backgroundType == type && this.startColor == startColor && this.endColor == endColor) return;

        if (patternBackgroundInfo != null) {
            patternBackgroundInfo.release();
            patternBackgroundInfo = null;
        }

        queueEvent(() -> applyBackground(type, startColor, endColor));
    }

    /**
     * Range bounds are read on the next draw; no render is requested.
     */
    public void setStartFrameIdx(int startFrameIdx) {
        this.startFrameIdx = startFrameIdx;
    }

    public void setEndFrameIdx(int endFrameIdx) {
        this.endFrameIdx = endFrameIdx;
    }

    public void setStartEndIndices(int start, int end, int currentIdx) {
        queueEvent(() -> setStartEndInternal(start, end, currentIdx));
    }

    public void setScale(int scale) {
        // Equal values return early; others queue the matching Internal method.
        if (this.scale == scale) return;

        queueEvent(() -> setScaleInternal(scale));
    }

    public void setMargin(int margin) {
        if (this.margin == margin) return;

        queueEvent(() -> setMarginInternal(margin));
    }

    public void setScaleType(ScaleType type) {
        if (scaleType == type) return;

        queueEvent(() -> setScaleTypeInternal(type));
    }

    public void setStartColor(int startColor) {
        if (this.startColor == startColor) return;

        // Start color is ignored for types before SOLID and end color for SOLID and earlier,
        // comparing BackgroundType indices.
        if (backgroundType.getIndex() < BackgroundType.SOLID.getIndex()) return;

        queueEvent(() -> setStartColorInternal(startColor));
    }

    public void setEndColor(int endColor) {
        if (this.endColor == endColor) return;

        if (backgroundType.getIndex() <= BackgroundType.SOLID.getIndex()) return;

        queueEvent(() -> setEndColorInternal(endColor));
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * false stops onDrawFrame from drawing until the next requestRender sets it back.
     */
    public void setAllowDraw(boolean allowDraw) {
        this.allowDraw = allowDraw;
    }

    public int getStartFrameIdx() {
        return startFrameIdx;
    }

    public int getEndFrameIdx() {
        return endFrameIdx;
    }

    public int getScale() {
        return scale;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public BackgroundType getBackgroundType() {
        return backgroundType;
    }

    public BitmapInfo getBlurBackgroundInfo() {
        return blurBackgroundInfo;
    }

    public BitmapInfo getPatternBackgroundInfo() {
        return patternBackgroundInfo;
    }

    public BitmapInfo getFrameBitmapInfo() {
        return frameBitmapInfo;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public BitmapInfo getDrawingBitmapInfo() {
        return drawingBitmapInfo;
    }

    public BitmapInfo getEraserBitmapInfo() {
        return eraserBitmapInfo;
    }

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }

    public int getStartDrawingIdx() {
        return startDrawingIdx;
    }

    public int getEndDrawingIdx() {
        return endDrawingIdx;
    }

    public int getStartEraserIdx() {
        return startEraserIdx;
    }

    public int getEndEraserIdx() {
        return endEraserIdx;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public BitmapInfo getShapeBitmapInfo() {
        return shapeBitmapInfo;
    }

    public void setOnFrameUpdateListener(FrameUpdateListener frameUpdateListener) {
        this.frameUpdateListener = frameUpdateListener;
    }

    public void setOnDrawingBitmapInfoUpdated(DrawingInfoListener drawingInfoListener) {
        this.drawingInfoListener = drawingInfoListener;
    }

    public void setOnFrameBitmapInfoUpdated(FrameInfoListener frameInfoListener) {
        this.frameInfoListener = frameInfoListener;
    }

    public void setOnEraserBitmapInfoUpdated(EraserInfoListener eraserInfoListener) {
        this.eraserInfoListener = eraserInfoListener;
    }

    public void setOnEffectUpdated(EffectListener effectListener) {
        this.effectListener = effectListener;
    }

    /**
     * Only the reference changes; indexList is rebuilt by resetAll, rewind, setStartEndInternal
     * or, when its size no longer fits, by getNextIndex and setIndex.
     */
    public void setAdapter(ArrayList<BitmapInfo> items) {
        this.items = items;
    }

    public PlayDirection getDirection() {
        return direction;
    }

    public int getStartIdx() {
        return startIdx;
    }

    public int getEndIdx() {
        return endIdx;
    }

    public int getCurrentIndex() {
        // A lastIdx beyond the list falls back to currentIdx; any lookup failure is logged and
        // reported as item 0.
        if (indexList.size() <= lastIdx) lastIdx = currentIdx;
        try {
            return indexList.get(lastIdx);
        }
        catch (Exception e) {
            ViewUtils.logException(e);
            return 0;
        }
    }

    public void setCurrentIndex(int index) {
        queueEvent(() -> setCurrentIndexInternal(index));
    }

    /**
     * All six values change at once and the queued applyAdjustValues sends them together.
     */
    public void setAdjustmentValues(int brightness, int contrast, int exposure, int hue, int saturation, int whiteBalance) {
        adjustValues[0] = brightness;
        adjustValues[1] = contrast;
        adjustValues[2] = exposure;
        adjustValues[3] = hue;
        adjustValues[4] = saturation;
        adjustValues[5] = whiteBalance;

        queueEvent(this::applyAdjustValues);
    }

    public int getBrightnessValue() {
        return adjustValues[0];
    }

    public void setBrightnessValue(int brightness) {
        // Each single-value setter skips an equal value, stores the new one at once and queues its
        // apply method, which sends all six values.
        if (adjustValues[0] == brightness) return;

        adjustValues[0] = brightness;

        queueEvent(this::applyBrightness);
    }

    public int getContrastValue() {
        return adjustValues[1];
    }

    public void setContrastValue(int contrast) {
        if (adjustValues[1] == contrast) return;

        adjustValues[1] = contrast;

        queueEvent(this::applyContrast);
    }

    public int getExposureValue() {
        return adjustValues[2];
    }

    public void setExposureValue(int exposure) {
        if (adjustValues[2] == exposure) return;

        adjustValues[2] = exposure;

        queueEvent(this::applyExposure);
    }

    public int getHueValue() {
        return adjustValues[3];
    }

    public void setHueValue(int hue) {
        if (adjustValues[3] == hue) return;

        adjustValues[3] = hue;

        queueEvent(this::applyHue);
    }

    public int getSaturationValue() {
        return adjustValues[4];
    }

    public void setSaturationValue(int saturation) {
        if (adjustValues[4] == saturation) return;

        adjustValues[4] = saturation;

        queueEvent(this::applySaturation);
    }

    public int getWhiteBalanceValue() {
        return adjustValues[5];
    }

    public void setWhiteBalanceValue(int whiteBalance) {
        if (adjustValues[5] == whiteBalance) return;

        adjustValues[5] = whiteBalance;

        queueEvent(this::applyWhiteBalance);
    }

    /**
     * Null when the chain has no adjust node, including before onSurfaceCreated builds it.
     */
    public float[] getColorsAdjustmentValues() {
        if (hasAdjustNode()) {
            FilterNode node = adjustFilterChain.getFilter(ADJUST_FILTER);
            return node.getValues();
        }
        return null;
    }

    public void setStartEffectIdx(int startEffectIdx) {
        this.startEffectIdx = startEffectIdx;
    }

    public void setEndEffectIdx(int endEffectIdx) {
        this.endEffectIdx = endEffectIdx;
    }

    public int getStartEffectIdx() {
        return startEffectIdx;
    }

    public int getEndEffectIdx() {
        return endEffectIdx;
    }

    public EffectType getEffectFilterType() {
        return effectType == null ? EffectType.NO_EFFECT : effectType;
    }

    public int getMargin() {
        return margin;
    }

    public void setEffect(EffectType effectType) {
        if (this.effectType == effectType) return;

        // The listener gets true when the effect is cleared, before the change runs on the GL
        // thread.
        if (effectListener != null) effectListener.onEffectUpdated(effectType == EffectType.NO_EFFECT);

        queueEvent(() -> setEffectInternal(effectType));
    }

    public void setStartDrawingIdx(int startDrawingIdx) {
        this.startDrawingIdx = startDrawingIdx;
    }

    public void setEndDrawingIdx(int endDrawingIdx) {
        this.endDrawingIdx = endDrawingIdx;
    }

    public void setStartEraserIdx(int startEraserIdx) {
        this.startEraserIdx = startEraserIdx;
    }

    public void setEndEraserIdx(int endEraserIdx) {
        this.endEraserIdx = endEraserIdx;
    }

    public void setDirection(PlayDirection direction) {
        if (this.direction == direction) return;

        queueEvent(() -> setDirectionInternal(direction));
    }

    public void setOnDrawFirstFrame(FirstFrameListener firstFrameListener) {
        this.firstFrameListener = firstFrameListener;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        // Ratios are compared by getValue, so two constants with the same value count as equal.
        if (this.aspectRatio.getValue() == aspectRatio.getValue()) return;

        queueEvent(() -> setAspectRatioInternal(aspectRatio));
    }

    public void setCornerRadius(int radius) {
        if (radius == cornerRadius) return;

        queueEvent(() -> setCornerRadiusInternal(radius));
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setShapeInfo(BitmapInfo info) {
        // The previous shape bitmap is released on the caller's thread before the queued texture
        // update.
        if (shapeBitmapInfo != null) shapeBitmapInfo.release();
        shapeBitmapInfo = info;

        queueEvent(this::updateShapeTexture);
    }

    public void setForcePause(boolean forcePause) {
        // Only stores the flag; it affects the next requestRender, draw or surface change.
        this.forcePause = forcePause;
    }

    public void setOnBoundChangedListener(BoundChangedListener boundChangedListener) {
        this.boundChangedListener = boundChangedListener;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public float getScalePercent() {
        return scalePercent;
    }

    public void rewindAsync(boolean forceLayout) {
        // Rewinds on the GL thread; forceLayout also reruns all three layout steps.
        queueEvent(() -> rewind(forceLayout));
    }

    public void requestFrameUpdate() {
        // Redraws the last drawn frame from the GL thread.
        queueEvent(this::refreshFrame);
    }

}
