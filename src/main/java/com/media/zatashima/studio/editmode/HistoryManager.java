/*
 * Keeps a linear undo/redo history of editing steps: each insert method fills a HistoryInfo with
 * one kind of change, saves it in an ObjectBox box, and records its index and type code at
 * position+1 in two parallel lists. Before recording, discardRedoHistory deletes every entry past
 * position from both the box and the lists, so a new edit ends any redo branch. getUndoInfo and
 * getRedoInfo move position one step and load the entry there from the box, returning an unsaved
 * UNDO_ALL or REDO_ALL marker at either end. If the store is missing, box is null and every insert
 * does nothing.
 */
package com.media.zatashima.studio.editmode;

import com.media.zatashima.studio.history.model.HistoryInfo;
import com.media.zatashima.studio.utils.StudioUtils;

import io.objectbox.Box;

import java.util.ArrayList;

public class HistoryManager {
    private static final String TAG = "TAG1234";

    /**
     * Index into ids and types of the entry whose state is shown; -1 means no entry is current, as
     * at start, after reset or release, or after undoing with an empty history.
     */
    private int position = -1;
    private Box<HistoryInfo> box;
    /**
     * Entity indexes in insertion order; types holds the matching type code at the same index, and
     * both are edited together so their sizes stay equal.
     */
    private ArrayList<Long> ids;
    private ArrayList<Integer> types;
    public HistoryManager() {
        try {
            // If the store was never created, getStore returns null and boxFor throws; the catch
            // leaves box null and ids and types are never created, so later calls rely on the box
            // check or their own catch blocks.
            box = HistoryStore.getStore().boxFor(HistoryInfo.class);
            ids = new ArrayList<>();
            types = new ArrayList<>();
            position = -1;
        } catch (Throwable e) {
            box = null;
        }
    }

    /**
     * Type codes stored in HistoryInfo.type and returned by getCurrentType; in this class UNDO_ALL
     * and REDO_ALL appear only on unsaved marker objects from getUndoInfo and getRedoInfo, never
     * on stored entries.
     */
    public enum HistoryType {
        UNDO_ALL(0),
        MANAGE(1),
        ADJUSTMENT(2),
        COLOR(3),
        STICKER(4),
        STICKER_TEXT(5),
        DIRECTION(6),
        DRAWING(7),
        EFFECT(8),
        ERASER(9),
        FRAME(10),
        SPEED(11),
        TRIM(12),
        REDO_ALL(14);

        private final int code;

        HistoryType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    // Drops every entry after the current position before a new one is recorded.
    private void discardRedoHistory() {
        StudioUtils.logMessage(TAG, "removeTop");
        // Nothing is discarded when position is already the last index. Example: five entries with
        // position 1 give a removes array of length 3 holding ids[2], ids[3] and ids[4].
        if(position < ids.size() - 1) {
            long[] removes = new long[ids.size() - position - 1];
            for(int i = position + 1; i <= ids.size() - 1; i ++) {
                removes[i - position - 1] = ids.get(i);
            }
            // Deleted from the box first, then from ids by value: r is a long, so it boxes to Long
            // and selects ArrayList.remove(Object) rather than remove(int).
            box.remove(removes);
            for(long r : removes) {
                ids.remove(r);
            }

            // Only reached when position was -1, so every entry was removed.
            if(ids.isEmpty()) {
                types.clear();
                return;
            }

            // types has no ids to remove by value, so it is cut back to the new size of ids; in
            // the example above it keeps its first two codes.
            if(ids.size() < types.size()) {
                types.subList(ids.size(), types.size()).clear();
            }
        }
    }

