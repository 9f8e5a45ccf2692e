/*
 * Keeps MediaStore rows in a SQLite table so that ContentResolver calls to the media authority run
 * real SQL against it. A test calls install, then add once per file it places on storage. query,
 * delete and update narrow every call by the URI's media kind and trailing numeric id before the
 * caller's own selection. insert stores its values as given, with no narrowing. The database lives
 * as long as the provider instance.
 */
package com.media.zatashima.studio.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * A MediaStore for tests: the "media" authority backed by a SQLite table of the files a test
 * registers, so that the app's own MediaStore queries (selection, order, projection) run for real.
 */
public class FakeMediaProvider extends ContentProvider {
    /**
     * Names the columns the app's MediaStore queries may project, sort or select on; the
     * autoincrement _id is the number add puts at the end of the URI it returns.
     */
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
            + "_display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, "
            + "date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER, "
            + "height INTEGER, duration INTEGER, orientation INTEGER, bucket_id TEXT, "
            + "bucket_display_name TEXT, relative_path TEXT, volume_name TEXT, is_pending INTEGER";
    private SQLiteOpenHelper helper;

    public static FakeMediaProvider install() {
        return Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, so each installed provider starts with an empty
        // table; the table is created on the first getWritableDatabase or getReadableDatabase
        // call.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Registers a file as MediaStore would after a scan; returns its content URI. */
    public Uri add(File file, String mimeType, long durationMs, int width, int height) {
        ContentValues values = new ContentValues();
        File parent = file.getParentFile();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", file.getName());
        values.put("mime_type", mimeType);
        // Video mime types get media_type 3 and every other type gets 1, matching typeFilter:
        // "image/gif" is stored as 1 and "video/mp4" as 3.
        values.put("media_type", mimeType.startsWith("video") ? 3 : 1);
        values.put("_size", file.length());
        // date_added and date_modified are whole seconds, while datetaken below keeps the
        // milliseconds that lastModified returns.
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("datetaken", file.lastModified());
        values.put("width", width);
        values.put("height", height);
        values.put("duration", durationMs);
        values.put("orientation", 0);
        // Files in the same folder share a bucket_id, because it comes from the hash of the
        // parent's absolute path.
        values.put("bucket_id", String.valueOf(parent.getAbsolutePath().hashCode()));
        values.put("bucket_display_name", parent.getName());
        values.put("volume_name", "external_primary");
        values.put("is_pending", 0);
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that value then
        // ends up in the returned URI.
        long id = helper.getWritableDatabase().insert("files", null, values);
        String kind = mimeType.startsWith("video") ? "video" : "images";
        return Uri.parse("content://media/external/" + kind + "/media/" + id);
    }

    private static String typeFilter(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.contains("/images/")) {
            return "media_type=1";
        }
        if (path.contains("/video/")) {
            return "media_type=3";
        }
        return "1=1";
    }

    /**
     * For .../images/media/5 with selection "_size>0" this returns "media_type=1 AND _id=5 AND
     * (_size>0)"; the parentheses keep an OR in the caller's selection from widening the filter.
     */
    private static String where(Uri uri, String selection) {
        String where = typeFilter(uri);
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where += " AND _id=" + last;
        }
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query("files", projection, where(uri, selection),
                args, null, null, sortOrder);
        Context context = getContext();
        // Registers the cursor for change notifications on the exact URI that was queried.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // For a single-item URI this gives that row's mime type; for a collection URI it gives the
        // first row's type, and it gives null when nothing matches.
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert("files", null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return helper.getWritableDatabase().delete("files", where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return helper.getWritableDatabase().update("files", values, where(uri, selection), args);
    }
}
