/*
 * Loads device images from MediaStore through a LoaderManager cursor loader, keeps the rows whose
 * file extension fits the requested mode, and groups them into albums by parent folder. The cursor
 * is read and closed in the loader callback. Grouping then runs on a new thread, and the result
 * reaches FolderCallback through the activity's UI thread. Albums are ordered by folder name, and
 * an extra album holding every image goes first whenever at least one image passed the filter.
 * Loader id 0 is destroyed after each load, so a later call queries again.
 */
package com.media.zatashima.studio.utils;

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
import com.media.zatashima.studio.model.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class GalleryLoader {
    /**
     * Order matters: index 2 (DATE_ADDED) supplies the sort column for both queries, so the
     * newest-added rows come first.
     */
    private static final String[] queryColumns = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media._ID
    };

    private final FragmentActivity activity;

    public GalleryLoader(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs the processor on a new maximum-priority thread; results leave this thread only through
     * whatever the processor posts, here runOnUiThread.
     */
    private void runAsync(ArrayList<FileEntry> files, int modeEdit, ImageProcessor processor){
        Thread t = new Thread(() -> processor.process(files));
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    public interface FolderCallback {
        void onFoldersLoaded(List<Album> folders);
    }

    /**
     * Uses case-sensitive String ordering, so "Zoo" sorts before "apple"; it runs before the
     * all-images album is added, so that album stays first.
     */
    private void sortFolders(List<Album> folders) {
        Collections.sort(folders, (o1, o2) -> {
          return o1.getName().compareTo(o2.getName());
        });

    }

    public interface ImageProcessor{
        void process(ArrayList<FileEntry> files);
    }

    /**
     * modeEdit 0 accepts common still-image extensions, 1 only GIF, and 2 only JPEG and HEIC/HEIF;
     * any other value matches nothing and yields an empty list. initLoader with id 0 returns an
     * existing loader with that id if one is still alive.
     */
    public void loadImages(int modeEdit, FolderCallback folderCallback){
        LoaderManager.getInstance(activity).initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>(){

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                // mode 1 only queries GIF images
                if(modeEdit == 1) {
                    // Mode 1 also narrows the query itself by MIME type, and the extension check
                    // below still applies.
                    String[] gifSelection = {"image/gif"};

                    return new CursorLoader(activity,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            queryColumns,
                            "mime_type=?",
                            gifSelection,
                            queryColumns[2] + " DESC");
                }

                return new CursorLoader(activity,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        queryColumns,
                        null,
                        null,
                        queryColumns[2] + " DESC");
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                if(cursor == null || cursor.isClosed()){
                    activity.runOnUiThread(()->folderCallback.onFoldersLoaded(new ArrayList<>()));
                    return;
                }
                ArrayList<FileEntry> files = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if(name == null) continue;
                    String fileName = new File(name).getName();
                    // DATE_MODIFIED is stored in seconds, so it is scaled to milliseconds, e.g.
                    // 1,000 becomes 1,000,000.
                    long date_modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)) * 1000;
                    // This value comes from the SIZE column, and only rows where it is positive
                    // are kept.
                    long date_added = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE) );

                    if(date_added > 0) {
                        FileEntry fileEntry = null;
                        switch (modeEdit){
                            // Extensions are compared in lower case, so "IMG_1.JPG" matches here
                            // and in mode 2.
                            case 0: {
                                boolean isPng = fileName.toLowerCase().endsWith(".png");
                                boolean isJpg = fileName.toLowerCase().endsWith(".jpg");
                                boolean isJpeg = fileName.toLowerCase().endsWith(".jpeg");
                                boolean isJpe = fileName.toLowerCase().endsWith(".jpe");
                                boolean isDng = fileName.toLowerCase().endsWith(".dng");
                                boolean isBmp = fileName.toLowerCase().endsWith(".bmp");
                                boolean isWebp = fileName.toLowerCase().endsWith(".webp");

                                boolean isHEIC = fileName.toLowerCase().endsWith(".heic");
                                boolean isHEIF = fileName.toLowerCase().endsWith(".heif");

                                if (isJpg || isPng || isJpeg || isJpe || isDng || isBmp || isWebp || isHEIC || isHEIF) {
                                    fileEntry = new FileEntry(name, date_modified, date_added);
                                }

                                break;
                            }
                            case 1:
                                if (fileName.toLowerCase().endsWith(".gif")) {
                                    fileEntry = new FileEntry(name, date_modified, date_added);
                                }
                                break;
                            // Mode 2 is the JPEG and HEIC/HEIF subset of mode 0 and leaves out
                            // PNG, DNG, BMP and WebP.
                            case 2: {
                                boolean isJpg = fileName.toLowerCase().endsWith(".jpg");
                                boolean isJpeg = fileName.toLowerCase().endsWith(".jpeg");
                                boolean isJpe = fileName.toLowerCase().endsWith(".jpe");
                                boolean isHEIC = fileName.toLowerCase().endsWith(".heic");
                                boolean isHEIF = fileName.toLowerCase().endsWith(".heif");

                                if (isJpg || isJpeg || isJpe || isHEIC || isHEIF) {
                                    fileEntry = new FileEntry(name, date_modified, date_added);
                                }

                                break;
                            }
                        }
                        if(fileEntry!=null){
                            files.add(fileEntry);
                        }
                    }
                }

                // The cursor is closed here, before the file list is handed to another thread, so
                // the background work never touches it.
                if(cursor!=null)
                    cursor.close();

                // Destroying the finished loader means the next loadImages call runs a fresh query
                // instead of reusing this result.
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());

                // When nothing matched, no thread is started and the callback receives an empty
                // list.
                if(files.isEmpty()){
                    activity.runOnUiThread(()->folderCallback.onFoldersLoaded(new ArrayList<>()));
                    return;
                }

                runAsync(files, modeEdit, (localFiles)->{
                    ArrayList<Album> folders = new ArrayList<>();
                    Album all = new Album();
                    List<MediaFile> allImages = new ArrayList<>();

                    Album current = null;
                    ArrayList<MediaFile> currentList = null;
                    // Starts empty so that the first entry opens a new album.
                    String lastPath = "";

                    // Sorting by parent path makes each folder's entries contiguous;
                    // Collections.sort is stable, so within a folder the newest-added-first order
                    // from the query survives. If either parent is null, the pair counts as equal.
                    Collections.sort(localFiles, (o1, o2) -> {
                      String o1p = new File(o1.name).getParent();
                      String o2p = new File(o2.name).getParent();
                      if(o1p!=null && o2p!=null){
                        return o1p.compareTo(o2p);
                      }
                      return 0;
                    });

                    // files are sorted by parent folder, so a new parent path starts a new album
                    for (FileEntry fileEntry : localFiles) {
                        File file = new File(fileEntry.name);
                        // A parent that differs from the previous entry's starts a new album, e.g.
                        // /DCIM/a.jpg, /DCIM/b.jpg, /Pics/c.jpg give two albums, one with two
                        // files and one with one.
                        if(!file.getParent().equals(lastPath)){
                            current = new Album();
                            lastPath = file.getParent();
                            currentList = new ArrayList<>();
                            current.setName(file.getParentFile().getName());
                            // The album path is the full path of its first file, which is the
                            // newest-added image in that folder, not the folder itself.
                            current.setPath(fileEntry.name);
                            current.setFiles(currentList);
                            current.setCount(currentList.size());
                            folders.add(current);
                        }
                        // The entry's modified field holds the SIZE column (see date_added above).
                        MediaFile mediaFile = new MediaItem(file.getAbsolutePath(), null, 0, 0, fileEntry.modified, false);
                        mediaFile.setDateTaken(fileEntry.size);
                        mediaFile.setDuration(fileEntry.modified);
                        allImages.add(mediaFile);
                        currentList.add(mediaFile);
                        // The count is refreshed after every add, so each album ends with its
                        // number of entries.
                        current.setCount(currentList.size());
                    }

                    sortFolders(folders);

                    // The combined album is built after the folder sort and inserted at index 0,
                    // so it heads the list without being sorted by name.
                    if (!allImages.isEmpty()) {
                        all.setFiles(allImages);
                        all.setCount(all.getFiles().size());
                        // Its path is the first entry in folder-sorted order, which is the first
                        // file under the lowest parent path and not necessarily the newest image
                        // overall.
                        all.setPath(allImages.get(0).getName());
                        all.setName(activity.getString(R.string.all_image));
                        folders.add(0, all);
                    }

                    // Grouping ran on the worker thread, so the result is posted to the UI thread
                    // before the callback is called.
                    activity.runOnUiThread(()->folderCallback.onFoldersLoaded(folders));
                });
            }
        });
    }
}
