// Replacement for RushORM (on Android's SQLite): opens the database and stores objects by reflection.
package co.uk.rushorm.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The store: one SQLite database ("rush.db") with a table per registered class, named
 * "rush_" + the class name with dots as underscores, keyed by "rush_id". Each stored field is a
 * column named after it; columns of new fields are added at start-up. Values go in as parameters.
 */
public class RushCore {

    private static final String DATABASE_NAME = "rush.db";
    private static final String ID_COLUMN = "rush_id";
    private static RushCore instance;

    private final SQLiteDatabase database;

    private RushCore(Context context, List<Class> classes) {
        database = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        for (Class clazz : classes) {
            createTable(clazz);
        }
    }

    public static synchronized void initialize(RushInitializeConfig config) {
        instance = new RushCore(config.context, config.classes);
    }

    public static synchronized RushCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("RushCore has not been initialized");
        }
        return instance;
    }

    private void createTable(Class clazz) {
        String table = tableName(clazz);
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + ID_COLUMN
                + " INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> columns = new HashSet<>();
        try (Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        for (Field field : storedFields(clazz)) {
            if (!columns.contains(field.getName())) {
                database.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + field.getName() + "\" "
                        + sqlType(field.getType()));
            }
        }
    }

    synchronized void save(RushObject object) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : storedFields(object.getClass())) {
                putValue(values, field.getName(), field.get(object));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = tableName(object.getClass());
        if (object.getId() != null
                && database.update(table, values, ID_COLUMN + " = ?", new String[]{object.getId()}) > 0) {
            return;
        }
        long rowId = database.insertOrThrow(table, null, values);
        object.setId(String.valueOf(rowId));
    }

    synchronized void delete(RushObject object) {
        if (object.getId() == null) {
            return;
        }
        database.delete(tableName(object.getClass()), ID_COLUMN + " = ?", new String[]{object.getId()});
        object.setId(null);
    }

    synchronized <T extends RushObject> List<T> findAll(Class<T> clazz) {
        List<T> result = new ArrayList<>();
        List<Field> fields = storedFields(clazz);
        try (Cursor cursor = database.query(tableName(clazz), null, null, null, null, null, ID_COLUMN)) {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T object = constructor.newInstance();
                object.setId(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN))));
                for (Field field : fields) {
                    int column = cursor.getColumnIndex(field.getName());
                    if (column >= 0 && !cursor.isNull(column)) {
                        field.set(object, readValue(cursor, column, field.getType()));
                    }
                }
                result.add(object);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot rebuild " + clazz.getName(), e);
        }
        return result;
    }

    void runInBackground(Runnable work, RushCallback callback) {
        new Thread(() -> {
            work.run();
            if (callback != null) {
                callback.complete();
            }
        }, "RushORM").start();
    }

    private static String tableName(Class clazz) {
        return "rush_" + clazz.getName().replace('.', '_').replace('$', '_');
    }

    /** The instance fields of the class and its superclasses below RushObject that have a column type. */
    private static List<Field> storedFields(Class clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class c = clazz; c != null && c != RushObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Fields of any other type, such as a child RushObject or a list of them, are
                // skipped silently here, so they are neither saved nor read back; RushORM itself
                // stores such child objects and lists as related rows.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || sqlType(field.getType()) == null) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Class type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class || type == char.class || type == Character.class || type.isEnum()) {
            return "TEXT";
        }
        return null;
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Enum) {
            values.put(key, ((Enum) value).name());
        } else {
            values.put(key, value.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static Object readValue(Cursor cursor, int column, Class type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(column);
        if (type == long.class || type == Long.class) return cursor.getLong(column);
        if (type == short.class || type == Short.class) return cursor.getShort(column);
        if (type == byte.class || type == Byte.class) return (byte) cursor.getInt(column);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(column) != 0;
        if (type == float.class || type == Float.class) return cursor.getFloat(column);
        if (type == double.class || type == Double.class) return cursor.getDouble(column);
        if (type == char.class || type == Character.class) {
            String text = cursor.getString(column);
            return text.isEmpty() ? '\0' : text.charAt(0);
        }
        if (type.isEnum()) return Enum.valueOf(type, cursor.getString(column));
        return cursor.getString(column);
    }
}
