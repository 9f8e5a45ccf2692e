/*
 * In the background, the source is loaded whole into memory, cut at the first
 * StudioUtils.headerSignature1 match, or at headerSignature2 if the first is absent, and written
 * to a temporary .mp4. Back on the main thread, onPostExecute hands that file to FrameExtractor
 * for its full length and relays progress and the result to ProgressListener. The temporary file
 * is deleted once extraction finishes, and the context reference is cleared on both the success
 * and the failure path.
 */
package com.media.zatashima.studio.controller;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.common.primitives.Bytes;

import com.media.zatashima.studio.utils.StudioUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Copies the data of a file from a known header signature onward into a
 * temporary .mp4 file and then extracts the frames of that file.
 */

public class VideoExtractTask extends AsyncTask<Uri, Void, Boolean> {

    private ProgressListener listener;
    private String outputPath;
    private WeakReference<Context> contextRef;
    private int frameOffset;

    public VideoExtractTask(Context context, int frameOffset, ProgressListener listener) {
        // The name is the current time in milliseconds, so tasks created in different milliseconds
        // get different files.
        outputPath = StudioUtils.tempDirectory+"/"+ System.currentTimeMillis()+".mp4";
        this.listener = listener;
        // Held weakly so the task doesn't keep the context alive; get() may return null once it
        // has been collected.
        contextRef = new WeakReference<>(context);
        this.frameOffset = frameOffset;
    }

    /**
     * Maps the whole file read-only and copies it into one byte array, so memory use grows with
     * the file size. Returns null if neither signature is found or any step throws.
     */
    private ByteArrayOutputStream readVideoStream(String videoFilePath) {

        try (RandomAccessFile file = new RandomAccessFile(videoFilePath, "r");
             FileChannel channel = file.getChannel()) {

            ByteBuffer buffer =
                    channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()).order(ByteOrder.nativeOrder());

            byte[] byteData = new byte[buffer.remaining()];

            buffer.get(byteData);
            channel.close();
            file.close();

            ByteArrayOutputStream byteBuffer = sliceAfterMarker(StudioUtils.headerSignature1, byteData);

            if (byteBuffer != null) {
                return byteBuffer;
            }

            // fall back to the second signature
            byteBuffer = sliceAfterMarker(StudioUtils.headerSignature2, byteData);
            if (byteBuffer != null) {
                return byteBuffer;
            }

        } catch (Exception e) {
            StudioUtils.logError(e);
        }
        return null;
    }

    /**
     * Guava's Bytes.indexOf gives the first match index or -1, and the slice keeps the marker
     * itself. Example: a 1000-byte file with the marker at 200 yields bytes 200 to 999, which is
     * 800 bytes.
     */
    private ByteArrayOutputStream sliceAfterMarker(byte[] marker, byte[] haystack) throws IOException {

        int position = Bytes.indexOf(haystack, marker);
        if (position > -1) {
            byte[] slice = Arrays.copyOfRange(haystack, position, haystack.length);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            byteBuffer.write(slice);
            return byteBuffer;
        }
        return null;
    }

    @Override
    public Boolean doInBackground(Uri... params) {

        File tempDir = new File(StudioUtils.tempDirectory);

        // mkdir creates only the last directory level and its result is not checked; if the
        // directory is still missing, the write below throws and the task returns false.
        if (!tempDir.exists() || tempDir.isFile()) {
            tempDir.mkdir();
        }

        // Only the first Uri is used.
        String filePath = StudioUtils.getPathFromUri(contextRef.get(), params[0]);
        ByteArrayOutputStream byteBuffer = readVideoStream(filePath);

        if (byteBuffer != null) {
            try {
                // true is returned only after the bytes are written and try-with-resources has
                // closed the stream.
                try (FileOutputStream out = new FileOutputStream(outputPath)) {
                    byteBuffer.writeTo(out);
                }
                byteBuffer.close();
                return true;
            } catch (Exception e) {
                StudioUtils.logError(e);
            }
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean success) {

        if (success) {
            Uri outputUri = Uri.fromFile(new File(outputPath));
            // -1, -1 asks FrameExtractor for the whole temporary file.
            new FrameExtractor(contextRef.get(), outputUri, -1, -1, frameOffset,
                    new FrameExtractor.ExtractCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(float progress) {
                            if (listener != null) {
                                listener.onProgress(progress);
                            }
                        }

                        @Override
                        public void onFinished(Bundle bundle, int totalFrames) {
                            // The file is deleted whether or not frames were found, before the
                            // listener gets the result.
                            try {
                                new File(outputPath).delete();
                            } catch (Exception e) {
                                StudioUtils.logError(e);
                            }
                            if (listener != null) {
                                listener.onResult(bundle);
                            }
                            // The context is dropped once the result is delivered, as on the
                            // failure path.
                            if (contextRef != null) {
                                contextRef.clear();
                            }
                        }
                    }
            ).startExtraction();
        } else {
            // Without a temporary file, the listener gets null and no extraction starts.
            if(listener != null) {
                listener.onResult(null);
            }
            if (contextRef != null) {
                contextRef.clear();
            }
        }
    }

    /**
     * onResult receives the frame bundle or null; onProgress receives FrameExtractor's values
     * unchanged.
     */
    public interface ProgressListener {
        public void onResult(Bundle bundle);
        public void onProgress(float progress);

    }
}
