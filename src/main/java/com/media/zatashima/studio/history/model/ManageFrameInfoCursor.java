/*
 * Writes ManageFrameInfo objects into ObjectBox, and ObjectBox builds one through Factory for each
 * transaction's cursor handle. put hands the id and the frame string to collect313311 in a single
 * native call. The returned id goes back into the entity. The static block takes the id getter and
 * the string's property id from ManageFrameInfoEntityInfo when the class loads.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ManageFrameInfoCursor extends Cursor<ManageFrameInfo> {
    private static final ManageFrameInfoEntityInfo.IdGetter idGetter;
    private static final int __ID_frameInfoStr;

    public ManageFrameInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ManageFrameInfoEntityInfo.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ManageFrameInfo entity) {
        return ManageFrameInfoCursor.idGetter.getId(entity);
    }

    @Override
    public long put(ManageFrameInfo entity) {
        String frameInfoStr = entity.getFrameInfoStr();
        // Passing property id 0 when the string is null makes the native call leave this property
        // out of the row.
        int frameInfoStrId = frameInfoStr != null ? ManageFrameInfoCursor.__ID_frameInfoStr : 0;
        long cursorHandle = this.cursor;
        long index = entity.getIndex();
        // Flag 3 marks this call as both the first and the complete collect step of the put. The
        // trailing nulls and zeros are slots with no property, and index 0 asks ObjectBox for a
        // fresh id.
        long insertedId = collect313311(cursorHandle, index, 3, frameInfoStrId, frameInfoStr, 0,
                null, 0, null, 0, null, 0,
                0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);
        // Without this write-back, putting the same object again would insert another row instead
        // of updating the stored one.
        entity.setIndex(insertedId);
        return insertedId;
    }

    static {
        idGetter = ManageFrameInfoEntityInfo.idGetter;
        __ID_frameInfoStr = ManageFrameInfoEntityInfo.frameInfoStrProperty.id;
    }

    static final class Factory implements CursorFactory {
        @Override
        public Cursor createCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
            return new ManageFrameInfoCursor(transaction, cursorHandle, boxStore);
        }
    }

}
