package com.media.zatashima.studio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.fragment.EditorFragment;
import com.media.zatashima.studio.fragment.MenuFragment;
import com.media.zatashima.studio.fragment.ShareFragment;
import com.media.zatashima.studio.fragment.ShareVideoFragment;
import com.media.zatashima.studio.model.BitmapInfo;
import com.media.zatashima.studio.model.FrameData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.adjust.AdjustableFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class GifMaker
{
    public final static String APP_NAME = "ImageSelector";
    public final static String CAMERA_PATH = "/" + APP_NAME + "/CameraImage/";
    public final static String CROP_PATH = "/" + APP_NAME + "/CropImage/";
    public final static String POSTFIX = ".JPEG";

    /**
     * Scaled copies made by process from the caller's overlays; process recycles the previous
     * copies before making new ones, and the finishing callback recycles them again at the end of
     * the export.
     */
    private static Bitmap topOverlay, bottomOverlay;

    /**
     * Inclusive frame-number ranges from x to y, stored by process and read by drawFrame:
     * bitmap1Region gates the mask, effectRegion picks the filter group, bitmap2Region gates the
     * top overlay and bitmapRegion the bottom overlay.
     */
    private static Point bitmap1Region, effectRegion, bitmap2Region, bitmapRegion;

    /**
     * Each worker task calls this once when its range is done; process counts the calls against
     * threadCount.
     * compress and processV also take one from their caller, run when the export ends.
     */
    public interface FinishCallback
    {
        void onFinish();
    }

    /**
     * Encodes positions [start, end) of iList through GifEncoderOne into temp0.gif, and stores
     * each quantized frame in frames[i] for the writer task. Region checks in drawFrame use the
     * source image index iList.get(i), the frame numbers the editor's ranges are set in.
     */
    private static Runnable createTempGif0Task(Context context, final ArrayList<BitmapInfo> mBmpInfo, final int count,
                                               final ArrayList<Integer> iList, final float mTimeInterval, final Bitmap mask, final Bitmap topOverlay,
                                               final int desiredW, final int desiredH, final int start, final int end, final Bitmap bottomOverlay, final boolean isLoop, final AdjustableFilterGroup[] filters, final FinishCallback callback)
    {
        return () ->
        {
            // The count parameter receives the quality value from process; init also gets the
            // interval truncated to an int and a flag that is true when backgroundMode is 0. Each
            // of the four encoder tasks calls its own encoder class and writes its own temp file.
            GifEncoderOne.init(context, tempGifPath0, desiredW, desiredH, count, (int) (mTimeInterval), backgroundMode == 0, isLoop);

            // Each task makes its own Paint because drawFrame sets and clears an xfermode on it
            // while drawing.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // i is a position in iList, not a source index; storing the frame under i lets the
            // writer emit positions 0, 1, 2 and on in order, whichever task produced them.
            for (int i = start; i < end; i++)
            {
                // The source index iList.get(i) both picks the BitmapInfo and serves as the
                // position checked against the regions; isGif true fills the background with the
                // backgroundMode colour.
                Bitmap resizedBitmap = drawFrame(desiredW, desiredH, mBmpInfo.get(iList.get(i)), iList.get(i), count, bottomOverlay, mask, topOverlay, paint, filters, true);
                if(resizedBitmap == null || resizedBitmap.isRecycled()) continue;

                // The pixels are copied into an int array before the bitmap is recycled, since
                // AddFrame works on that array.
                int[] pixels = new int[resizedBitmap.getWidth() * resizedBitmap.getHeight()];
                resizedBitmap.getPixels(pixels, 0, resizedBitmap.getWidth(), 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
                resizedBitmap.recycle();

                // AddFrame fills table and indexed, which holds one byte per pixel; both arrays
                // are new for every frame because FrameData keeps them until the writer task has
                // written that frame.
                byte[] table = new byte[768];
                byte[] indexed = new byte[desiredH * desiredW];
                int nFrameData = GifEncoderOne.AddFrame(pixels, table, indexed);

                // The returned int packs two values: bits 8 to 15 are the delay and a low byte of
                // 1 marks a transparent frame, so 0x0501 gives delay 5 and transparent true.
                int mFrameDelay = (nFrameData >> 8) & 0xFF;
                boolean isTransparent = (nFrameData & 0xFF) == 1;

                // The writer task clears slots under this same lock.
                synchronized (frames)
                {
                    frames[i] = new FrameData(indexed, table, i, isTransparent, mFrameDelay);
                }
            }

            // Close comes before onFinish, so when the last task reports back every encoder of
            // this export has been closed.
            GifEncoderOne.Close();
            callback.onFinish();
        };
    }

    /**
     * Same steps as createTempGif0Task through GifEncoderTwo and temp1.gif, used for the second
     * range of positions.
     */
    private static Runnable createTempGif1Task(Context context, final ArrayList<BitmapInfo> mBmpInfo, final int count,
                                               final ArrayList<Integer> iList, final float mTimeInterval, final Bitmap mask, final Bitmap topOverlay,
                                               final int desiredW, final int desiredH, final int start, final int end, final Bitmap bottomOverlay, final boolean isLoop, final AdjustableFilterGroup[] filters, final FinishCallback callback)
    {
        return () ->
        {
            GifEncoderTwo.init(context, tempGifPath1, desiredW, desiredH, count, (int) (mTimeInterval), backgroundMode == 0, isLoop);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            for (int i = start; i < end; i++)
            {
                Bitmap resizedBitmap = drawFrame(desiredW, desiredH, mBmpInfo.get(iList.get(i)), iList.get(i), count, bottomOverlay, mask, topOverlay, paint, filters, true);
                if(resizedBitmap == null || resizedBitmap.isRecycled()) continue;

                int[] pixels = new int[resizedBitmap.getWidth() * resizedBitmap.getHeight()];
                resizedBitmap.getPixels(pixels, 0, resizedBitmap.getWidth(), 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
                resizedBitmap.recycle();

                byte[] table = new byte[768];
                byte[] indexed = new byte[desiredH * desiredW];
                int nFrameData = GifEncoderTwo.AddFrame(pixels, table, indexed);

                int mFrameDelay = (nFrameData >> 8) & 0xFF;
                boolean isTransparent = (nFrameData & 0xFF) == 1;

                synchronized (frames)
                {
                    frames[i] = new FrameData(indexed, table, i, isTransparent, mFrameDelay);
                }
            }

            GifEncoderTwo.Close();
            callback.onFinish();
        };
    }

    /**
     * Same steps as createTempGif0Task through GifEncoderThree and temp2.gif, used for the third
     * range of positions.
     */
    private static Runnable createTempGif2Task(Context context, final ArrayList<BitmapInfo> mBmpInfo, final int count,
                                               final ArrayList<Integer> iList, final float mTimeInterval, final Bitmap mask, final Bitmap topOverlay,
                                               final int desiredW, final int desiredH, final int start, final int end, final Bitmap bottomOverlay, final boolean isLoop, final AdjustableFilterGroup[] filters, final FinishCallback callback)
    {
        return () ->
        {
            GifEncoderThree.init(context, tempGifPath2, desiredW, desiredH, count, (int) (mTimeInterval), backgroundMode == 0, isLoop);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            for (int i = start; i < end; i++)
            {
                Bitmap resizedBitmap = drawFrame(desiredW, desiredH, mBmpInfo.get(iList.get(i)), iList.get(i), count, bottomOverlay, mask, topOverlay, paint, filters, true);
                if(resizedBitmap == null || resizedBitmap.isRecycled()) continue;

                int[] pixels = new int[resizedBitmap.getWidth() * resizedBitmap.getHeight()];
                resizedBitmap.getPixels(pixels, 0, resizedBitmap.getWidth(), 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
                resizedBitmap.recycle();

                byte[] table = new byte[768];
                byte[] indexed = new byte[desiredH * desiredW];
                int nFrameData = GifEncoderThree.AddFrame(pixels, table, indexed);

                int mFrameDelay = (nFrameData >> 8) & 0xFF;
                boolean isTransparent = (nFrameData & 0xFF) == 1;

                synchronized (frames)
                {
                    frames[i] = new FrameData(indexed, table, i, isTransparent, mFrameDelay);
                }
            }

            GifEncoderThree.Close();
            callback.onFinish();
        };
    }

    /**
     * Same steps as createTempGif0Task through GifEncoderFour and temp3.gif, used for the last
     * range, whose end is the frame count.
     */
    private static Runnable createTempGif3Task(Context context, final ArrayList<BitmapInfo> mBmpInfo, final int count,
                                               final ArrayList<Integer> iList, final float mTimeInterval, final Bitmap mask, final Bitmap topOverlay,
                                               final int desiredW, final int desiredH, final int start, final int end, final Bitmap bottomOverlay, final boolean isLoop, final AdjustableFilterGroup[] filters, final FinishCallback callback)
    {
        return () ->
        {
            GifEncoderFour.init(context, tempGifPath3, desiredW, desiredH, count, (int) (mTimeInterval), backgroundMode == 0, isLoop);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            for (int i = start; i < end; i++)
            {
                Bitmap resizedBitmap = drawFrame(desiredW, desiredH, mBmpInfo.get(iList.get(i)), iList.get(i), count, bottomOverlay, mask, topOverlay, paint, filters, true);
                if(resizedBitmap == null || resizedBitmap.isRecycled()) continue;

                int[] pixels = new int[resizedBitmap.getWidth() * resizedBitmap.getHeight()];
                resizedBitmap.getPixels(pixels, 0, resizedBitmap.getWidth(), 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight());
                resizedBitmap.recycle();

                byte[] table = new byte[768];
                byte[] indexed = new byte[desiredH * desiredW];
                int nFrameData = GifEncoderFour.AddFrame(pixels, table, indexed);

                int mFrameDelay = (nFrameData >> 8) & 0xFF;
                boolean isTransparent = (nFrameData & 0xFF) == 1;

                synchronized (frames)
                {
                    frames[i] = new FrameData(indexed, table, i, isTransparent, mFrameDelay);
                }
            }

            GifEncoderFour.Close();
            callback.onFinish();
        };
    }

    /**
     * Composes one output frame of desiredW by desiredH: background, the source frame through its
     * filter group, the bottom overlay cut out of it, the top overlay, the mask and the editor's
     * stickers, each overlay gated by its region. position is the source frame number compared
     * with the inclusive regions. The returned bitmap belongs to the caller, who recycles it. It
     * must run while the current fragment is an EditorFragment, since the sticker step casts it.
     */
    private static Bitmap drawFrame(int desiredW, int desiredH, BitmapInfo info, int position, int count, Bitmap bottomOverlay, Bitmap mask, Bitmap topOverlay, Paint paint, AdjustableFilterGroup[] filters, boolean isGif)
    {
        // output is always created, so drawFrame never returns null; ARGB_8888 keeps the alpha
        // that transparent backgrounds and cut-outs need.
        Bitmap output = Bitmap.createBitmap(desiredW, desiredH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // For GIFs the backgroundMode int is the fill colour, so 0 gives a fully transparent
        // background; videos use StudioUtils.videoBackgroundColor.
        canvas.drawColor(isGif ? backgroundMode : StudioUtils.videoBackgroundColor);

        // When transformBitmap returns null the frame keeps only its background.
        Bitmap frameBitmap = StudioUtils.transformBitmap(info, true);
        if(frameBitmap != null)
        {
            Matrix matrix = new Matrix();

            Bitmap filteredBitmap;
            // Positions inside effectRegion use filters[1], built after the effect filter was
            // added, and all others filters[0]; either may be null. Progress is the offset into
            // the region over its length, so effectRegion (10, 30) at position 15 gives 5 of 20.
            AdjustableFilterGroup f = position >= effectRegion.x && position <= effectRegion.y ? filters[1] : filters[0];
            if (f != null)
            {
                f.setEffectProgress(position - effectRegion.x, effectRegion.y - effectRegion.x);
                filteredBitmap = applyEffect(frameBitmap, f);
                // The source bitmap is recycled once applyEffect has produced filteredBitmap from
                // it.
                frameBitmap.recycle();
            }
            else
            {
                filteredBitmap = frameBitmap;
            }

            RectF src = new RectF(0, 0, filteredBitmap.getWidth(), filteredBitmap.getHeight());
            RectF dst = new RectF(0, 0, desiredW, desiredH);

            // Moves the target rect one pixel up and left when the frame's aspect ratio is within
            // 0.005 of the output's, only for GIF frames whose count is 100 or more
            // (createSaveJpegTask passes quality here), on a transparent background with
            // needsAlignment false.
            if(isGif && count >= 100 && backgroundMode == 0
                    && !needsAlignment)
            {
                float filteredBitmapAR = (float) filteredBitmap.getWidth() / (float) filteredBitmap.getHeight();
                float dstAR = dst.width() / dst.height();
                if (Math.abs(filteredBitmapAR - dstAR) < 0.005) {
                    dst.offset(-1, -1);
                }
            }

            // CENTER scales the frame to fit inside dst keeping its aspect ratio and centres it,
            // so a 1000x500 frame in a 480x480 dst becomes 480x240 with 120-pixel bands above and
            // below.
            matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            if (f != null) {
                // applyEffect hands the frame back upside down; it is turned over in its place.
                matrix.preScale(1.0f, -1.0f, src.centerX(), src.centerY());
            }

            canvas.drawBitmap(filteredBitmap, matrix, paint);
            // Resetting clears the fit transform; the overlays are drawn at plain offsets and the
            // mask sets its own matrix.
            matrix.reset();

            // DST_OUT clears the pixels already drawn wherever the overlay is opaque, cutting its
            // shape out of the frame. The overlay is centred on dst, so with dst 480 wide and an
            // overlay 600 wide it starts at x = -60.
            if(bottomOverlay != null && !bottomOverlay.isRecycled()
                    && position >= bitmapRegion.x && position <= bitmapRegion.y)
            {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

                float srcLeft = (dst.width() - bottomOverlay.getWidth()) / 2.0f;
                float srcTop = (dst.height() - bottomOverlay.getHeight()) / 2.0f;

                canvas.drawBitmap(bottomOverlay, (int) srcLeft, (int) srcTop, paint);
                // The xfermode is cleared so the later layers, and the next frame drawn with this
                // paint, blend normally.
                paint.setXfermode(null);

                // For video on a non-black background the cut-out holes are transparent, so the
                // frame is laid over a fresh bitmap filled with that colour; canvas then points at
                // the new bitmap, and the remaining layers land on it.
                if(!isGif && StudioUtils.videoBackgroundColor != Color.BLACK)
                {
                    Bitmap output2 = Bitmap.createBitmap(desiredW, desiredH, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(output2);

                    canvas.drawColor(StudioUtils.videoBackgroundColor);
                    canvas.drawBitmap(output, 0, 0, paint);

                    output.recycle();
                    output = output2;
                }
            }

            matrix.reset();

            // The top overlay is drawn centred at its scaled size like the bottom one, but with
            // normal blending.
            if(topOverlay != null && !topOverlay.isRecycled()
                    && position >= bitmap2Region.x && position <= bitmap2Region.y)
            {
                float srcLeft = (dst.width() - topOverlay.getWidth()) / 2.0f;
                float srcTop = (dst.height() - topOverlay.getHeight()) / 2.0f;

                canvas.drawBitmap(topOverlay, (int) srcLeft, (int) srcTop, paint);
            }

            matrix.reset();

            // FILL stretches the mask to dst without keeping its aspect ratio.
            if(mask != null && !mask.isRecycled()
                    && position >= bitmap1Region.x && position <= bitmap1Region.y)
            {
                src = new RectF(0, 0, mask.getWidth(), mask.getHeight());

                matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);

                canvas.drawBitmap(mask, matrix, paint);
            }

            // The editor supplies the sticker layer for this position at output size; it is
            // recycled once drawn.
            EditorFragment fragment = (EditorFragment) StudioActivity.getInstance().getCurrentFragment();
            Bitmap stickerBitmap = fragment.getStickerBitmap(desiredW, desiredH, position);
            if(stickerBitmap != null && ! stickerBitmap.isRecycled())
            {
                canvas.drawBitmap(stickerBitmap, 0, 0, paint);
                stickerBitmap.recycle();
            }
        }

        return output;
    }

    /**
     * Draws positions [start, end) and saves each as a PNG named img_ plus the three-digit
     * position, such as img_007.png, the files PaletteTask and encodeGifWithPalette read. Used for
     * GIFs of quality 100 and up; quality goes into drawFrame's count slot.
     */
    private static Runnable createSaveJpegTask(final ArrayList<BitmapInfo> mBmpInfo, final int quality,
                                               final ArrayList<Integer> iList, final int count, final Bitmap mask, final Bitmap overlay, final Bitmap bottomOverlay,
                                               final int bounceType, final int desiredW, final int desiredH, final int start, final int end,
                                               final AdjustableFilterGroup[] filters, final FinishCallback callback)
    {
        return () ->
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            for (int i = start; i < end; i++)
            {
                Bitmap resizedBitmap = drawFrame(desiredW, desiredH, mBmpInfo.get(iList.get(i)), iList.get(i), quality, bottomOverlay, mask, overlay, paint, filters, true);
                if(resizedBitmap == null || resizedBitmap.isRecycled()) continue;

                saveFrame(resizedBitmap, "img_" + String.format("%03d", i), true);
                resizedBitmap.recycle();

                // Counting the files in the temp directory lets every task report the combined
                // progress of all tasks, over the first half of the bar: 40 files of 80 frames
                // show 25. encodeGifWithPalette reports the second half from 50.
                int fileCount = (int) (new File(StudioUtils.tempDirectory).list().length / (float) count * 50f);
                Control.update(String.valueOf(fileCount));
            }

            callback.onFinish();
        };
    }

    /**
     * Draws positions [start, end) for video and saves each as JPEG img_NNN.jpg, the pattern
     * ImageSequenceVideoTask reads. drawFrame gets count 0 and isGif false, so the video
     * background colour is used and the one-pixel shift never applies.
     */
    private static Runnable createSavePngTask(final ArrayList<BitmapInfo> mBmpInfo,
                                              final ArrayList<Integer> iList, final int count, final Bitmap mask, final Bitmap overlay, final Bitmap bottomOverlay,
                                              final int bounceType, final int desiredW, final int desiredH, final int start, final int end,
                                              final AdjustableFilterGroup[] filters, final FinishCallback callback)
    {
        return () ->
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            for (int i = start; i < end; i++)
            {
                Bitmap bitmap = drawFrame(desiredW, desiredH, mBmpInfo.get(iList.get(i)), iList.get(i), 0, bottomOverlay, mask, overlay, paint, filters, false);
                if(bitmap == null || bitmap.isRecycled()) continue;

                String savedPath = saveFrame(bitmap, "img_" + String.format("%03d", i), false);
                bitmap.recycle();

                // mirror the frame for the way back of a bouncing video
                if(bounceType == 0 && i != 0 && i != iList.size()-1 && i <= iList.size()-2)
                {
                    // The copy takes the mirrored number 2·size − 2 − i: with 10 positions, frame
                    // 3 is copied to 15 and frame 8 to 10, so files 0 to 17 play forward and back
                    // without repeating the end frames, matching the 2·count − 2 frames passed to
                    // encodeFramesToVideo.
                    int j = iList.size()*2 - 2 - i;
                    FileUtils.copyFile(savedPath, StudioUtils.tempDirectory + "/img_" + String.format("%03d", j) + ".jpg");
                }

                // Same half-bar progress as createSaveJpegTask; VideoEncodeCallback reports from
                // 50 up.
                int fileCount = (int) (new File(StudioUtils.tempDirectory).list().length / (float) count * 50f);
                Control.update(String.valueOf(fileCount));
            }

            callback.onFinish();
        };
    }

    /**
     * Writes bitmap at compression quality 100 into StudioUtils.tempDirectory as fileName plus
     * .png or .jpg, creating the directory if it is missing. Returns the absolute path, or null
     * after logging an IOException.
     */
    private static String saveFrame(Bitmap bitmap, String fileName, boolean asPng)
    {
        File myDir = new File(StudioUtils.tempDirectory);
        boolean isDirectoryCreated = myDir.exists();
        if (!isDirectoryCreated){
            isDirectoryCreated = myDir.mkdirs();
        }

        File file = new File(myDir, fileName + (asPng ? ".png" : ".jpg"));
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(asPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            return file.getAbsolutePath();
        }
        catch(IOException e)
        {
            StudioUtils.logError(e);
        }

        return null;
    }

    /**
     * Starts the video step: loadBinary receives an ImageSequenceVideoTask, whose onSuccess runs
     * the encode. frameRate receives the interval from process, and count is the number of image
     * files including mirrored copies.
     */
    private static void encodeFramesToVideo(Context context, String outputPath, float frameRate, long startTime, int quality, int count, int desiredW, int desiredH)
    {
        // crf falls as quality rises and is capped: quality 60 gives 40 − 20 = 20, and any quality
        // from 93 up gives 40 − 31 = 9.
        int crf =  40 - ((quality > 93 ? 93 : quality) / 3);
        // 100 divided by the interval gives frames per second, so an interval of 10 becomes 10 fps
        // and 4 becomes 25; zero or less is taken as 3.33, about 30 fps.
        float tempInterval = 100.0f / (frameRate <= 0 ? 3.33f : frameRate);
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try
        {
            ffmpeg.loadBinary(new ImageSequenceVideoTask(context, tempInterval, desiredW, desiredH, crf, outputPath, ffmpeg, count, startTime));
        }
        catch (FFmpegNotSupportedException e)
        {
            StudioUtils.logError(e);
        }
    }

    /**
     * use FFmpeg to convert temporary GIF back to MP4
     * with H264 codec and yuv420p video pixel format
     * {@link #processV(Context, String, String, int, boolean, boolean, float, int, boolean, int, int, FinishCallback)}
     */
    private static void transcodeToMp4(Context context, String inputPh, String outputPh, int fC, float frameRate, FinishCallback callback)
    {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);

        // Same conversion as encodeFramesToVideo; processV passes its rate argument as frameRate.
        float tempInterval = 100.0f / (frameRate <= 0 ? 3.33f : frameRate);
        try
        {
            // The command is built and run only in onSuccess, once the FFmpeg binary is loaded; a
            // failed load does nothing here.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler()
            {
                @Override
                public void onFinish()
                {

                }

                @Override
                public void onSuccess()
                {
                    String[] command;
                    // The fps filter resamples to the computed rate, and the scale expression
                    // rounds width and height down to even numbers, 481x301 becoming 480x300, as
                    // yuv420p needs.
                    command = new String[]{ Encoder.getAuthKey(context) + "", "-y", "-i", inputPh, "-c:v", "libx264", "-crf", "20", "-profile:v", "baseline","-pix_fmt", "yuv420p", "-vf", "fps=" + tempInterval + ",scale=trunc(iw/2)*2:trunc(ih/2)*2", "-b:v", "500K", outputPh};

                    try
                    {
                        ffmpeg.execute(command, new FFmpegExecuteResponseHandler()
                        {
                            @Override
                            public void onFinish()
                            {
                                // remove temporary GIF
                                File tmp = new File(inputPh);
                                // The temporary GIF made by processV is deleted before the
                                // caller's callback shares or discards the output.
                                tmp.delete();

                                callback.onFinish();
                            }

                            @Override
                            public void onFailure(String s)
                            {
                                Toast.makeText(context, R.string.failure_save_as_video, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onProgress(String s)
                            {
                                StudioUtils.logMessage("TAG10", s);

                                try
                                {
                                    // Progress is parsed only when fC is positive, to avoid
                                    // dividing by zero. A line like frame=   42 fps=… yields the
                                    // text between frame= and the character before fps=, trimmed
                                    // to 42, so with fC 84 the bar shows 50; parse errors are
                                    // logged.
                                    if (fC > 0)
                                    {
                                        if(s.startsWith("frame="))
                                        {
                                            int i = s.indexOf("fps=");
                                            String time = s.substring("frame=".length(), i - 1);
                                            time = time.trim();
                                            int cF = Integer.parseInt(time);
                                            int fR = cF * 100 / fC;
                                            Control.update(String.valueOf(fR));
                                        }
                                    }
                                }
                                catch(Exception e)
                                {
                                    StudioUtils.logError(e);
                                }
                            }

                            @Override
                            public void onSuccess(String s)
                            {

                            }

                            @Override
                            public void onStart()
                            {

                            }
                        });
                    }
                    catch (FFmpegCommandAlreadyRunningException e)
                    {
                        StudioUtils.logError(e);
                    }
                }

                @Override
                public void onFailure()
                {

                }
            });
        }
        catch (FFmpegNotSupportedException e)
        {
            StudioUtils.logError(e);
        }
    }

    /**
     * One output GIF per encoder task in the hidden temp directory, which process clears before
     * each export.
     */
    private static final String tempGifPath0 = StudioUtils.tempHiddenDirectory + "/temp0.gif";
    private static final String tempGifPath1 = StudioUtils.tempHiddenDirectory + "/temp1.gif";
    private static final String tempGifPath2 = StudioUtils.tempHiddenDirectory + "/temp2.gif";
    private static final String tempGifPath3 = StudioUtils.tempHiddenDirectory + "/temp3.gif";

    /**
     * One slot per position in the frame list, filled by the encoder tasks under
     * synchronized(frames) and emptied in order by the writer task, which drops the array after
     * the last frame.
     */
    private static FrameData[] frames;
    /**
     * Number of tasks process schedules, each calling the finishing callback once; the callback
     * finishes the export when its counter reaches this value, and the writer task reads it to
     * choose its progress formula.
     */
    private static int threadCount = 0;

    /**
     * Renders bitmap through filter into an offscreen PixelBuffer of the same size and returns the
     * bitmap read back from it; the input is not recycled here. Being static synchronized, it lets
     * only one worker task render at a time.
     */
    public synchronized static Bitmap applyEffect(Bitmap bitmap, GPUImageFilter filter)
    {
        GPUImageRenderer provider = new GPUImageRenderer(filter);
        provider.setRotation(Rotation.NORMAL, false, true);
        provider.setScaleType(GPUImage.ScaleType.CENTER_CROP);
        PixelBuffer gpuImage = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        gpuImage.setRenderer(provider);
        provider.setImageBitmap(bitmap, false);
        Bitmap output = gpuImage.getBitmap();
        // Each PixelBuffer has its own GL context, so the filter is destroyed here to be
        // initialized again in the next one.
        filter.destroy();
        provider.deleteImage();
        gpuImage.destroy();
        return output;
    }

    /**
     * Background colour int for GIF frames, set by process; 0 means transparent and is also passed
     * to the GIF encoders as a flag.
     */
    private static int backgroundMode = 0;
    /**
     * Set by process from StudioUtils.allSameAspectRatio only for full-quality GIFs on a
     * transparent background, false otherwise; drawFrame skips its one-pixel shift when it is
     * true, and the finishing callback resets it.
     */
    private static boolean needsAlignment = false;

    /**
     * Renders the frames of the chosen range and writes a GIF or a video to outputPh. Regions are
     * inclusive ranges of frame numbers, as the editor sets them. The overlay bitmaps passed in are recycled
     * once scaled; sourceBitmap and mask are recycled when the export finishes. Does nothing
     * unless the current fragment is an EditorFragment.
     */
    public static void process(final Context context, final String outputPh, final Bitmap sourceBitmap, final Bitmap mask, final Bitmap topOverlay, final Bitmap bottomOverlay, final Point bitmap1Region, final Point effectRegion, final Point bitmap2Region, final Point bitmapRegion, final ArrayList<BitmapInfo> mBmpInfo, final float[] filters,
                               final int iStart, final int iEnd, final int quality, final int desiredW, final int desiredH, final int speed, final float tempInterval, final int bounceType, boolean lowerOptimize, int backgroundMode, boolean isGif, boolean isLoop)
    {
        // startTime travels to the later FFmpeg steps, which log the total time.
        final long startTime = System.currentTimeMillis();
        MenuFragment fragment = ((StudioActivity)context).getCurrentFragment();
        if(fragment instanceof EditorFragment)
        {
            EditorFragment editorFragment = (EditorFragment) fragment;

            // Video exports also clear the folder of numbered image files before new ones are
            // written.
            StudioUtils.clearHiddenTempCache();
            if (!isGif) StudioUtils.clearTempFolder();

            GifMaker.bitmap1Region = bitmap1Region;
            GifMaker.effectRegion = effectRegion;
            GifMaker.bitmap2Region = bitmap2Region;
            GifMaker.bitmapRegion = bitmapRegion;

            // Each adjustment is added only when it differs from its neutral value: 0 for
            // brightness, exposure and hue, 1 for contrast and saturation, 5000 for white balance,
            // whose tint is fixed at 0. filters must hold at least six values.
            List<GPUImageFilter> filterList = new LinkedList<>();

            if(filters[0] != 0) filterList.add(new GPUImageBrightnessFilter(filters[0]));
            if(Float.compare(filters[1], 1.0f) != 0) filterList.add(new GPUImageContrastFilter(filters[1]));
            if(filters[2] != 0) filterList.add(new GPUImageExposureFilter(filters[2]));
            if(filters[3] != 0) filterList.add(new GPUImageHueFilter(filters[3]));
            if(Float.compare(filters[4], 1.0f) != 0) filterList.add(new GPUImageSaturationFilter(filters[4]));
            if(Float.compare(filters[5], 5000.0f) != 0) filterList.add(new GPUImageWhiteBalanceFilter(filters[5], 0.0f));

            // group1 is null when no adjustment is set; group2 is built from the same list after
            // the editor's effect filter is appended, and is null when there is neither.
            AdjustableFilterGroup group1 = filterList.size() > 0 ? new AdjustableFilterGroup(filterList, 0f) : null;

            GPUImageFilter filterEffect = FilterHelper.createFilter(context, editorFragment.getEffectType());
            if(filterEffect != null) filterList.add(filterEffect);

            AdjustableFilterGroup group2 = filterList.size() > 0 ? new AdjustableFilterGroup(filterList, 0f) : null;

            // drawFrame uses index 0 outside effectRegion and index 1 inside it.
            final AdjustableFilterGroup[] groupFilter = { group1, group2 };

            ArrayList<Integer> mIndexImg = new ArrayList<>();
            // -1 lists source frames from iEnd down to iStart, 0 and 1 from iStart up to iEnd,
            // both inclusive, so 2 and 5 give 5, 4, 3, 2 or 2, 3, 4, 5; any other value leaves the
            // list empty. Looping (0) is handled later, by mirrored copies for video and by
            // gifsicle or FFmpeg options for GIF.
            switch(bounceType)
            {
                case -1: //reverse:
                    for (int i = iEnd; i >= iStart; i--) mIndexImg.add(i);
                    break;

                case 0: //looping:
                case 1: // forward:
                    for (int i=iStart; i < (iEnd+1); i++) mIndexImg.add(i);
                    break;
            }

            final int count = mIndexImg.size();

            int partSize0, partSize1;
            int endSize0 = 0, endSize1 = 0, endSize2 = 0, endSize3 = 0;

            // More than 35 frames on a device not flagged low-memory are split into four ranges:
            // [0, partSize0), [endSize0, endSize1), [endSize1, endSize2) and [endSize2, count).
            if(count > 35 && !StudioUtils.isLowMemoryDevice())
            {
                if(isGif && quality < 100)
                {
                    // Over 300 frames, the first range takes a third and the next two a third of
                    // the rest each, the fourth getting what remains: 400 frames give 0–133,
                    // 133–222, 222–311 and 311–400. Otherwise quarters are used, so 100 frames
                    // give 25 each.
                    if(count > 300)
                    {
                        partSize0 = count / 3;
                        partSize1 = (count - partSize0) / 3;
                        endSize0 = partSize0;
                        endSize1 = endSize0 + partSize1;
                        endSize2 = endSize1 + partSize1;
                    }
                    else
                    {
                        partSize0 = count / 4;
                        endSize0 = partSize0;
                        endSize1 = endSize0 + partSize0;
                        endSize2 = endSize1 + partSize0;
                    }

                    // Five tasks report back: four encoders and the writer.
                    threadCount = 5;
                }
                else
                {
                    partSize0 = count / 4;
                    endSize0 = partSize0;
                    endSize1 = endSize0 + partSize0;
                    endSize2 = endSize1 + partSize0;

                    // Four image-saving tasks; runnable3 stays null on these paths.
                    threadCount = 4;
                }

                endSize3 = count;
            }
            else
            {
                // Small or low-memory exports keep one range of all frames. GIFs still count two
                // tasks: encoder and writer, or for quality 100 and up a saving task plus a second
                // one whose empty range [0, 0) only reports back.
                partSize0 = count;
                threadCount = isGif ? 2 : 1;
            }

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // The previous scaled copies are recycled before new ones replace them.
            StudioUtils.recycleBitmap(GifMaker.topOverlay);

            Matrix matrix = new Matrix();
            if (topOverlay != null && !topOverlay.isRecycled())
            {
                // Portrait outputs scale the overlay to the output height, others to the width: a
                // 1080x1440 overlay for 480x640 is scaled by 640/1440 to 480x640.
                float scaleFactor = desiredH > desiredW
                        ? desiredH / (float) topOverlay.getHeight()
                        : desiredW / (float) topOverlay.getWidth();

                // The copy's size is the overlay's size times scaleFactor, truncated to ints.
                GifMaker.topOverlay = Bitmap.createBitmap((int) (topOverlay.getWidth() * scaleFactor), (int) (topOverlay.getHeight() * scaleFactor), Bitmap.Config.ARGB_8888);

                matrix.postScale(scaleFactor, scaleFactor);

                Canvas canvas = new Canvas(GifMaker.topOverlay);
                canvas.drawBitmap(topOverlay, matrix, paint);

                StudioUtils.recycleBitmap(topOverlay);
            }

            matrix.reset();

            StudioUtils.recycleBitmap(GifMaker.bottomOverlay);

            if (bottomOverlay != null && !bottomOverlay.isRecycled())
            {
                // Anti-aliasing is off for GIF while scaling the bottom overlay; this paint is
                // local to the setup, not one the tasks use.
                paint.setAntiAlias(!isGif);

                float scaleFactor = desiredH > desiredW
                        ? desiredH / (float) bottomOverlay.getHeight()
                        : desiredW / (float) bottomOverlay.getWidth();

                GifMaker.bottomOverlay = Bitmap.createBitmap((int) (bottomOverlay.getWidth() * scaleFactor), (int) (bottomOverlay.getHeight() * scaleFactor), Bitmap.Config.ARGB_8888);

                matrix.postScale(scaleFactor, scaleFactor);

                Canvas canvas = new Canvas(GifMaker.bottomOverlay);
                canvas.drawBitmap(bottomOverlay, matrix, paint);

                StudioUtils.recycleBitmap(bottomOverlay);
            }

            // The count is atomic because tasks call back from different pool threads.
            final AtomicInteger notify = new AtomicInteger();
            notify.set(0);

            // runs once per finished task; the last one finishes the output
            final FinishCallback callback = () ->
            {
                // threadCount is read from the static field at each call, so it must stay
                // unchanged until the export ends.
                if (notify.incrementAndGet() == threadCount)
                {
                    StudioUtils.recycleBitmap(sourceBitmap);
                    StudioUtils.recycleBitmap(mask);
                    StudioUtils.recycleBitmap(GifMaker.topOverlay);
                    StudioUtils.recycleBitmap(GifMaker.bottomOverlay);

                    // The filter groups are destroyed only after every task has drawn its frames,
                    // since all tasks share them.
                    if (groupFilter[0] != null) groupFilter[0].destroy();
                    if (groupFilter[1] != null) groupFilter[1].destroy();

                    needsAlignment = false;

                    StudioUtils.logMessage("TAG2", "finish1: " + (System.currentTimeMillis() - startTime));

                    // Quality 100 and up continues through FFmpeg palette generation; lower
                    // quality was already written by the writer task and only needs finishing and
                    // sharing.
                    if (isGif)
                    {
                        if(quality >= 100)
                        {
                            generatePalette(context, outputPh, tempInterval, startTime, count, lowerOptimize, bounceType);
                        }
                        else
                        {
                            // finalizeGifOutput may run gifsicle and returns the final path, which
                            // can differ from outputPh.
                            final String resultOutputPath = finalizeGifOutput(context, outputPh, lowerOptimize, bounceType);

                            Control.finish();

                            StudioActivity activity = (StudioActivity) context;
                            if (activity.getCurrentFragment() != null)
                            {
                                // The file check and the share dialog run on the UI thread: a
                                // non-empty result is scanned, shared and its resources released
                                // after a second, an empty one is deleted and resources released
                                // at once.
                                activity.runOnUiThread(() ->
                                {
                                    File resultFile = new File(resultOutputPath);
                                    // length() is also 0 for a missing file, so a missing result
                                    // takes the else branch.
                                    if (resultFile.length() > 0)
                                    {
                                        StudioUtils.scanMediaFile(context, resultOutputPath);

                                        try
                                        {
                                            Bundle bundle = new Bundle();
                                            ArrayList<Uri> uriList = new ArrayList<>();
                                            uriList.add(Uri.fromFile(new File(resultOutputPath)));

                                            bundle.putParcelableArrayList("selected_list", uriList);
                                            bundle.putInt("input_type", 4361);
                                            bundle.putInt("MODE", lowerOptimize ? 0 : 4);

                                            ShareFragment shareFragment = new ShareFragment();
                                            shareFragment.setArguments(bundle);
                                            shareFragment.show((((StudioActivity) context).getSupportFragmentManager()).beginTransaction(), null);
                                        }
                                        catch (Exception e)
                                        {
                                            // When the dialog cannot be shown, the toast gives the
                                            // path from the parent folder's name on, so
                                            // …/Pictures/a.gif shows as Pictures/a.gif.
                                            String printPh = resultOutputPath.substring(resultOutputPath.indexOf(new File(resultOutputPath).getParentFile().getName()));
                                            Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, printPh), Toast.LENGTH_LONG).show();
                                        }

                                        new Handler(context.getMainLooper()).postDelayed(() ->
                                                ((StudioActivity) context).getCurrentFragment().releaseResources(), 1000
                                        );
                                    }
                                    else if (resultFile.length() == 0)
                                    {
                                        resultFile.delete();
                                        ((StudioActivity) context).getCurrentFragment().releaseResources();
                                    }
                                });
                            }

                            // The hidden folder with temp0.gif to temp3.gif is cleared once the
                            // output path is final.
                            StudioUtils.clearHiddenTempCache();
                        }

                        StudioUtils.logMessage("TAG2", "finish2: " + (System.currentTimeMillis() - startTime));
                    }
                    else
                    {
                        // A looping video adds mirrored copies of all but the end frames, so 10
                        // positions make 18 files.
                        int totalframeCount = bounceType == 0 ? (count * 2) - 2 : count;
                        encodeFramesToVideo(context, outputPh, tempInterval, startTime, quality, totalframeCount, desiredW, desiredH);
                    }
                }
            };

            // Set before the tasks are scheduled, since drawFrame and the writer read these fields
            // while running.
            GifMaker.backgroundMode = backgroundMode;
            GifMaker.frames = new FrameData[count];

            // needsAlignment is computed only for full-quality GIFs with a transparent background.
            if(isGif && quality >= 100 && GifMaker.backgroundMode == 0)
            {
                GifMaker.needsAlignment = StudioUtils.allSameAspectRatio(mBmpInfo);
            }
            else
            {
                GifMaker.needsAlignment = false;
            }

            final Runnable runnable0, runnable1, runnable2, runnable3, runnable4;
            if(isGif)
            {
                if(quality >= 100)
                {
                    // Four saving tasks over the four ranges; the last range goes to runnable4 so
                    // the scheduling below treats it like the writer slot.
                    runnable0 = createSaveJpegTask(mBmpInfo, quality, mIndexImg, count, mask, GifMaker.topOverlay, GifMaker.bottomOverlay, bounceType, desiredW, desiredH, 0, partSize0, groupFilter, callback);
                    runnable1 = createSaveJpegTask(mBmpInfo, quality, mIndexImg, count, mask, GifMaker.topOverlay, GifMaker.bottomOverlay, bounceType, desiredW, desiredH, endSize0, endSize1, groupFilter, callback);
                    runnable2 = createSaveJpegTask(mBmpInfo, quality, mIndexImg, count, mask, GifMaker.topOverlay, GifMaker.bottomOverlay, bounceType, desiredW, desiredH, endSize1, endSize2, groupFilter, callback);
                    runnable4 = createSaveJpegTask(mBmpInfo, quality, mIndexImg, count, mask, GifMaker.topOverlay, GifMaker.bottomOverlay, bounceType, desiredW, desiredH, endSize2, endSize3, groupFilter, callback);
                    runnable3 = null;
                }
                else
                {
                    // The encoder tasks receive quality in their count slot.
                    runnable0 = createTempGif0Task(context, mBmpInfo, quality, mIndexImg, tempInterval, mask, GifMaker.topOverlay, desiredW, desiredH, 0, partSize0, GifMaker.bottomOverlay, isLoop, groupFilter, callback);
                    runnable1 = createTempGif1Task(context, mBmpInfo, quality, mIndexImg, tempInterval, mask, GifMaker.topOverlay, desiredW, desiredH, endSize0, endSize1, GifMaker.bottomOverlay, isLoop, groupFilter, callback);
                    runnable2 = createTempGif2Task(context, mBmpInfo, quality, mIndexImg, tempInterval, mask, GifMaker.topOverlay, desiredW, desiredH, endSize1, endSize2, GifMaker.bottomOverlay, isLoop, groupFilter, callback);
                    runnable3 = createTempGif3Task(context, mBmpInfo, quality, mIndexImg, tempInterval, mask, GifMaker.topOverlay, desiredW, desiredH, endSize2, endSize3, GifMaker.bottomOverlay, isLoop, groupFilter, callback);
                    // The writer is given count both as the number of frames it waits for and as
                    // aCount.
                    runnable4 = createGifWriterTask(context, desiredW, desiredH, bounceType, outputPh, tempInterval, count, count, callback);
                }
            }
            else
            {
                // Four saving tasks writing JPEG files for the video, with runnable3 null.
                runnable0 = createSavePngTask(mBmpInfo, mIndexImg, count, mask, GifMaker.topOverlay, GifMaker.bottomOverlay, bounceType, desiredW, desiredH, 0, partSize0, groupFilter, callback);
                runnable1 = createSavePngTask(mBmpInfo, mIndexImg, count, mask, GifMaker.topOverlay, GifMaker.bottomOverlay, bounceType, desiredW, desiredH, endSize0, endSize1, groupFilter, callback);
                runnable2 = createSavePngTask(mBmpInfo, mIndexImg, count, mask, GifMaker.topOverlay, GifMaker.bottomOverlay, bounceType, desiredW, desiredH, endSize1, endSize2, groupFilter, callback);
                runnable4 = createSavePngTask(mBmpInfo, mIndexImg, count, mask, GifMaker.topOverlay, GifMaker.bottomOverlay, bounceType, desiredW, desiredH, endSize2, endSize3, groupFilter, callback);
                runnable3 = null;
            }

            // The pool has one thread per task. Starts are staggered a second apart, and the
            // writer starts after one second and then polls the frames array.
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(threadCount, new StudioUtils.PriorityThreadFactory(5));
            if(threadCount > 2)
            {
                executor.schedule(runnable0, 0, TimeUnit.SECONDS);
                executor.schedule(runnable1, 1, TimeUnit.SECONDS);
                executor.schedule(runnable2, 2, TimeUnit.SECONDS);

                if (runnable3 != null) executor.schedule(runnable3, 3, TimeUnit.SECONDS);

                executor.schedule(runnable4, 1, TimeUnit.SECONDS);
            }
            else if(threadCount > 1)
            {
                executor.schedule(runnable0, 0, TimeUnit.SECONDS);
                executor.schedule(runnable4, 1, TimeUnit.SECONDS);
            }
            else
            {
                executor.schedule(runnable0, 0, TimeUnit.SECONDS);
            }

            // shutdown still lets the scheduled tasks run and ends the pool after them; process
            // returns without waiting.
            executor.shutdown();
        }
    }

    /**
     * Writes the temp-GIF frames to outputPh strictly in position order, polling frames every 10
     * ms until the slot for the next position is filled, then freeing it. After the last of iCount
     * frames it closes the writer, reports to the finishing callback and drops the frames array.
     */
    private static Runnable createGifWriterTask(Context context, int desiredW, int desiredH, int bounceType, String outputPh, float mTimeInterval, int iCount, int aCount, FinishCallback callback)
    {
        return () ->
        {
            GifWriter.Init(context, outputPh, desiredW, desiredH, (int) (mTimeInterval));

            int count = 0;
            do
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                    StudioUtils.logError(e);
                }

                FrameData frameData = frames[count];
                // continue in a do-while still tests count < iCount, so the loop keeps polling the
                // same slot.
                if(frameData == null) continue;

                int position = frameData.getIndex();
                if (position != count) continue;

                synchronized (frames)
                {
                    // The fourth argument is true only for position 0.
                    GifWriter.AddFrame(desiredW, desiredH, frameData.getTable(), frameData.getData(), frameData.getIndex() == 0, frameData.isTransparent(), frameData.getDelay());

                    // release the frame once it has been written
                    frameData.setTable(null);
                    frameData.setData(null);
                    frames[count] = null;

                    float progress;
                    // With five tasks the first third of frames fills the bar to about 75 and the
                    // rest move it toward 100: for 120 frames tC is 40, frame 39 gives 4000/53.2 ≈
                    // 75 and frame 119 gives (79/320 + 0.75)·100 ≈ 99. Otherwise progress is
                    // (count + 1) over iCount.
                    if (threadCount > 2)
                    {
                        int tC = iCount / 3;
                        progress = count > tC
                                ? ((count - tC) / (tC * 8.0f) + 0.75f) * 100.0f
                                : (count + 1) * 100 / (tC * 1.33f);
                    }
                    else
                    {
                        progress = (count + 1) * 100.0f / iCount;
                    }

                    Control.update(String.valueOf((int) progress));

                    if (count == iCount - 1)
                    {
                        GifWriter.Close();
                        callback.onFinish();

                        // Every slot has been read by now, so every encoder task has already
                        // stored its frames.
                        frames = null;
                    }

                    count++;
                }
            }
            while (count < iCount);
        };
    }

    /**
     * Returns the path of the finished GIF. With lowerOptimize or a loop it runs gifsicle over ph,
     * listed twice for a loop, into a new timestamped file in StudioUtils.savePath and deletes ph;
     * otherwise ph itself is the result.
     */
    private static String finalizeGifOutput(Context context, String ph, boolean lowerOptimize, int bounceType)
    {
        StringBuilder resultPath = new StringBuilder();
        if (lowerOptimize || bounceType == 0)
        {
            Control.update(context.getResources().getString(R.string.saving_indication_str));

            final ArrayList<String> tempGIFs = new ArrayList<>();
            tempGIFs.add(ph);
            if (bounceType == 0) tempGIFs.add(ph);

            String outPh = StudioUtils.savePath + "/" + StudioUtils.createTimestamp() + ".gif";
            GifCompressor.Compress(context, StudioUtils.buildGifsicleArgs(lowerOptimize ? 1 : 0, null, null, 0, 0.0f, 0, false, false, 0, 0, tempGIFs, outPh, bounceType == 0));

            File regularTempGIF = new File(ph);
            if(regularTempGIF.isFile()) regularTempGIF.delete();

            resultPath.append(outPh);
        }
        else
        {
            resultPath.append(ph);
        }

        return resultPath.toString();
    }

    /**
     * First of three chained FFmpeg steps for full-quality GIFs: PaletteTask builds palette.png
     * from the PNG frames, then PaletteEncodeCallback calls encodeGifWithPalette. A device without
     * FFmpeg support is only logged here.
     */
    private static void generatePalette(Context context, String outputPh, float frameRate, long startTime, int count, boolean lowerOptimize, int bounceType)
    {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try
        {
            ffmpeg.loadBinary(new PaletteTask(context, ffmpeg, outputPh, frameRate, startTime, count, lowerOptimize, bounceType));
        }
        catch (FFmpegNotSupportedException e)
        {
            StudioUtils.logError(e);
        }
    }

    /**
     * Maps the numbered PNG frames onto palette.png with Bayer dithering and writes outputPh as a
     * GIF; success finishes and shares like the faster GIF path, failure clears the image folder
     * and releases resources.
     */
    static void encodeGifWithPalette(Context context, String outputPh, float frameRate, long startTime, int count, boolean lowerOptimize, int bounceType)
    {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        // frameRate again holds the interval, so 100 over it gives frames per second.
        final float tempInterval = 100.0f / (frameRate <= 0 ? 3.33f : frameRate);

        String[] command = { Encoder.getAuthKey(context) + "", "-r", "" + tempInterval, "-y", "-i", StudioUtils.tempDirectory + "/img_%03d.png", "-i", StudioUtils.tempDirectory + "/palette.png", "-threads", "8", "-lavfi", "paletteuse=dither=bayer:bayer_scale=2", "-f", "gif", outputPh };

        // For a loop the two options go in front of the output path, the last element: …, gif, out
        // becomes …, gif, -gifflags, -transdiff, out.
        if(bounceType == 0)
        {
            ArrayList<String> arrList = new ArrayList<>(Arrays.asList(command));
            arrList.add(arrList.size() - 1, "-gifflags");
            arrList.add(arrList.size() - 1, "-transdiff");

            command = arrList.toArray(new String[0]);
        }

        try
        {
            ffmpeg.execute(command, new FFmpegExecuteResponseHandler()
            {
                @Override
                public void onFinish()
                {

                }

                @Override
                public void onFailure(String s)
                {
                    new Handler(context.getMainLooper()).post(() ->
                            Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show()
                    );

                    StudioUtils.clearTempFolder();

                    new Handler(context.getMainLooper()).postDelayed(() ->
                            ((StudioActivity) context).getCurrentFragment().releaseResources(), 850
                    );

                    StudioUtils.logMessage("TAG2", "finish2: " + (System.currentTimeMillis() - startTime));

                    Control.finish();
                }

                @Override
                public void onProgress(String s)
                {
                    StudioUtils.logMessage("TAG2", s);

                    try
                    {
                        if (s.startsWith("frame="))
                        {
                            int index = s.indexOf("fps=");
                            String stringValue = s.substring("frame=".length(), index - 1);
                            stringValue = stringValue.trim();
                            int value = Integer.parseInt(stringValue);
                            // Progress fills the second half of the bar: frame 40 of 80 gives 25,
                            // shown as 75.
                            int progress = value * 50 / count;

                            Control.update(String.valueOf(progress + 50));
                        }
                    }
                    catch(Exception e)
                    {
                        StudioUtils.logError(e);
                    }
                }

                @Override
                public void onSuccess(String s)
                {
                    String finalOutputPath = outputPh;

                    // With gifsicle work to do, finalizeGifOutput runs on a new maximum-priority
                    // thread; otherwise run() executes it directly on the calling thread.
                    Thread myThread = new Thread(() ->
                    {
                        final String resultOutputPath = finalizeGifOutput(context, finalOutputPath, lowerOptimize, bounceType);

                        StudioUtils.scanMediaFile(context, resultOutputPath);
                        try
                        {
                            Bundle bundle = new Bundle();
                            ArrayList<Uri> uriList = new ArrayList<>();
                            uriList.add(Uri.fromFile(new File(resultOutputPath)));

                            bundle.putParcelableArrayList("selected_list", uriList);
                            bundle.putInt("input_type", 4361);

                            ShareFragment shareFragment = new ShareFragment();
                            bundle.putInt("MODE", lowerOptimize ? 0 : 4);
                            shareFragment.setArguments(bundle);
                            shareFragment.show(((StudioActivity) context).getSupportFragmentManager().beginTransaction(), null);
                        }
                        catch (Exception e)
                        {
                            String printPh = resultOutputPath.substring(resultOutputPath.indexOf(new File(resultOutputPath).getParentFile().getName()));
                            new Handler(context.getMainLooper()).post(() ->
                                    Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, printPh), Toast.LENGTH_LONG).show()
                            );
                        }

                        // The PNG frames and palette are removed only after the result path is
                        // ready.
                        StudioUtils.clearTempFolder();

                        new Handler(context.getMainLooper()).postDelayed(() ->
                                ((StudioActivity) context).getCurrentFragment().releaseResources(), 850
                        );

                        StudioUtils.logMessage("TAG2", "finish2: " + (System.currentTimeMillis() - startTime));

                        Control.finish();
                    });

                    if (lowerOptimize || bounceType == 0)
                    {
                        myThread.setPriority(Thread.MAX_PRIORITY);
                        myThread.start();
                    }
                    else
                    {
                        myThread.run();
                    }
                }

                @Override
                public void onStart()
                {

                }
            });
        }
        catch (FFmpegCommandAlreadyRunningException e)
        {
            StudioUtils.logError(e);
            Toast.makeText(context, R.string.error_pay, Toast.LENGTH_LONG).show();
            Control.finish();
        }
    }

    /**
     * Runs gifsicle on src into dest at the given rate, then shares or discards the result like
     * the other exports.
     * onFinish, when given, runs on the main thread after that.
     */
    public static void compress(Context context, String src, String dest, int rate, FinishCallback onFinish)
    {
        FinishCallback callback = () ->
        {
            Control.finish();

            StudioActivity activity = (StudioActivity) context;
            // With no current fragment nothing is shown and onFinish is not called.
            if (activity.getCurrentFragment() != null)
            {
                activity.runOnUiThread(() ->
                {
                    File resultFile = new File(dest);
                    if (resultFile.length() > 0)
                    {
                        StudioUtils.scanMediaFile(context, dest);

                        try
                        {
                            Bundle bundle = new Bundle();
                            ArrayList<Uri> uriList = new ArrayList<>();
                            uriList.add(Uri.fromFile(new File(dest)));

                            bundle.putParcelableArrayList("selected_list", uriList);
                            bundle.putInt("input_type", 4361);

                            ShareFragment shareFragment = new ShareFragment();
                            shareFragment.setArguments(bundle);
                            shareFragment.show((((StudioActivity) context).getSupportFragmentManager()).beginTransaction(), null);
                        }
                        catch (Exception e)
                        {
                            String printPh = dest.substring(dest.indexOf(new File(dest).getParentFile().getName()));
                            Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, printPh), Toast.LENGTH_LONG).show();
                        }

                        new Handler(context.getMainLooper()).postDelayed(() ->
                                ((StudioActivity) context).getCurrentFragment().releaseResources(), 550
                        );
                    }
                    else if (resultFile.length() == 0)
                    {
                        resultFile.delete();
                        ((StudioActivity) context).getCurrentFragment().releaseResources();
                    }

                    // The caller's onFinish runs last, on the UI thread, after the result was
                    // shared or deleted.
                    if (onFinish != null) onFinish.onFinish();
                });
            }
        };

        new Thread(() ->
        {
            ArrayList<String> tempGIFs = new ArrayList<>(Collections.singletonList(src));
            // rate goes in as the builder's first argument, where the other paths pass the
            // lowerOptimize level, with StudioUtils.scaleFactor as the fifth.
            String[] command = StudioUtils.buildGifsicleArgs(rate, null, null, 0, StudioUtils.scaleFactor, 0, false, false, 0, 0, tempGIFs, dest, false);
            GifCompressor.Compress(context, command);

            // The callback is called on this background thread and moves to the UI thread itself.
            callback.onFinish();
        }).start();
    }

    /**
     * Reworks an existing GIF with gifsicle into dest on a new thread, then shares dest on the UI
     * thread or deletes it when empty. bounceType picks the inputs: 1 the source once, 0 the
     * source twice with the builder's last flag set, -1 the source once with that flag set; other
     * values pass a null command.
     */
    public static void process(Context context, final String source, final String dest, int rate, boolean lossy, boolean dither, float gif, int speed, boolean lowerOptimize, int bounceType)
    {
        FinishCallback callback = () ->
        {
            Control.finish();

            StudioActivity activity = (StudioActivity) context;
            if (activity.getCurrentFragment() != null)
            {
                activity.runOnUiThread(() ->
                {
                    File resultFile = new File(dest);
                    if (resultFile.length() > 0)
                    {
                        StudioUtils.scanMediaFile(context, dest);

                        try
                        {
                            Bundle bundle = new Bundle();
                            ArrayList<Uri> uriList = new ArrayList<>();
                            uriList.add(Uri.fromFile(new File(dest)));

                            bundle.putParcelableArrayList("selected_list", uriList);
                            bundle.putInt("input_type", 4361);
                            bundle.putInt("MODE", lowerOptimize ? 0 : 4);

                            ShareFragment shareFragment = new ShareFragment();
                            shareFragment.setArguments(bundle);
                            shareFragment.show(((StudioActivity) context).getSupportFragmentManager().beginTransaction(), null);
                        }
                        catch (Exception e)
                        {
                            String printPh = dest.substring(dest.indexOf(new File(dest).getParentFile().getName()));
                            Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, printPh), Toast.LENGTH_LONG).show();
                        }

                        // This path calls canHandleBack on the current fragment where the export
                        // paths call releaseResources.
                        new Handler(context.getMainLooper()).postDelayed(() ->
                                ((StudioActivity) context).getCurrentFragment().canHandleBack(), 550
                        );
                    }
                    else if (resultFile.length() == 0)
                    {
                        resultFile.delete();
                        ((StudioActivity) context).getCurrentFragment().canHandleBack();
                    }
                });
            }
        };

        new Thread(() ->
        {
            String[] command;

            switch (bounceType)
            {
                case 1:
                    ArrayList<String> tempList = new ArrayList<>(Collections.singletonList(source));
                    command = StudioUtils.buildGifsicleArgs(lowerOptimize ? 1 : 0, null, null, rate, gif, speed, lossy, dither, 0, 0, tempList, dest, false);
                    break;

                case 0:
                    ArrayList<String> tempGifs = new ArrayList<>(Arrays.asList(source, source));
                    command = StudioUtils.buildGifsicleArgs(lowerOptimize ? 1 : 0, null, null, rate, gif, speed, lossy, dither, 0, 0, tempGifs, dest, true);
                    break;

                case -1:
                    ArrayList<String> revGif = new ArrayList<>(Collections.singletonList(source));
                    command = StudioUtils.buildGifsicleArgs(lowerOptimize ? 1 : 0, null, null, rate, gif, speed, lossy, dither, 0, 0, revGif, dest, true);
                    break;

                default:
                    command = null;
                    break;
            }

            // The callback runs only after Compress has returned.
            GifCompressor.Compress(context, command);

            callback.onFinish();
        }).start();
    }

    /**
     * Compresses the GIF with gifsicle into the hidden temp directory, then converts it to MP4
     * with transcodeToMp4. count is the frame count before any looping.
     * onFinish, when given, runs on the main thread after the result is shared or discarded.
     */
    public static void processV(Context context, final String source, final String dest, int rate, boolean lossy, boolean dither, final float gif, int speed, boolean lowerOptimize, int bounceType, int count, FinishCallback onFinish)
    {
        FinishCallback callback = () ->
        {
            Control.finish();

            StudioActivity activity = (StudioActivity) context;
            if (activity.getCurrentFragment() != null)
            {
                activity.runOnUiThread(() ->
                {
                    File resultFile = new File(dest);
                    if (resultFile.length() > 0)
                    {
                        StudioUtils.scanMediaFile(context, dest);

                        try
                        {
                            Bundle bundle = new Bundle();
                            ArrayList<Uri> uriList = new ArrayList<>();
                            uriList.add(Uri.fromFile(new File(dest)));

                            bundle.putParcelableArrayList("selected_list", uriList);
                            bundle.putInt("input_type", 4361);

                            // The video share dialog is used here, unlike the GIF paths.
                            ShareVideoFragment shareFragment = new ShareVideoFragment();
                            shareFragment.setArguments(bundle);
                            shareFragment.show((((StudioActivity) context).getSupportFragmentManager()).beginTransaction(), null);
                        }
                        catch (Exception e)
                        {
                            String printPh = dest.substring(dest.indexOf(new File(dest).getParentFile().getName()));
                            Toast.makeText(context, context.getResources().getString(R.string.saved_in_ps, printPh), Toast.LENGTH_LONG).show();
                        }

                        new Handler(context.getMainLooper()).postDelayed(() ->
                                ((StudioActivity) context).getCurrentFragment().canHandleBack(), 500
                        );
                    }
                    else if (resultFile.length() == 0)
                    {
                        resultFile.delete();
                        ((StudioActivity) context).getCurrentFragment().canHandleBack();
                    }

                    if (onFinish != null) onFinish.onFinish();
                });
            }
        };

        new Thread(() ->
        {
            String[] args;
            // first compress the gif to reduce its size
            StudioUtils.clearHiddenTempCache();
            // The compressed GIF gets a timestamped name in the just-cleared hidden folder, and
            // transcodeToMp4 deletes it when done.
            final String tempGifOut = StudioUtils.tempHiddenDirectory + "/" + StudioUtils.createTimestamp() + ".gif";

            // Same choice of inputs as the second process overload, written to tempGifOut instead
            // of dest.
            switch (bounceType)
            {
                case 1:
                    ArrayList<String> tGIF = new ArrayList<>(Collections.singletonList(source));
                    args = StudioUtils.buildGifsicleArgs(lowerOptimize ? 1 : 0, null, null, rate, gif, speed, lossy, dither, 0, 0, tGIF, tempGifOut, false);
                    break;

                case 0:
                    ArrayList<String> tempGifs = new ArrayList<>(Arrays.asList(source, source));
                    args = StudioUtils.buildGifsicleArgs(lowerOptimize ? 1 : 0, null, null, rate, gif, speed, lossy, dither, 0, 0, tempGifs, tempGifOut, true);
                    break;

                case -1:
                    ArrayList<String> revGif = new ArrayList<>(Collections.singletonList(source));
                    args = StudioUtils.buildGifsicleArgs(lowerOptimize ? 1 : 0, null, null, rate, gif, speed, lossy, dither, 0, 0, revGif, tempGifOut, true);
                    break;

                default:
                    args = null;
                    break;
            }

            GifCompressor.Compress(context, args);

            // then invoke the ffmpeg command to convert it to mp4
            int cntF = (bounceType == 0 ? count * 2 : count);
            // rate is passed as the frame-rate argument, so the MP4 runs at 100 / rate fps.
            transcodeToMp4(context, tempGifOut, dest, cntF, rate, callback);
        }).start();
    }
}
