package com.media.zatashima.studio.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * An image with a crop window the user moves (drag inside) and resizes (drag a corner or an
 * edge). The image is shown turned by a multiple of 90 degrees and then mirrored by its flips,
 * the order in which the editor turns its frames, and fitted into the view. The crop window is
 * kept as fractions (0..1) of that shown image, which is how the editor stores a frame's crop.
 */
public class CropImageView extends View {

    /** How the image is fitted into the view. */
    public enum ScaleType { FIT_CENTER }

    /** The shape of the crop window. */
    public enum CropShape { RECTANGLE }

    /** When the thirds grid is drawn inside the crop window. */
    public enum Guidelines { OFF, ON_TOUCH, ON }

    /**
     * Receives the crop of getCropResult: the window as fractions of the shown image, the scale
     * the image is shown at (view pixels per image pixel), the flips and the turn in degrees.
     */
    public interface OnCropFinishedListener {
        void onCropFinished(RectF cropRect, float cropScale, boolean flipHorizontally,
                            boolean flipVertically, float degree);
    }

    private static final int NONE = 0, MOVE = 1, LEFT = 2, TOP = 4, RIGHT = 8, BOTTOM = 16;
    /** Share of the view the crop window is brought to when auto-zoom zooms in. */
    private static final float ZOOM_TARGET = 0.65f;

    private final float density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    private Bitmap bitmap;
    private int degrees;
    private boolean flipH, flipV;
    private final RectF crop = new RectF(0, 0, 1, 1);

    private int aspectX = 1, aspectY = 1;
    private boolean fixedAspect;
    private boolean autoZoom = true;
    private float maxZoom = 4;
    private float zoom = 1;
    private float focusX = 0.5f, focusY = 0.5f;
    private boolean multiTouch;
    private boolean showOverlay = true;
    private Guidelines guidelines = Guidelines.ON_TOUCH;

    private int dragMode = NONE;
    private float lastX, lastY;
    private boolean changedByTouch;
    private OnCropFinishedListener cropFinishedListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        shadePaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(density);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setColor(context.getResources().getColor(R.color.active_color));
        cornerPaint.setStrokeWidth(3 * density);
        guidePaint.setColor(0xAAFFFFFF);
        guidePaint.setStrokeWidth(density / 2);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleWindow(detector.getScaleFactor());
                return true;
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Image and its turn
    // ---------------------------------------------------------------------------------------

    /**
     * Shows bitmap (null clears the view) from its start: not turned, not flipped, the crop window
     * over the whole image and the aspect ratio free.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        degrees = 0;
        flipH = false;
        flipV = false;
        fixedAspect = false;
        crop.set(0, 0, 1, 1);
        resetZoom();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    /** Turns the image to degrees (clockwise), taking the crop window and flips along. */
    public void setRotatedDegrees(int degrees) {
        int delta = normalize(degrees) - this.degrees;
        if (delta != 0) {
            rotateImage(delta);
        }
    }

    /**
     * Turns the image by degrees (a multiple of 90; clockwise when positive) as it is shown now.
     * The crop window turns with it. A quarter turn swaps which way the flips point, since a
     * mirrored image turned a quarter is the same image turned and mirrored the other way.
     */
    public void rotateImage(int degrees) {
        int turn = normalize(degrees);
        RectF c = new RectF(crop);
        if (turn == 90) {
            crop.set(1 - c.bottom, c.left, 1 - c.top, c.right);
        } else if (turn == 180) {
            crop.set(1 - c.right, 1 - c.bottom, 1 - c.left, 1 - c.top);
        } else if (turn == 270) {
            crop.set(c.top, 1 - c.right, c.bottom, 1 - c.left);
        }
        if (turn == 90 || turn == 270) {
            boolean h = flipH;
            flipH = flipV;
            flipV = h;
        }
        this.degrees = (this.degrees + turn) % 360;
        if (fixedAspect) {
            fitAspect();
        }
        resetZoom();
    }

    /** Mirrors the shown image left to right; the crop window keeps the same part of it. */
    public void flipImageHorizontally() {
        flipH = !flipH;
        crop.set(1 - crop.right, crop.top, 1 - crop.left, crop.bottom);
        resetZoom();
    }

    /** Mirrors the shown image top to bottom; the crop window keeps the same part of it. */
    public void flipImageVertically() {
        flipV = !flipV;
        crop.set(crop.left, 1 - crop.bottom, crop.right, 1 - crop.top);
        resetZoom();
    }

    public void setFlippedHorizontally(boolean flipped) {
        if (flipH != flipped) {
            flipImageHorizontally();
        }
    }

