/*
 * Writes HistoryInfo objects into an ObjectBox store by turning each field into a
 * property-id/value pair for the native cursor. The static property ids are read once from
 * HistoryInfoEntity, so they always match the schema declared there. put sends the fields over
 * five collect calls sharing one native cursor handle, and only the last call finishes the record
 * and returns its id. The nested Factory is how the store gets a new cursor for each transaction.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for HistoryInfo entities.
 */
public final class HistoryInfoCursor extends Cursor<HistoryInfo> {
    /**
     * Used by getId so that id lookup here and through HistoryInfoEntity.getIdGetter share one
     * implementation.
     */
    private final static HistoryInfoEntity.HistoryInfoIdGetter ID_GETTER = HistoryInfoEntity.__ID_GETTER;

    /**
     * Each __ID_ constant caches the schema id of one property; for example degree's id is 2 and
     * type's is 22.
     */
    private final static int __ID_typeProperty = HistoryInfoEntity.typeProperty.id;

    private final static int __ID_manageStrProperty = HistoryInfoEntity.manageStrProperty.id;

    private final static int __ID_degreeProperty = HistoryInfoEntity.degreeProperty.id;

    private final static int __ID_cropTopProperty = HistoryInfoEntity.cropTopProperty.id;

    private final static int __ID_cropRightProperty = HistoryInfoEntity.cropRightProperty.id;

    private final static int __ID_cropBottomProperty = HistoryInfoEntity.cropBottomProperty.id;

    private final static int __ID_cropLeftProperty = HistoryInfoEntity.cropLeftProperty.id;

    private final static int __ID_isFlipHProperty = HistoryInfoEntity.isFlipHProperty.id;

    private final static int __ID_isFlipVProperty = HistoryInfoEntity.isFlipVProperty.id;

    private final static int __ID_brightnessProperty = HistoryInfoEntity.brightnessProperty.id;

    private final static int __ID_contrastProperty = HistoryInfoEntity.contrastProperty.id;

    private final static int __ID_exposureProperty = HistoryInfoEntity.exposureProperty.id;

    private final static int __ID_hueProperty = HistoryInfoEntity.hueProperty.id;

    private final static int __ID_saturationProperty = HistoryInfoEntity.saturationProperty.id;

    private final static int __ID_whiteBalanceProperty = HistoryInfoEntity.whiteBalanceProperty.id;

    private final static int __ID_directionProperty = HistoryInfoEntity.directionProperty.id;

    private final static int __ID_effectIdProperty = HistoryInfoEntity.effectIdProperty.id;

    private final static int __ID_effectStartProperty = HistoryInfoEntity.effectStartProperty.id;

    private final static int __ID_effectEndProperty = HistoryInfoEntity.effectEndProperty.id;

    private final static int __ID_frameIdProperty = HistoryInfoEntity.frameIdProperty.id;

    private final static int __ID_frameStartProperty = HistoryInfoEntity.frameStartProperty.id;

    private final static int __ID_frameEndProperty = HistoryInfoEntity.frameEndProperty.id;

    private final static int __ID_speedProperty = HistoryInfoEntity.speedProperty.id;

    private final static int __ID_trimStartProperty = HistoryInfoEntity.trimStartProperty.id;

    private final static int __ID_trimEndProperty = HistoryInfoEntity.trimEndProperty.id;

    private final static int __ID_drawingStrProperty = HistoryInfoEntity.drawingStrProperty.id;

    private final static int __ID_drawingStartProperty = HistoryInfoEntity.drawingStartProperty.id;

    private final static int __ID_drawingEndProperty = HistoryInfoEntity.drawingEndProperty.id;

    private final static int __ID_eraserStrProperty = HistoryInfoEntity.eraserStrProperty.id;

    private final static int __ID_eraserStartProperty = HistoryInfoEntity.eraserStartProperty.id;

    private final static int __ID_eraserEndProperty = HistoryInfoEntity.eraserEndProperty.id;

    private final static int __ID_stickerStrProperty = HistoryInfoEntity.stickerStrProperty.id;

    /**
     * Binds to the native cursor handle of the given transaction and passes
     * HistoryInfoEntity.__INSTANCE, so the base cursor works with this entity's metadata.
     */
    public HistoryInfoCursor(Transaction tx, long rawCursor, BoxStore boxStore) {
        super(tx, rawCursor, HistoryInfoEntity.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(HistoryInfo entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(HistoryInfo entity) {
        String manageStr = entity.manageStr;
        // A null string is sent with property id 0, so the property is left out of the record
        // rather than stored.
        int __id9 = manageStr != null ? __ID_manageStrProperty : 0;
        String drawingStr = entity.drawingStr;
        int __id27 = drawingStr != null ? __ID_drawingStrProperty : 0;
        String eraserStr = entity.eraserStr;
        int __id30 = eraserStr != null ? __ID_eraserStrProperty : 0;
        String stickerStr = entity.stickerStr;
        int __id33 = stickerStr != null ? __ID_stickerStrProperty : 0;
        // PUT_FLAG_FIRST starts the record, and every string field goes in this first batch.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id9, manageStr, __id27, drawingStr, __id30, eraserStr,
                __id33, stickerStr);

        // Remaining properties are written in batches; the last call completes the put and returns the id.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                __ID_typeProperty, entity.type, __ID_isFlipHProperty, entity.isFlipH, __ID_isFlipVProperty, entity.isFlipV,
                __ID_brightnessProperty, entity.brightness, __ID_contrastProperty, entity.contrast, __ID_exposureProperty, entity.exposure,
                __ID_degreeProperty, entity.degree, 0, 0);
        // Mid-batch calls pass key 0 and flag 0, so they only add properties to the record the
        // first call started.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                __ID_hueProperty, entity.hue, __ID_saturationProperty, entity.saturation, __ID_whiteBalanceProperty, entity.whiteBalance,
                __ID_directionProperty, entity.direction, __ID_effectIdProperty, entity.effectId, __ID_effectStartProperty, entity.effectStart,
                __ID_cropTopProperty, entity.cropTop, 0, 0);
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                __ID_effectEndProperty, entity.effectEnd, __ID_frameIdProperty, entity.frameId, __ID_frameStartProperty, entity.frameStart,
                __ID_frameEndProperty, entity.frameEnd, __ID_speedProperty, entity.speed, __ID_trimStartProperty, entity.trimStart,
                __ID_cropRightProperty, entity.cropRight, 0, 0);
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                __ID_trimEndProperty, entity.trimEnd, __ID_drawingStartProperty, entity.drawingStart, __ID_drawingEndProperty, entity.drawingEnd,
                __ID_eraserStartProperty, entity.eraserStart, __ID_eraserEndProperty, entity.eraserEnd, 0, 0,
                __ID_cropBottomProperty, entity.cropBottom, 0, 0);
        // Only this call passes the entity's key with PUT_FLAG_COMPLETE. A new object with index 0
        // gets an id from the store, and assigning it back means a second put of the same object
        // updates that record instead of adding another.
        return entity.index = collect313311(cursor, entity.index, PUT_FLAG_COMPLETE, 0, null, 0, null, 0, null, 0, null,
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                __ID_cropLeftProperty, entity.cropLeft, 0, 0);
    }

    @Internal
    static final class Factory implements CursorFactory<HistoryInfo> {
        @Override
        public Cursor<HistoryInfo> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new HistoryInfoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
