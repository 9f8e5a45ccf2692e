package com.media.zatashima.studio.history.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * One undo/redo step of the editor, stored in ObjectBox. HistoryInfoEntity, HistoryInfoCursor and
 * HistoryInfoModel describe these fields by name and type, and the native store reads and writes
 * them directly, so names and types must stay as they are. type says which fields a record uses
 * (HistoryManager.HistoryType); every other int field holds Integer.MIN_VALUE and every other float
 * field Float.MIN_VALUE, which is how EditorFragment.applyHistory tells an unset field.
 */
@Entity
public class HistoryInfo {
    @Id
    public long index;

    public int type;
    public String manageStr;

    public float degree = Float.MIN_VALUE;
    public float cropTop = Float.MIN_VALUE;
    public float cropRight = Float.MIN_VALUE;
    public float cropBottom = Float.MIN_VALUE;
    public float cropLeft = Float.MIN_VALUE;

    /** 1 for flipped, 0 for not. */
    public int isFlipH = Integer.MIN_VALUE;
    public int isFlipV = Integer.MIN_VALUE;

    public int brightness = Integer.MIN_VALUE;
    public int contrast = Integer.MIN_VALUE;
    public int exposure = Integer.MIN_VALUE;
    public int hue = Integer.MIN_VALUE;
    public int saturation = Integer.MIN_VALUE;
    public int whiteBalance = Integer.MIN_VALUE;

    public int direction = Integer.MIN_VALUE;

    public int effectId = Integer.MIN_VALUE;
    public int effectStart = Integer.MIN_VALUE;
    public int effectEnd = Integer.MIN_VALUE;

    public int frameId = Integer.MIN_VALUE;
    public int frameStart = Integer.MIN_VALUE;
    public int frameEnd = Integer.MIN_VALUE;

    public int speed = Integer.MIN_VALUE;

    public int trimStart = Integer.MIN_VALUE;
    public int trimEnd = Integer.MIN_VALUE;

    public String drawingStr;
    public int drawingStart = Integer.MIN_VALUE;
    public int drawingEnd = Integer.MIN_VALUE;

    public String eraserStr;
    public int eraserStart = Integer.MIN_VALUE;
    public int eraserEnd = Integer.MIN_VALUE;

    public String stickerStr;

    /** The store builds records it reads with this constructor before filling in the fields. */
    public HistoryInfo() {
    }
}
