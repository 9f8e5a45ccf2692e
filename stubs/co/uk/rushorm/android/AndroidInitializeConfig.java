// Replacement for RushORM (on Android's SQLite): the Android start-up settings.
package co.uk.rushorm.android;

import android.content.Context;

import co.uk.rushorm.core.RushInitializeConfig;

import java.util.List;

/**
 * Starts RushCore on the app's SQLite database, with a table for each of the given RushObject
 * classes.
 */
public class AndroidInitializeConfig extends RushInitializeConfig {

    public AndroidInitializeConfig(Context context, List<Class> classes) {
        super(context, classes);
    }
}
