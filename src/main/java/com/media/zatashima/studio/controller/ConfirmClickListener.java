/*
 * Collects the choices made in a save dialog so that one click hands them all to
 * DialogHelper.saveQuickFromDialog, along with the clicked dialog and button index. The plain
 * values are captured once, when the listener is built. The two views are held by reference, so
 * whatever they show at click time is what the helper receives.
 */
package com.media.zatashima.studio.controller;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioGroup;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    private final DialogHelper host;
    private final RadioGroup formatGroup;
    private final String outputName;
    private final int startIndex;
    private final boolean withAudio;
    private final boolean loopPlayback;
    private final float scale;
    private final int quality;
    private final CheckBox optionCheckBox;
    private final int maxSize;

    public ConfirmClickListener(DialogHelper host, RadioGroup formatGroup, String outputName, int startIndex, boolean withAudio, boolean loopPlayback, float scale, int quality, CheckBox optionCheckBox, int maxSize) {
        this.host = host;
        this.formatGroup = formatGroup;
        this.outputName = outputName;
        this.startIndex = startIndex;
        this.withAudio = withAudio;
        this.loopPlayback = loopPlayback;
        this.scale = scale;
        this.quality = quality;
        this.optionCheckBox = optionCheckBox;
        this.maxSize = maxSize;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // No work happens here; dialog and which are passed on so the helper knows which button
        // was pressed and which dialog to act on.
        host.saveQuickFromDialog(formatGroup,outputName, startIndex, withAudio, loopPlayback, scale, quality, optionCheckBox , maxSize, dialog, which);
    }
}
