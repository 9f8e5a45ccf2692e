package com.media.zatashima.studio.decoration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.Gson;
import com.media.zatashima.studio.history.model.StickerInfo;
import com.media.zatashima.studio.utils.StudioUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * The sticker layer over the editor's preview. It draws the stickers whose frame range holds the
 * frame on show (the preview reports it through getOnFrameUpdate), clipped to the draw rect, the
 * area the frame takes on this view. A touch on a sticker selects it and brings it to the front;
 * it is then moved by dragging, scaled and rotated with two fingers or with the handle at its
 * bottom right corner, deleted with the handle at its top left corner and, for a text sticker,
 * opened for editing with the handle at its top right corner. Touches that hit no sticker pass to
 * the views below.
 *
 * <p>The state of all stickers goes to JSON (getStickersJson) and back (restoreStickers) for undo
 * and redo; positions are kept relative to the draw rect. createBitmap draws the stickers of one
 * frame at the size of the saved GIF.
 */
public class StickerView extends View {

    public interface OnFrameUpdateListener {
        void onFrameUpdate(int frameIndex);
    }

    public interface OnMoveListener {
        void onMoveStarted();

        void onMoveEnded();
    }

    public interface OnEditTextListener {
        void onEditText(StickerItem item);
    }

    public interface OnReorderListener {
        void onReorder();
    }

    public interface OnStickerDeleteListener {
        /**
         * A sticker was taken off the view; the listener releases it. previousState is the JSON
         * of all stickers before the removal, and byUser tells a deletion by the user (with
         * previousState) from one by a restore or a clear (previousState null).
         */
        void onStickerDeleted(StickerItem item, String previousState, boolean byUser);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_PINCH = 2;
    private static final int MODE_HANDLE_ROTATE = 3;
    private static final int MODE_HANDLE_DELETE = 4;
    private static final int MODE_HANDLE_EDIT = 5;

    private final ArrayList<StickerItem> stickers = new ArrayList<>();
    private final Map<Long, StickerInfo> pendingRestore = new HashMap<>();
    private final Gson gson = new Gson();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final RectF drawRect = new RectF();
    private int surfaceWidth;
    private int surfaceHeight;
    private volatile int currentFrame = 0;

    private StickerItem selected;
    private int mode = MODE_NONE;
    private boolean moving;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private float lastAngle;
    private final float touchSlop;

    private OnMoveListener moveListener;
    private OnEditTextListener editTextListener;
    private OnReorderListener reorderListener;
    private OnStickerDeleteListener deleteListener;

    private final OnFrameUpdateListener frameUpdateListener = frameIndex -> {
        if (frameIndex != currentFrame) {
            currentFrame = frameIndex;
            // The preview reports from its GL thread.
            postInvalidate();
        }
    };

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 11 * density;
        touchSlop = 4 * density;
        int accent = context.getResources().getColor(R.color.colorAccent);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1.5f * density);
        framePaint.setColor(accent);
        handlePaint.setColor(accent);
        handleIconPaint.setColor(0xFFFFFFFF);
        handleIconPaint.setStyle(Paint.Style.STROKE);
        handleIconPaint.setStrokeWidth(2 * density);
        handleIconPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    // ---- listeners ----

    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    public void setOnEditText(OnEditTextListener listener) {
        editTextListener = listener;
    }

    public void setOnReoder(OnReorderListener listener) {
        reorderListener = listener;
    }

    public void setOnStickDelListener(OnStickerDeleteListener listener) {
        deleteListener = listener;
    }

    /** The listener to give the preview, which tells it the frame on show. */
    public OnFrameUpdateListener getOnFrameUpdate() {
        return frameUpdateListener;
    }

    // ---- geometry ----

    /** The area the frame takes on this view; stickers keep their place relative to it. */
    public void setDrawRect(RectF rect) {
        if (rect == null || rect.isEmpty()) {
            return;
        }
        synchronized (stickers) {
            RectF old = new RectF(drawRect);
            if (!old.isEmpty() && !old.equals(rect)) {
                float scale = rect.width() / old.width();
                for (StickerItem item : stickers) {
                    item.matrix.postTranslate(-old.left, -old.top);
                    item.matrix.postScale(scale, scale);
                    item.matrix.postTranslate(rect.left, rect.top);
                }
            }
            drawRect.set(rect);
        }
        invalidate();
    }

