package com.media.zatashima.studio.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Range;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.ImageSelectorActivity;
import com.media.zatashima.studio.NotificationReceiver;
import com.media.zatashima.studio.encoder.Compression;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.SelectionState;
import com.media.zatashima.studio.model.VideoFormat;
import com.media.zatashima.studio.video.TrimmerActivity;
import com.media.zatashima.studio.video.VideoSelectorActivity;
import com.media.zatashima.studio.view.LoadingDialog;
import com.media.zatashima.studio.view.MaxHeightFrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * App-wide settings, directories and helpers. Settings live in the default SharedPreferences and
 * are copied into the static fields by loadSettings; screens hand bitmaps and frames to each other
 * through the cached bitmap and the first and second BitmapInfo slots.
 */
public final class StudioUtils {

    private static final String TAG = "StudioUtils";

    // ---------------------------------------------------------------------------------------
    // Input types and request codes shared with the screens
    // ---------------------------------------------------------------------------------------

    /** A single PNG image. */
    private static final int INPUT_PNG = 4355;
    /** A motion or live photo: a JPEG with an MP4 appended. */
    private static final int INPUT_MOTION_PHOTO = 4358;
    /** Still images. */
    private static final int INPUT_IMAGES = 4359;
    /** A video. */
    private static final int INPUT_VIDEO = 4360;
    /** A GIF. */
    private static final int INPUT_GIF = 4361;

    private static final int REQUEST_SELECT_IMAGES = 4101;
    private static final int REQUEST_TRIM_VIDEO = 4102;
    private static final int REQUEST_CAPTURE_IMAGE = 4369;
    private static final int REQUEST_CAPTURE_VIDEO = 4370;

    // ---------------------------------------------------------------------------------------
    // Preference keys and their defaults (the values of R.xml.prefer)
    // ---------------------------------------------------------------------------------------

    private static final String KEY_SAVE_PATH = "setting_save_path";
    private static final String KEY_RESOLUTION = "setting_resolutions_pro_v4";
    private static final String KEY_BACKGROUND = "setting_background";
    private static final String KEY_BACKGROUND_VIDEO = "setting_background_video";
    private static final String KEY_FRAME_COUNT = "setting_frame_pro";
    private static final String KEY_HIDE_NAVIGATION = "hide_navigation_v2";

    private static final int DEFAULT_RESOLUTION = 640;
    private static final int DEFAULT_FRAME_COUNT = 300;
    private static final String DEFAULT_BACKGROUND = "1";
    private static final String DEFAULT_BACKGROUND_VIDEO = "2";

    private static final String NOTIFICATION_CHANNEL = "GIF";
    private static final String REMINDER_ACTION = "notification_action";

    // ---------------------------------------------------------------------------------------
    // Directories
    // ---------------------------------------------------------------------------------------

    /** The app's folder on external storage. The dot folders below it hold working files. */
    public static final String appDirectory =
            new File(Environment.getExternalStorageDirectory(), "GIFMaker").getAbsolutePath();
    /** Default folder of saved GIFs, listed by the studio screen. */
    public static final String GIF_DIR = appDirectory;
    /** Frames handed to ffmpeg (img_NNN.png / img_NNN.jpg) and extracted motion-photo videos. */
    public static final String tempDirectory = appDirectory + "/.temp";
    /** Intermediate GIFs of an export. */
    public static final String tempHiddenDirectory = appDirectory + "/.temp_hidden";
    /** Sticker bitmaps and frame thumbnails of the editor. */
    public static final String thumbnailTempDirectory = appDirectory + "/.thumbnails";
    /** Frames that ffmpeg extracts from videos. */
    public static final String videoCacheDirectory = appDirectory + "/.video_frames";
    /** JPEG previews of the frames of a GIF being exported as images. */
    public static final String imageCacheDirectory = appDirectory + "/.image_cache";
    /** GIFs downloaded for preview from the online search. */
    public static final String PREVIEW_CACHE_DIR = appDirectory + "/.preview_cache";
    /** GIFs downloaded in full from the online search. */
    public static final String DOWNLOAD_CACHE_DIR = appDirectory + "/.download_cache";
    /** Copies of shared files that have no path of their own. */
    private static final String importDirectory = appDirectory + "/.import";
    /** PNG images the app saves (frames of a GIF). */
    private static final String imageDirectory = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GIFMaker").getAbsolutePath();

    /** Folder that GIFs are saved to; the setting setting_save_path. */
    public static String savePath = GIF_DIR;

    // ---------------------------------------------------------------------------------------
    // Tunables and settings
    // ---------------------------------------------------------------------------------------

    /** Most frames a GIF may hold; the setting setting_frame_pro. */
    public static int frameSize = DEFAULT_FRAME_COUNT;
    /** Longest side of an exported GIF or video in pixels; the setting setting_resolutions_pro_v4. */
    public static int maxOutputSize = DEFAULT_RESOLUTION;
    /** Pixel area a frame is scaled down to when loaded: maxOutputSize squared. */
    public static int maxPixelArea = DEFAULT_RESOLUTION * DEFAULT_RESOLUTION;
    /** Pixel area of decoded stickers. */
    public static int thumbPixelArea = 400 * 400;
    /** Side in pixels of the grid thumbnails; set by init from the screen width. */
    public static int previewSize = 256;
    /** Longest side in pixels of a frame's saved thumbnail; set by init. */
    public static int gridItemSize = 256;
    /** Duration of list and panel animations in milliseconds. */
    public static long animationDuration = 300L;
    /** Taps on a selected picture that follow the previous one sooner than this (ms) are dropped. */
    public static long defaultSide = 500L;
    /** Resize factor of the next compression, set by the compress dialog. */
    public static float scaleFactor = 1.0f;
    /** GIF background: transparent, white or black; the setting setting_background. */
    public static int backgroundColor = Color.WHITE;
    /** Video background: white or black; the setting setting_background_video. */
    public static int videoBackgroundColor = Color.BLACK;
    /** Width of the last GIF exported as images. */
    public static int sessionCount = 0;
    /** Height of the last GIF exported as images. */
    public static int lastStatus = 0;
    /** Images saved by the export screen, for the image share screen. */
    public static ArrayList<Uri> selectedUris = null;
    /** The quick edit screen works on a single GIF. */
    public static final int quickEditMode = 1;

    /** Frame delays of the speed wheels, in hundredths of a second. */
    public static final float[] speedValues = buildSpeedValues();

    /**
     * Where the four coloured pixels of the quick edit's 3x3 marker (white 1, red 2, green 3,
     * blue 4 at the corners) end up, read row by row, under each of the eight turns and mirrors of
     * a frame. Row i matches transformSettings[i].
     */
    public static final int[][] transformColorPatterns = {
            {1, 2, 3, 4}, {2, 1, 4, 3},
            {3, 1, 4, 2}, {4, 2, 3, 1},
            {4, 3, 2, 1}, {3, 4, 1, 2},
            {2, 4, 1, 3}, {1, 3, 2, 4}
    };

