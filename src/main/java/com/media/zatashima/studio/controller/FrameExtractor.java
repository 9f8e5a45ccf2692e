/*
 * Turns a video, or a time window of it, into numbered JPEG frames in
 * StudioUtils.videoCacheDirectory with ffmpeg, and reports progress and the sorted frame list
 * through ExtractCallback. startExtraction reads size and duration with MediaMetadataRetriever,
 * loads the ffmpeg binary, then runs a probe command whose output lines supply the frame rate and
 * rotation. When the probe finishes, it computes the output size, widened window, frame count and
 * rate, and launches either one extraction run or two back-to-back runs. The fields rotation,
 * frameRate, startMs, endMs and expectedCallbacks carry values between these stages, so each stage
 * relies on the one before having written them.
 */
package com.media.zatashima.studio.controller;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;

import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.encoder.Encoder;
import com.media.zatashima.studio.utils.StudioUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

// Extracts video frames with ffmpeg and reports them in a bundle
public class FrameExtractor {
    /**
     * Frame slots already used before this run; the frame count is capped so that frameOffset plus
     * it never exceeds StudioUtils.frameSize.
     */
    final int frameOffset;
    final ExtractCallback callback;
    /**
     * Rotation text taken from the probe's output; set to "0.0" just before the probe and parsed
     * to a float when the probe finishes.
     */
    String rotation;
    /**
     * Frame-rate text from the probe's fps line, "60.0" until the probe overwrites it; inside the
     * probe's onFinish a local float of the same name hides this field.
     */
    String frameRate;
    /**
     * Number of successful extraction runs to wait for: 2 when the frames are split into two runs,
     * otherwise 1.
     */
    int expectedCallbacks;
    /**
     * Window bounds in milliseconds; -1 for both means the whole video, and startExtraction widens
     * them by 500 ms before and 2000 ms after, clamped to the video.
     */
    long startMs;
    long endMs;
    private final Uri uri;
    private final Context context;

