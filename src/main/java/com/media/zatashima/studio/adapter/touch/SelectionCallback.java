package com.media.zatashima.studio.adapter.touch;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.media.zatashima.studio.adapter.SelectedAdapter;

/**
 * Reorders the image picker's strip of selected items: the drag of DragSortCallback, left or
 * right only.
 */
public class SelectionCallback extends DragSortCallback {

    public SelectionCallback(SelectedAdapter adapter) {
        super(adapter, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }
}