    /**
     * Deletes every stored entry and then drops the box, so afterwards hasBox is false and every
     * insert and getUndoInfo returns at once; reset does the same deletion but keeps the box. If
     * removeAll throws, the later steps are skipped and the box stays set.
     */
    public void release() {
        StudioUtils.logMessage(TAG, "destroy");
        try {
            box.removeAll();
            box = null;
            ids.clear();
            types.clear();
            position = -1;
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Every insert follows the same order: discard redo entries, fill and put the entity, then
     * advance position and record its index and type there. An exception from any step is logged
     * and swallowed, and the steps before it are not rolled back.
     */
    public void insertDirection(int direction) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertDirection");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.DIRECTION.getCode();
            entity.direction = direction;
            box.put(entity);

            // entity.index is read after put, so the lists record the value the entity holds once
            // stored; since discardRedoHistory left position as the last index, adding at
            // position+1 appends.
            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    public void insertDrawing(int start, int end, String filePath) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertDrawing");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.DRAWING.getCode();
            // The file path is stored with its start and end; eraser entries use the same shape in
            // their own fields.
            entity.drawingStr = filePath;
            entity.drawingStart = start;
            entity.drawingEnd = end;
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    public void insertAdjustment(int flipH, int flipV, float...values) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertAdjustment");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.ADJUSTMENT.getCode();
            // values must hold at least five floats in the order degree, crop left, top, right,
            // bottom; fewer throws here before put, so nothing is stored, though redo entries were
            // already dropped.
            entity.degree = values[0];
            entity.cropLeft = values[1];
            entity.cropTop = values[2];
            entity.cropRight = values[3];
            entity.cropBottom = values[4];
            entity.isFlipH = flipH;
            entity.isFlipV = flipV;
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    public void insertManage(String filePath) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertManage");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.MANAGE.getCode();
            entity.manageStr = filePath;
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    public void insertColor(int...values) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertColor");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.COLOR.getCode();
            // values needs six ints in this order: brightness, contrast, exposure, hue,
            // saturation, white balance.
            entity.brightness = values[0];
            entity.contrast = values[1];
            entity.exposure = values[2];
            entity.hue = values[3];
            entity.saturation = values[4];
            entity.whiteBalance = values[5];
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    public int getCurrentType() {
        // Reads the type at position without moving it. With position -1, types.get throws, the
        // exception is logged and -1 is returned, so -1 means no current entry.
        int type = -1;
        try {
            type = types.get(position);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }

        StudioUtils.logMessage(TAG, "getCurrentType: " + type);
        return type;
    }

    public void insertSpeed(int speed) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertSpeed");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.SPEED.getCode();
            entity.speed = speed;
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    public void insertEraser(int start, int end, String filePath) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertEraser");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.ERASER.getCode();
            entity.eraserStr = filePath;
            entity.eraserStart = start;
            entity.eraserEnd = end;
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    public void insertSticker(String filePath) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertSticker");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.STICKER.getCode();
            entity.stickerStr = filePath;
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    public void insertEffect(int...values) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertEffect");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.EFFECT.getCode();
            // values is read as effect id, start and end; at least three are required.
            entity.effectId = values[0];
            entity.effectStart = values[1];
            entity.effectEnd = values[2];
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Moves one step forward and returns the entry there, loaded from the box. Past the last entry
     * it returns an unsaved REDO_ALL marker and clamps position: with three entries at position 2,
     * position becomes 3, the marker is returned and position is set back to 2; with none it
     * returns to -1. On an exception position steps back and null is returned.
     */
    public HistoryInfo getRedoInfo() {
        StudioUtils.logMessage(TAG, "getRedoInfo: " + position);
        HistoryInfo info = null;
        try {
            position++;
            if(position >= ids.size()) {
                info = new HistoryInfo();
                info.type = HistoryType.REDO_ALL.getCode();

                position = ids.size() - 1;
            } else {
                StudioUtils.logMessage(TAG, "currentPos: " + position);
                long id = ids.get(position);
                StudioUtils.logMessage(TAG, "id: " + id);
                info = box.get(id);
            }
        } catch (Exception e) {
            StudioUtils.logError(e);

            position--;
            StudioUtils.logMessage(TAG, "exception currentPos: " + position);
        }

        return info;
    }

    public void insertStickerText(String filePath) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertStickerText");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.STICKER_TEXT.getCode();
            // Stored in the same stickerStr field as insertSticker; only the type code tells the
            // two apart.
            entity.stickerStr = filePath;
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    public void insertFrame(int...values) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertFrame");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.FRAME.getCode();
            // Same layout as insertEffect: frame id, start, end.
            entity.frameId = values[0];
            entity.frameStart = values[1];
            entity.frameEnd = values[2];
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * Steps back and returns the entry that is now current, which is the state to show. Before the
     * first entry it returns an unsaved UNDO_ALL marker and clamps position to 0, not -1, so the
     * next getRedoInfo moves to index 1; with no entries it stays at -1. On an exception, position
     * steps forward again and null is returned.
     */
    public HistoryInfo getUndoInfo() {
        // Without a store nothing was recorded: there is no step back, not even to "undo all".
        if(box == null) return null;
        StudioUtils.logMessage(TAG, "getUndoInfo: " + position);
        HistoryInfo info = null;
        try {
            position--;

            if(position < 0) {
                info = new HistoryInfo();
                info.type = HistoryType.UNDO_ALL.getCode();

                position = ids.isEmpty() ? -1 : 0;
            } else {
                StudioUtils.logMessage(TAG, "currentPos: " + position);
                // Example: at position 2 the step moves to 1 and returns the entity stored under
                // ids[1], the second recorded edit.
                long id = ids.get(position);
                StudioUtils.logMessage(TAG, "id: " + id);
                info = box.get(id);
            }
        } catch (Exception e) {
            StudioUtils.logError(e);

            position++;
            StudioUtils.logMessage(TAG, "exception currentPos: " + position);
        }

        return info;
    }

    public void insertTrim(int...values) {
        if(box == null) return;
        try {
            StudioUtils.logMessage(TAG, "insertTrim");
            discardRedoHistory();

            HistoryInfo entity  = new HistoryInfo();
            entity.type = HistoryType.TRIM.getCode();
            // Needs two values: trim start and end.
            entity.trimStart = values[0];
            entity.trimEnd = values[1];
            box.put(entity);

            position++;
            ids.add(position, entity.index);
            types.add(position, entity.type);
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }

    /**
     * False when the store was unavailable at construction or after release.
     */
    public boolean hasBox() {
        return box != null;
    }

    /**
     * Empties the history but keeps the box, so recording starts again from position -1; if
     * removeAll throws, the lists and position are left unchanged.
     */
    public void reset() {
        StudioUtils.logMessage(TAG, "resetAll");
        try {
            box.removeAll();
            ids.clear();
            types.clear();
            position = -1;
        } catch (Exception e) {
            StudioUtils.logError(e);
        }
    }
}
