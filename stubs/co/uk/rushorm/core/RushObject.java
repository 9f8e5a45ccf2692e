// Replacement for RushORM (on Android's SQLite): a stored object, one row of its class's table.
package co.uk.rushorm.core;

/**
 * Base of a stored class. Its fields (those of the subclasses: numbers, booleans, chars, Strings
 * and enums; not static or transient ones) are the columns of the class's table. The id is the
 * row's id, null until the first save.
 */
public abstract class RushObject {

    private String rushId;

    public String getId() {
        return rushId;
    }

    void setId(String id) {
        rushId = id;
    }

    /** Inserts the row, or updates it once saved. */
    public void save() {
        RushCore.getInstance().save(this);
    }

    /** Saves on a background thread, then calls the callback there. */
    public void save(RushCallback callback) {
        RushCore.getInstance().runInBackground(this::save, callback);
    }

    /** Deletes the row; the object can be saved again as a new row. */
    public void delete() {
        RushCore.getInstance().delete(this);
    }

    /** Deletes on a background thread, then calls the callback there. */
    public void delete(RushCallback callback) {
        RushCore.getInstance().runInBackground(this::delete, callback);
    }
}
