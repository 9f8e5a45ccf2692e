// Replacement for BoomMenu: a button shown by an open boom menu.
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A button of an open boom menu, built by a {@link BoomButtonBuilder}.
 */
public abstract class BoomButton extends FrameLayout {

    protected BoomButton(Context context) {
        super(context);
    }
}
