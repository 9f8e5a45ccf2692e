package com.media.zatashima.studio.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A drawing layer over a frame: pen strokes in a colour and eraser strokes that clear the layer,
 * with undo, redo and reset. The layer has the size of the frame's draw rect in the editor and is
 * shown fitted and centred in this view, as the frame under it is. An existing layer can be given
 * to draw on; exportBitmap hands the result back.
 */
public class PaintView extends View {

    /** Told of the strokes after each change, of the layer's size on screen, and of tool changes. */
    public interface OnDrawListener {
        void onItemsChanged(ArrayList<DrawingItem> items);

        void onPaintSizeChanged(int width, int height);

        void onStateUpdated();
    }

    private static final long PREVIEW_MS = 700;

    private final Object lock = new Object();
    private final float density;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final ArrayList<DrawingItem> items = new ArrayList<>();
    private final ArrayList<DrawingItem> undone = new ArrayList<>();
    private DrawingItem current;

    private final RectF drawRect = new RectF();
    private Bitmap base;
    private Bitmap committed;
    private Bitmap display;

    private boolean eraser;
    private int penColor = 0xFF000000;
    private int strokeWidth = 15;
    private long previewUntil;
    private OnDrawListener listener;

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        previewPaint.setStyle(Paint.Style.STROKE);
        previewPaint.setStrokeWidth(density);
        previewTextPaint.setTextAlign(Paint.Align.CENTER);
        previewTextPaint.setTextSize(14 * density);
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------------------------------
    // Tools
    // ---------------------------------------------------------------------------------------

    /** Draws with the pen, size wide (dp) in color. */
    public void setPenMode(int size, int color) {
        eraser = false;
        strokeWidth = size;
        penColor = color;
        stateUpdated();
    }

    /** Erases the layer, size wide (dp). */
    public void setEraserMode(int size) {
        eraser = true;
        strokeWidth = size;
        stateUpdated();
    }

    /** The pen's colour, used when the pen draws (now or after the eraser). */
    public void setPenColor(int color) {
        penColor = color;
        stateUpdated();
    }

    /** The width (dp) of the tool in use; a circle of that size is shown for a moment. */
    public void setStrokeWidth(int width) {
        strokeWidth = width;
        if (getWidth() > 0) {
            previewUntil = SystemClock.uptimeMillis() + PREVIEW_MS;
            invalidate();
            postInvalidateDelayed(PREVIEW_MS);
        }
        stateUpdated();
    }

    /** Outline colour of the circle that shows the size while it changes. */
    public void setColor(int color) {
        previewPaint.setColor(color);
    }

    /** Colour of the size number in that circle. */
    public void setTextColor(int color) {
        previewTextPaint.setColor(color);
    }

