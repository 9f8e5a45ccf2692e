package com.media.zatashima.studio.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * View, bitmap and media helpers of the image picker, its zoomed preview and the trim bar.
 */
public final class ViewUtils {

    /** Side of the snapshot a pick leaves for the next screen, in pixels. */
    public static final int thumbnailSize = 512;

    private ViewUtils() {
    }

    public static void logException(Throwable error) {
        StudioUtils.logError(error);
    }

    /** True once the activity is finishing or destroyed, when its views must no longer change. */
    public static boolean isActivityGone(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static void applyExitTransition(Activity activity, int exitAnim) {
        activity.overridePendingTransition(0, exitAnim);
    }

    /**
     * Keeps read access to a URI the system photo picker returned. Such grants are not always
     * persistable; the pick is still usable for as long as the app runs.
     */
    public static void takeUriPermission(ContentResolver resolver, Uri uri) {
        try {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            logException(e);
        }
    }

    /** Whether the system photo picker (ACTION_PICK_IMAGES) exists on this device. */
    public static boolean isPhotoPickerAvailable() {
        if (Build.VERSION.SDK_INT >= 33) {
            return true;
        }
        return Build.VERSION.SDK_INT >= 30 && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
    }

    /**
     * Byte offset at which a motion photo's video (its MP4 "ftyp" box) starts, as VideoExtractTask
     * finds it; -1 when the file holds none or cannot be read. A plain MP4 gives 0.
     */
    public static int getLivePhotoStartIndex(ContentResolver resolver, Uri uri) {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return -1;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            byte[] data = bytes.toByteArray();
            int index = Bytes.indexOf(data, StudioUtils.headerSignature1);
            return index >= 0 ? index : Bytes.indexOf(data, StudioUtils.headerSignature2);
        } catch (IOException | SecurityException e) {
            logException(e);
            return -1;
        }
    }

    /**
     * Decodes the image behind uri, sampled down to about thumbnailSize squared pixels; null when
     * it cannot be read.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = StudioUtils.calculateSampleSize(options.outWidth, options.outHeight,
                    thumbnailSize * thumbnailSize);
            options.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            logException(e);
            return null;
        }
    }

    /** Leaves the pick's snapshot to the next screen as the cached bitmap. */
    public static void saveThumbnail(Bitmap bitmap) {
        if (isValidBitmap(bitmap)) {
            StudioUtils.setCachedBitmap(bitmap);
        }
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /** A copy of bitmap scaled down to at most maxPixels pixels (an unscaled copy if it fits). */
    public static Bitmap scaleToPixels(Bitmap bitmap, int maxPixels) {
        float scale = StudioUtils.calculateScaleFactor(bitmap.getWidth(), bitmap.getHeight(), maxPixels);
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        StudioUtils.recycleBitmap(bitmap);
    }

    /** Fixed-size list whose add, remove, move and change animations take durationMs. */
    public static void configureRecycler(RecyclerView recycler, long durationMs) {
        recycler.setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = recycler.getItemAnimator();
        if (animator != null) {
            animator.setAddDuration(durationMs);
            animator.setRemoveDuration(durationMs);
            animator.setMoveDuration(durationMs);
            animator.setChangeDuration(durationMs);
        }
    }

    public static void animateHeight(View view, int from, int to) {
        StudioUtils.animateHeight(view, from, to);
    }

    /**
     * Duration of a zoom between two centres: baseMs for no travel, up to 1.5 times baseMs when
     * the distance reaches the container's half diagonal.
     */
    public static long computeDuration(PointF containerCenter, PointF itemCenter, long baseMs) {
        float distance = PointF.length(containerCenter.x - itemCenter.x, containerCenter.y - itemCenter.y);
        float halfDiagonal = Math.max(1f, PointF.length(containerCenter.x, containerCenter.y));
        return (long) (baseMs * (1f + 0.5f * Math.min(1f, distance / halfDiagonal)));
    }

    /** Puts the view back to no scale, translation or rotation. */
    public static void resetView(View view) {
        if (view == null) {
            return;
        }
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setRotation(0f);
    }

    /** Opens the app's page in the system settings, for a result under requestCode if asked. */
    public static void openAppSettings(Activity activity, boolean forResult, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        if (forResult) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void showMaxSelectMessage(Context context, int maxSelectNum) {
        Toast.makeText(context, context.getString(R.string.unable_to_add_maximum_number_of_items_n_reached,
                maxSelectNum), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the app font (R.font.roboto_medium) on a TextView; other views, such as the sub-menu
     * icons, keep what they draw.
     */
    public static void applyTypeface(View view) {
        if (view instanceof TextView) {
            try {
                ((TextView) view).setTypeface(ResourcesCompat.getFont(view.getContext(), R.font.roboto_medium));
            } catch (RuntimeException e) {
                logException(e);
            }
        }
    }

    public static Drawable getColorDrawable(Context context, int colorRes) {
        return new ColorDrawable(ContextCompat.getColor(context, colorRes));
    }

    /** A custom view draws itself in onDraw, so it is never marked as drawing nothing. */
    public static void setupCustomView(View view) {
        view.setWillNotDraw(false);
    }

    public static Paint createPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public static int getThemeColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static boolean isOutOfRange(int index, List list) {
        return list == null || index < 0 || index >= list.size();
    }
}
