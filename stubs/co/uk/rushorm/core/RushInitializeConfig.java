// Replacement for RushORM (on Android's SQLite): what RushCore is started with.
package co.uk.rushorm.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The context to open the database in and the classes that get a table.
 */
public abstract class RushInitializeConfig {

    final Context context;
    final List<Class> classes;

    protected RushInitializeConfig(Context context, List<Class> classes) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.classes = new ArrayList<>(classes);
    }
}
