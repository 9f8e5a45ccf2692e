/*
 * Decides whether to show a rating prompt and handles the answers. maybeShowRateDialog returns
 * null when StudioUtils.rollPercentage(75) is true, true when it shows RateUsDialog, and false
 * when the wait has not passed or notshow is set. Without the dialog it finishes the activity at
 * once if asked; with it, finishing is left to the dialog callbacks.
 */
package com.media.zatashima.studio.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.RateUsDialog;
import com.media.zatashima.studio.utils.StudioUtils;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class RateUsManager {

    public static Boolean maybeShowRateDialog(Context context, final boolean finishActivity) {
        final Context appContext = context;

        if (StudioUtils.rollPercentage(75)) {
            if (finishActivity) {
                ((Activity) appContext).finish();
            }
            return null;
        }

        SharedPreferences ottSharedPreference = appContext.getSharedPreferences("rateus", 0);
        SharedPreferences.Editor ottEdit = ottSharedPreference.edit();

        // A missing first-launch time reads as 0, so the elapsed time is the whole current epoch
        // time and the first check passes unless notshow is set.
        long date_firstLaunch = ottSharedPreference.getLong("date_firstlaunch", 0);
        boolean okclick = ottSharedPreference.getBoolean("okclicked", false);
        boolean notshow = ottSharedPreference.getBoolean("notshow", false);

        // The product is treated as hours by the millisecond conversion below. Examples: no OK
        // click with ads allowed gives 1.667 hours, about 6,001,200 ms; an earlier OK click
        // without ads gives 4 * 18 = 72 hours, 259,200,000 ms.
        float daysMin = okclick ? 4f : 1.667f;
        float daysMultiplier = StudioUtils.adsAllowed ? 1f : 18f;
        float minutes = daysMin * daysMultiplier * 1f;
        if (!notshow && (System.currentTimeMillis() - date_firstLaunch) >= (minutes * 60 * 60 * 1000)) {

            // The timestamp is reset when the dialog is shown, so the next prompt needs a full
            // wait counted from now.
            ottEdit.putLong("date_firstlaunch", System.currentTimeMillis());
            ottEdit.apply();

            RateUsDialog rateUsDialog = new RateUsDialog();
            // The listener uses the context that was passed in to this call.
            rateUsDialog.setListener(new RateUsDialog.RateUsListener() {

                @Override
                public void onNo() {
                    StudioUtils.sendFeedbackEmail(appContext, finishActivity);
                }

                @Override
                public void onYes() {
                    showRateDialog(appContext, finishActivity);
                }

                @Override
                public void onDontShow() {
                    if (finishActivity) {
                        ((Activity) appContext).finish();
                    }
                }

                @Override
                public void onLater() {
                    if (finishActivity) {
                        ((Activity) appContext).finish();
                    }
                }
            });
            // On this path the context must be a StudioActivity, since it is cast to reach the
            // support fragment manager.
            rateUsDialog.show(((StudioActivity) appContext).getSupportFragmentManager(), null);
            return true;
        }
        if (finishActivity) {
            ((Activity) appContext).finish();
        }
        return false;
    }

    public static void showRateDialog(final Context context, final boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setView(LayoutInflater.from(context).inflate(R.layout.rate_layout, null));
        final SharedPreferences sharedPreferences = context.getSharedPreferences("rateus", 0);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        builder.setPositiveButton(context.getResources().getString(R.string.ok),
                (dialog, id) -> {
                    try {
                        // Also stores okclicked, which makes maybeShowRateDialog use the larger
                        // base of 4 instead of 1.667.
                        int numberOfclicks = sharedPreferences.getInt("NO_OF_CLICKED", 0) + 1;
                        editor.putInt("NO_OF_CLICKED", numberOfclicks);
                        editor.putBoolean("okclicked", true);
                        editor.apply();
                        StudioUtils.openPlayStore(context, context.getPackageName());
                        dialog.dismiss();
                    } catch (Exception ex) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        builder.setNegativeButton(context.getResources().getString(R.string.dialog_later),
                (dialog, id) -> {
            if (finishActivity) {
                ((Activity) context).finish();
            } else {
                dialog.dismiss();
            }
        });
        // Not cancelable, so the user leaves only by OK or the later button, which finishes the
        // activity instead of dismissing when finishActivity is set.
        builder.setCancelable(false);
        StudioUtils.styleDialog(context, builder.create());
    }
}