    public void setFlippedVertically(boolean flipped) {
        if (flipV != flipped) {
            flipImageVertically();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Crop window
    // ---------------------------------------------------------------------------------------

    /**
     * Sets the crop window in pixels of the image as shown (turned and flipped); null is the
     * whole image. It is kept inside the image.
     */
    public void setCropRect(Rect rect) {
        int w = shownWidth(), h = shownHeight();
        if (rect == null || w <= 0 || h <= 0) {
            crop.set(0, 0, 1, 1);
        } else {
            crop.set(clamp01(rect.left / (float) w), clamp01(rect.top / (float) h),
                    clamp01(rect.right / (float) w), clamp01(rect.bottom / (float) h));
            crop.sort();
            if (crop.width() <= 0 || crop.height() <= 0) {
                crop.set(0, 0, 1, 1);
            }
        }
        resetZoom();
    }

    /** The width to height ratio (in image pixels) the window takes once setFixedAspectRatio(true). */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("aspect ratio must be positive");
        }
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
    }

    /**
     * Fixing the ratio makes the window the largest of that ratio, centred in the image, and keeps
     * the ratio while the window is resized; freeing it leaves the window as it is.
     */
    public void setFixedAspectRatio(boolean fixed) {
        fixedAspect = fixed;
        if (fixed) {
            fitAspect();
            resetZoom();
        }
    }

    /**
     * Hands the crop to the listener of setOnCropFinishedListener (when there is one) and returns
     * the window as fractions of the shown image.
     */
    public RectF getCropResult() {
        RectF result = new RectF(crop);
        if (cropFinishedListener != null) {
            RectF image = imageRect();
            float scale = shownWidth() > 0 ? image.width() / shownWidth() : 1f;
            cropFinishedListener.onCropFinished(new RectF(result), scale, flipH, flipV, degrees);
        }
        return result;
    }

    public void setOnCropFinishedListener(OnCropFinishedListener listener) {
        cropFinishedListener = listener;
    }

    // ---------------------------------------------------------------------------------------
    // Options
    // ---------------------------------------------------------------------------------------

    /** FIT_CENTER is the only fit there is (the whole image in the view, centred): nothing to change. */
    public void setScaleType(ScaleType scaleType) {
    }