    /**
     * The same eight transforms as gifsicle does them: clockwise rotation in degrees, mirror
     * left-right (1) and mirror top-bottom (1). gifsicle mirrors before it rotates.
     */
    public static final int[][] transformSettings = {
            {0, 0, 0}, {0, 1, 0},
            {90, 0, 0}, {90, 1, 0},
            {180, 0, 0}, {180, 1, 0},
            {270, 0, 0}, {270, 1, 0}
    };

    /** Licence-check salt of the Play licensing obfuscator (a salt, not a key). */
    public static final byte[] hashSeed = {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88,
            -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
    };

    /**
     * Start of the MP4 in a motion photo: the ftyp box of 24 bytes that phone encoders
     * (MediaMuxer, mp42 brand) write.
     */
    public static final byte[] headerSignature1 = {0, 0, 0, 0x18, 'f', 't', 'y', 'p'};
    /** Start of the MP4 in a motion photo: the ftyp box of 32 bytes that ffmpeg-made files have. */
    public static final byte[] headerSignature2 = {0, 0, 0, 0x20, 'f', 't', 'y', 'p'};

    /** Ads are shown only while this is true; StudioApplication turns it off at start. */
    public static boolean adsAllowed = true;

    // ---------------------------------------------------------------------------------------
    // Process state
    // ---------------------------------------------------------------------------------------

    private static Context appContext;
    private static boolean darkTone = false;
    private static final Random random = new Random();

    private static Bitmap cachedBitmap;
    private static BitmapInfo firstInfo;
    private static BitmapInfo secondInfo;
    private static WeakReference<Dialog> versionWarning;

    private StudioUtils() {
    }

    // ---------------------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------------------

    public static void logError(Throwable error) {
        if (error != null) {
            Log.e(TAG, String.valueOf(error.getMessage()), error);
        }
    }

    public static void logMessage(String tag, String message) {
        Log.d(tag == null ? TAG : tag, String.valueOf(message));
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle and settings
    // ---------------------------------------------------------------------------------------

    /**
     * Puts the settings and the hand-over state back to their defaults. loadSettings then reads
     * the stored settings over them.
     */
    public static void reset() {
        frameSize = DEFAULT_FRAME_COUNT;
        maxOutputSize = DEFAULT_RESOLUTION;
        maxPixelArea = DEFAULT_RESOLUTION * DEFAULT_RESOLUTION;
        backgroundColor = backgroundColorOf(DEFAULT_BACKGROUND, false);
        videoBackgroundColor = backgroundColorOf(DEFAULT_BACKGROUND_VIDEO, true);
        savePath = GIF_DIR;
        scaleFactor = 1.0f;
        sessionCount = 0;
        lastStatus = 0;
        selectedUris = null;
        clearCachedBitmap();
        firstInfo = null;
        secondInfo = null;
    }

    /**
     * Reads the settings of the settings screen into the static fields and makes sure the save
     * folder exists.
     */
    public static void loadSettings(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String path = preferences.getString(KEY_SAVE_PATH, null);
        savePath = (path == null || path.trim().isEmpty()) ? GIF_DIR : path;

        int resolution = parseInt(preferences.getString(KEY_RESOLUTION, String.valueOf(DEFAULT_RESOLUTION)),
                DEFAULT_RESOLUTION);
        if (resolution <= 0) {
            resolution = DEFAULT_RESOLUTION;
        }
        maxOutputSize = resolution;
        maxPixelArea = resolution * resolution;

        backgroundColor = backgroundColorOf(preferences.getString(KEY_BACKGROUND, DEFAULT_BACKGROUND), false);
        videoBackgroundColor = backgroundColorOf(preferences.getString(KEY_BACKGROUND_VIDEO,
                DEFAULT_BACKGROUND_VIDEO), true);

        int frames;
        try {
            frames = preferences.getInt(KEY_FRAME_COUNT, DEFAULT_FRAME_COUNT);
        } catch (ClassCastException e) {
            frames = parseInt(preferences.getString(KEY_FRAME_COUNT, null), DEFAULT_FRAME_COUNT);
        }
        frameSize = frames > 0 ? frames : DEFAULT_FRAME_COUNT;

        makeDirectory(savePath);
    }

    /**
     * Sizes the thumbnails for this screen and creates the app's folders.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int columns = Math.max(1, context.getResources().getInteger(R.integer.number_of_row));
        int side = Math.min(metrics.widthPixels, metrics.heightPixels) / columns;
        previewSize = Math.max(96, Math.min(512, side));
        gridItemSize = previewSize;
        for (String dir : new String[]{appDirectory, savePath, tempDirectory, tempHiddenDirectory,
                thumbnailTempDirectory, videoCacheDirectory, imageCacheDirectory, PREVIEW_CACHE_DIR,
                DOWNLOAD_CACHE_DIR}) {
            makeDirectory(dir);
        }
    }

    /**
     * Frees what the process holds for the screens and empties the working folders; called when
     * the app exits.
     */
    public static void release() {
        clearCachedBitmap();
        firstInfo = null;
        secondInfo = null;
        selectedUris = null;
        clearTempFolder();
        clearHiddenTempCache();
        clearThumbnailCache();
        clearVideoCache();
        clearImageCache();
    }

    /**
     * Empties the online preview cache and Glide's memory when the studio screen goes away.
     */
    public static void cleanUp(Context context) {
        clearDirectory(PREVIEW_CACHE_DIR);
        if (context != null) {
            try {
                com.bumptech.glide.Glide.get(context).clearMemory();
            } catch (Exception e) {
                logError(e);
            }
        }
    }

    /**
     * Wraps the context in one whose resources use the given language, such as "de" or "pt-BR".
     */
    public static Context setAppLocale(Context context, String language) {
        Locale locale = toLocale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Remembers whether the current screen is dark, for styling done without an activity (a
     * dialog's window, for example).
     */
    public static void setBackgroundTone(boolean night) {
        darkTone = night;
    }

    public static boolean isAndroidMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True when the developer option "Don't keep activities" is on.
     */
    public static boolean isFinishActivitiesEnabled(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                return Settings.Global.getInt(context.getContentResolver(),
                        Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
            }
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
        } catch (Exception e) {
            logError(e);
            return false;
        }
    }

    /**
     * Always true: the studio activity builds its screen anew once storage is granted, so
     * fragments the system restored would only stack under the new one.
     */
    public static boolean shouldDropFragmentState(Context context) {
        return true;
    }

    /**
     * True on devices the system calls low on RAM, or whose app heap is under 128 MB.
     */
    public static boolean isLowMemoryDevice() {
        Context context = appContext;
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                return (Build.VERSION.SDK_INT >= 19 && manager.isLowRamDevice()) || manager.getMemoryClass() < 128;
            }
        }
        return Runtime.getRuntime().maxMemory() < 128L * 1024 * 1024;
    }

    /**
     * Makes worker threads of one priority, named studio-worker-N.
     */
    public static class PriorityThreadFactory implements ThreadFactory {

        private final int priority;
        private final AtomicInteger count = new AtomicInteger(1);

        public PriorityThreadFactory(int priority) {
            this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "studio-worker-" + count.getAndIncrement());
            thread.setPriority(priority);
            return thread;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Files and folders
    // ---------------------------------------------------------------------------------------

