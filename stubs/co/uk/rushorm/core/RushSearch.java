// Replacement for RushORM (on Android's SQLite): reads stored objects back.
package co.uk.rushorm.core;

import java.util.List;

/**
 * A query over one class's table.
 */
public class RushSearch {

    /** Every stored object of the class, in the order they were first saved. */
    public <T extends RushObject> List<T> find(Class<T> clazz) {
        return RushCore.getInstance().findAll(clazz);
    }
}
