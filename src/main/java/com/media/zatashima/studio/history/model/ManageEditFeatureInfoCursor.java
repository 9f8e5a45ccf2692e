/*
 * Turns ManageEditFeatureInfo objects into ObjectBox rows, and ObjectBox creates one through the
 * nested Factory for each native cursor handle. put sends the id and the single string property to
 * the native collect313311 call in one step. It then copies the returned id into the entity. The
 * static block caches the id getter and the string's property id from
 * ManageEditFeatureInfoEntityInfo.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ManageEditFeatureInfoCursor extends Cursor<ManageEditFeatureInfo> {
    private static final ManageEditFeatureInfoEntityInfo.IdGetter idGetter;
    private static final int __ID_featureInfoStr;

    public ManageEditFeatureInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ManageEditFeatureInfoEntityInfo.__INSTANCE, boxStore);
    }

    @Override
    public long getId(ManageEditFeatureInfo entity) {
        return ManageEditFeatureInfoCursor.idGetter.getId(entity);
    }

    @Override
    public long put(ManageEditFeatureInfo entity) {
        String featureInfoStr = entity.getFeatureInfoStr();
        // A property id of 0 tells the native side to skip this slot, so a null string is left out
        // of the row rather than written.
        int featureInfoStrId = featureInfoStr != null ? ManageEditFeatureInfoCursor.__ID_featureInfoStr : 0;
        long cursorHandle = this.cursor;
        long index = entity.getIndex();
        // Flag 3 combines ObjectBox's first and complete put flags, because the one string
        // property fits in a single call. The other null and zero arguments fill property slots
        // this entity does not use. An index of 0 makes ObjectBox assign a new id.
        long insertedId = collect313311(cursorHandle, index, 3, featureInfoStrId, featureInfoStr, 0,
                null, 0, null, 0, null, 0,
                0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0D);
        // Storing the returned id in the entity makes a later put of the same object update this
        // row instead of adding a new one.
        entity.setIndex(insertedId);
        return insertedId;
    }

    static {
        idGetter = ManageEditFeatureInfoEntityInfo.idGetter;
        __ID_featureInfoStr = ManageEditFeatureInfoEntityInfo.featureInfoStrProperty.id;
    }

    static final class Factory implements CursorFactory {
        @Override
        public Cursor createCursor(Transaction transaction, long cursorHandle, BoxStore boxStore) {
            return new ManageEditFeatureInfoCursor(transaction, cursorHandle, boxStore);
        }
    }

}
