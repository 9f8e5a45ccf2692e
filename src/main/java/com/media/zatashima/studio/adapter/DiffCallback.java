package com.media.zatashima.studio.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.media.zatashima.studio.model.MediaItem;

import java.util.List;

/**
 * Differences between two selections of the image picker: items are the same when they are the
 * same object or show the same URI.
 */
public class DiffCallback extends DiffUtil.Callback {

    private final List oldItems;
    private final List newItems;

    public DiffCallback(List oldItems, List newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        MediaItem before = (MediaItem) oldItems.get(oldPosition);
        MediaItem after = (MediaItem) newItems.get(newPosition);
        return before == after || (before.getUri() != null && before.getUri().equals(after.getUri()));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return true;
    }
}
