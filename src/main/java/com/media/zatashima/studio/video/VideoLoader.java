/*
 * Loads the device's video library from MediaStore and groups it into albums for a callback.
 * loadVideos starts a CursorLoader on the activity's LoaderManager. onLoadFinished filters the
 * cursor rows by path, size, duration and file extension into a map, closes the cursor and
 * destroys the loader. A background thread then builds one album per parent folder, sorts the
 * albums by name and puts an all-videos album first. Every result, including an empty list,
 * reaches VideoListCallback through runOnUiThread, so the callback runs on the UI thread.
 */
package com.media.zatashima.studio.video;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.media.zatashima.studio.model.Album;
import com.media.zatashima.studio.model.FileEntry;
import com.media.zatashima.studio.model.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class VideoLoader {

   /**
    * Columns read from each row; index 2 (DATE_ADDED) is also the sort column, so the cursor lists
    * the newest additions first.
    */
   private static final String[] PROJECTION = {
           MediaStore.Video.Media.DATA,
           MediaStore.Video.Media.DISPLAY_NAME,
           MediaStore.Video.Media.DATE_ADDED,
           MediaStore.Video.Media.DATE_MODIFIED,
           MediaStore.Video.Media._ID,
           MediaStore.Video.Media.DURATION,
           MediaStore.Video.Media.SIZE,
           MediaStore.Video.Media.MIME_TYPE
   };

   private final FragmentActivity activity;

   public VideoLoader(FragmentActivity activity) {
      this.activity = activity;
   }

   /**
    * String.compareTo is case-sensitive, so "Movies" sorts before "downloads" because uppercase
    * letters have lower char values.
    */
   private void sortFolders(List<Album> list) {
      Collections.sort(list, (o1, o2) -> o1.getName().compareTo(o2.getName()));
   }

   public interface VideoListCallback {
      void onVideosLoaded(List<Album> videos);
   }

   public void loadVideos(final VideoListCallback callback) {
      // Loader id 1 is the only id onCreateLoader answers; initLoader reuses an existing loader
      // with that id rather than starting a new query.
      LoaderManager.getInstance(activity).initLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
         @Override
         public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            // Queries all external videos with no selection, ordered by DATE_ADDED descending; any
            // other id gets null.
            return i == 1 ? new CursorLoader(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    null, null, PROJECTION[2] + " DESC") : null;
         }

         @Override
         public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null or already closed cursor cannot be read, so the callback gets an empty list.
            if (data == null || data.isClosed()) {
               activity.runOnUiThread(() -> callback.onVideosLoaded(new ArrayList<>()));
               return;
            }

            // Kept rows are ordered by FileEntry's own ordering, and a later entry that compares
            // equal overwrites the value; the value is the raw duration text.
            TreeMap<FileEntry, String> fileList = new TreeMap<>();
            while (data.moveToNext()) {
               String videoPath = data.getString(data.getColumnIndex(MediaStore.Video.Media.DATA));
               String videoLength = data.getString(data.getColumnIndex(MediaStore.Video.Media.DURATION));
               // DATE_MODIFIED is in seconds, and multiplying by 1000 gives milliseconds, e.g.
               // 1,600 becomes 1,600,000.
               long addedDate = data.getLong(data.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)) * 1000;
               long fileSize = data.getLong(data.getColumnIndex(MediaStore.Video.Media.SIZE));

               // If the duration text is missing or not a number, parseLong throws and duration
               // stays 1, so the duration check below does not drop the row.
               long duration = 1;
               try {
                  duration = Long.parseLong(videoLength);
               } catch (NumberFormatException e) {
               }

               // Rows with no path, or with a size of zero or less, are skipped before a File is
               // built from the path.
               if (videoPath == null || fileSize <= 0) {
                  continue;
               }

               String fname = new File(videoPath).getName();
               if (duration <= 0) {
                  continue;
               }
               // Only these extensions are kept, and they are compared in lower case, so
               // "CLIP.MP4" matches ".mp4".
               if (fname.toLowerCase().endsWith(".3gp")
                       || fname.toLowerCase().endsWith(".3g2")
                       || fname.toLowerCase().endsWith(".3gpp")
                       || fname.toLowerCase().endsWith(".mp4")
                       || fname.toLowerCase().endsWith(".m4p")
                       || fname.toLowerCase().endsWith(".m4v")
                       || fname.toLowerCase().endsWith(".mpg")
                       || fname.toLowerCase().endsWith(".mp2")
                       || fname.toLowerCase().endsWith(".mpeg")
                       || fname.toLowerCase().endsWith(".mpv")
                       || fname.toLowerCase().endsWith(".mpe")
                       || fname.toLowerCase().endsWith(".mkv")
                       || fname.toLowerCase().endsWith(".flv")
                       || fname.toLowerCase().endsWith(".avi")
                       || fname.toLowerCase().endsWith(".webm")) {

                  FileEntry fe = new FileEntry(videoPath, addedDate, fileSize);
                  fileList.put(fe, videoLength);
               }
            }
            if(data != null) {
               data.close();
            }
            // The cursor is closed and the loader destroyed once the rows are copied, so a later
            // loadVideos call runs a fresh query instead of reusing this loader.
            LoaderManager.getInstance(activity).destroyLoader(loader.getId());

            // With nothing left after filtering, the callback gets an empty list and no thread
            // starts.
            if (fileList.isEmpty()) {
               activity.runOnUiThread(() -> callback.onVideosLoaded(new ArrayList<>()));
               return;
            }

            // Album building runs off the main thread, and the finished list goes back through
            // runOnUiThread.
            Thread t = new Thread(() -> {
               ArrayList<Album> videos = new ArrayList<>();
               Album root = new Album();
               List<MediaFile> mediaFiles = new ArrayList<>();
               ArrayList<MediaFile> subFileList = null;
               Map<String, ArrayList<MediaFile>> folderFiles = new HashMap<>();
               Album album = null;
               // Files are visited in map order, so each album's list and the combined list keep
               // that order.
               for (Map.Entry<FileEntry, String> entry : fileList.entrySet()) {
                  String videoLength = entry.getValue();
                  String videoPath = entry.getKey().name;

                  File f = new File(videoPath);
                  // A new album starts the first time a parent folder is seen; later files from
                  // that folder join its existing album wherever they fall in map order.
                  String folderKey = f.getParentFile().getAbsolutePath();
                  subFileList = folderFiles.get(folderKey);
                  if (subFileList == null) {
                     album = new Album();
                     subFileList = new ArrayList<>();
                     folderFiles.put(folderKey, subFileList);
                     album.setName(f.getParentFile().getName());
                     album.setFiles(subFileList);
                     // The album takes its path from the first file seen in its folder.
                     album.setPath(videoPath);
                     album.setCount(subFileList.size());
                     videos.add(album);
                  }

                  MediaFile mediaFile = new MediaFile(f.getAbsolutePath());
                  mediaFile.setDateTaken(entry.getKey().size);

                  try {
                     mediaFile.setFileSize(Long.parseLong(videoLength));
                  } catch (Exception e) {
                  }
                  mediaFiles.add(mediaFile);
                  subFileList.add(mediaFile);
               }

               // Folder albums are sorted before the combined album is inserted, so the combined
               // album stays at index 0.
               sortFolders(videos);
               // Each folder's count is set when its album opens, while its list is still empty.
               for (Album folder : videos) {
                  folder.setCount(folder.getFiles().size());
               }

               if (!mediaFiles.isEmpty()) {
                  root.setFiles(mediaFiles);
                  root.setCount(root.getFiles().size());
                  // The combined album takes its path from the first file in map order and its
                  // name from the all_video string resource.
                  root.setPath(mediaFiles.get(0).getName());
                  root.setName(activity.getString(R.string.all_video));
                  videos.add(0, root);
               }
               activity.runOnUiThread(() -> callback.onVideosLoaded(videos));
            });
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
         }

         // The cursor is already closed and nothing keeps a reference to it, so a reset needs no
         // cleanup.
         @Override
         public void onLoaderReset(Loader<Cursor> loader) {

         }
      });
   }
}
