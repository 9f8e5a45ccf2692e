// Replacement for BoomMenu: builds a boom button.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;

/**
 * Holds a button's settings until the menu opens and builds the button then.
 */
public abstract class BoomButtonBuilder {

    public abstract BoomButton build(Context context);
}
