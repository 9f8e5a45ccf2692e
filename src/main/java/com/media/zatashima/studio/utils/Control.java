package com.media.zatashima.studio.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.controller.DialogHelper;
import com.media.zatashima.studio.view.LoadingDialog;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Progress of a running export, shown in the activity's shared progress dialog
 * (DialogHelper.getProgressDialog). May be called from any thread: every call is posted to the main
 * thread in call order, so a finish after the last update closes the dialog.
 */
public final class Control {

    private static Handler mainHandler;

    private Control() {
    }

    public static void init(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * A whole number is shown as a percentage ("40" gives "40% Processing…"); any other text is
     * shown as it is. Shows the dialog when it is not showing yet.
     */
    public static void update(String progress) {
        post(() -> {
            StudioActivity activity = StudioActivity.getInstance();
            LoadingDialog dialog = progressDialog(activity);
            if (dialog == null || progress == null) return;
            String message = progress;
            try {
                message = Integer.parseInt(progress.trim()) + "% " + activity.getString(R.string.processing_msg);
            } catch (NumberFormatException ignored) {
                // plain text such as "Saving…"
            }
            dialog.setMessage(message);
            if (dialog.isShowing()) {
                dialog.updateMessage(message);
            } else {
                dialog.show(false);
            }
        });
    }

    /**
     * Closes the progress dialog.
     */
    public static void finish() {
        post(() -> {
            LoadingDialog dialog = progressDialog(StudioActivity.getInstance());
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    private static void post(Runnable action) {
        Handler handler = mainHandler != null ? mainHandler : new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                // the activity may be finishing; progress is only a display
                StudioUtils.logError(e);
            }
        });
    }

    private static LoadingDialog progressDialog(StudioActivity activity) {
        if (activity == null || activity.isFinishing()) return null;
        DialogHelper helper = activity.getDialogController();
        return helper != null ? helper.getProgressDialog() : null;
    }
}
