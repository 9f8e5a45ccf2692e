package com.media.zatashima.studio.encoder;

import android.content.Context;

import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.utils.WorkDirManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stores frame pixels in the work directory as zlib (Deflate) streams of the raw bytes, and reads
 * them back. A file holds exactly the bytes given to CompressSimple, with no header.
 */
public final class Compression {

    private Compression() {
    }

    /**
     * Makes sure the work directory that BitmapInfo writes into exists.
     */
    public static void init(Context context) {
        File dir = new File(WorkDirManager.workDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            StudioUtils.logMessage("Compression", "cannot create " + dir);
        }
    }

    /**
     * Deletes a file, or a directory with its contents. A missing path is ignored.
     */
    public static void remove(String path) {
        if (path == null) return;
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) delete(child);
        }
        if (file.exists() && !file.delete()) {
            StudioUtils.logMessage("Compression", "cannot delete " + file);
        }
    }

    /**
     * Compresses data into path, replacing the file. Returns false when writing fails.
     */
    public static boolean CompressSimple(byte[] data, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try (OutputStream out = new DeflaterOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)), deflater, 64 * 1024)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            StudioUtils.logError(e);
            return false;
        } finally {
            deflater.end();
        }
    }

    /**
     * Reads back the bytes that CompressSimple stored in path, or null when the file is missing or
     * damaged.
     */
    public static byte[] DecompressSimple(String path) {
        if (path == null) return null;
        File file = new File(path);
        if (!file.isFile()) return null;
        try (InputStream in = new InflaterInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(Integer.MAX_VALUE - 8, file.length() * 4));
            byte[] chunk = new byte[64 * 1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            StudioUtils.logError(e);
            return null;
        }
    }
}