    private void stateUpdated() {
        if (listener != null) {
            listener.onStateUpdated();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Layer
    // ---------------------------------------------------------------------------------------

    /** The layer drawn so far (null: none); a copy is kept, so the caller may recycle it. */
    public void setBitmap(Bitmap bitmap) {
        synchronized (lock) {
            base = bitmap == null || bitmap.isRecycled() ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            if (committed != null) {
                rebuild();
            }
        }
        invalidate();
    }

    /** The frame's rectangle in the editor: its size is the layer's, its shape the one shown. */
    public void setDrawRect(RectF rect) {
        synchronized (lock) {
            drawRect.set(rect);
            committed = null;
            display = null;
        }
        ensureLayer();
    }

    private int layerWidth() {
        return drawRect.width() >= 1 ? Math.round(drawRect.width()) : getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int layerHeight() {
        return drawRect.height() >= 1 ? Math.round(drawRect.height()) : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Where the layer is shown: fitted into the view and centred. */
    private RectF contentRect() {
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        int lw = layerWidth(), lh = layerHeight();
        if (vw <= 0 || vh <= 0 || lw <= 0 || lh <= 0) {
            return new RectF();
        }
        float scale = Math.min(vw / lw, vh / lh);
        float left = getPaddingLeft() + (vw - lw * scale) / 2;
        float top = getPaddingTop() + (vh - lh * scale) / 2;
        return new RectF(left, top, left + lw * scale, top + lh * scale);
    }

    private void ensureLayer() {
        int lw = layerWidth(), lh = layerHeight();
        if (lw <= 0 || lh <= 0 || getWidth() <= 0) {
            return;
        }
        synchronized (lock) {
            if (committed == null || committed.getWidth() != lw || committed.getHeight() != lh) {
                committed = Bitmap.createBitmap(lw, lh, Bitmap.Config.ARGB_8888);
                display = Bitmap.createBitmap(lw, lh, Bitmap.Config.ARGB_8888);
                rebuild();
            }
        }
        RectF content = contentRect();
        if (listener != null) {
            listener.onPaintSizeChanged(Math.round(content.width()), Math.round(content.height()));
        }
        invalidate();
    }

    /** Redraws the layer from the given one and the strokes that stand. */
    private void rebuild() {
        committed.eraseColor(0);
        Canvas canvas = new Canvas(committed);
        if (base != null) {
            canvas.drawBitmap(base, null, new RectF(0, 0, committed.getWidth(), committed.getHeight()), bitmapPaint);
        }
        for (DrawingItem item : items) {
            item.draw(canvas);
        }
    }

    private void updateDisplay() {
        display.eraseColor(0);
        Canvas canvas = new Canvas(display);
        canvas.drawBitmap(committed, 0, 0, null);
        current.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ensureLayer();
    }

    // ---------------------------------------------------------------------------------------
    // History
    // ---------------------------------------------------------------------------------------

    public void undo() {
        synchronized (lock) {
            if (items.isEmpty() || committed == null) return;
            undone.add(items.remove(items.size() - 1));
            rebuild();
        }
        itemsChanged();
    }

    public void redo() {
        synchronized (lock) {
            if (undone.isEmpty() || committed == null) return;
            items.add(undone.remove(undone.size() - 1));
            rebuild();
        }
        itemsChanged();
    }

    /** Drops every stroke, back to the layer as it was given. */
    public void reset() {
        synchronized (lock) {
            items.clear();
            undone.clear();
            current = null;
            if (committed != null) {
                rebuild();
            }
        }
        itemsChanged();
    }

    private void itemsChanged() {
        invalidate();
        if (listener != null) {
            listener.onItemsChanged(new ArrayList<>(items));
        }
    }

    /**
     * The layer as a new bitmap of the draw rect's size, or null when nothing was drawn and no
     * layer was given. With trim it is cut to the smallest rectangle that holds every visible
     * pixel (null when none is left); offset, when given, receives the top-left of the part
     * returned as fractions of the layer. May be called off the UI thread.
     */
    public Bitmap exportBitmap(boolean trim, float[] offset) {
        Bitmap out;
        synchronized (lock) {
            if (committed == null || (items.isEmpty() && base == null)) {
                return null;
            }
            out = committed.copy(Bitmap.Config.ARGB_8888, true);
        }
        int w = out.getWidth(), h = out.getHeight();
        int left = 0, top = 0;
        if (trim) {
            int[] pixels = new int[w * h];
            out.getPixels(pixels, 0, w, 0, 0, w, h);
            int right = -1, bottom = -1;
            left = w;
            top = h;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (pixels[y * w + x] >>> 24 != 0) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = y;
                    }
                }
            }
            if (right < 0) {
                out.recycle();
                return null;
            }
            if (left > 0 || top > 0 || right < w - 1 || bottom < h - 1) {
                Bitmap cut = Bitmap.createBitmap(out, left, top, right - left + 1, bottom - top + 1);
                out.recycle();
                out = cut;
            }
        }
        if (offset != null && offset.length >= 2) {
            offset[0] = left / (float) w;
            offset[1] = top / (float) h;
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Touch and drawing
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF content = contentRect();
        if (committed == null || content.isEmpty() || !isEnabled()) {
            return false;
        }
        float scale = committed.getWidth() / content.width();
        float x = (event.getX() - content.left) * scale;
        float y = (event.getY() - content.top) * scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                synchronized (lock) {
                    current = new DrawingItem(x, y, penColor, strokeWidth * density * scale, eraser);
                    updateDisplay();
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (current == null) return false;
                synchronized (lock) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        current.lineTo((event.getHistoricalX(i) - content.left) * scale,
                                (event.getHistoricalY(i) - content.top) * scale);
                    }
                    current.lineTo(x, y);
                    updateDisplay();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (current == null) return false;
                synchronized (lock) {
                    current.lineTo(x, y);
                    current.finish();
                    current.draw(new Canvas(committed));
                    items.add(current);
                    undone.clear();
                    current = null;
                }
                itemsChanged();
                return true;
            case MotionEvent.ACTION_CANCEL:
                current = null;
                invalidate();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF content = contentRect();
        synchronized (lock) {
            Bitmap layer = current != null ? display : committed;
            if (layer != null && !content.isEmpty()) {
                canvas.drawBitmap(layer, null, content, bitmapPaint);
            }
        }
        if (SystemClock.uptimeMillis() < previewUntil && !content.isEmpty()) {
            float radius = Math.max(1, strokeWidth * density / 2);
            canvas.drawCircle(content.centerX(), content.centerY(), radius, previewPaint);
            float baseline = content.centerY() - (previewTextPaint.descent() + previewTextPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(strokeWidth), content.centerX(), baseline, previewTextPaint);
        }
    }
}
