/*
 * Keeps one frame image and its edit settings: source uri, a crop rectangle in fractions of the
 * image, a rotation degree and flips. saveBitmap takes a decoded bitmap, records its size and
 * writes a small JPEG thumbnail. It then copies the raw pixels into a compressed temp file named
 * after the file handler and recycles the bitmap, so only the sizes and paths stay in memory. The
 * oriented and cropped getters swap width and height for quarter turns.
 */
package com.media.zatashima.studio.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;

import com.media.zatashima.studio.encoder.Compression;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.utils.WorkDirManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;

public class BitmapInfo {

    private static final transient String TAG = "BitmapInfo";

    private transient BitmapHolder mHolder;
    private transient Bitmap mOrgBitmap = null;
    private transient Bitmap mThumbnail = null;

    /**
     * Fractions of the image, starting as the full frame (0,0)-(1,1); the cropped size getters
     * multiply its width and height by the oriented image size.
     */
    private final RectF mCropRect;

    /**
     * -1 means no handler, and closeFile does nothing while it is -1; saveBitmap puts this value
     * into both output file names, so it must be set first.
     */
    private long mFileHandler = -1;
    private String filePath;
    private int id;
    private transient RandomAccessFile file = null;
    private transient FileChannel channel = null;
    private transient IntBuffer buffer = null;

    private boolean mIsFlipH = false;
    private boolean mIsFlipV = false;
    private int mImageHeight;
    private int mImageWidth;
    private float mDegree = 0f;
    private String mThumbnailPath;
    private String uri;

    public BitmapInfo(Uri uri) {
        this.uri = uri == null ? "" : uri.toString();
        this.mOrgBitmap = null;
        mCropRect = new RectF(0, 0, 1, 1);
    }

    public void release() {
        // closeFile runs before mFileHandler is reset to -1 because it only closes anything while
        // the handler is not -1.
        closeFile();
        if (mHolder != null) {
            mHolder.release();
        }
        StudioUtils.recycleBitmap(mOrgBitmap);
        StudioUtils.recycleBitmap(mThumbnail);
        uri = null;
        mFileHandler = -1;
    }

    public void setDegree(float degree) {
        this.mDegree = degree;
    }

    public void setCropRect(float left, float top, float right, float bottom) {
        mCropRect.set(left, top, right, bottom);
    }

    public void setFileHandler(long fileHandler) {
        this.mFileHandler = fileHandler;
    }

