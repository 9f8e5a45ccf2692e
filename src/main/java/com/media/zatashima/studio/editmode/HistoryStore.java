/*
 * Holds the process-wide ObjectBox store for edit history, built by init from HistoryInfoModel;
 * HistoryManager takes its box from it.
 */
package com.media.zatashima.studio.editmode;

import android.content.Context;

import com.media.zatashima.studio.history.model.HistoryInfoModel;

import io.objectbox.BoxStore;

public class HistoryStore {
    private static BoxStore store = null;

    public static BoxStore getStore() {
        return store;
    }

    public static void init(Context context) {
        try {
            store = HistoryInfoModel.createBoxStoreBuilder()
                    .androidContext(context.getApplicationContext())
                    .build();
        } catch (LinkageError|Exception e) {
            // LinkageError is caught as well, so a class or native library that fails to load
            // leaves store null and HistoryManager turns history off.
            store = null;
        }
    }
}