    /** Size of the preview's surface, the area used while no draw rect is known. */
    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    private RectF area() {
        if (!drawRect.isEmpty()) {
            return new RectF(drawRect);
        }
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            return new RectF(0, 0, surfaceWidth, surfaceHeight);
        }
        return new RectF(0, 0, getWidth(), getHeight());
    }

    // ---- stickers ----

    /** The stickers, back to front. The list is live: it changes as stickers come and go. */
    public List<StickerItem> getStickList() {
        return stickers;
    }

    public int getSize() {
        return stickers.size();
    }

    public boolean hasStickers() {
        return !stickers.isEmpty();
    }

    /** How many stickers were made from GIF files. */
    public int getNumberOfGIFSize() {
        int count = 0;
        synchronized (stickers) {
            for (StickerItem item : stickers) {
                String path = item.getPath();
                if (path != null && path.toLowerCase().endsWith(".gif")) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds a sticker in front and selects it. A sticker a restore is waiting for gets its saved
     * place and frame range; one placed before (a text sticker back from editing) keeps its place.
     * A new one is centred on the draw rect: shown at exactly scale when exactScale is true (a
     * text, rendered larger than it is typed), otherwise fitted into half the draw rect and then
     * scaled by scale.
     */
    public void addSticker(StickerItem item, float scale, boolean exactScale) {
        if (item == null) {
            return;
        }
        RectF area = area();
        synchronized (stickers) {
            StickerInfo saved = pendingRestore.remove(item.handler);
            if (saved != null) {
                applySavedState(item, saved, area);
            } else if (!item.placed) {
                float width = Math.max(1, item.getWidth());
                float height = Math.max(1, item.getHeight());
                float fit = exactScale ? 1f
                        : Math.min(area.width() / 2f / width, area.height() / 2f / height);
                float total = fit * (scale > 0 ? scale : 1f);
                item.matrix.reset();
                item.matrix.postScale(total, total);
                item.matrix.postTranslate(area.centerX() - width * total / 2f, area.centerY() - height * total / 2f);
            }
            item.placed = true;
            stickers.remove(item);
            stickers.add(item);
            selected = item;
        }
        invalidate();
    }

    private void applySavedState(StickerItem item, StickerInfo saved, RectF area) {
        item.updatedTime = saved.updatedTime;
        item.setStartFrame(saved.startFrame);
        item.setEndFrame(saved.endFrame);
        if (saved.matrix != null && saved.matrix.length == 9) {
            item.matrix.setValues(saved.matrix);
            item.matrix.postScale(area.width(), area.width());
            item.matrix.postTranslate(area.left, area.top);
        }
    }

    /** Deselects the selected sticker, so no handles are drawn. */
    public void clearSelection() {
        selected = null;
        invalidate();
    }

    /** Takes every sticker off and releases it, telling the delete listener of each. */
    public void removeAllStickers() {
        List<StickerItem> removed;
        synchronized (stickers) {
            removed = new ArrayList<>(stickers);
            stickers.clear();
            pendingRestore.clear();
            selected = null;
        }
        for (StickerItem item : removed) {
            notifyRemoved(item, null, false);
        }
        invalidate();
    }

    private void notifyRemoved(StickerItem item, String previousState, boolean byUser) {
        if (deleteListener != null) {
            deleteListener.onStickerDeleted(item, previousState, byUser);
        }
        item.release();
    }

    /**
     * Keeps frame ranges on the same frames after frame index was removed from the list, which
     * now holds size frames.
     */
    public void onFrameRemoved(int index, int size) {
        synchronized (stickers) {
            for (StickerItem item : stickers) {
                int start = item.getStartFrame();
                int end = item.getEndFrame();
                if (index < start) {
                    start--;
                }
                if (index <= end) {
                    end--;
                }
                start = Math.max(0, Math.min(start, size - 1));
                end = Math.max(start, Math.min(end, size - 1));
                item.setStartFrame(start);
                item.setEndFrame(end);
            }
        }
        invalidate();
    }

    // ---- state ----

    /** The state of all stickers, back to front, as a JSON array of StickerInfo. */
    public String getStickersJson() {
        RectF area = area();
        ArrayList<StickerInfo> infos = new ArrayList<>();
        synchronized (stickers) {
            for (StickerItem item : stickers) {
                StickerInfo info = new StickerInfo();
                info.path = item.getPath();
                info.handler = item.handler;
                info.updatedTime = item.updatedTime;
                info.startFrame = item.getStartFrame();
                info.endFrame = item.getEndFrame();
                info.textInfoStr = item.getTextInfo() != null ? gson.toJson(item.getTextInfo()) : null;
                Matrix relative = new Matrix(item.matrix);
                relative.postTranslate(-area.left, -area.top);
                float unit = area.width() > 0 ? area.width() : 1f;
                relative.postScale(1f / unit, 1f / unit);
                info.matrix = new float[9];
                relative.getValues(info.matrix);
                infos.add(info);
            }
        }
        return gson.toJson(infos.toArray(new StickerInfo[0]));
    }

    /**
     * Brings the view to a state from getStickersJson. Stickers on the view that the state holds
     * with the same picture are kept and put back in place; the others are taken off. Returns the
     * stickers that have to be read again from their files: they take their saved place and range
     * when they are added with addSticker.
     */
    public ArrayList<StickerInfo> restoreStickers(StickerInfo[] infos) {
        ArrayList<StickerInfo> toLoad = new ArrayList<>();
        List<StickerItem> removed = new ArrayList<>();
        RectF area = area();
        synchronized (stickers) {
            Map<Long, StickerInfo> wanted = new HashMap<>();
            if (infos != null) {
                for (StickerInfo info : infos) {
                    if (info != null) {
                        wanted.put(info.handler, info);
                    }
                }
            }
            pendingRestore.clear();
            ArrayList<StickerItem> kept = new ArrayList<>();
            for (Iterator<StickerItem> it = stickers.iterator(); it.hasNext(); ) {
                StickerItem item = it.next();
                StickerInfo info = wanted.get(item.handler);
                if (info != null && info.updatedTime == item.updatedTime
                        && TextUtils.equals(info.path, item.getPath())) {
                    applySavedState(item, info, area);
                    kept.add(item);
                } else {
                    it.remove();
                    removed.add(item);
                }
            }
            // Kept stickers go back into the saved order; the rest follow as they are loaded.
            stickers.clear();
            if (infos != null) {
                for (StickerInfo info : infos) {
                    if (info == null) {
                        continue;
                    }
                    StickerItem match = null;
                    for (StickerItem item : kept) {
                        if (item.handler == info.handler) {
                            match = item;
                            break;
                        }
                    }
                    if (match != null) {
                        stickers.add(match);
                    } else {
                        pendingRestore.put(info.handler, info);
                        toLoad.add(info);
                    }
                }
            }
            if (selected != null && !stickers.contains(selected)) {
                selected = null;
            }
        }
        for (StickerItem item : removed) {
            notifyRemoved(item, null, false);
        }
        invalidate();
        return toLoad;
    }

    /**
     * The stickers shown on frame frameIndex, drawn on a transparent width x height bitmap that
     * stands for the draw rect; null when no sticker shows on that frame. A new bitmap each call.
     */
    public Bitmap createBitmap(int width, int height, int frameIndex) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        RectF area = area();
        if (area.isEmpty()) {
            return null;
        }
        synchronized (stickers) {
            boolean any = false;
            for (StickerItem item : stickers) {
                if (item.isVisibleAt(frameIndex)) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return null;
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(width / area.width(), height / area.height());
            canvas.translate(-area.left, -area.top);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            for (StickerItem item : stickers) {
                if (item.isVisibleAt(frameIndex)) {
                    try {
                        item.draw(canvas, paint);
                    } catch (RuntimeException e) {
                        StudioUtils.logError(e);
                    }
                }
            }
            return bitmap;
        }
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF area = area();
        int frame = currentFrame;
        canvas.save();
        canvas.clipRect(area);
        synchronized (stickers) {
            for (StickerItem item : stickers) {
                if (item.isVisibleAt(frame) || item == selected) {
                    item.draw(canvas, bitmapPaint);
                }
            }
        }
        canvas.restore();
        StickerItem item = selected;
        if (item != null && stickers.contains(item)) {
            drawSelection(canvas, item);
        }
    }

    private void drawSelection(Canvas canvas, StickerItem item) {
        float[] c = item.corners();
        Path outline = new Path();
        outline.moveTo(c[0], c[1]);
        outline.lineTo(c[2], c[3]);
        outline.lineTo(c[4], c[5]);
        outline.lineTo(c[6], c[7]);
        outline.close();
        canvas.drawPath(outline, framePaint);

        float r = handleRadius;
        float d = r * 0.4f;
        // Delete: a cross, top left.
        canvas.drawCircle(c[0], c[1], r, handlePaint);
        canvas.drawLine(c[0] - d, c[1] - d, c[0] + d, c[1] + d, handleIconPaint);
        canvas.drawLine(c[0] - d, c[1] + d, c[0] + d, c[1] - d, handleIconPaint);
        // Edit (text stickers): a T, top right.
        if (item.getTextInfo() != null) {
            canvas.drawCircle(c[2], c[3], r, handlePaint);
            canvas.drawLine(c[2] - d, c[3] - d, c[2] + d, c[3] - d, handleIconPaint);
            canvas.drawLine(c[2], c[3] - d, c[2], c[3] + d, handleIconPaint);
        }
        // Scale and rotate: a diagonal double arrow, bottom right.
        canvas.drawCircle(c[4], c[5], r, handlePaint);
        canvas.drawLine(c[4] - d, c[5] - d, c[4] + d, c[5] + d, handleIconPaint);
        canvas.drawLine(c[4] + d, c[5] + d, c[4] + d * 0.2f, c[5] + d, handleIconPaint);
        canvas.drawLine(c[4] + d, c[5] + d, c[4] + d, c[5] + d * 0.2f, handleIconPaint);
        canvas.drawLine(c[4] - d, c[5] - d, c[4] - d * 0.2f, c[5] - d, handleIconPaint);
        canvas.drawLine(c[4] - d, c[5] - d, c[4] - d, c[5] - d * 0.2f, handleIconPaint);
    }

    // ---- touch ----

    private boolean nearPoint(float x, float y, float px, float py) {
        float dx = x - px;
        float dy = y - py;
        return dx * dx + dy * dy <= handleRadius * handleRadius * 2.25f;
    }

    /** The front-most sticker shown on the current frame under the point, or null. */
    private StickerItem stickerAt(float x, float y) {
        synchronized (stickers) {
            for (int i = stickers.size() - 1; i >= 0; i--) {
                StickerItem item = stickers.get(i);
                if ((item.isVisibleAt(currentFrame) || item == selected) && item.contains(x, y)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.hypot(dx, dy);
    }

    private static float angle(float x0, float y0, float x1, float y1) {
        return (float) Math.toDegrees(Math.atan2(y1 - y0, x1 - x0));
    }

    private void startMoving() {
        if (!moving) {
            moving = true;
            if (moveListener != null) {
                moveListener.onMoveStarted();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                moving = false;
                mode = MODE_NONE;
                StickerItem current = selected != null && stickers.contains(selected) ? selected : null;
                if (current != null) {
                    float[] c = current.corners();
                    if (nearPoint(x, y, c[0], c[1])) {
                        mode = MODE_HANDLE_DELETE;
                    } else if (current.getTextInfo() != null && nearPoint(x, y, c[2], c[3])) {
                        mode = MODE_HANDLE_EDIT;
                    } else if (nearPoint(x, y, c[4], c[5])) {
                        mode = MODE_HANDLE_ROTATE;
                        float[] center = current.center();
                        lastSpan = (float) Math.hypot(x - center[0], y - center[1]);
                        lastAngle = angle(center[0], center[1], x, y);
                    }
                }
                if (mode == MODE_NONE) {
                    StickerItem hit = stickerAt(x, y);
                    if (hit == null) {
                        if (selected != null) {
                            selected = null;
                            invalidate();
                        }
                        return false;
                    }
                    selectAndRaise(hit);
                    mode = MODE_MOVE;
                }
                lastX = x;
                lastY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                if (selected != null && event.getPointerCount() >= 2
                        && (mode == MODE_MOVE || mode == MODE_PINCH)) {
                    mode = MODE_PINCH;
                    lastSpan = spacing(event);
                    lastAngle = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                handleMove(event, x, y);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == MODE_PINCH) {
                    // Carry on moving with the finger that stays.
                    int stays = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(stays);
                    lastY = event.getY(stays);
                    mode = MODE_MOVE;
                }
                return true;
            case MotionEvent.ACTION_UP:
                finishTouch(x, y);
                return true;
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                endMoving();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void selectAndRaise(StickerItem hit) {
        boolean raised = false;
        synchronized (stickers) {
            if (stickers.indexOf(hit) != stickers.size() - 1) {
                stickers.remove(hit);
                stickers.add(hit);
                raised = true;
            }
        }
        selected = hit;
        if (raised && reorderListener != null) {
            reorderListener.onReorder();
        }
    }

    private void handleMove(MotionEvent event, float x, float y) {
        StickerItem item = selected;
        if (item == null) {
            return;
        }
        synchronized (stickers) {
            if (mode == MODE_MOVE) {
                float dx = x - lastX;
                float dy = y - lastY;
                if (!moving && Math.hypot(dx, dy) < touchSlop) {
                    return;
                }
                startMoving();
                item.matrix.postTranslate(dx, dy);
                lastX = x;
                lastY = y;
            } else if (mode == MODE_PINCH && event.getPointerCount() >= 2) {
                startMoving();
                float span = spacing(event);
                float angle = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                float[] center = item.center();
                if (lastSpan > 0) {
                    float scale = span / lastSpan;
                    item.matrix.postScale(scale, scale, center[0], center[1]);
                }
                item.matrix.postRotate(angle - lastAngle, center[0], center[1]);
                lastSpan = span;
                lastAngle = angle;
            } else if (mode == MODE_HANDLE_ROTATE) {
                startMoving();
                float[] center = item.center();
                float span = (float) Math.hypot(x - center[0], y - center[1]);
                float angle = angle(center[0], center[1], x, y);
                if (lastSpan > 0 && span > 0) {
                    float scale = span / lastSpan;
                    item.matrix.postScale(scale, scale, center[0], center[1]);
                }
                item.matrix.postRotate(angle - lastAngle, center[0], center[1]);
                lastSpan = span;
                lastAngle = angle;
            }
        }
        invalidate();
    }

    private void finishTouch(float x, float y) {
        StickerItem item = selected;
        int finished = mode;
        mode = MODE_NONE;
        endMoving();
        if (item == null) {
            return;
        }
        float[] c = item.corners();
        if (finished == MODE_HANDLE_DELETE && nearPoint(x, y, c[0], c[1])) {
            String previous = getStickersJson();
            synchronized (stickers) {
                stickers.remove(item);
                selected = null;
            }
            notifyRemoved(item, previous, true);
            invalidate();
        } else if (finished == MODE_HANDLE_EDIT && nearPoint(x, y, c[2], c[3])) {
            // The sticker leaves the view while it is edited; the editor adds it back.
            synchronized (stickers) {
                stickers.remove(item);
                selected = null;
            }
            invalidate();
            if (editTextListener != null) {
                editTextListener.onEditText(item);
            }
        }
    }

    private void endMoving() {
        if (moving) {
            moving = false;
            if (moveListener != null) {
                moveListener.onMoveEnded();
            }
        }
    }
}
