package com.media.zatashima.studio.utils;

import com.media.zatashima.studio.model.Album;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.model.SortOrder;

import java.util.Collections;
import java.util.List;

/**
 * Builds the grid list of one album for the pickers: time orders put a date header (a marked
 * MediaFile whose open count is the number of files under it) before each day's files; name
 * orders give a flat list.
 */
public final class MediaSorter {

    private MediaSorter() {
    }

    /**
     * Sorts the files of folders[selectedFolder] in place and appends the grid list to
     * mediaFiles. The album must hold at least one file.
     */
    public static void sort(List<Album> folders, SortOrder sortOrder, int selectedFolder, List<MediaFile> mediaFiles) {
        List<MediaFile> pictures = folders.get(selectedFolder).getFiles();

        if (sortOrder == SortOrder.TIME_ASC || sortOrder == SortOrder.TIME_DSC) {

            Collections.sort(pictures);
            if (sortOrder == SortOrder.TIME_DSC) Collections.reverse(pictures);

            // Insert a header item before each new date group
            String currentDate = pictures.get(0).getDateString();
            MediaFile date = new MediaFile("");
            date.setDateTaken(pictures.get(0).getDateTaken());
            date.setMarked(true);
            date.setIndex(0);
            mediaFiles.add(date);
            date.setPosition(mediaFiles.size() - 1);

            // Example: files dated A, A, B give [headerA, a1, a2, headerB, b1]. a1 and a2 get position
            // 0, b1 gets 3, and the header counters end at 2 and 1.
            for (MediaFile pic : pictures) {
                // Dates are compared ignoring case, and a new header starts only when the date string
                // changes.
                if (!pic.getDateString().equalsIgnoreCase(currentDate)) {
                    date = new MediaFile("");
                    date.setMarked(true);
                    date.setIndex(0);
                    date.setDateTaken(pic.getDateTaken());
                    mediaFiles.add(date);
                    date.setPosition(mediaFiles.size() - 1);
                    currentDate = date.getDateString();
                }
                pic.setPosition(date.getPosition());
                mediaFiles.add(pic);
                date.incrementOpenCount();
            }
        } else {

            // Name sorts compare getName() case-sensitively; openVideo treats the same string as a file
            // path. No headers are inserted in this mode.
            Collections.sort(pictures, (e1, e2) -> {
                if (sortOrder == SortOrder.NAME_ASC) return e1.getName().compareTo(e2.getName());
                return e2.getName().compareTo(e1.getName());
            });

            mediaFiles.addAll(pictures);
        }
    }
}
