package com.media.zatashima.studio.view.dialog;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * One-line tips (such as "long-press to reorder") shown as a small dialog with a message and one
 * button. An activity shows at most one tip at a time: show replaces the one already there.
 */
public final class TipDialogs {

    private static final Map<Activity, WeakReference<AlertDialog>> shown = new WeakHashMap<>();

    private TipDialogs() {
    }

    /** Shows the tip; okListener is called when the button closes it. */
    public static void show(Activity activity, int messageRes, int buttonRes, View.OnClickListener okListener) {
        show(activity, messageRes, buttonRes, new DialogListener() {
            @Override
            public void onShow(Object dialog) {
            }

            @Override
            public void onDismiss(Object dialog, boolean dontShowAgain) {
                if (dontShowAgain && okListener != null) {
                    okListener.onClick(null);
                }
            }
        });
    }

    /** Shows the tip, telling listener when it shows and when it goes (and whether by its button). */
    public static void show(Activity activity, int messageRes, int buttonRes, DialogListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismiss(activity);
        final boolean[] byButton = {false};
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setMessage(messageRes)
                .setPositiveButton(buttonRes, (d, which) -> byButton[0] = true)
                .create();
        dialog.setOnShowListener(d -> {
            if (listener != null) {
                listener.onShow(d);
            }
        });
        dialog.setOnDismissListener(d -> {
            synchronized (shown) {
                WeakReference<AlertDialog> ref = shown.get(activity);
                if (ref != null && ref.get() == d) {
                    shown.remove(activity);
                }
            }
            if (listener != null) {
                listener.onDismiss(d, byButton[0]);
            }
        });
        synchronized (shown) {
            shown.put(activity, new WeakReference<>(dialog));
        }
        dialog.show();
    }

    /** Closes the activity's tip, if one shows. */
    public static void dismiss(Activity activity) {
        AlertDialog dialog;
        synchronized (shown) {
            WeakReference<AlertDialog> ref = shown.remove(activity);
            dialog = ref != null ? ref.get() : null;
        }
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // The window may already be gone with its activity.
            }
        }
    }
}
