/*
 * Writes ManageShapeInfo objects through ObjectBox, and ObjectBox obtains one from Factory for
 * each transaction's cursor handle. put sends the id and the shape string to collect313311 in one
 * native call. The id that ObjectBox returns is set back on the entity. The static block copies
 * the id getter and the property id from ManageShapeInfoEntityInfo.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ManageShapeInfoCursor extends Cursor<ManageShapeInfo> {
    private static final ManageShapeInfoEntityInfo.IdGetter idGetter;
    private static final int __ID_shapeInfoStr;

    public ManageShapeInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ManageShapeInfoEntityInfo.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ManageShapeInfo entity) {
        return ManageShapeInfoCursor.idGetter.getId(entity);
    }

    @Override
    public long put(ManageShapeInfo entity) {
        String shapeInfoStr = entity.getShapeInfoStr();
        // A null string gets property id 0, which makes the native call skip writing this
        // property.
        int shapeInfoStrId = shapeInfoStr != null ? ManageShapeInfoCursor.__ID_shapeInfoStr : 0;
        long cursorHandle = this.cursor;
        long index = entity.getIndex();
        // Flag 3 means first and complete put in one call, as the entity has only this one string.
        // The remaining zeros and nulls are empty property slots, and index 0 makes ObjectBox pick
        // a new id.
        long insertedId = collect313311(cursorHandle, index, 3, shapeInfoStrId, shapeInfoStr, 0,
                null, 0, null, 0, null, 0,
                0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);
        // The assigned id must reach the entity, or putting it again would add a duplicate row.
        entity.setIndex(insertedId);
        return insertedId;
    }

    static {
        idGetter = ManageShapeInfoEntityInfo.idGetter;
        __ID_shapeInfoStr = ManageShapeInfoEntityInfo.shapeInfoStrProperty.id;
    }

    static final class Factory implements CursorFactory {
        @Override
        public Cursor createCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
            return new ManageShapeInfoCursor(transaction, cursorHandle, boxStore);
        }
    }

}
