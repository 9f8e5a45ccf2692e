package com.media.zatashima.studio.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Access to the device's images. Full access is the storage permission the studio asks for, or
 * from API 33 the permission to read all images; partial access (API 34) is the user's choice of
 * some images only.
 */
public final class PermissionHelper {

    private static final String READ_MEDIA_IMAGES = "android.permission.READ_MEDIA_IMAGES";
    private static final String READ_MEDIA_VISUAL_USER_SELECTED =
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";

    private PermissionHelper() {
    }

    public static boolean hasAccess(Context context) {
        return hasFullAccess(context) || hasPartialAccess(context);
    }

    public static boolean hasFullAccess(Context context) {
        return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                || (Build.VERSION.SDK_INT >= 33 && granted(context, READ_MEDIA_IMAGES));
    }

    public static boolean hasPartialAccess(Context context) {
        return Build.VERSION.SDK_INT >= 34 && !hasFullAccess(context)
                && granted(context, READ_MEDIA_VISUAL_USER_SELECTED);
    }

    /** Asks for image access; the answer comes to onRequestPermissionsResult under requestCode. */
    public static void requestAccess(Activity activity, int requestCode) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= 34) {
            permissions = new String[]{READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED};
        } else if (Build.VERSION.SDK_INT >= 33) {
            permissions = new String[]{READ_MEDIA_IMAGES};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
