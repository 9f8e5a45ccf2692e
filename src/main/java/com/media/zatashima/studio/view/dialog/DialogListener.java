package com.media.zatashima.studio.view.dialog;

/**
 * Told when a tip dialog shows and when it goes; dontShowAgain is true when the user closed it
 * with its button (and so has read it), false when it was closed any other way.
 */
public interface DialogListener {
    void onShow(Object dialog);

    void onDismiss(Object dialog, boolean dontShowAgain);
}
