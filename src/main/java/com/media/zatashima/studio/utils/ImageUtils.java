/*
 * Image helpers that read the EXIF rotation of a file, decode a bitmap from the app's assets,
 * decode a file into a size-limited, upright, mutable bitmap, and turn a content or file Uri into
 * a filesystem path. Most failures are logged and reported as null or -1.
 */
package com.media.zatashima.studio.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

  /**
   * Returns -1 for a null path or an unreadable file, 0 for normal, missing or mirrored
   * orientations, and otherwise 90, 180 or 270 degrees.
   */
  public static int getExifRotation(String path) {
    if (path == null) {
      return -1;
    }

    try {
      ExifInterface exif = new ExifInterface(path);
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return  180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException e) {
      StudioUtils.logError(e);
      return -1;
    }
  }

  public static Bitmap loadAssetBitmap(Context context, String filePath) {
    AssetManager assetManager = context.getAssets();
    // Removes the "/android_asset/" prefix, so "/android_asset/frames/a.png" becomes
    // "frames/a.png", relative to the assets root.
    filePath = filePath.replace("/android_asset/", "");
    InputStream istr;
    try {
      istr = assetManager.open(filePath);
      // decodeStream gives null for data it cannot decode, and the caller receives that null
      // unchanged.
      Bitmap bitmap = BitmapFactory.decodeStream(istr);
      istr.close();
      return bitmap;
    } catch (IOException e) {
     StudioUtils.logError(e);
    }

    return null;
  }

  /**
   * Can generate OutOfMemoryError
   */
  public static Bitmap decodeSampledBitmap(String path, int maxSize, boolean allowSmallBitmaps){
    // Decodes in two passes: bounds only, then a subsampled decode, followed by an optional matrix
    // scale and an EXIF rotation. Returns null for a null path, for anything 10 pixels or less on
    // a side, or when decoding fails; OutOfMemoryError is not an Exception, so it escapes the
    // catch below.
    StudioUtils.logMessage("TAG1234", "getBitmapFromPath: " + path);

    if (path == null){
      return null;
    }

    try {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      final int originalWidth = options.outWidth;
      final int originalHeight = options.outHeight;
      // When the bounds pass fails, outWidth and outHeight are -1, so this check also rejects
      // undecodable files.
      if (originalHeight <= 10 || originalWidth <= 10) {
        return null;
      }

      int sampleSize = StudioUtils.calculateSampleSize(originalWidth, originalHeight, maxSize);
      // Calculate inSampleSize
      options.inJustDecodeBounds = false;
      options.inSampleSize = sampleSize;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      options.inMutable = true;
      options.inDither = true;
      Bitmap bitmap = BitmapFactory.decodeFile(path, options);
      if (bitmap != null && !bitmap.isRecycled()) {
        // A bitmap without alpha is replaced by a mutable ARGB_8888 copy and the original is
        // recycled; a bitmap with alpha keeps the decoded one.
        if (!bitmap.hasAlpha()) {
          Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true); // a mutable bitmap
          bitmap.recycle();
          bitmap = copy;
        }
      } else {
        return null;
      }

      if (bitmap == null) {
        return null;
      }

      // apply rotation if need it and resize
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      if (width > 0 && height > 0) {
        float scaleFactor = StudioUtils.calculateScaleFactor(width, height, maxSize);
        Matrix matrix = new Matrix();
        // The matrix scales first and then rotates, and both steps are applied in the single
        // createBitmap call below.
        if (scaleFactor != 1) {
          matrix.postScale(scaleFactor, scaleFactor);
        }

        int rotation = getExifRotation(path);
        switch (rotation) {
          case 90:
            matrix.postRotate(90);
            break;
          case 180:
            matrix.postRotate(180);
            break;
          case 270:
            matrix.postRotate(270);
            break;
          default:
            // Any other value, including -1 from a failed EXIF read, means no rotation.
            rotation = 0;
        }

        // A new bitmap is made only when there is something to apply, and the source is then
        // recycled, so the caller gets one live bitmap.
        if (rotation != 0 || scaleFactor != 1) {
          Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
          bitmap.recycle();
          bitmap = rotatedBitmap;
        }

        // The size floor is checked again after scaling unless small results are allowed, e.g. a
        // 2000×12 strip scaled by 0.25 becomes 500×3 and is dropped.
        if (!allowSmallBitmaps && (bitmap.getHeight() <= 10 || bitmap.getWidth() <= 10)) {
          bitmap.recycle();
          return null;
        }
      } else {
        bitmap = null;
      }

      return bitmap;
    } catch (Exception e) {
      StudioUtils.logError(e);
      return null;
    }
  }

  public static String getPathFromUri(ContentResolver contentResolver, Uri uri) {
    if (uri != null) {
      try {
        // A Uri without a scheme makes getScheme return null; the resulting NullPointerException
        // is caught below and null is returned.
        if (uri.getScheme().equals("content")) {
          Cursor cursor = MediaStore.Images.Media.query(contentResolver, uri, null);
          if (cursor == null) {
            return null;
          }
          try {
            if (!cursor.moveToFirst()) {
              return null;
            }
            return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
          } finally {
            cursor.close();
          }
        } else {
          // this is just normal path
          return uri.getPath();
        }
      } catch (Exception ex) {
        StudioUtils.logError(ex);
      }
    }
    return null;
  }
}
