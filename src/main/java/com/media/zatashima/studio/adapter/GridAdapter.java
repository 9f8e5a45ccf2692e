package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.model.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The image picker's grid: a PictureAdapter over MediaItems whose events reach the picker as a
 * Callback. The zoom button previews an item; in select mode 2 a tap picks an item at once, in
 * mode 1 it toggles the item in the selection list the picker shares with the adapter.
 */
public class GridAdapter extends PictureAdapter {

    public interface Callback {
        /** An item was added to or removed from the selection at position. */
        void onSelectionChanged(int position, boolean selected);

        /** The selection changed as a whole; updatedItems holds it as it was before. */
        void onSelectionReset(List updatedItems, boolean scrollToLast);

        void onItemPreview(View view, MediaItem item, int position);

        void onItemPicked(MediaItem item, View itemView, int position);
    }

    private final Callback callback;
    private List<MediaFile> selection = new ArrayList<>();

    public GridAdapter(Activity activity, int maxSelectNum, int selectMode, Callback callback) {
        super(activity, maxSelectNum, selectMode, false, true, false);
        this.callback = callback;
        setListener(new PictureActionListener() {
            @Override
            public void onPictureClick(MediaFile picture, View v, int position) {
                callback.onItemPicked((MediaItem) picture, v, position);
            }

            @Override
            public void onZoomClick(View v, MediaFile picture, int position) {
                MediaItem item = (MediaItem) picture;
                item.setSelected(isSelected(item));
                callback.onItemPreview(v, item, position);
            }

            @Override
            public void onSelectionChanged(List<MediaFile> pictures, int index, boolean added) {
                // A deselection that found no match reports Integer.MAX_VALUE as an addition.
                if (added && index >= pictures.size()) {
                    return;
                }
                callback.onSelectionChanged(index, added);
            }
        });
    }

    @Override
    public void setSelectedPictures(List<MediaFile> selection) {
        super.setSelectedPictures(selection);
        this.selection = selection;
    }

    /**
     * Shows pictures. Files deleted since they were selected leave the selection then (items of
     * the system photo picker have no file and stay).
     */
    @Override
    public void setPictures(List<MediaFile> pictures) {
        super.setPictures(pictures);
        List<MediaFile> before = new ArrayList<>(selection);
        boolean removed = false;
        for (Iterator<MediaFile> it = selection.iterator(); it.hasNext(); ) {
            String path = it.next().getName();
            if (!TextUtils.isEmpty(path) && !new File(path).exists()) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            callback.onSelectionReset(before, false);
        }
    }

    /**
     * Selects the item, or deselects it when it is selected, and refreshes its check mark.
     */
    public void toggleSelection(MediaItem item) {
        updateSelection(item, !isSelected(item));
        deselectPicture(item);
    }
}
