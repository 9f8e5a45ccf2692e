// Replacement for RushORM (on Android's SQLite): told when a background save or delete is done.
package co.uk.rushorm.core;

/**
 * Called on the background thread once an asynchronous save or delete has finished.
 */
public interface RushCallback {
    void complete();
}
