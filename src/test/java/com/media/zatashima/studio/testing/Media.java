/*
 * Test helpers that write files with known content to a given path, creating the parent folders
 * first. Every image is built from solid bitmaps: png and jpeg compress one, gif encodes several
 * with Glide's encoder, and gifFrames decodes a GIF back into frames and delays. mp4 and
 * countFrames run ffmpeg and ffprobe as outside processes through run, so those tools must be on
 * the PATH. motionPhoto joins a JPEG and an existing MP4 byte for byte.
 */
package com.media.zatashima.studio.testing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Test inputs with known content: solid-colour images, GIFs, MP4s and motion photos. */
public final class Media {
    private Media() {
    }

    public static Bitmap solid(int w, int h, int color) {
        // eraseColor sets every pixel, alpha included, so a translucent colour stays translucent
        // in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    public static File png(File file, int w, int h, int color) throws IOException {
        return write(file, solid(w, h, color), Bitmap.CompressFormat.PNG);
    }

    public static File jpeg(File file, int w, int h, int color) throws IOException {
        return write(file, solid(w, h, color), Bitmap.CompressFormat.JPEG);
    }

    public static File write(File file, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        // The mkdirs result is ignored; if the folder still cannot be made, the FileOutputStream
        // below throws instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality value; JPEG at 100 is still lossy, so decoded colours can
            // differ slightly from the colour asked for.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** A looping GIF with one solid frame per colour, each shown for delayMs. */
    public static File gif(File file, int w, int h, int delayMs, int... colors) throws IOException {
        List<Bitmap> frames = new ArrayList<>();
        for (int color : colors) {
            frames.add(solid(w, h, color));
        }
        return gif(file, delayMs, frames);
    }

    /** A looping GIF of the given frames, each shown for delayMs. */
    public static File gif(File file, int delayMs, List<Bitmap> frames) throws IOException {
        file.getParentFile().mkdirs();
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        try (FileOutputStream out = new FileOutputStream(file)) {
            encoder.start(out);
            // A repeat count of 0 writes a GIF that loops forever.
            encoder.setRepeat(0);
            // One delay is set before any frame is added, so every frame gets the same delay.
            encoder.setDelay(delayMs);
            for (Bitmap frame : frames) {
                encoder.addFrame(frame);
            }
            // finish writes the GIF trailer and must run before the stream is closed, or the file
            // ends without it.
            encoder.finish();
        }
        return file;
    }

    /** A GIF file read back with Glide's decoder: its frames as a player shows them, delays in ms. */
    public static List<Bitmap> gifFrames(File file, List<Integer> delaysMs) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        // obtain allocates a fresh bitmap on each call, and release does nothing, so decoded
        // bitmaps are never reused by the decoder.
        GifDecoder decoder = new GifDecoder(new GifDecoder.BitmapProvider() {
            @Override
            public Bitmap obtain(int width, int height, Bitmap.Config config) {
                return Bitmap.createBitmap(width, height, config);
            }

            @Override
            public void release(Bitmap bitmap) {
            }
        });
        decoder.setData(header, data);
        List<Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            // advance must come before getNextFrame; the delay is read by frame index, so the
            // delaysMs the caller passes in gains one entry per frame, in order.
            decoder.advance();
            frames.add(decoder.getNextFrame().copy(Bitmap.Config.ARGB_8888, false));
            delaysMs.add(decoder.getDelay(i));
        }
        return frames;
    }

    /** An H.264 MP4 made by Debian's ffmpeg: frames of solid colours, one colour a second. */
    public static File mp4(File file, int w, int h, int fps, int... colors) throws IOException {
        file.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        cmd.add("-y");
        cmd.add("-loglevel");
        cmd.add("error");
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < colors.length; i++) {
            cmd.add("-f");
            cmd.add("lavfi");
            cmd.add("-i");
            // Each colour becomes a one-second lavfi source with alpha masked off: Color.RED at
            // 64x48 and 10 fps gives "color=c=0xFF0000:s=64x48:r=10:d=1".
            cmd.add(String.format("color=c=0x%06X:s=%dx%d:r=%d:d=1", colors[i] & 0xFFFFFF, w, h, fps));
            filter.append('[').append(i).append(":v]");
        }
        // With two colours the filter reads "[0:v][1:v]concat=n=2:v=1:a=0": the inputs are played
        // one after another into a single video stream with no audio.
        filter.append("concat=n=").append(colors.length).append(":v=1:a=0");
        cmd.add("-filter_complex");
        cmd.add(filter.toString());
        // yuv420p halves the chroma resolution, so libx264 needs w and h to be even.
        cmd.add("-pix_fmt");
        cmd.add("yuv420p");
        cmd.add("-c:v");
        cmd.add("libx264");
        cmd.add(file.getAbsolutePath());
        run(cmd);
        return file;
    }

    /** A motion photo: a JPEG still with an MP4 appended after it, as phones write them. */
    public static File motionPhoto(File file, int w, int h, int color, File mp4) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The still is compressed at quality 90 into memory, so its bytes can be written ahead of
        // the MP4's.
        solid(w, h, color).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg.toByteArray());
            out.write(Files.readAllBytes(mp4.toPath()));
        }
        return file;
    }

    /** Runs a command and returns its standard output; fails on a non-zero exit. */
    public static String run(List<String> cmd) throws IOException {
        // Merging stderr into stdout puts ffmpeg's error text into the returned output and into
        // the failure message.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to the end before waiting, so a process that fills its pipe is not
        // left blocked while this thread waits on it.
        String output = new String(process.getInputStream().readAllBytes());
        try {
            // If the process is still running after 120 seconds, waitFor returns false and the
            // call fails; because of short-circuiting, exitValue is read only once the process has
            // ended.
            if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException(cmd + " failed: " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return output;
    }

    /** Number of video frames in a file, counted by ffprobe. */
    public static int countFrames(File file) throws IOException {
        List<String> cmd = List.of("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", file.getAbsolutePath());
        // csv=p=0 prints only the count; trim drops the newline, and any other output makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(run(cmd).trim());
    }

    public static int rgb(int color) {
        // Forces alpha to 255 so that colours compare by RGB alone: 0x80FF0000 becomes 0xFFFF0000.
        return Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
    }
}
