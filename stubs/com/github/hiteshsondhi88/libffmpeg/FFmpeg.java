// Replacement for FFmpegAndroid: runs each command with Debian's /usr/bin/ffmpeg, one at a time.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs ffmpeg commands with the system's ffmpeg. The first element of each command is the key slot
 * of the binary the app bundled, which the system ffmpeg has not: it is dropped and the rest are
 * passed on. One command runs at a time, on a background thread; onStart (before the process
 * starts), onProgress for each output line, onSuccess or onFailure with the whole output, and
 * onFinish are delivered on the main thread.
 */
public class FFmpeg {

    static final String FFMPEG_PATH = "/usr/bin/ffmpeg";

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** Reports onSuccess when /usr/bin/ffmpeg can run, onFailure when it is missing. */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        boolean present = new File(FFMPEG_PATH).canExecute();
        runOnMain(handler::onStart);
        mainHandler.post(() -> {
            if (present) {
                handler.onSuccess();
            } else {
                handler.onFailure();
            }
            handler.onFinish();
        });
    }

    public void execute(String[] cmd, FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (cmd.length == 0) {
            throw new IllegalArgumentException("shell command cannot be empty");
        }
        List<String> command = new ArrayList<>();
        command.add(FFMPEG_PATH);
        command.addAll(Arrays.asList(cmd).subList(1, cmd.length));
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException(
                        "FFmpeg command is already running, you are only allowed to run single command at a time");
            }
            running = true;
        }
        runOnMain(() -> {
            try {
                handler.onStart();
            } finally {
                new Thread(() -> run(command, handler), "FFmpeg").start();
            }
        });
    }

    private void run(List<String> command, FFmpegExecuteResponseHandler handler) {
        StringBuilder output = new StringBuilder();
        boolean success = false;
        try {
            Process started = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(new File("/dev/null"))
                    .start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    String progress = line;
                    mainHandler.post(() -> handler.onProgress(progress));
                }
            }
            success = started.waitFor() == 0;
        } catch (IOException e) {
            output.append(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            running = false;
        }
        String result = output.toString();
        boolean succeeded = success;
        mainHandler.post(() -> {
            if (succeeded) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(result);
            }
            handler.onFinish();
        });
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
