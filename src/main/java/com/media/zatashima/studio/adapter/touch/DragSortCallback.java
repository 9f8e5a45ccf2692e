package com.media.zatashima.studio.adapter.touch;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.adapter.EditToolAdapter;

/**
 * Reorders a list by dragging: a long press picks an item up, dragging moves it in the allowed
 * directions, and letting go ends the move. Swiping does nothing. The editor's frame grid moves
 * in any direction.
 */
public class DragSortCallback extends ItemTouchHelper.Callback {

    /** The adapter side of a drag. */
    public interface Listener {
        void onDragStarted();

        void onItemMove(int from, int to);

        void onDragFinished();
    }

    private final Listener adapter;
    private final int dragFlags;

    public DragSortCallback(EditToolAdapter adapter) {
        this(adapter, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    protected DragSortCallback(Listener adapter, int dragFlags) {
        this.adapter = adapter;
        this.dragFlags = dragFlags;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            adapter.onDragStarted();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        adapter.onDragFinished();
    }
}