    public FrameExtractor(Context context, Uri uri, long startMs, long endMs, int frameOffset, ExtractCallback callback) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.uri = uri;
        this.context = context;
        this.frameOffset = frameOffset;
        this.callback = callback;
    }

    /**
     * A run that cannot give frames ends with a null bundle and 0, as an unreadable source does.
     */
    private void reportNoFrames() {
        if (callback != null) {
            callback.onFinished(null, 0);
        }
    }

    /**
     * Formats milliseconds as seconds.hundredths for ffmpeg; start times are shifted 5 ms earlier
     * and other times 5 ms later before dropping to hundredths.
     */
    private String formatTimestamp(long timestamp, boolean start) {
        StringBuilder label = new StringBuilder();
        long second = timestamp / 1000;
        // Example: 12345 ms gives second 12 and (345 - 5) / 10 = 34, so "12.34" as a start; as a
        // length it is (345 + 5) / 10 = 35, so "12.35". Java division truncates toward zero, so a
        // start of 0 gives (0 - 5) / 10 = 0.
        long transform_ts = (timestamp - (second * 1000) + (start ? -5 : 5)) / 10;
        // The +5 shift can reach 100 hundredths: 999 ms as a length gives (999 + 5) / 10 = 100,
        // which carries to "1.00".
        if (transform_ts >= 100) {
            second++;
            transform_ts -= 100;
        }
        label.append(second);
        label.append(".");
        // %02d keeps two digits, so 5 hundredths prints as ".05" and not ".5", which would mean
        // half a second.
        label.append(String.format("%02d",transform_ts));
        StudioUtils.logMessage("TAG1234",label.toString());
        return label.toString();
    }

    /**
     * Extracts the whole window in one ffmpeg run; startExtraction uses it when 30 or fewer frames
     * are wanted. Output files use the frame_0_ prefix with a three-digit number.
     */
    final void extractFirstFrames(String videoPath, int width, int height, float frameRate, float numOfFrames, FrameCallback callback_)
    {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);

        String sizeArg = width + "x" + height;

        // Seeks accurately to startMs and reads endMs - startMs of input. It maps every stream and
        // then removes the audio ones, resamples with the fps filter, scales to width x height and
        // writes JPEGs at qscale 2.
        String[] command = {  "" + Encoder.getAuthKey(StudioActivity.getInstance()),
                "-accurate_seek",
                "-ss", formatTimestamp(startMs, true), "-i", videoPath,
                "-t",
                formatTimestamp(endMs-startMs, false),
                "-map", "0", "-map", "-0:a",
                "-vf", "fps="+frameRate, "-f", "image2","-s", sizeArg,
                "-qscale:v", "2",
                "-threads", "8",
                StudioUtils.videoCacheDirectory + "/frame_0_%03d.jpg" };

        try {
            // ffmpeg failure ends the whole extraction through reportNoFrames. Each output line
            // ffmpeg prints is passed to onFrameExtractionFailure, which the caller in
            // startExtraction uses for progress. Success counts toward expectedCallbacks.
            ffmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onFailure(String message) {
                    reportNoFrames();
                }

                @Override
                public void onProgress(String message) {
                    if (callback_ != null) {
                        callback_.onFrameExtractionFailure();
                    }
                }

                @Override
                public void onSuccess(String message) {
                    if (callback_ != null) {
                        callback_.onFrameExtractionSuccess();
                    }
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onStart() {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // The library runs one command at a time; if one is still running, the extraction ends
            // with no frames.
            StudioUtils.logError(e);
            reportNoFrames();
        }
    }

    /**
     * First half of a two-run extraction: starts at startMs, covers half the window plus 1 ms, and
     * writes the same frame_0_ names as extractFirstFrames.
     */
    final void extractMiddleFrames(String videoPath, int width, int height, float frameRate, float numOfFrames, FrameCallback callback_)
    {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);

        String sizeArg = width + "x" + height;
        // Example: a window of 0 to 4000 ms gives (int) 2000 + 1 = 2001 ms, formatted as a length
        // to "2.00", so this run covers 0.00 to 2.00 s.
        String[] command = {  "" + Encoder.getAuthKey(StudioActivity.getInstance()),
                "-accurate_seek",
                "-ss", formatTimestamp(startMs, true), "-i", videoPath,
                "-t",
                formatTimestamp(((int) ((endMs-startMs)/ 2f) + 1), false),
                "-map", "0", "-map", "-0:a",
                "-vf", "fps="+frameRate, "-f", "image2","-s", sizeArg,
                "-qscale:v", "2",
                "-threads", "8",
                StudioUtils.videoCacheDirectory + "/frame_0_%03d.jpg" };

        try {
            ffmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onFailure(String message) {
                    reportNoFrames();
                }

                @Override
                public void onProgress(String message) {
                    StudioUtils.logMessage("TAG123",message);
                    if (callback_ != null) {
                        callback_.onFrameExtractionFailure();
                    }
                }

                @Override
                public void onSuccess(String message) {
                    if (callback_ != null) {
                        callback_.onFrameExtractionSuccess();
                    }
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onStart() {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            StudioUtils.logError(e);
            reportNoFrames();
        }
    }

    /**
     * Second half of a two-run extraction: starts 10 ms before the window's midpoint and runs to
     * 10 ms past endMs, so the two halves overlap slightly.
     */
    final void extractLaterFrames(String videoPath, int width, int height, float frameRate, float numOfFrames, FrameCallback callback_)
    {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);

        // Example: a window of 0 to 4000 ms gives a start of 2000 - 10 = 1990 ms, formatted
        // "1.98", and a length of (4000 - 1990) + 10 = 2020 ms, formatted "2.02".
        int timestamp = (int) ((startMs + (endMs - startMs) / 2f)-10);
        String sizeArg = width + "x" + height;
        // The frame_1_ prefix keeps these files from overwriting the first half's frame_0_ files
        // and makes them sort after those when the frame list is sorted.
        String[] command = {  "" + Encoder.getAuthKey(StudioActivity.getInstance()),
                "-accurate_seek",
                "-ss", formatTimestamp(timestamp, true), "-i", videoPath,
                "-t",
                formatTimestamp((endMs-timestamp)+10, false),
                "-map", "0", "-map", "-0:a",
                "-vf", "fps="+frameRate, "-f", "image2", "-s", sizeArg,
                "-qscale:v", "2",
                "-threads", "8",
                StudioUtils.videoCacheDirectory + "/frame_1_%03d.jpg"};

        try {
            ffmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                @Override
                public void onFailure(String message) {
                    reportNoFrames();
                }

                @Override
                public void onProgress(String message) {
                    if (callback_ != null) {
                        callback_.onFrameExtractionFailure();
                    }
                }

                @Override
                public void onSuccess(String message) {
                    if (callback_ != null) {
                        callback_.onFrameExtractionSuccess();
                    }
                }

                @Override
                public void onFinish() {

                }

                @Override
                public void onStart() {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            StudioUtils.logError(e);
            reportNoFrames();
        }
    }

    /**
     * Runs the two halves one after the other: ffmpeg takes one command at a time, so the second
     * half starts once the first has finished.
     */
    final void extractInTurn(String videoPath, int width, int height, float frameRate, float numOfFrames, FrameCallback cb)
    {
        // The wrapper forwards the first half's success and then starts the second half with cb
        // itself, so cb sees two successes in total, matching expectedCallbacks of 2. Output lines
        // from both halves reach cb's onFrameExtractionFailure.
        extractMiddleFrames(videoPath, width, height, frameRate, numOfFrames, new FrameCallback() {
            @Override
            public void onFrameExtractionSuccess() {
                cb.onFrameExtractionSuccess();
                extractLaterFrames(videoPath, width, height, frameRate, numOfFrames, cb);
            }

            @Override
            public void onFrameExtractionFailure() {
                cb.onFrameExtractionFailure();
            }
        });
    }

    /**
     * Calls onStart first and reads the metadata on the calling thread; the ffmpeg stages then
     * continue inside the library's callbacks.
     */
    public void startExtraction() {
        if (callback != null) {
            callback.onStart();
        }

        String videoPath = StudioUtils.getPathFromUri(context, uri);

        MediaMetadataRetriever retriever = null;

        // If the source can't be opened, the retriever is released and the callback gets a null
        // bundle and 0, the same result reportNoFrames gives.
        try {

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);

        } catch (Exception e) {
            StudioUtils.logError(e);
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception releaseError) {
                    StudioUtils.logError(releaseError);
                }
            }
            callback.onFinished(null, 0);
            return;
        }

        // Metadata arrives as strings, or null when the source lacks that key, and is read before
        // release because the retriever can't be used after it.
        String strWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String strDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        // release() may declare a checked exception; rethrow it unchanged
        try {
            retriever.release();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        // A missing width, height or duration ends the run without frames.
        if (strWidth == null || strHeight == null || strDuration == null) {
            reportNoFrames();
            return;
        }
        final float videoWidth = Float.valueOf(strWidth);
        final float videoHeight = Float.valueOf(strHeight);

        FFmpeg ffmpeg = FFmpeg.getInstance(context);

        // Defaults used when the probe prints no rotation or fps line.
        rotation = "0.0";
        frameRate = "60.0";

        final long videoDuration = Long.parseLong(strDuration);
        // -1 for both bounds asks for the whole video.
        if (startMs == -1 && endMs == -1) {
            startMs = 0;
            endMs = videoDuration;
        }

        try {
            // Loading the binary is asynchronous: the probe starts only in onSuccess, and a load
            // failure ends the run with no frames.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onFailure() {
                    reportNoFrames();
                }

                @Override
                public void onSuccess() {

                    // Probe: given only an input, ffmpeg prints the stream details, which arrive
                    // line by line through onProgress. The work continues in onFinish; onFailure
                    // and onSuccess do nothing.
                    String[] command = { "" + Encoder.getAuthKey(StudioActivity.getInstance()), "-i", videoPath};

                    try {
                        ffmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                            @Override
                            public void onFailure(String message) {

                            }

                            @Override
                            public void onProgress(String message) {

                                // Example: "Stream #0:0: Video: h264, yuv420p, 1920x1080, 29.97
                                // fps, 30 tbr" splits on commas, the first piece holding "fps" is
                                // " 29.97 fps", and stripping all but digits and dots leaves
                                // "29.97". A line holding both words only sets the frame rate.
                                if (message != null) {
                                    if (message.contains("fps")) {
                                        String[] lineSplit = message.toLowerCase().trim().split(",");
                                        for (String attr : lineSplit) {
                                            if (attr.contains("fps")) {
                                                frameRate = attr.replaceAll("[^0-9.]+", "");
                                                break;
                                            }
                                        }
                                        StudioUtils.logMessage("TAG", "frame rate: " + frameRate);
                                    } else if (message.toLowerCase().contains("rotate")) {
                                        // A line such as "rotate : 90" reduces to "90"; any other
                                        // digits on that line are kept as well.
                                        rotation = message.replaceAll("[^0-9.]+", "");
                                        StudioUtils.logMessage("TAG", "orientation: " + rotation);
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(String message) {

                            }

                            @Override
                            public void onFinish() {
                                // If the rotation text isn't a number, the rotation stays 0 and
                                // width and height are not swapped.
                                float videoRotation = 0.0F;
                                try {
                                    videoRotation = Float.parseFloat(rotation);
                                } catch (Exception e) {
                                    StudioUtils.logError(e);
                                }

                                float finalWidth = videoWidth;
                                float finalHeight =videoHeight;
                                // The test swaps for any rotation that is not a multiple of 180:
                                // 45 gives 0.5 % 2 = 0.5, while 180 gives 2 % 2 = 0 and keeps the
                                // order.
                                if ((videoRotation / 90) % 2 != 0) {
                                    // swap width and height when rotation is 90 or 270 degrees
                                    finalWidth = ((int) videoHeight);
                                    finalHeight = ((int) videoWidth);
                                }
                                int width = (int) finalWidth;
                                int height = (int) finalHeight;

                                // The factor comes from StudioUtils.calculateScaleFactor with
                                // StudioUtils.maxPixelArea as the limit; a factor of exactly 1
                                // keeps the unscaled size as is.
                                float scale = StudioUtils.calculateScaleFactor(width,
                                        height, StudioUtils.maxPixelArea);
                                // round the scaled video size down to an even number
                                if (scale != 1) {
                                   // Adding .5 before the int cast rounds to nearest, and / 2 * 2
                                   // then drops an odd pixel: 1081 x 0.5 = 540.5 becomes 541 and
                                   // then 540.
                                   width =  ((int) (finalWidth * scale + .5f)) / 2 *2;
                                   height =  ((int) (finalHeight * scale + .5f)) / 2 *2;
                                }

                                // Widens the window 500 ms earlier and 2000 ms later, clamped to 0
                                // and the duration; a 3000–5000 ms request in a 10000 ms video
                                // becomes 2500–7000 ms. The bundle reports these widened bounds.
                                startMs -= 500;
                                if (startMs < 0) {
                                    startMs = 0;
                                }
                                endMs += 2000;
                                if (endMs > videoDuration) {
                                    endMs = videoDuration;
                                }

                                // Starts from StudioUtils.frameSize frames spread evenly, and if
                                // that spacing is tighter than one source frame, lowers the count
                                // to what the source holds. Example: 100 frames over 2000 ms are
                                // 20 ms apart, but at 30 fps a frame lasts (int) 33.3 = 33 ms, so
                                // the count becomes 2000 / 33 = 60.
                                int numOfFrames = StudioUtils.frameSize;
                                long frameInterval = (int) ((endMs - startMs) / (float) numOfFrames);
                                // 45 fps is used only when the frameRate text fails to parse.
                                float frameRate = 45.0f;
                                try {
                                    // FrameExtractor.this is needed because the local float of the
                                    // same name hides the field here.
                                    frameRate = Float.parseFloat(FrameExtractor.this.frameRate);
                                } catch (Exception e) {
                                    StudioUtils.logError(e);
                                }
                                long frameSpacing = (int) ((float) 1000 / frameRate);
                                if (frameInterval < frameSpacing) {
                                    numOfFrames = (int) ((endMs - startMs) / frameSpacing);
                                }

                                // Caps the count so this run fills at most the slots left after
                                // frameOffset.
                                if (frameOffset + numOfFrames > StudioUtils.frameSize) {
                                    // Update frames
                                    numOfFrames = StudioUtils.frameSize - frameOffset;
                                }

                                // The output rate is 1000 divided by the whole-millisecond
                                // interval. For example, 2000 / 60 is 33.33, which truncates to 33
                                // and gives 30.30 fps.
                                frameRate = 1 / (float) ((int) ((endMs - startMs) / (float) numOfFrames)) * 1000;

                                // More than 30 frames are split into two ffmpeg runs; the counter
                                // below must see this many successes before the result is built.
                                expectedCallbacks = numOfFrames > 30 ? 2 : 1;

                                AtomicInteger counter = new AtomicInteger();
                                counter.set(0);

                                // A final copy is needed because numOfFrames is reassigned above
                                // and the anonymous callback can only capture effectively final
                                // locals.
                                final float frameCount = numOfFrames;

                                FrameCallback cb = new FrameCallback() {
                                    @Override
                                    public void onFrameExtractionSuccess() {
                                        // Each finished run increments the shared counter, and
                                        // only the run that brings it to expectedCallbacks builds
                                        // the result, so the bundle is sent once, after every run
                                        // has succeeded.
                                        if (counter.incrementAndGet() == expectedCallbacks) {
                                            if (callback != null) {

                                                Bundle bundle = new Bundle();
                                                // Takes every file in the cache directory, which the
                                                // probe's onStart emptied before any frame was
                                                // written; if the path is not a directory, the list
                                                // stays empty.
                                                File videoFrameDir = new File(StudioUtils.videoCacheDirectory);
                                                ArrayList<Uri> selectedUris = new ArrayList<>();

                                                if (videoFrameDir.isDirectory()) {
                                                    File[] frameFiles = videoFrameDir.listFiles();

                                                    for (File file : frameFiles) {
                                                        if (file != null) {
                                                            selectedUris.add(Uri.fromFile(file));
                                                        }
                                                    }
                                                }

                                                // Uri compares by its string form, so frame_0_ files
                                                // come before frame_1_ files and the three-digit
                                                // numbers stay in order.
                                                Collections.sort(selectedUris);

                                                bundle.putParcelableArrayList("selected_list", selectedUris);
                                                bundle.putLong("video_start", startMs);
                                                bundle.putLong("video_end", endMs);
                                                bundle.putInt("input_type", 4360);
                                                // The second argument is the widened window length
                                                // in milliseconds, not a frame count.
                                                callback.onFinished(bundle, (int) (endMs - startMs));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFrameExtractionFailure() {
                                        // Reports progress from the number of files written so
                                        // far, scaled so a full set maps to 70. Example: 20 of 40
                                        // frames gives 20 / 40 x 70 = 35. Once the count reaches
                                        // frameCount it is replaced by 65% of it, so 40 files
                                        // gives (int) 26 and 45.5.
                                        File videoFrameDir = new File(StudioUtils.videoCacheDirectory);
                                        if (videoFrameDir.list() != null) {
                                            int currentFrames = videoFrameDir.list().length;

                                            if (currentFrames >= frameCount) {
                                                currentFrames = (int) (frameCount * .65f);
                                            }
                                            if (callback != null) {
                                                callback.onProgress(((float) currentFrames / frameCount) * 70f);
                                            }
                                        }
                                    }
                                };

                                // The choice must match expectedCallbacks, because the callback
                                // waits for that many successes.
                                if (expectedCallbacks == 2) {
                                    extractInTurn(videoPath, width, height, frameRate, numOfFrames, cb);
                                } else {
                                    extractFirstFrames(videoPath, width, height, frameRate, numOfFrames, cb);
                                }
                            }

                            @Override
                            public void onStart() {
                                // Clearing the cache here, before any extraction run, keeps frames
                                // from an earlier video out of the final listing.
                                StudioUtils.clearVideoCache();
                            }
                        });
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        StudioUtils.logError(e);
                        reportNoFrames();
                    }
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // On a device the ffmpeg binary does not support, the run ends with no frames.
            StudioUtils.logError(e);
            reportNoFrames();
        }
    }

    /**
     * Lets a checked Throwable leave a method that doesn't declare it. T is inferred as
     * RuntimeException at the call site and the cast is erased at runtime, so the original object
     * is thrown unwrapped. The RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * onProgress values are a share of 70; onFinished gets the frame bundle and the window length,
     * or null and 0 when no frames could be made.
     */
    public interface ExtractCallback {
        public void onStart();
        public void onProgress(float progress);
        public void onFinished(Bundle bundle, int videoDuration);
    }

    /**
     * onFrameExtractionSuccess marks one finished ffmpeg run; onFrameExtractionFailure is called
     * for each ffmpeg output line and drives progress reporting.
     */
    public interface FrameCallback {
        public void onFrameExtractionSuccess();
        public void onFrameExtractionFailure();
    }
}
