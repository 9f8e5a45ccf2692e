package com.media.zatashima.studio.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Runs gifsicle (the system's /usr/bin/gifsicle, or the first one on PATH) with the arguments that
 * StudioUtils.buildGifsicleArgs builds, and waits for it to end. The arguments exclude the program
 * name.
 */
public final class GifCompressor {

    private static final String DEFAULT_BINARY = "/usr/bin/gifsicle";

    private static String binary;

    private GifCompressor() {
    }

    /**
     * Finds the gifsicle program.
     */
    public static synchronized void init(Context context) {
        binary = locate();
    }

    /**
     * Runs gifsicle with args on the calling thread, showing the progress dialog's saving text
     * meanwhile (the callers close it with Control.finish). Null args do nothing. Returns true
     * when gifsicle exits with status 0.
     */
    public static boolean Compress(Context context, String[] args) {
        if (args == null) return false;
        Control.update(context.getString(R.string.saving_indication_str));
        String program;
        synchronized (GifCompressor.class) {
            if (binary == null) binary = locate();
            program = binary;
        }

        List<String> command = new ArrayList<>(args.length + 1);
        command.add(program);
        command.addAll(Arrays.asList(args));
        StudioUtils.logMessage("GifCompressor", command.toString());
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    StudioUtils.logMessage("GifCompressor", line);
                }
            }
            int status = process.waitFor();
            if (status != 0) StudioUtils.logMessage("GifCompressor", "gifsicle exited with " + status);
            return status == 0;
        } catch (IOException e) {
            StudioUtils.logError(e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            StudioUtils.logError(e);
            return false;
        }
    }

    private static String locate() {
        if (new File(DEFAULT_BINARY).canExecute()) return DEFAULT_BINARY;
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                File candidate = new File(dir, "gifsicle");
                if (candidate.canExecute()) return candidate.getAbsolutePath();
            }
        }
        return "gifsicle";
    }
}