    public void saveBitmap(Bitmap bitmap, int i) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getHeight() <= 0 || bitmap.getWidth() <= 0) {
            return;
        }

        releaseOriginal();

        mOrgBitmap = bitmap;
        mImageHeight = mOrgBitmap.getHeight();
        mImageWidth = mOrgBitmap.getWidth();
        if (mThumbnail != null && !mThumbnail.isRecycled()) {
            mThumbnail.recycle();
        }
        mThumbnail = null;

        // scale the thumbnail down so that its longer side fits the grid item size
        int height = mOrgBitmap.getHeight();
        int width = mOrgBitmap.getWidth();
        int maxSize = StudioUtils.gridItemSize;
        Matrix matrix = new Matrix();
        float scale = 1f;
        // Worked case with a maximum of 200: an 800x400 bitmap has ratio 2, so scale is 0.25 and
        // the thumbnail is 200x100; square or portrait bitmaps scale by height. If neither side
        // exceeds the maximum, scale stays 1.
        if (maxSize < height || maxSize < width) {
            if (width / (float)height > 1f) {
                scale = maxSize / (float) width;
                height = (int) (height * scale);
                width = maxSize;
            } else {
                scale = maxSize / (float) height;
                width = (int) (width * scale);
                height = maxSize;
            }
        }

        try {
            // Rounding down can reach zero for extreme shapes: 10000x1 with a maximum of 200 gives
            // height (int)(1 * 0.02) = 0, which is replaced by the maximum so createBitmap gets a
            // positive size.
            if (width <= 0) {
                width = maxSize;
            }
            if (height <= 0) {
                height = maxSize;
            }
            matrix.postScale(scale, scale, 0.5f, 0.5f);
            mThumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mThumbnail);
            canvas.drawColor(StudioUtils.backgroundColor);
            canvas.drawBitmap(mOrgBitmap, matrix, null);
            mThumbnailPath = StudioUtils.saveBitmapAsJpeg(mThumbnail, String.valueOf(getFileHandler()), 60);

        } catch (Exception e) {
            StudioUtils.logError(e);
        }
        // Runs outside the try, so the thumbnail bitmap is freed whether or not saving worked; on
        // failure mThumbnailPath keeps its previous value.
        StudioUtils.recycleBitmap(mThumbnail);
        mThumbnail = null;

        StudioUtils.logMessage("TAG", "writing start: " + i);

        // the raw pixels are written to a compressed temp file and the bitmap is released
        ByteBuffer buffer = ByteBuffer.allocate(mOrgBitmap.getByteCount());
        // The copy must come before releaseOriginal, since a recycled bitmap can no longer be
        // read; getByteCount sizes the buffer to hold every pixel.
        mOrgBitmap.copyPixelsToBuffer(buffer);
        releaseOriginal();

        filePath = WorkDirManager.workDir + "tmp" + mFileHandler + ".raw";
        Compression.remove(filePath);
        Compression.CompressSimple(buffer.array(), filePath);

        StudioUtils.logMessage("TAG", "writing finished: " + i);
    }

    public void setFlipH(boolean flipH) {
        this.mIsFlipH = flipH;
    }

    /**
     * Only acts while a handler is set; the channel is closed before its file, and the int buffer
     * is cleared and dropped. IO errors are logged, not thrown.
     */
    public void closeFile() {
        if (mFileHandler != -1) {
            try {
                if (channel != null)
                    channel.close();
                if (file != null)
                    file.close();
                if (buffer != null) {
                    ((Buffer) buffer).clear();
                    buffer = null;
                }
            } catch (IOException e) {
                StudioUtils.logError(e);
            }
        }
    }

    public void setFlipV(boolean flipV) {
        this.mIsFlipV = flipV;
    }

    public void delete() {
        release();
        if (mThumbnailPath != null) {
            Compression.remove(mThumbnailPath);
        }
    }

    public RectF getCropRect() {
        return mCropRect;
    }

    public float getDegree() {
        return mDegree;
    }

    public float getCroppedHeight() {
        // Exactly 90, -90 or 270 degrees use the image width as height. Example: 400 wide, 300
        // high, degree 90, crop top 0.25 and bottom 0.75 gives 0.5 * 400 = 200.
        float height = Float.compare(mDegree, 90f) != 0 && Float.compare(mDegree, -90f) != 0 && Float.compare(mDegree, 270f) != 0 ? mImageHeight : mImageWidth;
        return mCropRect.height() * height;
    }

    public float getCroppedWidth() {
        float width = Float.compare(mDegree, 90f) != 0 && Float.compare(mDegree, -90f) != 0 && Float.compare(mDegree, 270f) != 0 ? mImageWidth : mImageHeight;
        return mCropRect.width() * width;
    }

    public long getFileHandler() {
        return mFileHandler;
    }

    public String getFilePath() { return filePath; }

    public int getOrientedHeight() {
        // Float.compare matches exact values only, so 0, 180 or a value such as 90.5 keep the
        // stored height.
        return Float.compare(mDegree, 90f) != 0 && Float.compare(mDegree, -90f) != 0 && Float.compare(mDegree, 270f) != 0 ? mImageHeight : mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public int getOrientedWidth() {
        return Float.compare(mDegree, 90f) != 0 && Float.compare(mDegree, -90f) != 0 && Float.compare(mDegree, 270f) != 0 ? mImageWidth : mImageHeight;
    }

    public boolean isFlipH() {
        return mIsFlipH;
    }

    public boolean isFlipV() {
        return mIsFlipV;
    }

    public void releaseOriginal() {
        if (mOrgBitmap != null && !mOrgBitmap.isRecycled()) {
            mOrgBitmap.recycle();
            mOrgBitmap = null;
        }
    }
}