    /** RECTANGLE is the only window shape there is: nothing to change. */
    public void setCropShape(CropShape cropShape) {
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    /** With multi-touch a pinch resizes the crop window about its centre. */
    public void setMultiTouchEnabled(boolean enabled) {
        multiTouch = enabled;
    }

    /** Without the overlay the window is neither drawn nor moved by touch. */
    public void setShowCropOverlay(boolean show) {
        showOverlay = show;
        invalidate();
    }

    /** Images are set at once here, never loaded in the background, so no progress is shown. */
    public void setShowProgressBar(boolean show) {
    }

    /**
     * With auto-zoom, a crop window left small by the user's touch is zoomed towards (up to the
     * max zoom) and one grown too large for the view is zoomed back out. Turning it off shows the
     * whole image again.
     */
    public void setAutoZoomEnabled(boolean enabled) {
        autoZoom = enabled;
        if (!enabled) {
            resetZoom();
        }
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = Math.max(1, maxZoom);
        if (zoom > this.maxZoom) {
            zoom = this.maxZoom;
            invalidate();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Geometry
    // ---------------------------------------------------------------------------------------

    private static int normalize(int degrees) {
        int d = Math.round(degrees / 90f) * 90 % 360;
        return d < 0 ? d + 360 : d;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private int shownWidth() {
        if (bitmap == null) return 0;
        return degrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private int shownHeight() {
        if (bitmap == null) return 0;
        return degrees % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    /** The largest window of the aspect ratio (in image pixels), centred in the image. */
    private void fitAspect() {
        int w = shownWidth(), h = shownHeight();
        if (w <= 0 || h <= 0) return;
        float ratio = aspectX / (float) aspectY;
        float cw = w, ch = h;
        if (w / (float) h > ratio) {
            cw = h * ratio;
        } else {
            ch = w / ratio;
        }
        float fw = cw / w, fh = ch / h;
        crop.set((1 - fw) / 2, (1 - fh) / 2, (1 + fw) / 2, (1 + fh) / 2);
    }

    private void resetZoom() {
        zoom = 1;
        focusX = 0.5f;
        focusY = 0.5f;
        invalidate();
    }

    private RectF contentRect() {
        return new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
    }

    /** Where the shown image lies in the view: fitted, zoomed about the focus, kept on screen. */
    private RectF imageRect() {
        RectF view = contentRect();
        int w = shownWidth(), h = shownHeight();
        if (w <= 0 || h <= 0 || view.width() <= 0 || view.height() <= 0) {
            return new RectF();
        }
        float scale = Math.min(view.width() / w, view.height() / h) * zoom;
        float iw = w * scale, ih = h * scale;
        float left = view.centerX() - focusX * iw;
        float top = view.centerY() - focusY * ih;
        left = iw <= view.width() ? view.centerX() - iw / 2 : Math.max(view.right - iw, Math.min(view.left, left));
        top = ih <= view.height() ? view.centerY() - ih / 2 : Math.max(view.bottom - ih, Math.min(view.top, top));
        return new RectF(left, top, left + iw, top + ih);
    }

    private RectF windowRect(RectF image) {
        return new RectF(image.left + crop.left * image.width(), image.top + crop.top * image.height(),
                image.left + crop.right * image.width(), image.top + crop.bottom * image.height());
    }

    /** The part of the image the window may cover: the image where it is on screen. */
    private RectF bounds(RectF image) {
        RectF b = new RectF(image);
        if (!b.intersect(contentRect())) {
            b.set(image);
        }
        return b;
    }

    private void setWindow(RectF window, RectF image) {
        crop.set(clamp01((window.left - image.left) / image.width()), clamp01((window.top - image.top) / image.height()),
                clamp01((window.right - image.left) / image.width()), clamp01((window.bottom - image.top) / image.height()));
        changedByTouch = true;
        invalidate();
    }

    private float minWindow(RectF bounds) {
        return Math.min(40 * density, Math.min(bounds.width(), bounds.height()));
    }

    /** Zooms so that a small window fills more of the view, or back out when it has outgrown it. */
    private void autoZoom() {
        RectF view = contentRect();
        int w = shownWidth(), h = shownHeight();
        if (w <= 0 || h <= 0 || view.width() <= 0 || view.height() <= 0) return;
        float base = Math.min(view.width() / w, view.height() / h);
        float ww = crop.width() * w * base, wh = crop.height() * h * base;
        boolean small = ww * zoom < view.width() * 0.45f && wh * zoom < view.height() * 0.45f;
        boolean large = ww * zoom > view.width() * 0.95f || wh * zoom > view.height() * 0.95f;
        if (small || large) {
            float target = Math.min(view.width() * ZOOM_TARGET / ww, view.height() * ZOOM_TARGET / wh);
            zoom = Math.max(1, Math.min(maxZoom, target));
            focusX = crop.centerX();
            focusY = crop.centerY();
            invalidate();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Touch
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !showOverlay || !isEnabled()) {
            return false;
        }
        if (multiTouch) {
            scaleDetector.onTouchEvent(event);
            if (scaleDetector.isInProgress() || event.getPointerCount() > 1) {
                dragMode = NONE;
                return true;
            }
        }
        RectF image = imageRect();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hitTest(windowRect(image), event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                changedByTouch = false;
                if (dragMode != NONE) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                }
                return dragMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) {
                    moveWindow(image, event.getX() - lastX, event.getY() - lastY);
                } else if (dragMode != NONE) {
                    resizeWindow(image, event.getX(), event.getY());
                }
                lastX = event.getX();
                lastY = event.getY();
                return dragMode != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = dragMode != NONE;
                dragMode = NONE;
                if (changedByTouch && autoZoom) {
                    autoZoom();
                }
                invalidate();
                return handled;
        }
        return false;
    }

    private int hitTest(RectF window, float x, float y) {
        float slop = 24 * density;
        if (x < window.left - slop || x > window.right + slop || y < window.top - slop || y > window.bottom + slop) {
            return NONE;
        }
        int mode = NONE;
        if (Math.abs(x - window.left) <= slop) mode |= LEFT;
        else if (Math.abs(x - window.right) <= slop) mode |= RIGHT;
        if (Math.abs(y - window.top) <= slop) mode |= TOP;
        else if (Math.abs(y - window.bottom) <= slop) mode |= BOTTOM;
        if (mode == NONE && window.contains(x, y)) {
            mode = MOVE;
        }
        return mode;
    }

    private void moveWindow(RectF image, float dx, float dy) {
        RectF bounds = bounds(image);
        RectF window = windowRect(image);
        dx = Math.max(bounds.left - window.left, Math.min(bounds.right - window.right, dx));
        dy = Math.max(bounds.top - window.top, Math.min(bounds.bottom - window.bottom, dy));
        window.offset(dx, dy);
        setWindow(window, image);
    }

    /** Moves the dragged edges to the finger; with a fixed ratio the other sides follow. */
    private void resizeWindow(RectF image, float x, float y) {
        RectF bounds = bounds(image);
        RectF window = windowRect(image);
        float min = minWindow(bounds);
        if ((dragMode & LEFT) != 0) window.left = Math.max(bounds.left, Math.min(window.right - min, x));
        if ((dragMode & RIGHT) != 0) window.right = Math.min(bounds.right, Math.max(window.left + min, x));
        if ((dragMode & TOP) != 0) window.top = Math.max(bounds.top, Math.min(window.bottom - min, y));
        if ((dragMode & BOTTOM) != 0) window.bottom = Math.min(bounds.bottom, Math.max(window.top + min, y));
        if (fixedAspect) {
            keepAspect(window, bounds, min);
        }
        setWindow(window, image);
    }

    /**
     * Gives the resized window the fixed ratio again: the side the finger moved sets the size,
     * the opposite side (or, for an edge, the centre line) stays, and it stays inside bounds.
     */
    private void keepAspect(RectF w, RectF bounds, float min) {
        float ratio = aspectX / (float) aspectY;
        boolean horizontal = (dragMode & (LEFT | RIGHT)) != 0;
        boolean vertical = (dragMode & (TOP | BOTTOM)) != 0;
        float width = horizontal ? w.width() : w.height() * ratio;
        if (horizontal && vertical) {
            width = Math.max(w.width(), w.height() * ratio);
        }
        float maxW = (dragMode & LEFT) != 0 ? w.right - bounds.left
                : (dragMode & RIGHT) != 0 ? bounds.right - w.left
                : 2 * Math.min(w.centerX() - bounds.left, bounds.right - w.centerX());
        float maxH = (dragMode & TOP) != 0 ? w.bottom - bounds.top
                : (dragMode & BOTTOM) != 0 ? bounds.bottom - w.top
                : 2 * Math.min(w.centerY() - bounds.top, bounds.bottom - w.centerY());
        width = Math.min(width, Math.min(maxW, maxH * ratio));
        width = Math.max(width, Math.min(min * Math.max(1, ratio), Math.min(maxW, maxH * ratio)));
        float height = width / ratio;
        float cx = w.centerX(), cy = w.centerY();
        if ((dragMode & LEFT) != 0) w.left = w.right - width;
        else if ((dragMode & RIGHT) != 0) w.right = w.left + width;
        else { w.left = cx - width / 2; w.right = cx + width / 2; }
        if ((dragMode & TOP) != 0) w.top = w.bottom - height;
        else if ((dragMode & BOTTOM) != 0) w.bottom = w.top + height;
        else { w.top = cy - height / 2; w.bottom = cy + height / 2; }
    }

    private void scaleWindow(float factor) {
        RectF image = imageRect();
        RectF bounds = bounds(image);
        RectF window = windowRect(image);
        float min = minWindow(bounds);
        float w = window.width() * factor, h = window.height() * factor;
        float fit = Math.min(1, Math.min(bounds.width() / w, bounds.height() / h));
        w *= fit;
        h *= fit;
        float grow = Math.max(1, Math.max(min / w, min / h));
        w = Math.min(bounds.width(), w * grow);
        h = Math.min(bounds.height(), h * grow);
        float cx = Math.max(bounds.left + w / 2, Math.min(bounds.right - w / 2, window.centerX()));
        float cy = Math.max(bounds.top + h / 2, Math.min(bounds.bottom - h / 2, window.centerY()));
        setWindow(new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), image);
    }

    // ---------------------------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        RectF image = imageRect();
        if (image.isEmpty()) {
            return;
        }
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        // Turn about the bitmap's centre, then mirror: the frame the editor shows.
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, bw / 2f, bh / 2f);
        matrix.postScale(flipH ? -1 : 1, flipV ? -1 : 1, bw / 2f, bh / 2f);
        matrix.postTranslate((shownWidth() - bw) / 2f, (shownHeight() - bh) / 2f);
        matrix.postScale(image.width() / shownWidth(), image.height() / shownHeight());
        matrix.postTranslate(image.left, image.top);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);

        if (!showOverlay) {
            return;
        }
        RectF w = windowRect(image);
        canvas.drawRect(image.left, image.top, image.right, w.top, shadePaint);
        canvas.drawRect(image.left, w.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, w.top, w.left, w.bottom, shadePaint);
        canvas.drawRect(w.right, w.top, image.right, w.bottom, shadePaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && dragMode != NONE)) {
            for (int i = 1; i < 3; i++) {
                float x = w.left + w.width() * i / 3, y = w.top + w.height() * i / 3;
                canvas.drawLine(x, w.top, x, w.bottom, guidePaint);
                canvas.drawLine(w.left, y, w.right, y, guidePaint);
            }
        }
        canvas.drawRect(w, borderPaint);
        float len = Math.min(16 * density, Math.min(w.width(), w.height()) / 2);
        float[] corners = {w.left, w.top, 1, 1, w.right, w.top, -1, 1, w.left, w.bottom, 1, -1,
                w.right, w.bottom, -1, -1};
        for (int i = 0; i < corners.length; i += 4) {
            float x = corners[i], y = corners[i + 1];
            canvas.drawLine(x, y, x + corners[i + 2] * len, y, cornerPaint);
            canvas.drawLine(x, y, x, y + corners[i + 3] * len, cornerPaint);
        }
    }
}