    public static void clearTempFolder() {
        clearDirectory(tempDirectory);
    }

    public static void clearHiddenTempCache() {
        clearDirectory(tempHiddenDirectory);
    }

    public static void clearThumbnailCache() {
        clearDirectory(thumbnailTempDirectory);
    }

    public static void clearVideoCache() {
        clearDirectory(videoCacheDirectory);
    }

    public static void clearImageCache() {
        clearDirectory(imageCacheDirectory);
    }

    /**
     * True when the volume holding dir (or its nearest existing parent) has at least bytes free.
     */
    public static boolean hasEnoughSpace(String dir, long bytes) {
        if (dir == null) {
            return false;
        }
        File file = new File(dir);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return false;
        }
        return file.getUsableSpace() >= bytes;
    }

    /**
     * A file name stem from the current time, such as 20240131_142501_123.
     */
    public static String createTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * A date and time for display, in the user's locale.
     */
    public static String formatTimestamp(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * Counts the folders in dir whose names do not start with a dot.
     */
    public static int countVisibleSubfolders(File dir) {
        if (dir == null) {
            return 0;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return 0;
        }
        int count = 0;
        for (File child : children) {
            if (child.isDirectory() && !child.getName().startsWith(".")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Asks the media scanner to add the file, so galleries and MediaStore queries see it.
     */
    public static void scanMediaFile(Context context, String path) {
        if (context == null || path == null) {
            return;
        }
        try {
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Writes the bitmap as name.png into the Pictures/GIFMaker folder; returns the path, or null.
     */
    public static String saveBitmapAsPng(Bitmap bitmap, String name) {
        return saveBitmapToDirectoryAsPng(bitmap, imageDirectory, name);
    }

    public static String saveBitmapToDirectoryAsPng(Bitmap bitmap, String dir, String name) {
        return writeBitmap(bitmap, new File(dir, name + ".png"), Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Writes the bitmap as name.jpg into the thumbnail folder; returns the path, or null.
     */
    public static String saveBitmapAsJpeg(Bitmap bitmap, String name, int quality) {
        return writeBitmap(bitmap, new File(thumbnailTempDirectory, name + ".jpg"), Bitmap.CompressFormat.JPEG,
                Math.max(0, Math.min(100, quality)));
    }

    private static String writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            logMessage(TAG, "cannot create " + parent);
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, quality, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            logError(e);
            return null;
        }
    }

    private static void makeDirectory(String path) {
        if (path == null) {
            return;
        }
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logMessage(TAG, "cannot create " + dir);
        }
    }

    /**
     * Deletes everything inside the folder and keeps (or creates) the folder itself.
     */
    private static void clearDirectory(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        makeDirectory(path);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            logMessage(TAG, "cannot delete " + file);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Bitmaps and the editor's hand-over
    // ---------------------------------------------------------------------------------------

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The factor that brings width x height down to at most maxArea pixels; 1 when it already
     * fits. For example, 2000x1000 into 500000 gives 0.5.
     */
    public static float calculateScaleFactor(int width, int height, int maxArea) {
        if (width <= 0 || height <= 0 || maxArea <= 0) {
            return 1.0f;
        }
        long area = (long) width * height;
        if (area <= maxArea) {
            return 1.0f;
        }
        return (float) Math.sqrt((double) maxArea / area);
    }

    /**
     * The largest power-of-two decode sample size that still leaves at least maxArea pixels, so
     * the decoded image is scaled down afterwards rather than up.
     */
    public static int calculateSampleSize(int width, int height, int maxArea) {
        int sampleSize = 1;
        if (width <= 0 || height <= 0 || maxArea <= 0) {
            return sampleSize;
        }
        while ((long) (width / (sampleSize * 2)) * (height / (sampleSize * 2)) >= maxArea) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The frame's pixels as stored in the work folder, untransformed; null when they cannot be
     * read.
     */
    public static Bitmap decodeBitmap(BitmapInfo info) {
        if (info == null || info.getFilePath() == null) {
            return null;
        }
        int width = info.getImageWidth();
        int height = info.getImageHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        byte[] data = Compression.DecompressSimple(info.getFilePath());
        if (data == null) {
            return null;
        }
        Bitmap.Config config;
        long pixels = (long) width * height;
        if (data.length == pixels * 4) {
            config = Bitmap.Config.ARGB_8888;
        } else if (data.length == pixels * 2) {
            config = Bitmap.Config.RGB_565;
        } else {
            logMessage(TAG, "frame data of " + data.length + " bytes does not fit " + width + "x" + height);
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, config);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
            return bitmap;
        } catch (OutOfMemoryError | RuntimeException e) {
            logError(e);
            return null;
        }
    }

    /**
     * The frame's pixels turned by its degree and mirrored by its flips, as the editor shows it.
     * With crop, only the frame's crop rectangle (fractions of the turned image) is kept. The
     * result is a new mutable bitmap, or null.
     */
    public static Bitmap transformBitmap(BitmapInfo info, boolean crop) {
        Bitmap bitmap = decodeBitmap(info);
        if (bitmap == null) {
            return null;
        }
        try {
            float degree = info.getDegree() % 360f;
            if (degree != 0f || info.isFlipH() || info.isFlipV()) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                matrix.postScale(info.isFlipH() ? -1f : 1f, info.isFlipV() ? -1f : 1f);
                Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (turned != bitmap) {
                    bitmap.recycle();
                    bitmap = turned;
                }
            }
            if (crop) {
                RectF rect = info.getCropRect();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int left = clamp(Math.round(rect.left * width), 0, width - 1);
                int top = clamp(Math.round(rect.top * height), 0, height - 1);
                int right = clamp(Math.round(rect.right * width), left + 1, width);
                int bottom = clamp(Math.round(rect.bottom * height), top + 1, height);
                if (left > 0 || top > 0 || right < width || bottom < height) {
                    Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
                    if (cropped != bitmap) {
                        bitmap.recycle();
                        bitmap = cropped;
                    }
                }
            }
            if (!bitmap.isMutable()) {
                Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                bitmap.recycle();
                bitmap = copy;
            }
            return bitmap;
        } catch (OutOfMemoryError | RuntimeException e) {
            logError(e);
            recycleBitmap(bitmap);
            return null;
        }
    }

    /**
     * The output width and height of the editor's frames: the widest cropped width and the
     * tallest cropped height. For saving (limit) the longest side is brought down to
     * maxOutputSize and both sides are made even. With no frames, the surface size.
     */
    public static int[] computeOutputSize(List<BitmapInfo> infos, int surfaceWidth, int surfaceHeight, boolean limit) {
        float width = 0;
        float height = 0;
        if (infos != null) {
            for (BitmapInfo info : infos) {
                if (info == null) {
                    continue;
                }
                width = Math.max(width, info.getCroppedWidth());
                height = Math.max(height, info.getCroppedHeight());
            }
        }
        if (width <= 0 || height <= 0) {
            width = Math.max(1, surfaceWidth);
            height = Math.max(1, surfaceHeight);
        }
        if (limit) {
            float longest = Math.max(width, height);
            if (maxOutputSize > 0 && longest > maxOutputSize) {
                float scale = maxOutputSize / longest;
                width *= scale;
                height *= scale;
            }
            int w = Math.max(2, Math.round(width) & ~1);
            int h = Math.max(2, Math.round(height) & ~1);
            return new int[]{w, h};
        }
        return new int[]{Math.max(1, Math.round(width)), Math.max(1, Math.round(height))};
    }

    /**
     * True when every frame's cropped aspect ratio is within 0.005 of the first one's.
     */
    public static boolean allSameAspectRatio(List<BitmapInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return true;
        }
        float first = -1;
        for (BitmapInfo info : infos) {
            float height = info.getCroppedHeight();
            if (height <= 0) {
                return false;
            }
            float ratio = info.getCroppedWidth() / height;
            if (first < 0) {
                first = ratio;
            } else if (Math.abs(ratio - first) >= 0.005f) {
                return false;
            }
        }
        return true;
    }

    /**
     * The corners of a rectangle given in surface pixels, as GL clip-space coordinates in the
     * order top-left, bottom-left, top-right, bottom-right (a triangle strip).
     */
    public static float[] buildQuadVertices(float left, float top, float width, float height,
                                            int surfaceWidth, int surfaceHeight) {
        float sw = Math.max(1, surfaceWidth);
        float sh = Math.max(1, surfaceHeight);
        float x0 = left / sw * 2f - 1f;
        float x1 = (left + width) / sw * 2f - 1f;
        float y0 = 1f - top / sh * 2f;
        float y1 = 1f - (top + height) / sh * 2f;
        return new float[]{x0, y0, x0, y1, x1, y0, x1, y1};
    }

    /**
     * A 4x4 identity matrix for GL.
     */
    public static float[] getIdentityMatrix() {
        float[] matrix = new float[16];
        android.opengl.Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    /**
     * The frames (decorative borders) the editor offers: first "no frame", then one item per
     * frame drawable, its resource id as the position.
     */
    public static List<SelectionState> buildFrameItems() {
        int[] frames = {R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3,
                R.drawable.frame_4, R.drawable.frame_5, R.drawable.frame_6};
        List<SelectionState> items = new ArrayList<>(frames.length + 1);
        items.add(new SelectionState(0, false));
        for (int frame : frames) {
            items.add(new SelectionState(frame, false));
        }
        return items;
    }

    /**
     * The index of the speed wheel value nearest to delay (hundredths of a second).
     */
    public static int findSpeedIndex(float delay) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < speedValues.length; i++) {
            float distance = Math.abs(speedValues[i] - delay);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Bitmap kept for the next screen: the studio's snapshot while a picker is open, or the
     * frame the crop and drawing screens work on.
     */
    public static Bitmap getCachedBitmap() {
        return cachedBitmap;
    }

    /**
     * Keeps bitmap for the next screen; a different bitmap kept before is recycled.
     */
    public static void setCachedBitmap(Bitmap bitmap) {
        if (cachedBitmap != null && cachedBitmap != bitmap) {
            recycleBitmap(cachedBitmap);
        }
        cachedBitmap = bitmap;
    }

    public static void clearCachedBitmap() {
        recycleBitmap(cachedBitmap);
        cachedBitmap = null;
    }

    /**
     * The frame the drawing screen draws over, and the layer it hands back when done.
     */
    public static BitmapInfo getFirstInfo() {
        return firstInfo;
    }

    public static void setFirstInfo(BitmapInfo info) {
        firstInfo = info;
    }

    /**
     * The second background of the drawing screen, or null.
     */
    public static BitmapInfo getSecondInfo() {
        return secondInfo;
    }

    public static void setSecondInfo(BitmapInfo info) {
        secondInfo = info;
    }

    // ---------------------------------------------------------------------------------------
    // Encoding
    // ---------------------------------------------------------------------------------------

    /**
     * gifsicle's arguments (without the program name) that merge inputs into output.
     * compression 0 only copies, 1 optimizes (-O3), and higher values also make it lossy at that
     * level. crop is a gifsicle geometry such as "10,10+200x100" and colors a palette size, each
     * skipped when null. delay (hundredths of a second), scale, clockwise rotation (multiples of
     * 90), the mirrors and resize (0 keeps that side) apply to every frame. With reverseLast the
     * last input's frames run backwards, so the same file listed twice plays forth and back.
     */
    public static String[] buildGifsicleArgs(int compression, String crop, String colors, int delay,
                                             float scale, int rotation, boolean flipHorizontal,
                                             boolean flipVertical, int resizeWidth, int resizeHeight,
                                             ArrayList<String> inputs, String output, boolean reverseLast) {
        if (inputs == null || inputs.isEmpty() || output == null) {
            return null;
        }
        List<String> args = new ArrayList<>();
        args.add("--no-warnings");
        if (compression > 0) {
            args.add("-O3");
        }
        if (compression > 1) {
            args.add("--lossy=" + compression);
        }
        if (colors != null && !colors.isEmpty()) {
            args.add("--colors");
            args.add(colors);
        }
        if (crop != null && !crop.isEmpty()) {
            args.add("--crop");
            args.add(crop);
        }
        if (delay > 0) {
            args.add("--delay");
            args.add(String.valueOf(delay));
        }
        if (scale > 0f && Math.abs(scale - 1f) > 0.001f) {
            args.add("--scale");
            args.add(String.format(Locale.US, "%.3f", scale));
        }
        if (resizeWidth > 0 || resizeHeight > 0) {
            args.add("--resize");
            args.add((resizeWidth > 0 ? String.valueOf(resizeWidth) : "_") + "x"
                    + (resizeHeight > 0 ? String.valueOf(resizeHeight) : "_"));
        }
        if (flipHorizontal) {
            args.add("--flip-horizontal");
        }
        if (flipVertical) {
            args.add("--flip-vertical");
        }
        int turn = ((rotation % 360) + 360) % 360;
        if (turn == 90 || turn == 180 || turn == 270) {
            args.add("--rotate-" + turn);
        }
        args.add("--merge");
        args.addAll(inputs);
        if (reverseLast) {
            args.add("#-1-0");
        }
        args.add("-o");
        args.add(output);
        return args.toArray(new String[0]);
    }

    /**
     * The size and bit rate to record mime at: the requested size if an encoder takes it,
     * otherwise the largest smaller size of the same shape that one takes; the bit rate is
     * maxBitRate within the encoder's range. Without encoder information the size is brought
     * within 1920x1080 and aligned to 16.
     */
    public static VideoFormat chooseEncoderSize(String mime, int width, int height, int maxBitRate) {
        try {
            MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo codec : codecs.getCodecInfos()) {
                if (!codec.isEncoder()) {
                    continue;
                }
                for (String type : codec.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mime)) {
                        continue;
                    }
                    MediaCodecInfo.VideoCapabilities caps =
                            codec.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps == null) {
                        continue;
                    }
                    int[] size = fitEncoderSize(caps, width, height);
                    if (size != null) {
                        Range<Integer> bitRates = caps.getBitrateRange();
                        return new VideoFormat(size[0], size[1], bitRates.clamp(maxBitRate));
                    }
                }
            }
        } catch (Exception e) {
            logError(e);
        }
        float scale = Math.min(1f, Math.min(1920f / Math.max(width, height), 1080f / Math.max(1, Math.min(width, height))));
        int w = Math.max(16, ((int) (width * scale)) & ~15);
        int h = Math.max(16, ((int) (height * scale)) & ~15);
        return new VideoFormat(w, h, maxBitRate);
    }

    private static int[] fitEncoderSize(MediaCodecInfo.VideoCapabilities caps, int width, int height) {
        int widthAlign = Math.max(1, caps.getWidthAlignment());
        int heightAlign = Math.max(1, caps.getHeightAlignment());
        float scale = 1f;
        while (scale > 0.1f) {
            int w = ((int) (width * scale)) / widthAlign * widthAlign;
            int h = ((int) (height * scale)) / heightAlign * heightAlign;
            if (w <= 0 || h <= 0) {
                return null;
            }
            if (caps.isSizeSupported(w, h)) {
                return new int[]{w, h};
            }
            scale *= 0.95f;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Media, URIs and sharing
    // ---------------------------------------------------------------------------------------

    /**
     * The file path behind a file: or content: URI. A content URI is read from MediaStore's _data
     * column (documents of the external storage, downloads and media providers included); one
     * with no path is copied into the app's import folder. Null when nothing can be found.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) || context == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
                String path = getDocumentPath(context, uri);
                if (path != null) {
                    return path;
                }
            }
            String path = queryDataColumn(context, uri, null, null);
            if (path != null) {
                return path;
            }
            return copyToImportDirectory(context, uri);
        } catch (Exception e) {
            logError(e);
            return null;
        }
    }

    private static String getDocumentPath(Context context, Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            String[] parts = id.split(":", 2);
            if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0])) {
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            if (id.startsWith("raw:")) {
                return id.substring(4);
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(id));
                return queryDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            String[] parts = id.split(":", 2);
            if (parts.length == 2) {
                Uri contentUri;
                if ("image".equals(parts[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(parts[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Files.getContentUri("external");
                }
                return queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
                        new String[]{parts[1]});
            }
        }
        return null;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection,
                selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    String path = cursor.getString(index);
                    if (path != null && !path.isEmpty()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            logMessage(TAG, "no path column for " + uri + ": " + e);
        }
        return null;
    }

    private static String copyToImportDirectory(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                name = new File(cursor.getString(0)).getName();
            }
        } catch (Exception e) {
            logMessage(TAG, "no name for " + uri + ": " + e);
        }
        if (name == null || name.isEmpty()) {
            String extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(context.getContentResolver().getType(uri));
            name = createTimestamp() + (extension != null ? "." + extension : "");
        }
        makeDirectory(importDirectory);
        File target = new File(importDirectory, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            return target.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            logError(e);
            return null;
        }
    }

    /**
     * What the file at path holds, from its first bytes (its extension when they cannot be read):
     * 4361 GIF, 4360 video, 4358 motion photo (a JPEG with an MP4 inside), 4355 PNG, 4359 other
     * images; -1 for anything else or a missing path.
     */
    public static int getInputType(String path) {
        return mediaType(path, true);
    }

    /**
     * getInputType without the motion-photo scan, which reads a whole JPEG: cheap enough for a
     * grid cell that only tells GIFs and videos apart. A JPEG is 4359.
     */
    public static int getMediaType(String path) {
        return mediaType(path, false);
    }

    private static int mediaType(String path, boolean findMotionPhoto) {
        if (path == null) {
            return -1;
        }
        byte[] head = readHead(path, 16);
        if (head != null && head.length >= 4) {
            if (startsWith(head, 0, "GIF8")) {
                return INPUT_GIF;
            }
            if ((head[0] & 0xFF) == 0x89 && startsWith(head, 1, "PNG")) {
                return INPUT_PNG;
            }
            if ((head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8) {
                return findMotionPhoto && canOpenAsVideo(path) ? INPUT_MOTION_PHOTO : INPUT_IMAGES;
            }
            if (head.length >= 12 && startsWith(head, 4, "ftyp")) {
                String brand = new String(head, 8, 4);
                if (brand.startsWith("hei") || brand.startsWith("mif") || brand.startsWith("msf")
                        || brand.startsWith("avif") || brand.startsWith("hev")) {
                    return INPUT_IMAGES;
                }
                return INPUT_VIDEO;
            }
            if ((head[0] & 0xFF) == 0x1A && (head[1] & 0xFF) == 0x45 && (head[2] & 0xFF) == 0xDF
                    && (head[3] & 0xFF) == 0xA3) {
                return INPUT_VIDEO;
            }
            if (head.length >= 12 && startsWith(head, 0, "RIFF")) {
                if (startsWith(head, 8, "WEBP")) {
                    return INPUT_IMAGES;
                }
                if (startsWith(head, 8, "AVI ")) {
                    return INPUT_VIDEO;
                }
            }
            if (startsWith(head, 0, "BM")) {
                return INPUT_IMAGES;
            }
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (mime == null && extension != null) {
            mime = java.net.URLConnection.guessContentTypeFromName("x." + extension.toLowerCase(Locale.US));
        }
        if (mime != null) {
            if (mime.equals("image/gif")) {
                return INPUT_GIF;
            }
            if (mime.equals("image/png")) {
                return INPUT_PNG;
            }
            if (mime.startsWith("image/")) {
                return INPUT_IMAGES;
            }
            if (mime.startsWith("video/")) {
                return INPUT_VIDEO;
            }
        }
        return -1;
    }

    /**
     * True when the file holds an MP4 that VideoExtractTask can cut out: one of the two ftyp
     * signatures occurs in it.
     */
    public static boolean canOpenAsVideo(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        byte[][] signatures = {headerSignature1, headerSignature2};
        int overlap = Math.max(headerSignature1.length, headerSignature2.length) - 1;
        byte[] buffer = new byte[256 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int kept = 0;
            int read;
            while ((read = in.read(buffer, kept, buffer.length - kept)) > 0) {
                int length = kept + read;
                for (byte[] signature : signatures) {
                    if (indexOf(buffer, length, signature) >= 0) {
                        return true;
                    }
                }
                kept = Math.min(overlap, length);
                System.arraycopy(buffer, length - kept, buffer, 0, kept);
            }
        } catch (IOException e) {
            logError(e);
        }
        return false;
    }

    private static int indexOf(byte[] data, int length, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readHead(String path, int count) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] head = new byte[count];
            int total = 0;
            int read;
            while (total < count && (read = in.read(head, total, count - total)) > 0) {
                total += read;
            }
            if (total < count) {
                byte[] shorter = new byte[total];
                System.arraycopy(head, 0, shorter, 0, total);
                return shorter;
            }
            return head;
        } catch (IOException e) {
            logError(e);
            return null;
        }
    }

    private static boolean startsWith(byte[] data, int offset, String text) {
        if (data.length < offset + text.length()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (data[offset + i] != (byte) text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A content URI of MediaStore for an image file (added to MediaStore when missing), to share
     * it with other apps; the file URI when MediaStore has none.
     */
    public static Uri getImageUri(Context context, File file) {
        return getMediaUri(context, file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                mimeTypeOf(file, "image/gif"));
    }

    /**
     * A content URI of MediaStore for a video file; the file URI when MediaStore has none.
     */
    public static Uri getVideoUri(Context context, File file) {
        return getMediaUri(context, file, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                mimeTypeOf(file, "video/mp4"));
    }

    private static Uri getMediaUri(Context context, File file, Uri collection, String mimeType) {
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        } catch (Exception e) {
            logMessage(TAG, "MediaStore query failed: " + e);
        }
        if (file.exists()) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.TITLE, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                Uri inserted = resolver.insert(collection, values);
                if (inserted != null) {
                    return inserted;
                }
            } catch (Exception e) {
                logMessage(TAG, "MediaStore insert failed: " + e);
            }
        }
        return Uri.fromFile(file);
    }

    private static String mimeTypeOf(File file, String fallback) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mime = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        return mime != null ? mime : fallback;
    }

    /**
     * Number of images MediaStore lists.
     */
    public static int countImages(Context context) {
        return countRows(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Number of videos MediaStore lists.
     */
    public static int countVideos(Context context) {
        return countRows(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    private static int countRows(Context context, Uri collection) {
        try (Cursor cursor = context.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        } catch (Exception e) {
            logError(e);
            return 0;
        }
    }

    /**
     * Opens the system's "set as" (wallpaper, contact photo ...) for the image.
     */
    public static void setAsImage(Context context, Uri uri, boolean gif) {
        if (context == null || uri == null) {
            return;
        }
        String mimeType = gif ? "image/gif" : "image/*";
        Uri target = ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                ? getImageUri(context, new File(uri.getPath())) : uri;
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(target, mimeType);
        intent.putExtra("mimeType", mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent, context.getString(R.string.set_as));
    }

    /**
     * Sends the file straight to the app with package name packageName: kind 0 a GIF, 1 a video,
     * 2 a still image. When that app is not installed its store page opens instead.
     */
    public static void shareToApp(Context context, String packageName, Uri uri, int kind) {
        if (context == null || uri == null) {
            return;
        }
        boolean video = kind == 1;
        Uri stream = uri;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            stream = video ? getVideoUri(context, file) : getImageUri(context, file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(video ? "video/mp4" : kind == 2 ? "image/*" : "image/gif");
        intent.putExtra(Intent.EXTRA_STREAM, stream);
        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            openPlayStore(context, packageName);
            return;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            logError(e);
            Toast.makeText(context, R.string.unsupported_files, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the store page of packageName in the Play Store app, or on the web without it.
     */
    public static void openPlayStore(Context context, String packageName) {
        if (context == null || packageName == null) {
            return;
        }
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        if (!(context instanceof Activity)) {
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(market);
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException e2) {
                logError(e2);
            }
        }
    }

    /**
     * Opens a mail to the feedback address with the app version and device in it; with
     * finishActivity the calling activity then closes.
     */
    public static void sendFeedbackEmail(Context context, boolean finishActivity) {
        if (context == null) {
            return;
        }
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            logError(e);
        }
        String subject = context.getString(R.string.app_name) + " " + version + " - "
                + context.getString(R.string.setting_feedback);
        String body = "\n\n----\n" + context.getString(R.string.app_name) + " " + version
                + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL
                + "\n" + Locale.getDefault() + "\n";
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + Uri.encode(context.getString(R.string.feedback_email))));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startChooser(context, intent, context.getString(R.string.setting_feedback));
        if (finishActivity && context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    private static void startChooser(Context context, Intent intent, String title) {
        Intent chooser = Intent.createChooser(intent, title);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            logError(e);
            Toast.makeText(context, R.string.unsupported_files, Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Navigation
    // ---------------------------------------------------------------------------------------

    /**
     * Opens the picker for new frames; its result comes back under 4101. type 0 picks still
     * images, 1 a GIF, 2 a motion photo. mode 1 collects several items, 2 returns the first tap.
     * showCamera offers the camera cell, needSeveral asks for at least two items, and
     * needThumbnail has the picker keep a snapshot of the pick as the cached bitmap.
     */
    public static void openImageSelectorDefault(Activity activity, Fragment fragment, int maxCount, int mode,
                                                boolean showCamera, boolean stillImages, boolean needSeveral,
                                                int type, boolean needThumbnail) {
        int imageType = type == 1 ? INPUT_GIF : type == 2 ? INPUT_MOTION_PHOTO
                : stillImages ? INPUT_IMAGES : INPUT_GIF;
        startImageSelector(activity, fragment, maxCount, mode, showCamera, imageType, needSeveral, false,
                needThumbnail, REQUEST_SELECT_IMAGES);
    }

    /**
     * Opens the picker for still images (stillImages) or a GIF, with its result under requestCode.
     */
    public static void openImageSelectorWithoutThumbnail(Activity activity, Fragment fragment, int maxCount,
                                                         int mode, boolean showCamera, boolean stillImages,
                                                         boolean needSeveral, int requestCode,
                                                         boolean needThumbnail) {
        startImageSelector(activity, fragment, maxCount, mode, showCamera, stillImages ? INPUT_IMAGES : INPUT_GIF,
                needSeveral, false, needThumbnail, requestCode);
    }

    /**
     * Opens the picker in export mode: the picked GIF goes on to the export-to-images screen.
     */
    public static void openImageSelectorWithThumbnail(Activity activity, Fragment fragment, int maxCount,
                                                      int mode, boolean showCamera, boolean stillImages,
                                                      boolean needSeveral, int requestCode) {
        startImageSelector(activity, fragment, maxCount, mode, showCamera, stillImages ? INPUT_IMAGES : INPUT_GIF,
                needSeveral, true, true, requestCode);
    }

    /**
     * Opens the picker for one item, type 0 a still image and 1 a GIF; the result comes under
     * requestCode.
     */
    public static void openSingleImagePicker(Activity activity, Fragment fragment, boolean showCamera, int type,
                                             int requestCode) {
        startImageSelector(activity, fragment, 1, 2, showCamera, type == 1 ? INPUT_GIF : INPUT_IMAGES, false,
                false, false, requestCode);
    }

    private static void startImageSelector(Activity activity, Fragment fragment, int maxCount, int mode,
                                           boolean showCamera, int imageType, boolean needSeveral,
                                           boolean export, boolean needThumbnail, int requestCode) {
        if (activity == null) {
            return;
        }
        int max = Math.max(1, maxCount);
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra("MaxSelectNum", max);
        intent.putExtra("MinSelectNum", needSeveral ? Math.min(2, max) : 1);
        intent.putExtra("SelectMode", mode);
        intent.putExtra("ImageType", imageType);
        intent.putExtra("ShowCamera", showCamera);
        intent.putExtra("IsExportImage", export);
        intent.putExtra("NeedThumbnail", needThumbnail);
        startForResult(activity, fragment, intent, requestCode);
        activity.overridePendingTransition(R.anim.up_in, 0);
    }

    /**
     * Opens the video picker; the trimmed pick comes back under 4102.
     */
    public static void openVideoSelector(Activity activity, Fragment fragment) {
        if (activity == null) {
            return;
        }
        startForResult(activity, fragment, new Intent(activity, VideoSelectorActivity.class), REQUEST_TRIM_VIDEO);
        activity.overridePendingTransition(R.anim.up_in, 0);
    }

    /**
     * Opens the trimmer on the video at path; the chosen range comes back under 4102 (from the
     * fragment when there is one, else to the activity). animate slides the trimmer in.
     */
    public static void openVideoTrimmer(Activity activity, Fragment fragment, String path, boolean animate) {
        if (activity == null || path == null) {
            return;
        }
        Intent intent = new Intent(activity, TrimmerActivity.class);
        intent.putExtra("path", path);
        startForResult(activity, fragment, intent, REQUEST_TRIM_VIDEO);
        if (animate) {
            activity.overridePendingTransition(R.anim.up_in, 0);
        }
    }

    /**
     * Opens the camera to record a video; its URI comes back under 4370.
     */
    public static void captureVideo(Activity activity, Fragment fragment) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        try {
            startForResult(activity, fragment, intent, REQUEST_CAPTURE_VIDEO);
        } catch (ActivityNotFoundException e) {
            logError(e);
            Toast.makeText(activity, R.string.unsupported_files, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the camera to take a photo into a new file of the app's folder (result under 4369);
     * returns the file's path, or null when no camera app is there.
     */
    public static String captureImageFromCamera(Activity activity, Fragment fragment) {
        if (activity == null) {
            return null;
        }
        File dir = new File(appDirectory, "Camera");
        makeDirectory(dir.getAbsolutePath());
        File file = new File(dir, "IMG_" + createTimestamp() + ".jpg");
        try {
            file.createNewFile();
        } catch (IOException e) {
            logError(e);
        }
        Uri output = getImageUri(activity, file);
        if (ContentResolver.SCHEME_CONTENT.equals(output.getScheme())) {
            String path = getPathFromUri(activity, output);
            if (path != null) {
                file = new File(path);
            }
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startForResult(activity, fragment, intent, REQUEST_CAPTURE_IMAGE);
            return file.getAbsolutePath();
        } catch (ActivityNotFoundException e) {
            logError(e);
            Toast.makeText(activity, R.string.unsupported_files, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    private static void startForResult(Activity activity, Fragment fragment, Intent intent, int requestCode) {
        if (fragment != null && fragment.isAdded()) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    // ---------------------------------------------------------------------------------------
    // UI helpers
    // ---------------------------------------------------------------------------------------

    public static void animateHeight(View view, int from, int to) {
        animateHeightWithListener(view, from, to, null);
    }

    /**
     * Animates the view's layout height from from to to (pixels) over animationDuration.
     */
    public static void animateHeightWithListener(View view, int from, int to, Animator.AnimatorListener listener) {
        if (view == null) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(animationDuration);
        animator.setInterpolator(createInterpolator());
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Shows the view with a circular reveal from its centre.
     */
    public static void revealView(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (view.getWidth() == 0) {
            view.post(() -> startReveal(view, view.getWidth() / 2));
        } else {
            startReveal(view, view.getWidth() / 2);
        }
    }

    /**
     * Shows the view with a circular reveal growing from screen x centerX (at half its height).
     */
    public static void revealViewAt(View view, int centerX) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.post(() -> {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            startReveal(view, clamp(centerX - location[0], 0, Math.max(0, view.getWidth())));
        });
    }

    private static void startReveal(View view, int x) {
        if (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        int y = view.getHeight() / 2;
        float radius = (float) Math.hypot(Math.max(x, view.getWidth() - x), Math.max(y, view.getHeight() - y));
        Animator animator = ViewAnimationUtils.createCircularReveal(view, x, y, 0, radius);
        animator.setDuration(animationDuration);
        animator.setInterpolator(createInterpolator());
        animator.start();
    }

    /**
     * The easing of the app's slide and scale animations (fast out, slow in).
     */
    public static Interpolator createInterpolator() {
        if (Build.VERSION.SDK_INT >= 21) {
            return new PathInterpolator(0.4f, 0f, 0.2f, 1f);
        }
        return new DecelerateInterpolator();
    }

    /**
     * Sets "from → to".
     */
    public static void setArrowText(TextView view, String from, String to) {
        if (view != null) {
            view.setText(from + " \u2192 " + to);
        }
    }

    /**
     * Gives the elevated view a shadow that shows on the theme: light on dark screens, dark on
     * light ones (API 28 and up).
     */
    public static void setShadowColors(Activity activity, boolean night, View view) {
        if (view == null || Build.VERSION.SDK_INT < 28) {
            return;
        }
        int color = night ? Color.argb(160, 255, 255, 255) : Color.BLACK;
        view.setOutlineAmbientShadowColor(color);
        view.setOutlineSpotShadowColor(color);
    }

    /**
     * Applies the "hide navigation" setting to the activity's window, or to the dialog's when one
     * is given: immersive with the navigation bar hidden, or the bar shown in the theme's colour.
     */
    public static void applyNavigationBarStyle(Activity activity, Dialog dialog) {
        Window window = dialog != null ? dialog.getWindow() : activity != null ? activity.getWindow() : null;
        Context context = activity != null ? activity : dialog != null ? dialog.getContext() : null;
        if (window == null || context == null) {
            return;
        }
        boolean hide = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HIDE_NAVIGATION, false);
        View decor = window.getDecorView();
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        int current = decor.getSystemUiVisibility();
        int wanted = hide ? (current | immersive) : (current & ~immersive);
        if (wanted != current) {
            decor.setSystemUiVisibility(wanted);
        }
        if (!hide && Build.VERSION.SDK_INT >= 21) {
            boolean night = activity != null
                    ? (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES
                    : darkTone;
            window.setNavigationBarColor(context.getResources().getColor(
                    night ? R.color.navigation_lollipop_color : R.color.navigation_color));
        }
    }

    /**
     * Sizes the home tiles to the screen: two per row, each 3:5 of its width, never under 96 dp.
     */
    public static void adjustHomeLayout(Activity activity, View root) {
        if (activity == null || root == null) {
            return;
        }
        DisplayMetrics metrics = getDisplayMetrics2(activity);
        float density = metrics.density;
        int tileHeight = Math.max((int) (96 * density), (int) (metrics.widthPixels / 2f * 0.6f));
        int[] tiles = {R.id.home_image, R.id.home_video, R.id.home_record, R.id.home_record_screen,
                R.id.home_live_photo, R.id.home_download, R.id.home_edit, R.id.home_quick_edit,
                R.id.home_compress, R.id.home_to_video, R.id.home_to_image, R.id.home_gif_studio,
                R.id.home_my_gif};
        for (int id : tiles) {
            View tile = root.findViewById(id);
            if (tile != null && tile.getLayoutParams() != null) {
                tile.getLayoutParams().height = tileHeight;
                tile.setLayoutParams(tile.getLayoutParams());
            }
        }
    }

    /**
     * The metrics of the whole display, system bars included.
     */
    public static DisplayMetrics getDisplayMetrics2(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * True when a navigation bar takes part of the display.
     */
    public static boolean hasNavigationBar(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        View target = focus != null ? focus : activity.getWindow().getDecorView();
        if (manager != null) {
            manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Shows the sort menu (time or name, up or down) under anchor. The tapped item, whose id is
     * one of R.id.sort_*, goes to onItemClick.
     */
    public static void showSortPopup(Activity activity, View.OnClickListener onItemClick, View anchor) {
        if (activity == null || anchor == null) {
            return;
        }
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundResource(R.drawable.dialog_background);
        PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        int[][] items = {{R.id.sort_time_asc, R.string.sort_by_time_asc}, {R.id.sort_time_dsc, R.string.sort_by_time_dsc},
                {R.id.sort_name_asc, R.string.sort_by_name_asc}, {R.id.sort_name_dsc, R.string.sort_by_name_dsc}};
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                activity.getResources().getDisplayMetrics());
        for (int[] item : items) {
            TextView text = new TextView(activity);
            text.setId(item[0]);
            text.setText(item[1]);
            text.setPadding(padding * 2, padding, padding * 2, padding);
            text.setTextColor(activity.getResources().getColor(R.color.bottom_normal_text));
            text.setBackgroundResource(R.drawable.list_item_drawable);
            text.setOnClickListener(view -> {
                popup.dismiss();
                if (onItemClick != null) {
                    onItemClick.onClick(view);
                }
            });
            list.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (Build.VERSION.SDK_INT >= 21) {
            popup.setElevation(activity.getResources().getDimension(R.dimen.elevation));
        }
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs and licence
    // ---------------------------------------------------------------------------------------

    /**
     * Styles the dialog's window (navigation bar) and buttons. With a context it also shows the
     * dialog first, unless it is showing already or the activity is finishing; with null it only
     * styles, for callers that show it themselves.
     */
    public static void styleDialog(Context context, Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (context != null && !dialog.isShowing()) {
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }
            dialog.show();
        }
        applyNavigationBarStyle(null, dialog);
        int color = dialog.getContext().getResources().getColor(R.color.active_color);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = null;
            if (dialog instanceof AlertDialog) {
                button = ((AlertDialog) dialog).getButton(which);
            } else if (dialog instanceof android.app.AlertDialog) {
                button = ((android.app.AlertDialog) dialog).getButton(which);
            }
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    /**
     * Tells the user that this copy could not be verified with Google Play and offers its store
     * page. With canContinue the message can also be closed with "Later", back or a tap outside;
     * without it only the store button is offered. One such message is shown at a time.
     */
    public static void showVersionWarning(Activity activity, boolean canContinue) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Dialog shown = versionWarning != null ? versionWarning.get() : null;
        if (shown != null && shown.isShowing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.version_warning_title)
                .setMessage(R.string.version_warning)
                .setCancelable(canContinue)
                .setPositiveButton(R.string.open_store,
                        (d, which) -> openPlayStore(activity, activity.getPackageName()))
                .setNegativeButton(canContinue ? activity.getString(R.string.dialog_later) : null, null)
                .create();
        versionWarning = new WeakReference<>(dialog);
        styleDialog(activity, dialog);
        if (!canContinue) {
            // Without a way on, the store button leaves the warning up.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> openPlayStore(activity, activity.getPackageName()));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Ads, network, notifications
    // ---------------------------------------------------------------------------------------

    /**
     * Turns ads off for the whole run.
     */
    public static void disableAds(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        adsAllowed = false;
    }

    /**
     * True when an ad may be shown now: ads are on, the device is online and the screen is not
     * closing.
     */
    public static boolean shouldShowAd(Context context) {
        if (!adsAllowed || context == null) {
            return false;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return false;
        }
        return isNetworkAvailable(context);
    }

    /**
     * True with the given chance in percent.
     */
    public static boolean rollPercentage(int percent) {
        return random.nextInt(100) < percent;
    }

    /**
     * The banner ad unit of a slot (R.array.ads_banner); empty when none is configured.
     */
    public static String getBannerAdUnitId(Context context, int slot) {
        String[] ids = context.getResources().getStringArray(R.array.ads_banner);
        if (ids.length == 0) {
            return "";
        }
        return ids[slot >= 0 && slot < ids.length ? slot : 0];
    }

    /**
     * Puts the banner into container (out of any other parent), centred, and caps the container
     * at the banner's height.
     */
    public static void attachAdView(MaxHeightFrameLayout container, AdView adView, AdSize adSize) {
        if (container == null || adView == null) {
            return;
        }
        if (adSize != null && adSize.getHeight() > 0) {
            container.setMaxHeight(ScreenUtils.dpToPx(container.getContext(), adSize.getHeight()));
        }
        if (adView.getParent() == container) {
            return;
        }
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * While the banner loads, keeps its place in the layout (an empty slot of the banner's
     * height) so the screen does not jump when it arrives; the ad listener then shows or hides
     * it. When the host (activity, fragment or loading dialog) has gone, the banner is hidden.
     */
    public static void showAdPlaceholder(Context context, Object host, AdView adView) {
        if (adView == null) {
            return;
        }
        if (!isHostAlive(host) || !adsAllowed) {
            adView.setVisibility(View.GONE);
            return;
        }
        if (adView.isLoading()) {
            AdSize size = adView.getAdSize();
            if (size != null && size.getHeight() > 0 && context != null) {
                adView.setMinimumHeight(ScreenUtils.dpToPx(context, size.getHeight()));
            }
            adView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isHostAlive(Object host) {
        if (host instanceof Activity) {
            return !((Activity) host).isFinishing();
        }
        if (host instanceof Fragment) {
            return ((Fragment) host).isAdded();
        }
        if (host instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) host).isAdded();
        }
        if (host instanceof LoadingDialog) {
            return ((LoadingDialog) host).isShowing();
        }
        return host != null;
    }

    /**
     * True when a network connection is up.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            logError(e);
            return false;
        }
    }

    /**
     * Creates the "GIF" notification channel the app posts to (API 26 and up).
     */
    public static void createNotificationChannel(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT < 26 || manager == null) {
            return;
        }
        if (manager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * The broadcast of the reminder alarm, to NotificationReceiver. Equal on every call, so it
     * also cancels the alarm.
     */
    public static PendingIntent getReminderIntent(Context context) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(REMINDER_ACTION);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers
    // ---------------------------------------------------------------------------------------

    private static float[] buildSpeedValues() {
        List<Float> values = new ArrayList<>();
        for (int i = 2; i <= 20; i++) {
            values.add((float) i);
        }
        for (int i = 22; i <= 50; i += 2) {
            values.add((float) i);
        }
        for (int i = 55; i <= 100; i += 5) {
            values.add((float) i);
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * "0" transparent, "1" white, "2" black; a video cannot be transparent and gets black.
     */
    private static int backgroundColorOf(String value, boolean video) {
        switch (value == null ? "" : value) {
            case "0":
                return video ? Color.BLACK : Color.TRANSPARENT;
            case "1":
                return Color.WHITE;
            case "2":
                return Color.BLACK;
            default:
                return video ? Color.BLACK : Color.WHITE;
        }
    }

    private static Locale toLocale(String language) {
        if (language == null || language.isEmpty()) {
            return Locale.getDefault();
        }
        String[] parts = language.replace("-r", "-").replace('_', '-').split("-");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    private static int parseInt(String value, int fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
