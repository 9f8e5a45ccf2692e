/*
 * Plays a list of bitmaps as an animation on a GL surface. Each frame goes through a GPUImage
 * filter group of six colour adjustments plus one effect. A removed-background image, a drawing
 * and a frame bitmap are then drawn on top, each only inside its own frame-index range. While
 * running, a main-thread handler requests a render every few milliseconds, and each render uploads
 * the bitmap at the current sequence position and advances that position. Setters record their
 * value on the calling thread and queue the GL work with queueEvent. Many of them set sequencePos
 * back to currentIndex first, so the next render repeats the shown frame instead of advancing.
 */
package com.media.zatashima.studio.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import com.media.zatashima.studio.decoration.StickerView;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.FilterHelper;
import com.media.zatashima.studio.utils.StudioUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.adjust.AdjustableBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableContrastFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableExposureFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableFilterGroup;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableHueFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableSaturationFilter;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import static android.opengl.GLES20.*;

public class GLAnimateWidget extends GLSurfaceView implements GLSurfaceView.Renderer {

    private final Context context;
    /**
     * Unit-square corners in the order (0,0), (0,1), (1,0), (1,1). init copies them into
     * defaultTexCoords and into both overlay vertex buffers, and release sets the field to null.
     */
    public float[] defaultVertices = new float[]{0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};
    /**
     * Inclusive range of bitmap indices that rebuildSequence turns into the playing order.
     */
    private int startIdx, endIdx;
    /**
     * This and the next three pairs are inclusive frame-index ranges, compared with frameIndex in
     * drawFrame to decide whether the frame overlay, the effect, the drawing and the removed
     * background are drawn on that frame.
     */
    private int startFrameIdx, endFrameIdx;
    private int startEffectIdx, endEffectIdx;
    /**
     * Six adjustment values in filter-slot order: brightness, contrast, exposure, hue, saturation,
     * white balance. Hue defaults to 0 and the others to 50, which reset and resetFilterValues
     * restore.
     */
    public int[] filterValues = new int[]{50, 50, 50, 0, 50, 50};
    private int startDrawingId, endDrawingId;
    private int startRemoveBgId, endRemoveBgId;
    private int surfaceWidth, surfaceHeight;
    /**
     * Milliseconds per frame. The first tick after startAnimation waits this long, and each later
     * tick waits 6 ms less, for example 44 ms when it is 50.
     */
    private int duration = 50;
    /**
     * Set only when loadCurrentFrame has uploaded a bitmap, so drawFrame never draws an empty
     * texture.
     */
    private boolean frameLoaded = false;
    /**
     * Allocated empty in init and filled by updateDisplayVertexCoords from the current item's crop
     * rect. drawFrame passes it in the texture-coordinate slot of onDraw.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer defaultTexCoords; // for frame
    private FloatBuffer drawingVertexBuffer;
    private FloatBuffer removeBgVertexBuffer;
    /**
     * Built by updateDisplayRect from the fitted display rect and passed in the position slot of
     * onDraw.
     */
    private FloatBuffer displayTexCoords; // for image
    private FloatBuffer frameTexCoords; // for frame
    private FloatBuffer drawingTexCoords; // for drawing
    private FloatBuffer removeBgTexCoords; // for removed background
    /**
     * Each texture name below is -1 while no texture exists, and drawFrame skips an overlay whose
     * name is -1.
     */
    private int frameTexture = -1;
    private int frameBitmapTexture = -1;
    private int drawingTexture = -1;
    private int removeBgTexture = -1;
    /**
     * Owned by this view: setFrameBitmap, reset and release recycle it.
     */
    private Bitmap frameBitmap = null;
    private Direction direction = Direction.INCREASE;
    private OnDrawFinishListener drawFinishListener;
    private StickerView.OnFrameUpdateListener frameUpdateListener;
    private OnSizeChangeListener sizeChangeListener;
    private Handler queueHandler;
    private RectF displayRect = new RectF();
    /** Index within the sequence array representing playing sequence. */
    private int sequencePos = 0;
    /** Current index to be played. Frame is determined from sequence. */
    private int currentIndex = 0;
    /** Current frame to be played. */
    private int frameIndex = 0;
    /**
     * True between startAnimation and stopAnimation. onSurfaceChanged reads it to decide whether
     * to keep the current frame.
     */
    private boolean running = false;
    private BitmapInfo itemInfo;
    private BitmapInfo drawingBitmapInfo;
    private BitmapInfo removeBgBitmapInfo;
    /**
     * Becomes true through requestRender or setAllowDraw. Until then, onDrawFrame draws nothing
     * and onSurfaceChanged builds no geometry.
     */
    private boolean drawAllowed = false;
    /**
     * Size of the last uploaded bitmap, handed to the filter group as its frame size. It stays 0
     * until a bitmap is uploaded, and drawFrame skips the call while either side is 0.
     */
    private int bitmapWidth, bitmapHeight;
    private AdjustableFilterGroup filterGroup;
    private GPUImageFilter effectFilter;
    private FilterHelper.FilterType effectType = FilterHelper.FilterType.NO_EFFECT;
    /**
     * While true, drawing, frame loading and render requests are all skipped.
     */
    private boolean forcePaused = false;
    private ArrayList<BitmapInfo> bitmapList;
    /**
     * Playing order as a list of bitmap indices. sequencePos indexes it, and it is rebuilt from
     * startIdx, endIdx and direction.
     */
    private final ArrayList<Integer> sequence = new ArrayList<>();
    /**
     * Grey level of the clear colour. init picks 0.1412 in night mode and 0.9804 otherwise.
     */
    private float backgroundShade = 0.9804f;
    /**
     * Frame timer on the main looper. Each message 0 requests a render, clears everything pending
     * and schedules the next tick, so at most one tick stays queued even if startAnimation ran
     * twice. Runnables posted through getHandler are cleared by the next tick too.
     */
    private Handler frameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                requestRender();
                frameHandler.removeCallbacksAndMessages(null);
                frameHandler.sendEmptyMessageDelayed(0, (long) (duration - 6));
            }
        }
    };

    public GLAnimateWidget(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public GLAnimateWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Runs on the GL thread. It turns drawingBitmapInfo into a bitmap with
     * StudioUtils.transformBitmap, replaces the previous drawing texture and uploads the bitmap
     * with linear filtering and edge clamping.
     */
    private void loadDrawingTexture() {
        if (drawingBitmapInfo == null) return;
        Bitmap bitmap = StudioUtils.transformBitmap(drawingBitmapInfo, false);
        if (bitmap == null || bitmap.isRecycled()) return;

        if (drawingTexture != -1) {
            glDeleteTextures(1, new int[]{drawingTexture}, 0);
            drawingTexture = -1;
        }
        int[] texIds = new int[1];
        glGenTextures(1, texIds, 0);
        // Zero is not a valid texture name; returning here leaves drawingTexture at -1, so
        // drawFrame skips the drawing.
        if (texIds[0] <= 0) return;
        drawingTexture = texIds[0];

        glBindTexture(GL_TEXTURE_2D, drawingTexture);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        glBindTexture(GL_TEXTURE_2D, 0);
        // The pixels now live in the texture, so the temporary bitmap is recycled at once.
        bitmap.recycle();
    }

    /**
     * Uploads the frame bitmap to its texture; the bitmap itself is kept.
     */
    private void loadFrameTexture() {
        if (frameBitmap == null || frameBitmap.isRecycled()) return;

        // The old texture is deleted before a new name is made, so repeated calls do not pile up
        // textures.
        if (frameBitmapTexture != -1) {
            glDeleteTextures(1, new int[]{frameBitmapTexture}, 0);
            frameBitmapTexture = -1;
        }
        int[] texIds = new int[1];
        glGenTextures(1, texIds, 0);
        if (texIds[0] <= 0) return;
        frameBitmapTexture = texIds[0];

        glBindTexture(GL_TEXTURE_2D, frameBitmapTexture);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        // Unlike the drawing and removed-background bitmaps, frameBitmap is not recycled here:
        // updateFrameTexCoords and later reloads still check it.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frameBitmap, 0);
        glBindTexture(GL_TEXTURE_2D, 0);
    }

    /**
     * Same steps as loadDrawingTexture, for removeBgBitmapInfo into removeBgTexture; the temporary
     * bitmap is recycled after upload.
     */
    private void loadRemoveBgTexture() {
        if (removeBgBitmapInfo == null) return;
        Bitmap bitmap = StudioUtils.transformBitmap(removeBgBitmapInfo, false);
        if (bitmap == null || bitmap.isRecycled()) return;

        if (removeBgTexture != -1) {
            glDeleteTextures(1, new int[]{removeBgTexture}, 0);
            removeBgTexture = -1;
        }
        int[] texIds = new int[1];
        glGenTextures(1, texIds, 0);
        if (texIds[0] <= 0) return;
        removeBgTexture = texIds[0];

        glBindTexture(GL_TEXTURE_2D, removeBgTexture);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        glBindTexture(GL_TEXTURE_2D, 0);
        bitmap.recycle();
    }

    /**
     * Fits the drawing's cropped size inside the surface, keeping its aspect ratio and centring
     * it, and stores that quad in drawingTexCoords. It must run after the surface size is known.
     */
    private void updateDrawingTexCoords() {
        if (drawingBitmapInfo == null) return;

        float all_ratio;
        float dev_width = drawingBitmapInfo.getCroppedWidth() / surfaceWidth;
        float dev_height = drawingBitmapInfo.getCroppedHeight() / surfaceHeight;
        // The larger ratio marks the limiting side. For a 1000x500 crop on a 500x500 surface the
        // ratios are 2 and 1, so both sides are divided by 2 to give 500x250, with top 125 and
        // bottom 375.
        if (dev_width > dev_height) {
            all_ratio = dev_width;
        } else {
            all_ratio = dev_height;
        }

        float new_width = drawingBitmapInfo.getCroppedWidth() / all_ratio;
        float new_height = drawingBitmapInfo.getCroppedHeight() / all_ratio;
        RectF rect = new RectF((surfaceWidth - new_width) / 2f, (surfaceHeight - new_height) / 2f,
                ((surfaceWidth - new_width) / 2f) + new_width, ((surfaceHeight - new_height) / 2f) + new_height);

        float[] coords = StudioUtils.buildQuadVertices(rect.left, rect.top, rect.width(), rect.height(),
                surfaceWidth, surfaceHeight);
        drawingTexCoords = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(coords);
        drawingTexCoords.position(0);
    }

    /**
     * Places the frame overlay on getDrawRect, the output size of the whole bitmap list fitted to
     * the surface, rather than on the current bitmap's own rect.
     */
    private void updateFrameTexCoords() {
        if (frameBitmap == null || frameBitmap.isRecycled()) return;

        RectF rect = getDrawRect();
        float[] coords = StudioUtils.buildQuadVertices(rect.left, rect.top, rect.width(), rect.height(),
                surfaceWidth, surfaceHeight);
        frameTexCoords = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(coords);
        frameTexCoords.position(0);
        StudioUtils.logMessage("TAG", "mDisplayRect: " + rect.toString());
    }

    /**
     * Same fit as the overlays, for the current item. The rect is kept in displayRect for
     * getDisplayRect and its quad goes into displayTexCoords. itemInfo must not be null, as
     * nothing here checks it.
     */
    private void updateDisplayRect() {
        float all_ratio;
        float dev_width = itemInfo.getCroppedWidth() / surfaceWidth;
        float dev_height = itemInfo.getCroppedHeight() / surfaceHeight;
        if (dev_width > dev_height) {
            all_ratio = dev_width;
        } else {
            all_ratio = dev_height;
        }
        float new_width = itemInfo.getCroppedWidth() / all_ratio;
        float new_height = itemInfo.getCroppedHeight() / all_ratio;
        displayRect = new RectF((surfaceWidth - new_width) / 2f, (surfaceHeight - new_height) / 2f,
                ((surfaceWidth - new_width) / 2f) + new_width, ((surfaceHeight - new_height) / 2f) + new_height);

        float[] fullCoords = StudioUtils.buildQuadVertices(displayRect.left, displayRect.top,
                displayRect.width(), displayRect.height(), surfaceWidth, surfaceHeight);
        displayTexCoords = ByteBuffer.allocateDirect(fullCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(fullCoords);
        displayTexCoords.position(0);
    }

    /**
     * Same fit as updateDrawingTexCoords, for the removed-background image, stored in
     * removeBgTexCoords.
     */
    private void updateRemoveBgTexCoords() {
        if (removeBgBitmapInfo == null) return;

        float all_ratio;
        float dev_width = removeBgBitmapInfo.getCroppedWidth() / surfaceWidth;
        float dev_height = removeBgBitmapInfo.getCroppedHeight() / surfaceHeight;
        if (dev_width > dev_height) {
            all_ratio = dev_width;
        } else {
            all_ratio = dev_height;
        }

        float new_width = removeBgBitmapInfo.getCroppedWidth() / all_ratio;
        float new_height = removeBgBitmapInfo.getCroppedHeight() / all_ratio;
        RectF rect = new RectF((surfaceWidth - new_width) / 2f, (surfaceHeight - new_height) / 2f,
                ((surfaceWidth - new_width) / 2f) + new_width, ((surfaceHeight - new_height) / 2f) + new_height);

        float[] coords = StudioUtils.buildQuadVertices(rect.left, rect.top, rect.width(), rect.height(),
                surfaceWidth, surfaceHeight);
        removeBgTexCoords = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(coords);
        removeBgTexCoords.position(0);
    }

    /**
     * Rebuilds the order from startIdx and endIdx. For 0..3: INCREASE gives [0,1,2,3], DECREASE
     * [3,2,1,0], LOOP [0,1,2,3,2,1], which is 2n-2 entries with no repeated end points.
     */
    private void rebuildSequence(boolean forced) {
        switch (direction) {
            case INCREASE:
                // Unless forced, only a change in length triggers a rebuild, so a range moved
                // without changing its size keeps the old list until a forced rebuild.
                if (sequence.size() != (endIdx - startIdx + 1) || forced) {
                    sequence.clear();
                    for (int i = startIdx; i < endIdx + 1; i++) {
                        sequence.add(i);
                    }
                }
                break;
            case DECREASE:
                if (sequence.size() != (endIdx - startIdx + 1) || forced) {
                    sequence.clear();
                    for (int i = endIdx; i >= startIdx; i--) {
                        sequence.add(i);
                    }
                }
                break;
            case LOOP:
                if (sequence.size() != ((endIdx - startIdx + 1) * 2 - 2) || forced) {
                    sequence.clear();
                    for (int i = startIdx; i < endIdx + 1; i++) {
                        sequence.add(i);
                    }
                    for (int i = endIdx - 1; i >= startIdx + 1; i--) {
                        sequence.add(i);
                    }
                }
                break;
        }
    }

    /**
     * Returns the position after sequencePos, wrapping to 0. With six entries, position 5 goes to
     * 0; a negative result also resets to 0.
     */
    private int getNextIndex() {
        rebuildSequence(false);

        int stepPos = sequencePos + 1;

        if (stepPos >= sequence.size() || stepPos < 0) stepPos = 0;
        return stepPos;
    }

    /**
     * Takes a bitmap index, not a position. In LOOP order the first match, on the rising half,
     * wins. If the index is absent, the position is left unchanged.
     */
    private void seekToFrame(int position) {
        rebuildSequence(false);
        for (int i = 0; i < sequence.size(); i++) {
            if (sequence.get(i) == position) {
                sequencePos = i;
                currentIndex = i;
                break;
            }
        }
    }

    private void drawFrame() {
        // Upload the current frame and advance the sequence
        loadCurrentFrame();
        if (forcePaused || !frameLoaded || displayTexCoords == null || vertexBuffer == null) return;

        if (frameUpdateListener != null) frameUpdateListener.onFrameUpdate(frameIndex);
        if (bitmapWidth != 0 && bitmapHeight != 0) filterGroup.setFrameSize(bitmapWidth, bitmapHeight);
        // Progress is the frame's offset into the effect range: with the effect on frames 2..6,
        // frame 4 gives progress 2 of 4.
        filterGroup.setEffectProgress(frameIndex - startEffectIdx, endEffectIdx - startEffectIdx);
        // The effect is drawn only on the frames of its range.
        filterGroup.setEffectEnabled(frameIndex >= startEffectIdx && frameIndex <= endEffectIdx);
        // Draw the image through the adjustment and effect filters. GPUImage's onDraw takes the
        // vertex positions before the texture coordinates.
        filterGroup.onDraw(frameTexture, displayTexCoords, vertexBuffer);

        // Draw the removed background, the drawing and the frame on top (always NO_EFFECT)
        if (removeBgBitmapInfo != null && removeBgTexture != -1
                && frameIndex >= startRemoveBgId && frameIndex <= endRemoveBgId) {
            effectFilter.onDraw(removeBgTexture, removeBgTexCoords, removeBgVertexBuffer);
        }
        if (drawingBitmapInfo != null && drawingTexture != -1
                && frameIndex >= startDrawingId && frameIndex <= endDrawingId) {
            effectFilter.onDraw(drawingTexture, drawingTexCoords, drawingVertexBuffer);
        }
        if (frameBitmap != null && frameBitmapTexture != -1
                && frameIndex >= startFrameIdx && frameIndex <= endFrameIdx) {
            // The unit square is passed as texture coordinates so the whole frame bitmap is
            // stretched over the draw rect.
            effectFilter.onDraw(frameBitmapTexture, frameTexCoords, defaultTexCoords);
        }

        // Notify once after the first frame has been drawn
        if (drawFinishListener != null) {
            StudioUtils.logMessage("TAG", "remove blur");
            drawFinishListener.onDrawFinished();
            drawFinishListener = null;
            stopAnimation();
        }
    }

    /**
     * Releases the textures, filter programs and bitmaps held by this view.
     */
    public void release() {
        // Clears pending work on queueHandler when one is set.
        if (queueHandler != null) queueHandler.removeCallbacksAndMessages(null);

        requestRender();
        // Textures and filter programs can only be deleted on the GL thread, so that work is
        // queued here, while the buffers and bitmap infos below are dropped on the calling thread.
        queueEvent(() -> {
            glClear(GLES20.GL_COLOR_BUFFER_BIT);
            glClearColor(backgroundShade, backgroundShade, backgroundShade, 1.0f);

            int[] tmp = new int[]{frameTexture, frameBitmapTexture, drawingTexture,
                    removeBgTexture};
            glDeleteTextures(4, tmp, 0);

            if (filterGroup != null) {
                filterGroup.destroy();
                glDeleteProgram(filterGroup.getProgram());
            }
            if (effectFilter != null) {
                effectFilter.destroy();
                glDeleteProgram(effectFilter.getProgram());
            }
        });
        onPause();
        if (frameHandler != null) {
            frameHandler.removeCallbacksAndMessages(null);
            // With frameHandler null, startAnimation and stopAnimation must not be called after
            // release.
            frameHandler = null;
        }
        defaultVertices = null;
        vertexBuffer = null;
        displayTexCoords = null;
        drawingVertexBuffer = null;
        drawingTexCoords = null;
        defaultTexCoords = null;
        frameTexCoords = null;
        if (itemInfo != null) itemInfo.delete();
        itemInfo = null;
        if (drawingBitmapInfo != null) drawingBitmapInfo.delete();
        drawingBitmapInfo = null;
        if (removeBgBitmapInfo != null) removeBgBitmapInfo.delete();
        removeBgBitmapInfo = null;
        // frameBitmap is recycled but the field still points at it.
        StudioUtils.recycleBitmap(frameBitmap);
    }

    /**
     * Queues a rebuild of the geometry and textures of the frame overlay, the drawing and the
     * removed background. The playing position is set at once on the calling thread.
     */
    public void reloadAll(boolean resetPosition) {
        queueEvent(() -> {
            updateFrameTexCoords();
            updateDrawingTexCoords();
            loadDrawingTexture();
            updateDrawingVertexCoords();
            updateRemoveBgTexCoords();
            loadRemoveBgTexture();
            updateRemoveBgVertexCoords();
        });

        // A reset restarts at position 0; otherwise the frame shown last is drawn again.
        sequencePos = resetPosition ? 0 : currentIndex;
        requestRender();
    }

    /**
     * Forces a rebuild of the sequence and seeks the position holding bitmap index 0. When
     * startIdx is above 0 no position holds it, and the position stays where it was.
     */
    public void rewind() {
        queueEvent(() -> {
            rebuildSequence(true);
            for (int i = 0; i < sequence.size(); i++) {
                if (sequence.get(i) == 0) {
                    sequencePos = i;
                    currentIndex = i;
                    break;
                }
            }
            updateFrameTexCoords();
            updateDrawingTexCoords();
        });

        requestRender();
    }

    /**
     * Applied on the GL thread so the range and the rebuilt sequence do not change halfway through
     * a draw.
     */
    public void setIndexRange(int start, int end) {
        queueEvent(() -> {
            startIdx = start;
            endIdx = end;
            rebuildSequence(true);
        });
    }

    /**
     * Sets up the GL surface and the default buffers. It needs context to be set, which the
     * constructors do just before calling it.
     */
    public void init() {
        int nightModeFlags = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        backgroundShade = nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? 0.1412f : 0.9804f;

        setEGLContextClientVersion(2);
        // RGBA 8 bits each with a 16-bit depth buffer; together with the translucent holder, the
        // surface can have transparent pixels.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(this);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Frames are drawn only when requestRender is called, which is how frameHandler sets the
        // pace.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Left all zeros until updateDisplayVertexCoords fills it; drawFrame draws only after a
        // frame upload that calls that method.
        vertexBuffer = ByteBuffer.allocateDirect(defaultVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        defaultTexCoords = ByteBuffer.allocateDirect(defaultVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(defaultVertices);
        defaultTexCoords.position(0);
        drawingVertexBuffer = ByteBuffer.allocateDirect(defaultVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(defaultVertices);
        drawingVertexBuffer.position(0);
        removeBgVertexBuffer = ByteBuffer.allocateDirect(defaultVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(defaultVertices);
        removeBgVertexBuffer.position(0);
        StudioUtils.getIdentityMatrix();
    }

    /**
     * Reapplies filterValues and effectType to an already built group on the GL thread. It needs
     * exactly seven filters, the six adjustments and then the effect, or it does nothing.
     */
    public void applyFilterValues() {
        if (filterGroup == null || filterGroup.getFilters().size() != 7) return;

        adjustment(0).setValue(filterValues[0]);
        adjustment(1).setValue(filterValues[1]);
        adjustment(2).setValue(filterValues[2]);
        adjustment(3).setValue(filterValues[3]);
        adjustment(4).setValue(filterValues[4]);
        adjustment(5).setValue(filterValues[5]);
        // The effect slot gets a new filter of effectType, and the group is told the output size
        // so the new filter gets the current surface size.
        filterGroup.replaceFilter(filterGroup.getFilters().get(6),
                FilterHelper.createFilterWithStrength(context, effectType, backgroundShade));
        filterGroup.onOutputSizeChanged(surfaceWidth, surfaceHeight);
    }

    /**
     * The adjustment in the given slot of the filter group; slots 0 to 5 follow the order of
     * onSurfaceCreated.
     */
    private AdjustableFilter adjustment(int slot) {
        return (AdjustableFilter) filterGroup.getFilters().get(slot);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Copies the drawing's crop rect corners into drawingVertexBuffer in the same corner order as
     * defaultVertices: left-top, left-bottom, right-top, right-bottom.
     */
    public void updateDrawingVertexCoords() {
        if (drawingBitmapInfo == null) return;

        RectF tmp = drawingBitmapInfo.getCropRect();

        float[] fullVertices = new float[8];

        fullVertices[0] = tmp.left;
        fullVertices[1] = tmp.top;
        fullVertices[2] = tmp.left;
        fullVertices[3] = tmp.bottom;
        fullVertices[4] = tmp.right;
        fullVertices[5] = tmp.top;
        fullVertices[6] = tmp.right;
        fullVertices[7] = tmp.bottom;

        drawingVertexBuffer = ByteBuffer.allocateDirect(fullVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(fullVertices);
        drawingVertexBuffer.position(0);
    }

    /**
     * Same as updateDrawingVertexCoords, for the removed-background crop rect.
     */
    public void updateRemoveBgVertexCoords() {
        if (removeBgBitmapInfo == null) return;

        RectF tmp = removeBgBitmapInfo.getCropRect();

        float[] fullVertices = new float[8];

        fullVertices[0] = tmp.left;
        fullVertices[1] = tmp.top;
        fullVertices[2] = tmp.left;
        fullVertices[3] = tmp.bottom;
        fullVertices[4] = tmp.right;
        fullVertices[5] = tmp.top;
        fullVertices[6] = tmp.right;
        fullVertices[7] = tmp.bottom;

        removeBgVertexBuffer = ByteBuffer.allocateDirect(fullVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(fullVertices);
        removeBgVertexBuffer.position(0);
    }

    /**
     * Same corner order as the overlays, from the current item's crop rect; itemInfo must not be
     * null.
     */
    public void updateDisplayVertexCoords() {
        RectF tmp = itemInfo.getCropRect();

        float[] fullVertices = new float[8];

        fullVertices[0] = tmp.left;
        fullVertices[1] = tmp.top;
        fullVertices[2] = tmp.left;
        fullVertices[3] = tmp.bottom;
        fullVertices[4] = tmp.right;
        fullVertices[5] = tmp.top;
        fullVertices[6] = tmp.right;
        fullVertices[7] = tmp.bottom;

        vertexBuffer = ByteBuffer.allocateDirect(fullVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(fullVertices);
        vertexBuffer.position(0);
    }

    public float getBrightnessRealValue() {
        return AdjustableBrightnessFilter.toRealValue(filterValues[0]);
    }

    public int getBrightnessValue() {
        return filterValues[0];
    }

    public float getContrastRealValue() {
        return AdjustableContrastFilter.toRealValue(filterValues[1]);
    }

    public int getContrastValue() {
        return filterValues[1];
    }

    /**
     * Returns the bitmap index at currentIndex. If the sequence has shrunk below currentIndex it
     * falls back to sequencePos, and if that also fails the error is logged and 0 is returned.
     */
    public int getCurrentIndex() {
        if (sequence.size() <= currentIndex) currentIndex = sequencePos;

        int pos = 0;
        try {
            pos = sequence.get(currentIndex);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    public RectF getDisplayRect() {
        return displayRect;
    }

    /**
     * Fits the output size of the whole list, from StudioUtils.computeOutputSize, inside the
     * surface, centred. Any exception, for example before a list is set, gives an empty rect.
     */
    public RectF getDrawRect() {
        RectF rect;
        try {
            int[] out = StudioUtils.computeOutputSize(bitmapList, getSurfaceWidth(), getSurfaceHeight(),
                    false);

            float all_ratio;
            // For output 1080x1920 on a 540x540 surface the ratios are 2 and about 3.56, so both
            // sides are divided by 3.56 to give about 304x540, with left about 118.
            float dev_width = (float) out[0] / surfaceWidth;
            float dev_height = (float) out[1] / surfaceHeight;
            if (dev_width > dev_height) {
                all_ratio = dev_width;
            } else {
                all_ratio = dev_height;
            }
            float new_width = out[0] / all_ratio;
            float new_height = out[1] / all_ratio;
            rect = new RectF((surfaceWidth - new_width) / 2f, (surfaceHeight - new_height) / 2f,
                    ((surfaceWidth - new_width) / 2f) + new_width, ((surfaceHeight - new_height) / 2f)
                    + new_height);
        } catch (Exception e) {
            StudioUtils.logError(e);
            rect = new RectF();
        }
        return rect;
    }

    public BitmapInfo getDrawingBitmapInfo() {
        return drawingBitmapInfo;
    }

    public int getDuration() {
        return duration;
    }

    public FilterHelper.FilterType getEffectFilterType() {
        return effectType;
    }

    public int getEndDrawingId() {
        return endDrawingId;
    }

    public int getEndEffectIdx() {
        return endEffectIdx;
    }

    public int getEndFrameIdx() {
        return endFrameIdx;
    }

    public int getEndIdx() {
        return endIdx;
    }

    public int getEndRemoveBgId() {
        return endRemoveBgId;
    }

    public float getExposureRealValue() {
        return AdjustableExposureFilter.toRealValue(filterValues[2]);
    }

    public int getExposureValue() {
        return filterValues[2];
    }

    public Bitmap getFrameBitmap() {
        return frameBitmap;
    }

    /**
     * Overrides the view's handler with the frame timer, so anything posted here shares the
     * timer's queue and is cleared on the next tick.
     */
    @Override
    public Handler getHandler() {
        return frameHandler;
    }

    public float getHueRealValue() {
        return AdjustableHueFilter.toRealValue(filterValues[3]);
    }

    public int getHueValue() {
        return filterValues[3];
    }

    public BitmapInfo getRemoveBgBitmapInfo() {
        return removeBgBitmapInfo;
    }

    public float getSaturationRealValue() {
        return AdjustableSaturationFilter.toRealValue(filterValues[4]);
    }

    public int getSaturationValue() {
        return filterValues[4];
    }

    public int getStartDrawingId() {
        return startDrawingId;
    }

    public int getStartEffectIdx() {
        return startEffectIdx;
    }

    public int getStartFrameIdx() {
        return startFrameIdx;
    }

    public int getStartIdx() {
        return startIdx;
    }

    public int getStartRemoveBgId() {
        return startRemoveBgId;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    /**
     * The surface takes the view's size, so it is known here on the UI thread before
     * onSurfaceChanged runs (and where GL never runs): the draw rect and the export size read it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        surfaceWidth = w;
        surfaceHeight = h;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public float getWhiteBalanceRealValue() {
        return AdjustableWhiteBalanceFilter.toRealValue(filterValues[5]);
    }

    public int getWhiteBalanceValue() {
        return filterValues[5];
    }

    /**
     * Runs on the GL thread for each render request.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (!drawAllowed || forcePaused) return;

        drawFrame();
    }

    /**
     * The surface size is recorded here as well as in onSizeChanged, since the GL thread reads it
     * for geometry.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        glViewport(0, 0, width, height);
        glScissor(0, 0, width, height);
        glClearColor(backgroundShade, backgroundShade, backgroundShade, 1.0f);

        surfaceWidth = width;
        surfaceHeight = height;
        // Geometry and textures are rebuilt only when drawing is allowed and the current position
        // maps to an existing bitmap.
        if (!forcePaused && drawAllowed && bitmapList != null && bitmapList.size() > 0 &&
                sequence != null && sequence.size() > 0 && sequence.size() > sequencePos &&
                sequence.get(sequencePos) < bitmapList.size()) {
            // updateDisplayRect below reads itemInfo, so it must be set before loadCurrentFrame
            // has run once.
            if (itemInfo == null) itemInfo = bitmapList.get(sequence.get(sequencePos));
            // loadCurrentFrame advances the position, so the current index is saved first.
            int tmpI = currentIndex;
            updateFrameTexCoords();
            updateDisplayRect();
            updateDisplayVertexCoords();
            updateDrawingTexCoords();
            loadFrameTexture();
            loadCurrentFrame();
            loadDrawingTexture();
            loadRemoveBgTexture();

            // stay on the same frame when not animating
            if (!running) sequencePos = tmpI;
            requestRender();
            // Called on the GL thread.
            if (sizeChangeListener != null) sizeChangeListener.onSizeChanged();
        }
        // Pushes the recorded values and output size into the group after each surface change.
        if (!forcePaused && drawAllowed && filterGroup != null) {
            applyFilterValues();
            requestRender();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Set the background clear color to the view's background shade.
        glClearColor(backgroundShade, backgroundShade, backgroundShade, 1.0f);
        // ONE and ONE_MINUS_SRC_ALPHA blend colours already multiplied by alpha, which is how the
        // overlays with transparency are layered over the image.
        glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        glEnable(GLES20.GL_BLEND);

        // The group is built in a fixed order: slots 0 to 5 are the adjustments read by
        // adjustment() and filterValues, and slot 6 is the effect for effectType.
        filterGroup = (AdjustableFilterGroup) FilterHelper.createFilterWithStrength(context,
                FilterHelper.FilterType.FILTER_GROUP, backgroundShade);
        filterGroup.addFilter(FilterHelper.createFilterWithStrength(context,
                FilterHelper.FilterType.BRIGHTNESS, backgroundShade)); // index 0
        filterGroup.addFilter(FilterHelper.createFilterWithStrength(context,
                FilterHelper.FilterType.CONTRAST, backgroundShade));
        filterGroup.addFilter(FilterHelper.createFilterWithStrength(context,
                FilterHelper.FilterType.EXPOSURE, backgroundShade));
        filterGroup.addFilter(FilterHelper.createFilterWithStrength(context,
                FilterHelper.FilterType.HUE, backgroundShade));
        filterGroup.addFilter(FilterHelper.createFilterWithStrength(context,
                FilterHelper.FilterType.SATURATION, backgroundShade));
        filterGroup.addFilter(FilterHelper.createFilterWithStrength(context,
                FilterHelper.FilterType.WHITE_BALANCE, backgroundShade));
        filterGroup.addFilter(FilterHelper.createFilterWithStrength(context, effectType,
                backgroundShade));
        // A NO_EFFECT filter that draws the overlays unchanged.
        effectFilter = FilterHelper.createFilterWithStrength(context,
                FilterHelper.FilterType.NO_EFFECT, backgroundShade);
        // GPUImage filters draw only once initialized, which needs the GL context current here.
        filterGroup.ifNeedInit();
        effectFilter.ifNeedInit();
    }

    /**
     * Uploads the bitmap at the current sequence position to a texture and advances the position.
     */
    public void loadCurrentFrame() {
        StudioUtils.logMessage("GLAnimateWidget", "item id: " + sequencePos);
        // Nothing is uploaded or advanced when paused, when the list or sequence is empty, or when
        // the position or the bitmap index it holds is out of range.
        if (forcePaused || bitmapList == null || bitmapList.size() <= 0 || sequence == null ||
                sequence.size() <= 0 || sequence.size() <= sequencePos ||
                sequence.get(sequencePos) >= bitmapList.size()) return;

        // Stays false if the bitmap cannot be made, so drawFrame skips drawing that frame.
        frameLoaded = false;
        if (frameTexture != -1) {
            glDeleteTextures(1, new int[]{frameTexture}, 0);
            frameTexture = -1;
        }
        int[] texIds = new int[1];
        glGenTextures(1, texIds, 0);
        if (texIds[0] <= 0) return;

        frameTexture = texIds[0];
        glBindTexture(GL_TEXTURE_2D, frameTexture);
        itemInfo = bitmapList.get(sequence.get(sequencePos));
        if (itemInfo != null) {
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);

            Bitmap bitmap = StudioUtils.transformBitmap(itemInfo, false);
            if (bitmap != null && !bitmap.isRecycled()) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmapWidth = bitmap.getWidth();
                bitmapHeight = bitmap.getHeight();
                bitmap.recycle();
                frameLoaded = true;
            }
            // Each bitmap can have its own crop, so the display rect and crop quad are recomputed
            // for every frame.
            updateDisplayRect();
            updateDisplayVertexCoords();
        }
        // Afterwards currentIndex is the position just drawn and sequencePos the next one. With
        // [0,1,2,3,2,1] at position 3, frameIndex becomes 3, currentIndex 3 and sequencePos 4.
        frameIndex = sequence.get(sequencePos);
        currentIndex = sequencePos;
        sequencePos = getNextIndex();

        glBindTexture(GL_TEXTURE_2D, 0);
    }

    /**
     * Must run on the thread of frameHandler's looper for removeMessages to race nothing.
     */
    public void stopAnimation() {
        running = false;
        sequencePos = currentIndex; // pause on same frame, otherwise updated to next frame
        if (frameHandler.hasMessages(0)) frameHandler.removeMessages(0);
    }

    /**
     * The first tick comes after duration ms, and each tick then schedules the next until
     * stopAnimation.
     */
    public void startAnimation() {
        running = true;
        frameHandler.sendEmptyMessageDelayed(0, duration);
    }

    @Override
    public void requestRender() {
        drawAllowed = true;
        if (forcePaused) return;

        super.requestRender();
    }

    public void reset() {
        // What callers read back is reset at once; the GL objects follow on the GL thread.
        filterValues[0] = 50;
        filterValues[1] = 50;
        filterValues[2] = 50;
        filterValues[3] = 0;
        filterValues[4] = 50;
        filterValues[5] = 50;
        effectType = FilterHelper.FilterType.NO_EFFECT;
        if (drawingBitmapInfo != null) drawingBitmapInfo.delete();
        drawingBitmapInfo = null;
        if (removeBgBitmapInfo != null) removeBgBitmapInfo.delete();
        removeBgBitmapInfo = null;
        // The old bitmap is captured so the GL thread can recycle it after any pending upload;
        // frameBitmap is cleared at once so no new upload starts from it.
        final Bitmap oldFrameBitmap = frameBitmap;
        frameBitmap = null;
        queueEvent(() -> {
            if (filterGroup != null && filterGroup.getFilters().size() == 7) {
                adjustment(0).setValue(50);
                adjustment(1).setValue(50);
                adjustment(2).setValue(50);
                adjustment(3).setValue(0);
                adjustment(4).setValue(50);
                adjustment(5).setValue(50);
                filterGroup.replaceFilter(filterGroup.getFilters().get(6),
                        FilterHelper.createFilterWithStrength(context,
                                FilterHelper.FilterType.NO_EFFECT, backgroundShade));
                filterGroup.onOutputSizeChanged(surfaceWidth, surfaceHeight);
            }

            if (drawingTexture != -1) {
                glDeleteTextures(1, new int[]{drawingTexture}, 0);
                drawingTexture = -1;
            }

            if (removeBgTexture != -1) {
                glDeleteTextures(1, new int[]{removeBgTexture}, 0);
                removeBgTexture = -1;
            }

            if (frameBitmapTexture != -1) {
                glDeleteTextures(1, new int[]{frameBitmapTexture}, 0);
                frameBitmapTexture = -1;
            }
            // Recycled here, after any upload the GL thread may still be doing from it.
            if (oldFrameBitmap != null && !oldFrameBitmap.isRecycled()) oldFrameBitmap.recycle();

            // Redraws the current frame rather than advancing.
            sequencePos = currentIndex;
            requestRender();
        });
        requestRender();
    }

    /**
     * The list is held by reference, so changes to it show up on the next frame load.
     */
    public void setAdapter(ArrayList<BitmapInfo> list) {
        this.bitmapList = list;
    }

    /**
     * Unlike requestRender, this can also turn drawing off, which makes onDrawFrame and
     * onSurfaceChanged do nothing.
     */
    public void setAllowDraw(boolean allow) {
        drawAllowed = allow;
    }

    public void setBrightnessValue(final int value) {
        // Each setter records its value at once, so getters and an export read it even before
        // the GL thread has run the event.
        filterValues[0] = value;
        queueEvent(() -> {
            if (filterGroup == null || filterGroup.getFilters().size() != 7) return;

            // The slot type is checked so that a group built in a different order is left
            // untouched.
            if (!(filterGroup.getFilters().get(0) instanceof AdjustableBrightnessFilter)) return;
            adjustment(0).setValue(value);
            sequencePos = currentIndex;
            requestRender();
        });
    }

    /**
     * At least six values are needed; fewer throws ArrayIndexOutOfBoundsException. The values are
     * recorded at once and reach the filters on the GL thread.
     */
    public void setColorValue(final int... values) {
        filterValues[0] = values[0];
        filterValues[1] = values[1];
        filterValues[2] = values[2];
        filterValues[3] = values[3];
        filterValues[4] = values[4];
        filterValues[5] = values[5];
        queueEvent(() -> {
            if (filterGroup == null || filterGroup.getFilters().size() != 7) return;

            adjustment(0).setValue(values[0]);
            adjustment(1).setValue(values[1]);
            adjustment(2).setValue(values[2]);
            adjustment(3).setValue(values[3]);
            adjustment(4).setValue(values[4]);
            adjustment(5).setValue(values[5]);

            // Redraw the current frame instead of advancing to the next one
            sequencePos = currentIndex;
            requestRender();
        });
        requestRender();
    }

    public void setContrastValue(final int value) {
        filterValues[1] = value;
        queueEvent(() -> {
            if (filterGroup == null || filterGroup.getFilters().size() != 7) return;

            if (!(filterGroup.getFilters().get(1) instanceof AdjustableContrastFilter)) return;
            adjustment(1).setValue(value);
            sequencePos = currentIndex;
            requestRender();
        });
    }

    /**
     * Takes a bitmap index, which seekToFrame maps to a position in the sequence on the GL thread.
     */
    public void setCurrentIndex(final int frame) {
        queueEvent(() -> {
            seekToFrame(frame);
            requestRender();
        });
    }

    /**
     * The comparison runs on the caller's thread while direction changes on the GL thread. The new
     * order restarts from position 0.
     */
    public void setDirection(final Direction d) {
        if (direction == d) return;

        queueEvent(() -> {
            direction = d;
            rebuildSequence(true);
            sequencePos = 0;
            requestRender();
        });
    }

    /**
     * Deletes the previous info at once and queues the texture change; null removes the drawing
     * overlay. drawingVertexBuffer is not refreshed here; reloadAll does that.
     */
    public void setDrawingBitmap(BitmapInfo info) {
        if (drawingBitmapInfo != null) drawingBitmapInfo.delete();
        drawingBitmapInfo = info;
        requestRender();
        queueEvent(() -> {
            updateDrawingTexCoords();
            sequencePos = currentIndex;
            if (drawingBitmapInfo != null) {
                loadDrawingTexture();
            } else {
                glDeleteTextures(1, new int[]{drawingTexture}, 0);
                drawingTexture = -1;
            }
            requestRender();
        });
    }

    /**
     * The handler reads duration on each tick, so a new value applies from the next tick.
     */
    public void setDuration(int duration) {
        Log.e("TAG1234", "setDuration: " + duration);
        this.duration = duration;
    }

    public void setEndDrawingId(int id) {
        endDrawingId = id;
    }

    public void setEndEffectIdx(int idx) {
        endEffectIdx = idx;
    }

    public void setEndFrameIdx(int idx) {
        endFrameIdx = idx;
    }

    public void setEndIdx(int end) {
        endIdx = end;
    }

    public void setEndRemoveBgId(int id) {
        endRemoveBgId = id;
    }

    public void setExposureValue(final int value) {
        filterValues[2] = value;
        queueEvent(() -> {
            if (filterGroup == null || filterGroup.getFilters().size() != 7) return;

            if (!(filterGroup.getFilters().get(2) instanceof AdjustableExposureFilter)) return;
            adjustment(2).setValue(value);
            sequencePos = currentIndex;
            requestRender();
        });
    }

    /**
     * Searches for the slot instead of using slot 6, so the effect is found wherever it sits in
     * the group.
     */
    public void setFilter(final FilterHelper.FilterType type) {
        // Recorded at once, like the adjustment values.
        effectType = type;
        queueEvent(() -> {
            if (filterGroup == null) return;
            // The effect filter is the first one that is not an adjustment filter
            GPUImageFilter f = null;
            for (GPUImageFilter ff : filterGroup.getFilters()) {
                if (ff instanceof AdjustableFilter) continue;

                f = ff;
                break;
            }
            filterGroup.replaceFilter(f, FilterHelper.createFilterWithStrength(context, type,
                    backgroundShade));
            filterGroup.onOutputSizeChanged(surfaceWidth, surfaceHeight);
            sequencePos = currentIndex;
            requestRender();
        });
    }

    public void setForcePause(boolean force) {
        this.forcePaused = force;
    }

    public void setFrameBitmap(Bitmap bitmap) {
        // The view takes ownership of the bitmap. The previous one is recycled first on the GL
        // thread, so passing the bitmap it already holds recycles that bitmap.
        final Bitmap oldFrameBitmap = frameBitmap;
        frameBitmap = bitmap;
        queueEvent(() -> {
            if (oldFrameBitmap != null && !oldFrameBitmap.isRecycled()) oldFrameBitmap.recycle();
            updateFrameTexCoords();
            sequencePos = currentIndex;
            if (frameBitmap != null) {
                loadFrameTexture();
            } else {
                glDeleteTextures(1, new int[]{frameBitmapTexture}, 0);
                frameBitmapTexture = -1;
            }
            requestRender();
        });
    }

    /**
     * Only the built-in handler reschedules message 0, so a replacement must do that itself for
     * the animation to keep running.
     */
    public void setHandler(Handler handler) {
        this.frameHandler = handler;
    }

    public void setHueValue(final int value) {
        filterValues[3] = value;
        queueEvent(() -> {
            if (filterGroup == null || filterGroup.getFilters().size() != 7) return;

            if (!(filterGroup.getFilters().get(3) instanceof AdjustableHueFilter)) return;
            adjustment(3).setValue(value);
            sequencePos = currentIndex;
            requestRender();
        });
    }

    /**
     * The listener is called on the GL thread after the next drawn frame, which then stops the
     * animation.
     */
    public void setOnDrawFinishFirstFrame(OnDrawFinishListener listener) {
        this.drawFinishListener = listener;
    }

    public void setOnFrameUpdate(StickerView.OnFrameUpdateListener listener) {
        this.frameUpdateListener = listener;
    }

    /**
     * The listener is called on the GL thread from onSurfaceChanged once geometry and textures are
     * rebuilt.
     */
    public void setOnSizeChange(OnSizeChangeListener listener) {
        this.sizeChangeListener = listener;
    }

    /**
     * Same handling as setDrawingBitmap: the previous info is deleted at once, null removes the
     * overlay, and removeBgVertexBuffer is refreshed only by reloadAll.
     */
    public void setRemoveBgBitmap(BitmapInfo info) {
        if (removeBgBitmapInfo != null) removeBgBitmapInfo.delete();
        removeBgBitmapInfo = info;
        requestRender();
        queueEvent(() -> {
            updateRemoveBgTexCoords();
            sequencePos = currentIndex;
            if (removeBgBitmapInfo != null) {
                loadRemoveBgTexture();
            } else {
                glDeleteTextures(1, new int[]{removeBgTexture}, 0);
                removeBgTexture = -1;
            }
            requestRender();
        });
    }

    public void setSaturationValue(final int value) {
        filterValues[4] = value;
        queueEvent(() -> {
            if (filterGroup == null || filterGroup.getFilters().size() != 7) return;

            if (!(filterGroup.getFilters().get(4) instanceof AdjustableSaturationFilter)) return;
            adjustment(4).setValue(value);
            sequencePos = currentIndex;
            requestRender();
        });
    }

    public void setStartDrawingId(int id) {
        startDrawingId = id;
    }

    public void setStartEffectIdx(int idx) {
        startEffectIdx = idx;
    }

    public void setStartFrameIdx(int idx) {
        startFrameIdx = idx;
    }

    public void setStartIdx(int start) {
        startIdx = start;
    }

    public void setStartRemoveBgId(int id) {
        startRemoveBgId = id;
    }

    public void setWhiteBalanceValue(final int value) {
        filterValues[5] = value;
        queueEvent(() -> {
            if (filterGroup == null || filterGroup.getFilters().size() != 7) return;

            if (!(filterGroup.getFilters().get(5) instanceof AdjustableWhiteBalanceFilter)) return;
            adjustment(5).setValue(value);
            sequencePos = currentIndex;
            requestRender();
        });
    }

    /**
     * Resets only the six adjustments; unlike reset, it keeps the effect and the overlays.
     */
    public void resetFilterValues() {
        filterValues[0] = 50;
        filterValues[1] = 50;
        filterValues[2] = 50;
        filterValues[3] = 0;
        filterValues[4] = 50;
        filterValues[5] = 50;
        queueEvent(() -> {
            if (filterGroup != null && filterGroup.getFilters().size() == 7) {
                adjustment(0).setValue(50);
                adjustment(1).setValue(50);
                adjustment(2).setValue(50);
                adjustment(3).setValue(0);
                adjustment(4).setValue(50);
                adjustment(5).setValue(50);
            }
            // Redraw the current frame instead of advancing to the next one
            sequencePos = currentIndex;
            requestRender();
        });
    }

    /**
     * Redraws the current frame through the GL thread without advancing.
     */
    public void redraw() {
        queueEvent(() -> {
            sequencePos = currentIndex;
            requestRender();
        });
    }

    /**
     * Forces a rebuild for the current range and direction and plays again from position 0.
     */
    public void restartSequence() {
        queueEvent(() -> {
            rebuildSequence(true);
            sequencePos = 0;
            requestRender();
        });
    }

    /**
     * Playing orders used by rebuildSequence; getValue returns the number fixed by each constant's
     * constructor.
     */
    public enum Direction {
        INCREASE(0), DECREASE(1), LOOP(2);

        private final int value;

        Direction(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public interface OnDrawFinishListener {
        void onDrawFinished();
    }

    public interface OnSizeChangeListener {
        void onSizeChanged();
    }
}
