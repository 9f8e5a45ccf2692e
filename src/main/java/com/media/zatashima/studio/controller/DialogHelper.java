/*
 * Builds the app's dialogs from one Context. Some methods return message, confirm and permission
 * builders for the caller to finish, and others make circular progress dialogs, full-screen detail
 * pages, and dialogs that gather export settings and start GifMaker. On the export path,
 * showExportOptionsDialog only reports a numeric choice, while showExportDialog branches to
 * showCompressDialog, to showSpeedDialog and then exportToVideo, or to a frame-extraction
 * callback. The save and quick save dialogs read their widgets only when OK is tapped and pass
 * them to saveVideoFromDialog and saveQuickFromDialog, which choose the output folder and
 * timestamped file name before calling GifMaker. Three fields carry state between calls: direction
 * from the quick save picker to its save method, gifDrawable from the compress preview's loader to
 * its cleanup, and a progress dialog cached by getProgressDialog.
 */
package com.media.zatashima.studio.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.ShareFragment;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.utils.GifMaker;
import com.media.zatashima.studio.utils.ImageUtils;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.video.format.TimeFormatter;
import com.media.zatashima.studio.view.TintStateDrawable;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MyTextView;
import com.media.zatashima.studio.view.TintedDrawable;
import com.media.zatashima.studio.view.ruler.ManualControlsWheel;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class DialogHelper {
    /**
     * Used for every builder theme, inflater, resource lookup and GifMaker call;
     * showDeveloperSettingsDialog and showDownloadLinkDialog also receive their own context or
     * activity and use it for part of their work.
     */
    private final Context context;

    /**
     * Preview of the GIF in the compress dialog. The background load task in showCompressDialog
     * writes it, taps on the preview read it on the main thread to pause or play, and the OK
     * handler and, for exports, the dismiss listener recycle it and set it back to null.
     */
    private GifDrawable gifDrawable;

    /**
     * Built on the first call to getProgressDialog and returned unchanged on later calls, so every
     * caller of that accessor shares one instance for the helper's lifetime.
     */
    private LoadingDialog progressDialog = null;

    /**
     * Direction chosen in the quick save dialog: 1 for the forward icon, -1 for backward, 0 for
     * loop. showQuickSaveDialog resets it to 1, the icon click listener changes it, and
     * saveQuickFromDialog reads it when OK is tapped.
     */
    private int direction = 1;

    public DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Maps the checked quality radio id to the value that saveVideoFromDialog passes to
     * GifMaker.process: very_low 51, low 63, medium 75, high 93, very_high 175. Any other id,
     * including -1 when nothing is checked, keeps the default 63, the same as low.
     */
    private int qualityToPercent(int checkedRadioButtonId) {
        int quality = 63;
        if (checkedRadioButtonId == R.id.very_low) {
            quality = 51;
        } else if (checkedRadioButtonId != R.id.low) {
            if (checkedRadioButtonId == R.id.medium) {
                quality = 75;
            } else if (checkedRadioButtonId == R.id.high) {
                quality = 93;
            } else if (checkedRadioButtonId == R.id.very_high) {
                quality = 175;
            }
        }
        return quality;
    }

    /**
     * Returns an unshown Dialog built on the download layout that is not cancellable. Neither back
     * nor a touch outside closes it, so the caller has to dismiss it in code.
     */
    public Dialog createDownloadDialog() {
        final Dialog dialogPrivacy = new Dialog(context,
                R.style.AppCompatAlertDialogStyle);
        dialogPrivacy.setContentView(R.layout.download_layout);
        dialogPrivacy.setCancelable(false);
        dialogPrivacy.setCanceledOnTouchOutside(false);
        StudioUtils.styleDialog(context, dialogPrivacy);
        // FLAG_FULLSCREEN on the dialog's own window hides the status bar while this dialog is in
        // front.
        dialogPrivacy.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialogPrivacy;
    }

    /**
     * Builds an alert on the link layout that cannot be cancelled by back or an outside tap. Its
     * only dialog button is Cancel, which calls the caller's listener.
     */
    public Dialog createDownloadLinkDialog(DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        builder.setView(R.layout.download_link_dialog_layout);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, onClickListener);
        final AlertDialog dialogPrivacy = builder.create();
        StudioUtils.styleDialog(context, dialogPrivacy);
        return dialogPrivacy;
    }

    /**
     * Returns a builder rather than a dialog, so the caller can still change it before creating
     * and showing it. The message is a string resource parsed as HTML into a padded TextView, and
     * the result can be cancelled with back or an outside tap.
     */
    public AlertDialog.Builder createYesNoHtmlDialog(int resId,
                                         DialogInterface.OnClickListener onYesClick,
                                         DialogInterface.OnClickListener onNoClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        TextView msg = new TextView(context);
        builder.setView(msg);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        // The horizontal padding is twice the base dimension, and no bottom padding is added.
        msg.setPadding(padding * 2, top, padding * 2, 0);
        // The size is given in raw pixels because getDimensionPixelSize has already converted the
        // dimension; passing it with a scaled unit would convert it a second time.
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        msg.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        // Html.fromHtml turns markup in the resource into styled text; the one-argument form used
        // here is the legacy parsing mode.
        msg.setText(Html.fromHtml(context.getString(resId)));
        msg.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.yes, onYesClick);
        builder.setNegativeButton(R.string.no, onNoClick);
        builder.setCancelable(true);
        return builder;
    }

    /**
     * Uses the same padded TextView as createYesNoHtmlDialog but with plain text, and the app name
     * is inserted into the settings message. The builder is not cancellable, so the user must pick
     * yes or no.
     */
    public AlertDialog.Builder createPermissionSettingsDialog(
            DialogInterface.OnClickListener onYesClick,
            DialogInterface.OnClickListener onNoClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);

        TextView msg = new TextView(context);
        builder.setView(msg);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        msg.setPadding(padding * 2, top, padding * 2, 0);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        msg.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        // getString with a format argument substitutes the app name into the resource's
        // placeholder before the text is set.
        String message = context.getResources().getString(
                R.string.unable_to_open_ps_go_to_settings_permissions_then_allow_the_following_permissions_and_try_again,
                context.getResources().getString(R.string.app_name));
        msg.setText(message);
        msg.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.yes, onYesClick);
        builder.setNegativeButton(R.string.no, onNoClick);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Builds a one-button message. OK has a null listener, so tapping it only closes the dialog,
     * and the text is shown exactly as given, without HTML parsing.
     */
    public AlertDialog.Builder createMessageDialog(String s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        TextView msg = new TextView(context);
        builder.setView(msg);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        msg.setPadding(padding * 2, top, padding * 2, 0);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        msg.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        msg.setText(s);
        msg.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(true);
        return builder;
    }

    /**
     * Confirmation builder with caller text and yes/no listeners. Either listener may be null, in
     * which case that button simply closes the dialog, and back or an outside tap also cancels it.
     */
    public AlertDialog.Builder createConfirmDialog(String s, DialogInterface.OnClickListener onYesClick,
                                       DialogInterface.OnClickListener onNoClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        TextView msg = new TextView(context);
        builder.setView(msg);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        msg.setPadding(padding * 2, top, padding * 2, 0);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        msg.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        msg.setText(s);
        msg.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.yes, onYesClick);
        builder.setNegativeButton(R.string.no, onNoClick);
        builder.setCancelable(true);
        return builder;
    }

    /**
     * Builds a circular LoadingDialog with the no-dim theme. Its size in dp is the smaller screen
     * side divided by the dialog_size integer and then scaled by width. For example, a 360x640 dp
     * screen with a divisor of 3 and width 0.5 gives 120 and then 60 dp. The division is integer,
     * so any remainder is dropped before scaling.
     */
    @SuppressLint("RestrictedApi")
    public LoadingDialog createNoDimProgressDialog(boolean hideBackground, float width) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.AppCompatNoDimProgressDialogStyle);
        // The second argument is the inverse of hideBackground; when hideBackground is true, the
        // dialog_background drawable is set further down instead.
        LoadingDialog progressDialog = new LoadingDialog(ctw, !hideBackground);
        progressDialog.setColorTop(context.getResources().getColor(R.color.md_blue_A400));
        progressDialog.setColorBottom(context.getResources().getColor(R.color.green));
        progressDialog.setIndeterminate(false);
        progressDialog.setLineWidth(context.getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
        int dialogSize = Math.min(context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp) / context.getResources().getInteger(R.integer.dialog_size);
        progressDialog.setSizeDp((int) (dialogSize * width));
        if (hideBackground) {
            progressDialog.setBackground(R.drawable.dialog_background);
        }
        return progressDialog;
    }


    /**
     * Builds the full save dialog for an edited sequence. selectedRatio gives the unscaled output
     * size, speed drives the frame-rate label, and the resize seek bar updates the size preview.
     * OK passes the widgets and every overlay bitmap, point, crop list and scale unchanged to
     * saveVideoFromDialog, with isBackward going into its parameter named smooth.
     */
    public void showSaveDialog(final Activity activity,
                               DialogInterface.OnClickListener cancelListener,
                               final ArrayList<BitmapInfo> selectedBitmapInfo, final int width,
                               final int height, final Bitmap stickerBitmap,
                               final Bitmap addTextBitmap, final Bitmap selectAudioBitmap,
                               final Bitmap addToneBitmap, final Point stickerPoint,
                               final Point addTextPoint, final Point addAudioPoint,
                               final Point addToneBitmapPoint, final ArrayList cropInfos,
                               final int[] selectedRatio, final float speed,
                               final int maxSize, final float[] scales, boolean isBackward) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        final int widthValue;
        final int heightValue;
        final View saveDialogLayout = inflater.inflate(
                R.layout.save_dialog, null);
        builder.setView(saveDialogLayout);
        final TextView size = saveDialogLayout.findViewById(R.id.save_size);
        // widthValue and heightValue are assigned inside the label expression so they stay final
        // and can be captured by the seek bar listener and the OK lambda. Both hold the unscaled
        // selected size.
        size.setText(": " + (widthValue = selectedRatio[0]) + "x" + (heightValue = selectedRatio[1]));
        final TextView minutes = saveDialogLayout.findViewById(R.id.save_speed_detail);
        // The label shows 100 divided by speed to two decimals; for example, speed 4 shows 25.00
        // f/s and speed 3 shows 33.33 f/s.
        minutes.setText(": " + String.format("%.2f", 100.0f / speed) + " f/s");

        final RadioGroup quality = saveDialogLayout.findViewById(R.id.quality_group);
        final RadioGroup saveAs = saveDialogLayout.findViewById(R.id.save_as_group);
        final AppCompatRadioButton mediumQ = saveDialogLayout.findViewById(R.id.medium);
        final RadioButton video = saveDialogLayout.findViewById(R.id.save_as_video);
        // The video option's label gets the no-audio string appended in brackets after the video
        // string.
        video.setText(context.getResources().getString(R.string.video) + "(" + context.getResources().getString(R.string.no_audio) + ")");

        final CheckBox compress = saveDialogLayout.findViewById(R.id.compress);

        final DiscreteSeekBar discreteSeekBar = saveDialogLayout.findViewById(R.id.resize_seekbar);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        quality.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.very_high) {
                prefs.getLong("latest_reward_time", 0L);
            }
        });
        discreteSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Computes the size preview. The base size is scaled by the progress percent and
                // truncated, then each odd side loses one pixel. For example, 720x405 at 70 gives
                // 504x283, which becomes 504x282.
                float ratio = value / 100.0f;
                int rW = (int) (widthValue * ratio);
                int rH = (int) (heightValue * ratio);
                if (rH % 2 == 1) rH--;
                if (rW % 2 == 1) rW--;
                boolean isGif = saveAs.getCheckedRadioButtonId() == R.id.save_as_gif;
                // This adjustment ignores the quality choice, while saveVideoFromDialog applies it
                // only when the quality value is not 175. Even-rounding runs first, so a width of
                // 501 becomes 500 and then 502. The four tests do not chain, because 502 and 496
                // match none of the later checks.
                if (isGif) {
                    // GIF output skips the 498 and 500 sizes
                    if (rW == 500) {
                        rW += 2;
                    }
                    if (rH == 500) {
                        rH += 2;
                    }
                    if (rW == 498) {
                        rW -= 2;
                    }
                    if (rH == 498) {
                        rH -= 2;
                    }
                }
                size.setText(": " + rW + "x" + rH);
            }

            @Override
            public void onTrackingCancelled(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // The lambda reads the quality group, format group, seek bar and compress box only when OK
        // is tapped, so their final state is what gets saved.
        builder.setPositiveButton(
                R.string.ok,
                (dialogInterface, which) -> saveVideoFromDialog(quality, saveAs, discreteSeekBar, widthValue, heightValue, compress,
                        selectedBitmapInfo, width, height, stickerBitmap, addTextBitmap, selectAudioBitmap, addToneBitmap, stickerPoint,
                        addTextPoint, addAudioPoint, addToneBitmapPoint, cropInfos,
                        scales, speed, maxSize, isBackward, dialogInterface, which));

        // The compress option exists only when setting_compress_v2 is on; when the setting has
        // never been stored, it counts as on.
        boolean isCompressionEnabled = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("setting_compress_v2", true);

        // After the format changes, the compress row is shown only for GIF with compression
        // enabled. Before any change, the line below shows it whenever compression is enabled,
        // whichever format the layout checks first.
        saveAs.setOnCheckedChangeListener((radioGroup, i) ->
                saveDialogLayout.findViewById(R.id.compress_container).setVisibility(i == R.id.save_as_gif && isCompressionEnabled ? View.VISIBLE : View.GONE));

        saveDialogLayout.findViewById(R.id.compress_container).setVisibility(isCompressionEnabled ? View.VISIBLE : View.GONE);
        builder.setNegativeButton(R.string.cancel, cancelListener);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        StudioUtils.styleDialog(context, dialog);
    }


    /**
     * The builder uses the parameter context for its theme and to launch the settings screen,
     * while the message comes from the helper's own context. OK opens the system developer options
     * screen with NO_HISTORY, so it is not kept in the back stack, and then finishes the caller.
     * The cast requires the context to be an Activity, or a ClassCastException follows the launch.
     */
    public void showDeveloperSettingsDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        builder.setMessage(this.context.getResources().getString(R.string.dev_msg));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
            ((Activity) context).finish();
        });
        StudioUtils.styleDialog(context, builder.create());
    }


    /**
     * Lets the user choose a frame rate on a wheel before converting the GIF at fileName into a
     * video at outputName. Here duration is a frame count, because showExportDialog passes
     * getNumberOfFrames. OK hands the wheel value to exportToVideo together with onFinishListener,
     * which may be null.
     */
    public void showSpeedDialog(final Context ctx, final String fileName, final String outputName,
                                final int duration, final int actualMaxSize,
                                final GifMaker.FinishCallback onFinishListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View saveDialogLayout = inflater.inflate(
                R.layout.speed_dialog, null);
        builder.setView(saveDialogLayout);
        final TextView textCount = saveDialogLayout
                .findViewById(R.id.text_count);
        final ManualControlsWheel wheelView = saveDialogLayout
                .findViewById(R.id.fps_ruler);
        // The wheel holds 244 rates. The first five are fixed values from 0.1 to 0.8. From index 5
        // on, the values start at 1.0 and rise in steps of 0.5, so index i is 1.0 + (i - 5) * 0.5
        // and the last one, index 243, is 120.0. val marks the index where the regular steps
        // begin.
        float[] values = new float[244];
        values[0] = 0.1f;
        values[1] = 0.2f;
        values[2] = 0.4f;
        values[3] = 0.6f;
        values[4] = 0.8f;
        int val = 5;
        float selected = 1.0f;
        float valueDiff = 0.5f;
        for (int i = 5; i < values.length; i++) {
            values[i] = selected;
            selected += valueDiff;
        }

        wheelView.setValues(values);
        wheelView.setLinesCountBetweenMainDividerLines(8);
        wheelView.setOnProgressChangeListener(new ManualControlsWheel.ProgressChangeListener() {
            @Override
            public void onProgressStarted(float f) {

            }

            @Override
            public void onProgressChanged(float currentProgress) {
                // The shown duration in milliseconds is 1000 divided by the rate, times the frame
                // count; for example, 50 frames at 10 f/s gives 1000 / 10 * 50 = 5000 ms.
                long value = (long) (1000.0f / currentProgress * duration);
                String l = TimeFormatter.formatDuration(value);
                textCount.setText(ctx.getString(R.string.duration) + " " + l + String.format(" - %.1f", currentProgress) + "f/s");
            }

            @Override
            public void onProgressStopped(float f) {
            }
        });


        // initial selection
        double multiplicationFactor = 1000.0f / (actualMaxSize / duration);
        // Preselects the item nearest 1000 / (actualMaxSize / duration). The inner division is
        // integer, so duration must not be zero. When actualMaxSize is below duration, the
        // quotient is 0, the float division gives infinity, no item matches, and the wheel keeps
        // its starting item. A factor below 1.0 selects the fixed item 3, which is 0.6.
        if (multiplicationFactor < 1.0) {
            wheelView.setSelectedItem(3);
        } else {
            // Each regular item covers plus or minus 0.25, half a step, so the first match is the
            // nearest rate. For example, actualMaxSize 5000 and duration 50 give 1000 / 100 =
            // 10.0, which index 23 matches. A factor exactly between two items picks the lower one
            // because the loop breaks on the first hit, and a factor above 120.25 matches nothing.
            for (int i = val; i < values.length; i++) {
                if (values[i] >= multiplicationFactor - (valueDiff / 2.0f) && values[i] <= multiplicationFactor + (valueDiff / 2.0f)) {
                    wheelView.setSelectedItem(i);
                    break;
                }
            }
        }


        builder.setPositiveButton(context.getResources().getString(R.string.ok),
                (dialog, which) -> {
                    // The rate exported is read from getCurrentProgress when OK is tapped, so a
                    // user's change to the wheel overrides the preselected item.
                    exportToVideo(ctx, fileName, outputName,
                            duration, actualMaxSize, wheelView.getCurrentProgress(),
                            onFinishListener);
                });

        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        StudioUtils.styleDialog(context, dialog);
    }

    /**
     * GIF to MP4 at the chosen rate: every frame gets a delay of 100 / fps hundredths of a second,
     * so each GIF frame becomes one video frame. The video keeps the GIF's size; actualMaxSize
     * only sets the wheel's first value.
     */
    private static void exportToVideo(Context ctx, String fileName, String outputName, int duration,
                                      int actualMaxSize, float fps, GifMaker.FinishCallback onFinishListener) {
        // Worked values: 10 f/s gives a delay of 10, 0.1 f/s gives 1000, and 120 f/s rounds 0.83
        // to 1. The max keeps the delay at 1 for rates above 200, where the rounded value would be
        // 0.
        int frameDelay = Math.max(1, Math.round(100.0f / fps));
        // Apart from the two file names, the delay, the duration and the callback, every argument
        // to processV here is a fixed literal.
        GifMaker.processV(ctx, fileName, outputName, frameDelay, false, false, 1.0f, 0,
                false, 1, duration, onFinishListener);
    }

    /**
     * Builds the quick save dialog for the existing file named by input, with GIF or video output,
     * optional compression and a direction picker. The size label shows width and height rounded
     * down to even, so 301x201 appears as 300x200, and the rate label is 100 / saveSpeed. OK
     * forwards the flags, scale, speed and delay unchanged to saveQuickFromDialog.
     */
    public void showQuickSaveDialog(
            DialogInterface.OnClickListener cancelListener,
            final String input, final int delay,
            final int saveSpeed, final boolean fastSave, final boolean reverse,
            final float scale, final int width,
            final int height, final int speed,
            final boolean isNeedsTint) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View saveDialogLayout = inflater.inflate(
                R.layout.quick_save_dialog, null);
        builder.setView(saveDialogLayout);

        TextView size = saveDialogLayout.findViewById(R.id.save_size);
        size.setText(": " + ((width % 2 == 0) ? width : width - 1) + "x"
                + ((height % 2 == 0) ? height : height - 1));
        final CheckBox compress = saveDialogLayout.findViewById(R.id.compress);
        final RadioGroup saveAs = saveDialogLayout.findViewById(R.id.save_as_group);
        RadioButton video = saveDialogLayout.findViewById(R.id.save_as_video);
        video.setText(context.getResources().getString(R.string.video) + "(" + context.getResources().getString(R.string.no_audio) + ")");
        final TextView minutes = saveDialogLayout.findViewById(R.id.save_speed_detail);
        minutes.setText(": " + String.format("%.2f", 100.0f / saveSpeed) + " f/s");

        // direction is reset on every call so a choice left over from an earlier quick save dialog
        // does not carry into this one. Forward is marked selected below to match.
        direction = 1;
        final int color = context.getResources().getColor(R.color.active_color);
        final ImageView backward = saveDialogLayout.findViewById(R.id.q_direction_backward);
        final ImageView forward = saveDialogLayout.findViewById(R.id.q_direction_forward);
        final ImageView loop = saveDialogLayout.findViewById(R.id.q_direction_loop);
        // With isNeedsTint, each icon is wrapped in a TintStateDrawable given both the active
        // colour and white. Otherwise each icon is wrapped in a TintedDrawable with the active
        // colour only.
        if (isNeedsTint) {
            int whiteColor = context.getResources().getColor(R.color.white);
            backward.setImageDrawable(new TintStateDrawable(backward.getDrawable(), color, whiteColor));
            loop.setImageDrawable(new TintStateDrawable(loop.getDrawable(), color, whiteColor));
            forward.setImageDrawable(new TintStateDrawable(forward.getDrawable(), color, whiteColor));
        } else {
            backward.setImageDrawable(new TintedDrawable(backward.getDrawable(), color));
            loop.setImageDrawable(new TintedDrawable(loop.getDrawable(), color));
            forward.setImageDrawable(new TintedDrawable(forward.getDrawable(), color));

        }
        forward.setSelected(true);

        // Each case deselects the other icons, so exactly one of the three ends up selected.
        // Forward and backward break out of the switch to clear loop, while loop returns early so
        // its own selection stays. Any other id returns without changing direction or any
        // selection.
        View.OnClickListener selectListener = v -> {
            switch (v.getId()) {
                case R.id.q_direction_forward:
                    direction = 1;
                    backward.setSelected(false);
                    forward.setSelected(true);
                    break;

                case R.id.q_direction_backward:
                    direction = -1;
                    backward.setSelected(true);
                    forward.setSelected(false);
                    break;

                case R.id.q_direction_loop:
                    direction = 0;
                    backward.setSelected(false);
                    forward.setSelected(false);
                    loop.setSelected(true);
                    return;

                default:
                    return;
            }

            loop.setSelected(false);
        };

        backward.setOnClickListener(selectListener);
        forward.setOnClickListener(selectListener);
        loop.setOnClickListener(selectListener);

        // Like the full save dialog, the lambda reads the format and compress widgets only when OK
        // is tapped.
        builder.setPositiveButton(R.string.ok,
                (dialogInterface, which) -> saveQuickFromDialog(saveAs, input, saveSpeed,
                        fastSave, reverse, scale, speed, compress, delay, dialogInterface, which));

        // The compress row follows the same setting_compress_v2 rule as in showSaveDialog: shown
        // when the setting is on or missing, and after a format change shown only for GIF.
        boolean isCompressionEnabled = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getBoolean("setting_compress_v2", true);

        saveAs.setOnCheckedChangeListener((radioGroup, i) -> saveDialogLayout.findViewById(R.id.compress_container)
                .setVisibility(i == R.id.save_as_gif && isCompressionEnabled ? View.VISIBLE : View.GONE));
        saveDialogLayout.findViewById(R.id.compress_container).setVisibility(isCompressionEnabled ? View.VISIBLE : View.GONE);
        builder.setNegativeButton(R.string.cancel, cancelListener);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        StudioUtils.styleDialog(context, dialog);
    }

    /**
     * Called from the save dialog's OK. Reads the widgets at click time and starts
     * GifMaker.process with the derived size and quality.
     */
    public void saveVideoFromDialog(
            RadioGroup quality,
            RadioGroup saveAs, DiscreteSeekBar resize,
            int selRatioW, int selRatioH,
            CheckBox compress,
            final ArrayList selectedBitmapInfo,
            final int width, final int height,
            final Bitmap stickerBitmap,
            final Bitmap addTextBitmap,
            final Bitmap selectAudioBitmap,
            final Bitmap addToneBitmap,
            final Point stickerPoint,
            final Point addTextPoint,
            final Point addAudioPoint,
            final Point addToneBitmapPoint,
            final ArrayList cropInfos,
            float[] scales, float speed, int maxSize, boolean smooth,
            DialogInterface dialog, int which) {

        // The value 175 comes only from very_high, and it turns off the GIF size adjustment
        // further down.
        int qualityValue = qualityToPercent(quality.getCheckedRadioButtonId());
        boolean isGif = saveAs.getCheckedRadioButtonId() == R.id.save_as_gif;
        // Applies the same size rule as the dialog preview: the progress percent of the selected
        // size, truncated, then made even. This rule and the preview must be changed together, or
        // the label will not match the written file.
        float ratio = resize.getProgress() / 100.0f;
        int outWidth = (int) (selRatioW * ratio);
        int outHeight = (int) (selRatioH * ratio);
        if (outHeight % 2 == 1) outHeight--;
        if (outWidth % 2 == 1) outWidth--;
        // For example, a GIF at quality 75 whose even width is 498 is written 496 wide, while at
        // quality 175 it stays 498.
        if (isGif && qualityValue != 175) {
            // GIF output skips the 498 and 500 sizes
            if (outWidth == 500) {
                outWidth += 2;
            }
            if (outHeight == 500) {
                outHeight += 2;
            }
            if (outWidth == 498) {
                outWidth -= 2;
            }
            if (outHeight == 498) {
                outHeight -= 2;
            }
        }
        boolean isCompressEnabled = compress.isChecked();
        int outputFps = 256;

        // GIFs go to StudioUtils.savePath and videos to the Movies folder under external storage.
        // mkdir is attempted when the folder is missing or when a plain file has that name.
        String videoFolderName;
        if (isGif) {
            videoFolderName = StudioUtils.savePath;
        } else {
            videoFolderName = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + Environment.DIRECTORY_MOVIES;
        }
        File movies = new File(videoFolderName);
        if (movies.isFile() || !movies.exists())
            movies.mkdir();
        // The file name is the value from StudioUtils.createTimestamp followed by .gif or .mp4,
        // depending on the chosen format.
        String outputFileName = videoFolderName + "/" + StudioUtils.createTimestamp() + (isGif ? ".gif" : ".mp4");
        // width and height carry the first and last frame index, maxSize the direction; the GIF
        // background is the background colour setting.
        GifMaker.process(context, outputFileName,
                stickerBitmap, addTextBitmap, selectAudioBitmap, addToneBitmap, stickerPoint,
                addTextPoint, addAudioPoint,
                addToneBitmapPoint, selectedBitmapInfo, scales,
                width, height, qualityValue, outWidth, outHeight, outputFps,
                speed, maxSize, isCompressEnabled, StudioUtils.backgroundColor, isGif, smooth);
    }

    /**
     * Starts a quick save from the quick save dialog's OK button. It reads the format at tap time,
     * picks the output folder, builds a timestamped name and sends the remaining arguments to
     * GifMaker.
     */
    public void saveQuickFromDialog(
            RadioGroup saveAs, final String input, final int saveSpeed,
            final boolean fastSave, boolean reverse,
            final float scale, final int speed, CheckBox compress,
            int delay,
            DialogInterface dialog, int which) {

        // Uses the same folder rule as saveVideoFromDialog: savePath for GIF, and the external
        // Movies folder for video, created when missing.
        boolean isGif = saveAs.getCheckedRadioButtonId() == R.id.save_as_gif;
        String videoFolderName;
        if (isGif) {
            videoFolderName = StudioUtils.savePath;
        } else {
            videoFolderName = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + Environment.DIRECTORY_MOVIES;
        }
        File movies = new File(videoFolderName);
        if (movies.isFile() || !movies.exists())
            movies.mkdir();

        String output = videoFolderName + "/" + StudioUtils.createTimestamp() + (isGif ? ".gif" : ".mp4");
        // direction is read from the field at click time, not captured when the dialog was built.
        // delay carries the frame count, which the video conversion needs for its progress.
        if (isGif) {
            // GIF output goes through process and video through processV, which also takes delay
            // and gets a null finish callback. Both receive the compress box state as it is when
            // OK is tapped.
            GifMaker.process(context, input, output,
                    saveSpeed, fastSave, reverse, scale, speed,
                    compress.isChecked(), direction);
        } else {
            GifMaker.processV(context, input, output,
                    saveSpeed, fastSave, reverse, scale, speed,
                    compress.isChecked(), direction, delay, null);
        }

    }

    /**
     * Dialog that fetches media from a link. For video the supported sites are listed and the link
     * must contain one of them, while a GIF link only has to be non-empty. A successful start
     * launches the download and closes the dialog; an empty or unmatched link leaves it open with
     * an error under the field.
     */
    public void showDownloadLinkDialog(final StudioActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View saveDialogLayout = inflater.inflate(
                R.layout.download_link_layout, null);
        builder.setView(saveDialogLayout);
        final LinearLayout linkList = saveDialogLayout
                .findViewById(R.id.support_container);
        final TextView links = saveDialogLayout
                .findViewById(R.id.support_link);
        // The same newline-separated string is shown to the user and split for matching when OK is
        // tapped, so an entry added here is both listed and accepted.
        String urls = "daclips.com\n" +
                "break.com\n" +
                "facebook.com\n" +
                "flickr.com\n" +
                "movpod.in\n" +
                "liveleak.com\n" +
                "twitter.com\n" +
                "vbox7.com\n" +
                "vimeo.com";
        links.setText(urls);

        final RadioGroup typeGroup = saveDialogLayout.findViewById(R.id.save_as_group);
        // The site list is visible only while download_video is the checked option.
        typeGroup.setOnCheckedChangeListener((radioGroup, i) ->
                linkList.setVisibility(i == R.id.download_video ? View.VISIBLE : View.GONE));


        final TextInputEditText editText = saveDialogLayout.findViewById(R.id.edit_text);
        final TextInputLayout textInputLayout = saveDialogLayout.findViewById(R.id.text_input_layout);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears the previous error, because beforeTextChanged runs before each
                // change to the text.
                textInputLayout.setError("");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        StudioUtils.styleDialog(context, dialog);
        // AlertDialog.getButton returns the button only after the dialog has been shown, so this
        // line depends on the dialog having been shown by the preceding call. Replacing the
        // button's click listener also stops the automatic dismiss, so the dialog closes only
        // where dismiss is called.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String url = editText.getText().toString().trim();
            if (TextUtils.isEmpty(url)) {
                textInputLayout.setError(context.getResources().getString(R.string.error_link));
                return;
            }

            if (typeGroup.getCheckedRadioButtonId() == R.id.download_video) {
                boolean found = false;
                for (String source : urls.split("\n")) {
                    if (url.toLowerCase().contains(source)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // The callback gets the downloaded path. A null path or a missing file shows
                    // the failure toast; otherwise the video opens in the trimmer and the file is
                    // passed to scanMediaFile.
                    YoutubeDownloadTask downloadTask = new YoutubeDownloadTask(activity, this, url, downloadedFile -> {
                        if (downloadedFile == null || !new File(downloadedFile).exists()) {
                            Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
                        } else {
                            StudioUtils.openVideoTrimmer(StudioActivity.getInstance(), null, downloadedFile, true);
                            StudioUtils.scanMediaFile(activity, downloadedFile);
                        }
                    });
                    downloadTask.execute();
                    dialog.dismiss();
                    return;
                }

            } else {
                // GIF links skip the site check. On success the file is scanned and a
                // ShareFragment is opened with a one-item selected_list and fixed input_type and
                // MODE values. If that throws, the error is logged and a toast shows the path from
                // the parent folder's name onward.
                new GifDownloader(this, url, false, null, downloadedFile -> {
                    if (downloadedFile == null || !new File(downloadedFile).exists()) {
                        Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            StudioUtils.scanMediaFile(context, downloadedFile);
                            Bundle bundle = new Bundle();
                            ArrayList<Uri> uris = new ArrayList<>();
                            uris.add(Uri.fromFile(new File(downloadedFile)));
                            bundle.putParcelableArrayList("selected_list", uris);
                            bundle.putInt("input_type", 4361);
                            bundle.putInt("MODE", 0);
                            ShareFragment fragment = new ShareFragment();
                            fragment.setArguments(bundle);
                            fragment.show(activity.getSupportFragmentManager().beginTransaction(), null);
                        } catch (Exception e) {
                            StudioUtils.logError(e);
                            // indexOf finds the first occurrence of the parent folder's name, so
                            // /storage/emulated/0/Gif/a.gif gives Gif/a.gif. If the same name
                            // appears earlier in the path, the shown text starts at that earlier
                            // point.
                            int index = downloadedFile.indexOf(new File(downloadedFile).getParentFile().getName());
                            String path = downloadedFile.substring(index);
                            Toast.makeText(activity, activity.getResources().getString(R.string.saved_in_ps, path), Toast.LENGTH_LONG).show();
                        }
                    }
                }).start();
                dialog.dismiss();
                return;

            }

            // Reached only for a video link that matched no listed site, since the empty case and
            // both download branches return earlier.
            textInputLayout.setError(context.getResources().getString(R.string.error_link));
        });
    }


    /**
     * Offers five actions and reports a code to optionListener: 0 for edit, 1 for quick save, 2
     * for compress, 3 for export as video and 4 for export as images. Each button dismisses this
     * dialog before calling the listener.
     */
    public void showExportOptionsDialog(final OptionSelectListener optionListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View saveDialogLayout = inflater.inflate(
                R.layout.option_dialog, null);
        builder.setView(saveDialogLayout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();


        TextView compressAsVideoButton = saveDialogLayout.findViewById(R.id.compress_video);
        TextView exportAsVideoButton = saveDialogLayout.findViewById(R.id.export_video);
        StudioUtils.setArrowText(exportAsVideoButton, "GIF", context.getString(R.string.video));
        TextView exportAsImageButton = saveDialogLayout.findViewById(R.id.export_image);
        StudioUtils.setArrowText(exportAsImageButton, "GIF", context.getString(R.string.images));
        TextView editButton = saveDialogLayout.findViewById(R.id.edit_gif);
        TextView quickSaveButton = saveDialogLayout.findViewById(R.id.q_edit_gif);
        final int color = context.getResources().getColor(R.color.active_color);
        // Index 0 of getCompoundDrawables is the left drawable. It is wrapped with the active
        // colour and set back as the button's only drawable, with top, right and bottom passed as
        // null.
        exportAsVideoButton.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(exportAsVideoButton.getCompoundDrawables()[0], color), null, null, null);
        exportAsImageButton.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(exportAsImageButton.getCompoundDrawables()[0], color), null, null, null);
        compressAsVideoButton.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(compressAsVideoButton.getCompoundDrawables()[0], color), null, null, null);
        editButton.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(editButton.getCompoundDrawables()[0], color), null, null, null);
        quickSaveButton.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(quickSaveButton.getCompoundDrawables()[0], color), null, null, null);

        compressAsVideoButton.setOnClickListener(v -> {
            dialog.dismiss();
            optionListener.onOptionSelected(2);
        });
        exportAsVideoButton.setOnClickListener(v -> {
            dialog.dismiss();
            optionListener.onOptionSelected(3);
        });
        exportAsImageButton.setOnClickListener(v -> {
            dialog.dismiss();
            optionListener.onOptionSelected(4);
        });
        quickSaveButton.setOnClickListener(v -> {
            dialog.dismiss();
            optionListener.onOptionSelected(1);
        });
        editButton.setOnClickListener(v -> {
            dialog.dismiss();
            optionListener.onOptionSelected(0);
        });
        StudioUtils.styleDialog(context, dialog);
    }

    /**
     * Export menu for an existing GIF at filePath: compress it into a new GIF, convert it to video
     * through the speed dialog, or run extractFrames. width and height only feed the compress
     * dialog's size label, and requiredSize becomes the speed dialog's actualMaxSize.
     */
    public void showExportDialog(final String filePath, final int requiredSize, final Runnable extractFrames, final int width, final int height) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View saveDialogLayout = inflater.inflate(
                R.layout.export_dialog, null);
        builder.setView(saveDialogLayout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        TextView compressAsVideoButton = saveDialogLayout.findViewById(R.id.compress_video);
        TextView exportAsVideoButton = saveDialogLayout.findViewById(R.id.export_video);
        TextView exportAsImageButton = saveDialogLayout.findViewById(R.id.export_image);
        final int color = context.getResources().getColor(R.color.active_color);
        exportAsVideoButton.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(exportAsVideoButton.getCompoundDrawables()[0], color), null, null, null);
        exportAsImageButton.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(exportAsImageButton.getCompoundDrawables()[0], color), null, null, null);
        compressAsVideoButton.setCompoundDrawablesWithIntrinsicBounds(new TintedDrawable(compressAsVideoButton.getCompoundDrawables()[0], color), null, null, null);

        compressAsVideoButton.setOnClickListener(v -> {
            dialog.dismiss();
            // The compressed copy goes to savePath under a timestamped .gif name. isFromExport is
            // false, so no preview is loaded, and the runnable is null.
            String output = StudioUtils.savePath + "/" + StudioUtils.createTimestamp() + ".gif";
            showCompressDialog(filePath, output, false, null, width, height);
        });
        exportAsVideoButton.setOnClickListener(v -> {
            dialog.dismiss();
            String videoFolderName = Environment.DIRECTORY_MOVIES;
            File movies = new File(videoFolderName);
            if (!movies.exists() || movies.isFile())
                movies.mkdir();
            // When the file cannot be opened as a GIF, the error is logged and shown, and the
            // export stops.
            int duration = -1;
            try {
                // The file is opened only to count its frames. The drawable is recycled right
                // away, and the count becomes the duration argument of showSpeedDialog.
                GifDrawable drawable = new GifDrawable(filePath);
                duration = drawable.getNumberOfFrames();
                drawable.recycle();
            } catch (IOException e) {
                StudioUtils.logError(e);
                Toast.makeText(context, R.string.unsupported_files, Toast.LENGTH_LONG).show();
                return;
            }

            videoFolderName = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + Environment.DIRECTORY_MOVIES;
            File movies2 = new File(videoFolderName);
            if (movies2.isFile() || !movies2.exists())
                movies2.mkdir();
            String out = videoFolderName + "/" + StudioUtils.createTimestamp() + ".mp4";

            // The speed dialog is given a null finish callback, so nothing runs here after the
            // conversion.
            showSpeedDialog(context, filePath, out, duration, requiredSize, null);
        });
        exportAsImageButton.setOnClickListener(v -> {
            dialog.dismiss();
            extractFrames.run();
        });

        StudioUtils.styleDialog(context, dialog);
    }

    /**
     * Receives the action code chosen in showExportOptionsDialog, a value from 0 to 4.
     */
    public interface OptionSelectListener {
        void onOptionSelected(int option);
    }

    public interface ValueListener {
        void onValueChanged(float value);
    }

    /**
     * Full-screen detail page for a video. The values arrive already formatted; each gets its
     * localised label prefixed, and width and height are labelled on separate rows. The back icon
     * uses ic_back when isNeedsTint is set and ic_back_black otherwise.
     */
    public void showVideoDetailDialog(String title, String fileSize, int width, int height,
                                      String noOfFrame, String duration,
                                      String path, String date, boolean isNeedsTint) {
        final Dialog dialog = new Dialog(context,
                R.style.dialog_detail);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.detail_layout, null);
        dialog.setContentView(view);

        Window window = dialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();

        title = context.getString(R.string.title) + ": " + title;
        fileSize = context.getString(R.string.file_size_new) + ": " + fileSize;
        noOfFrame = context.getString(R.string.detail_no_of_frame) + ": " + noOfFrame;
        duration = context.getString(R.string.duration) + ": " + duration;

        path = context.getString(R.string.path) + ": " + path;
        date = context.getString(R.string.detail_date) + ": " + date;

        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.resolution_width)).setText(context.getString(R.string.width) + ": " + width);
        ((TextView) view.findViewById(R.id.resolution_height)).setText(context.getString(R.string.height) + ": " + height);
        ((TextView) view.findViewById(R.id.size)).setText(fileSize);
        ((TextView) view.findViewById(R.id.date)).setText(date);
        ((TextView) view.findViewById(R.id.path)).setText(path);
        ((TextView) view.findViewById(R.id.noOfFrame)).setText(noOfFrame);
        ((TextView) view.findViewById(R.id.duration)).setText(duration);

        MyTextView back = view.findViewById(R.id.back);
        back.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,
                isNeedsTint ? R.drawable.ic_back : R.drawable.ic_back_black), null, null, null);
        back.setOnClickListener(view1 -> dialog.dismiss());

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);


        // The window is made non-focusable for the show call and focusable again right after, so
        // showing it does not take focus at that moment. Once the flag is cleared, the page can
        // receive key input.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        StudioUtils.styleDialog(null, dialog);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The rows fade in one after another, 150 ms apart starting at 150 ms, so with eight rows
        // the last starts at 1200 ms. The loop counts from 1, which makes the first row wait too,
        // and the array order sets the on-screen sequence.
        int[] detailLayouts = {R.id.title, R.id.size, R.id.resolution_width,
                R.id.resolution_height, R.id.noOfFrame, R.id.duration, R.id.date, R.id.path};

        for (int i = 1; i <= detailLayouts.length; i++) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_detail);
            anim.setStartOffset(i * 150);
            view.findViewById(detailLayouts[i - 1]).startAnimation(anim);
        }
    }

    /**
     * Compress dialog with a compression level bar, a resize bar and, when isFromExport, a
     * playable preview of input. OK sends 100 minus the level to GifMaker.compress and runs
     * runnable, if any, from its completion callback. The resize choice reaches the compression
     * through the static StudioUtils.scaleFactor rather than as an argument.
     */
    public void showCompressDialog(
            final String input, final String output,
            boolean isFromExport, final Runnable runnable,
            final int frameOutWidth, final int frameOutHeight) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View saveDialogLayout = inflater.inflate(
                R.layout.compress_dialog, null);
        builder.setView(saveDialogLayout);


        final TextView progressText = saveDialogLayout.findViewById(R.id.compress_level);
        final DiscreteSeekBar discreteSeekBar = saveDialogLayout.findViewById(R.id.compress_seekbar);

        final TextView outSize = saveDialogLayout.findViewById(R.id.save_size);
        // The label starts at the full frame size and changes only when the resize bar moves.
        outSize.setText(": " + frameOutWidth + "x" + frameOutHeight);
        TextView qualityText = saveDialogLayout.findViewById(R.id.quality_txt);
        qualityText.setText(context.getString(R.string.quality) + ": ");
        if (isFromExport) {
            final GifImageView gifImageView = saveDialogLayout.findViewById(R.id.gif_preview);
            gifImageView.setVisibility(View.VISIBLE);
            // The file is decoded off the main thread. An IOException is swallowed and no drawable
            // is assigned; onPostExecute then hides the preview when the field is null or
            // recycled. Otherwise the preview starts playing, and each tap toggles between pause
            // and play.
            AsyncTask<Void, Void, Void> loadGifTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        gifDrawable = new GifDrawable(input);
                    } catch (IOException e) {

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (gifDrawable == null || gifDrawable.isRecycled()) {
                        gifImageView.setVisibility(View.GONE);
                        return;
                    }
                    gifImageView.setImageDrawable(gifDrawable);
                    gifImageView.setVisibility(View.VISIBLE);
                    gifImageView.setOnClickListener(v -> {
                        if (gifDrawable.isPlaying()) {
                            gifDrawable.pause();
                        } else {
                            gifDrawable.start();
                        }
                    });
                    gifDrawable.start();
                }
            };
            loadGifTask.execute();
        }
        discreteSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                progressText.setText(String.valueOf(value));

            }

            @Override
            public void onTrackingCancelled(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        // The listener fires only when the value changes, so the level label is filled with the
        // starting value here.
        progressText.setText(String.valueOf(discreteSeekBar.getProgress()));

        DiscreteSeekBar resizeSeekBar = saveDialogLayout.findViewById(R.id.resize_seekbar);
        resizeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // This preview rounds to the nearest pixel instead of truncating and does not
                // force even sides; for example, 481 at 50 gives 240.5 + 0.5, which becomes 241.
                float ratio = value / 100.0f;
                int rW = (int) (frameOutWidth * ratio + 0.5f);
                int rH = (int) (frameOutHeight * ratio + 0.5f);
                outSize.setText(": " + rW + "x" + rH);
            }

            @Override
            public void onTrackingCancelled(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });


        builder.setPositiveButton(context.getResources().getString(R.string.ok),
                (dialog, which) -> {
                    // The preview is recycled before compression starts to release its decoded
                    // frames. The field is then cleared so the next compress dialog does not see
                    // this drawable.
                    if (gifDrawable != null && !gifDrawable.isRecycled()) {
                        gifDrawable.recycle();
                    }
                    gifDrawable = null;
                    int progress = discreteSeekBar.getProgress();
                    StudioUtils.scaleFactor = resizeSeekBar.getProgress() / 100.0f;
                    // The level is inverted before the call, so a compress bar at 30 sends 70.
                    // scaleFactor is assigned first because compress does not take the resize
                    // value as an argument.
                    GifMaker.compress(context, input, output, 100 - progress,
                            () -> {
                                if (runnable != null) {
                                    runnable.run();
                                }
                            });

                });
        builder.setNegativeButton(R.string.cancel, null);

        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        // Only export dialogs load a preview, so only they get this listener. It recycles the
        // preview on cancel, back or an outside tap as well as after OK.
        if (isFromExport) {
            dialog.setOnDismissListener(d -> {
                if (gifDrawable != null && !gifDrawable.isRecycled()) {
                    gifDrawable.recycle();
                }
                gifDrawable = null;
            });
        }
        StudioUtils.styleDialog(context, dialog);
    }

    /**
     * Full-screen detail page for an image file. It shows the name, the size formatted by
     * Formatter, the pixel size read from the file, the folder with the storage root replaced by a
     * label, the formatted timestamp and the EXIF rotation. It uses the same show sequence and
     * staggered fade as the video page, with seven rows.
     */
    public void showImageDetailDialog(
            String fileName,
            boolean isNeedsTint, final long size, final long timeStamp) {
        final Dialog dialog = new Dialog(context,
                R.style.dialog_detail);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.detail_image_layout, null);
        dialog.setContentView(view);


        Window window = dialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();


        File file = new File(fileName);

        String title = context.getString(R.string.title) + ": " + file.getName();
        String fileSize = context.getString(R.string.file_size_new) + ": " + Formatter.formatFileSize(context, size);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile reads only the dimensions and allocates no pixels.
        // If the file cannot be decoded, outWidth and outHeight are left at -1 and shown that way.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        int height = options.outHeight;
        int width = options.outWidth;

        // replaceFirst treats its first argument as a regular expression, so the storage path is
        // matched as a pattern. For example, a parent of /storage/emulated/0/Pictures becomes the
        // device label followed by /Pictures.
        String parent = file.getParent().replaceFirst(Environment.getExternalStorageDirectory().getAbsolutePath(),
                context.getString(R.string.allshare_nearby_my_device));

        String path = context.getString(R.string.path) + ": " + parent;
        String date = context.getString(R.string.detail_date) + ": " + StudioUtils.formatTimestamp(timeStamp);
        int out = ImageUtils.getExifRotation(fileName);
        // A rotation of -1 from getExifRotation is shown as 0; any other value is shown as
        // returned.
        String orientation = context.getString(R.string.orientation) + ": " + (out == -1 ? "0" : out);

        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.resolution_width)).setText(context.getString(R.string.width) + ": " + width);
        ((TextView) view.findViewById(R.id.resolution_height)).setText(context.getString(R.string.height) + ": " + height);
        ((TextView) view.findViewById(R.id.size)).setText(fileSize);
        ((TextView) view.findViewById(R.id.date)).setText(date);
        ((TextView) view.findViewById(R.id.path)).setText(path);
        ((TextView) view.findViewById(R.id.orientation)).setText(orientation);

        MyTextView back = view.findViewById(R.id.back);
        back.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,
                isNeedsTint ? R.drawable.ic_back : R.drawable.ic_back_black), null, null, null);
        back.setOnClickListener(view12 -> dialog.dismiss());

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        StudioUtils.styleDialog(null, dialog);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        int[] detailLayouts = {R.id.title, R.id.size,
                R.id.resolution_width, R.id.resolution_height, R.id.orientation, R.id.date, R.id.path};


        // The fade rule matches the video page: the seven rows start 150 ms apart, from 150 ms for
        // the title to 1050 ms for the path.
        for (int i = 1; i <= detailLayouts.length; i++) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_detail);
            anim.setStartOffset(i * 150);
            view.findViewById(detailLayouts[i - 1]).startAnimation(anim);
        }

    }

    /**
     * Yes/no builder for the record failure message. The message is parsed as HTML, and the
     * builder is not cancellable, so a button must be chosen.
     */
    public AlertDialog.Builder createRecordFailureDialog(
            DialogInterface.OnClickListener onYesClick,
            DialogInterface.OnClickListener onNoClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AppCompatAlertDialogStyle);
        TextView msg = new TextView(context);
        builder.setView(msg);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading);
        int top = context.getResources().getDimensionPixelSize(R.dimen.permisison_msg_pading_top);
        msg.setPadding(padding * 2, top, padding * 2, 0);
        msg.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.dialog_text_msg_size));
        msg.setTextColor(context.getResources().getColor(R.color.bottom_normal_text));
        msg.setText(Html.fromHtml(context.getResources().getString(R.string.setting_record_failure)));
        msg.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        builder.setPositiveButton(R.string.yes, onYesClick);
        builder.setNegativeButton(R.string.no, onNoClick);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * On the first call, builds the dialog with hideBackground true and a width factor of 1; every
     * later call returns that same cached instance.
     */
    public LoadingDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = createProgressDialog(true, 1f);
        }
        return progressDialog;
    }

    /**
     * Follows the same colour, line-width and size rules as createNoDimProgressDialog but uses the
     * standard progress theme in place of the no-dim one. Each call returns a new instance and
     * does not touch the cached field.
     */
    @SuppressLint("RestrictedApi")
    public LoadingDialog createProgressDialog(boolean hideBackground, float width) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.AppCompatProgressDialogStyle);
        LoadingDialog progressDialog = new LoadingDialog(ctw, !hideBackground);
        progressDialog.setColorTop(context.getResources().getColor(R.color.md_blue_A400));
        progressDialog.setColorBottom(context.getResources().getColor(R.color.green));
        progressDialog.setIndeterminate(false);
        progressDialog.setLineWidth(context.getResources().getDimensionPixelSize(R.dimen.circle_progress_width));
        int dialogSize = Math.min(context.getResources().getConfiguration().screenWidthDp,
                context.getResources().getConfiguration().screenHeightDp) / context.getResources().getInteger(R.integer.dialog_size);
        progressDialog.setSizeDp((int) (dialogSize * width));
        if (hideBackground) {
            progressDialog.setBackground(R.drawable.dialog_background);
        }
        return progressDialog;
    }
}
