/*
 * Takes the place of MediaMetadataRetriever in Robolectric tests, answering from real files:
 * ffprobe gives metadata and ffmpeg gives frames. A setDataSource call resolves and stores a file
 * path. Every later extractMetadata or getFrameAtTime call runs its tool on that path, so
 * setDataSource must come first. Failures of the tools come back as null rather than exceptions.
 */
package com.media.zatashima.studio.editor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.media.zatashima.studio.testing.Media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * MediaMetadataRetriever as the device has it, read by Debian's ffprobe and ffmpeg (Robolectric's
 * own knows only what a test tells it): the editor's video inputs are files it makes itself.
 */
@Implements(MediaMetadataRetriever.class)
public class FfprobeRetriever {
    /**
     * Set by either setDataSource and read by each query; it stays null until one of them runs.
     */
    private String path;

    @Implementation
    protected void setDataSource(String path) {
        this.path = path;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // A content Uri is mapped back to a file through its _data column. A null or empty
            // cursor leaves the path null, which the check below turns into an
            // IllegalArgumentException.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        } else {
            path = uri.getPath();
        }
        if (path == null || !new File(path).exists()) {
            throw new IllegalArgumentException("no file for " + uri);
        }
    }

    @Implementation
    protected String extractMetadata(int key) {
        String entry;
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                entry = "format=duration";
                break;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                entry = "stream=width";
                break;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                entry = "stream=height";
                break;
            // Rotation is always reported as 0 and every source as having video, without running
            // ffprobe.
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return "0";
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return "yes";
            // Any other key gets null, as for metadata that is absent.
            default:
                return null;
        }
        try {
            // -select_streams v:0 takes the first video stream, and csv=p=0 prints the bare value
            // without a key.
            String value = Media.run(List.of("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", entry, "-of", "csv=p=0", path)).trim();
            // ffprobe gives the duration in decimal seconds, while the retriever answers in whole
            // milliseconds: 2.3456 becomes 2346.
            return key == MediaMetadataRetriever.METADATA_KEY_DURATION
                    ? String.valueOf(Math.round(Double.parseDouble(value) * 1000)) : value;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            File png = File.createTempFile("frame", ".png");
            // timeUs / 1e6 turns microseconds into the seconds -ss takes: 1500000 seeks to 1.5.
            // The option argument is not used, and one frame is written to the temporary PNG.
            Media.run(List.of("ffmpeg", "-y", "-loglevel", "error", "-ss", String.valueOf(timeUs / 1e6),
                    "-i", path, "-frames:v", "1", png.getPath()));
            Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
            // The PNG is deleted once decoded; the decoded Bitmap no longer needs the file.
            png.delete();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void release() {
    }
}
