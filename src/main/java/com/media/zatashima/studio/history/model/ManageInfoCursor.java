/*
 * Serializes ManageInfo objects for ObjectBox, and ObjectBox creates one through Factory for each
 * transaction's cursor. put passes the id and the effect string to collect313311 in one native
 * call. It then stores the resulting id on the entity. The static block caches the id getter and
 * the property id from ManageInfoEntityInfo.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ManageInfoCursor extends Cursor<ManageInfo> {
    private static final ManageInfoEntityInfo.IdGetter idGetter;
    private static final int __ID_effectInfoStr;

    public ManageInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ManageInfoEntityInfo.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ManageInfo entity) {
        return ManageInfoCursor.idGetter.getId(entity);
    }

    @Override
    public long put(ManageInfo entity) {
        String effectInfoStr = entity.getEffectInfoStr();
        // When the string is null, the property id becomes 0 so that the native side skips the
        // slot.
        int effectInfoStrId = effectInfoStr != null ? ManageInfoCursor.__ID_effectInfoStr : 0;
        long cursorHandle = this.cursor;
        long index = entity.getIndex();
        // Flag 3 joins the first and complete put flags because this single call carries every
        // property. The zero and null slots are unused, and index 0 gets a new id assigned.
        long insertedId = collect313311(cursorHandle, index, 3, effectInfoStrId, effectInfoStr, 0,
                null, 0, null, 0, null, 0,
                0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);
        // Saving the returned id keeps the next put of this object an update of the same row.
        entity.setIndex(insertedId);
        return insertedId;
    }

    static {
        idGetter = ManageInfoEntityInfo.idGetter;
        __ID_effectInfoStr = ManageInfoEntityInfo.effectInfoStrProperty.id;
    }

    static final class Factory implements CursorFactory {
        @Override
        public Cursor createCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
            return new ManageInfoCursor(transaction, cursorHandle, boxStore);
        }
    }

}
