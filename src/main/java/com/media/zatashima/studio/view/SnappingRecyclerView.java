package com.media.zatashima.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that snaps the item nearest its centre into the centre when a scroll or fling
 * ends, and tells the listener which item that is.
 */
public class SnappingRecyclerView extends RecyclerView {

    public enum Orientation {HORIZONTAL, VERTICAL}

    public interface OnViewSelectedListener {
        void onSelected(View view, int adapterPosition);
    }

    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private OnViewSelectedListener listener;
    private int selectedPosition = 0;
    private int reportedPosition = NO_POSITION;
    private int reportedCount = -1;

    public SnappingRecyclerView(Context context) {
        this(context, null);
    }

    public SnappingRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnappingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(Orientation.VERTICAL);
        snapHelper.attachToRecyclerView(this);
    }

    public void setOrientation(Orientation orientation) {
        setLayoutManager(new LinearLayoutManager(getContext(), orientation == Orientation.HORIZONTAL
                ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false) {
            // A layout after items were added or removed may put another item in the centre.
            @Override
            public void onLayoutCompleted(State state) {
                super.onLayoutCompleted(state);
                reportSelection(false);
            }
        });
    }

    public void setOnViewSelectedListener(OnViewSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The adapter position of the item in the centre; before any layout, the last one selected.
     */
    public int getSelectedPosition() {
        View view = getLayoutManager() == null ? null : snapHelper.findSnapView(getLayoutManager());
        int position = view == null ? NO_POSITION : getChildAdapterPosition(view);
        if (position != NO_POSITION) {
            selectedPosition = position;
        }
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        return Math.max(0, Math.min(selectedPosition, count - 1));
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        reportSelection(true);
    }

    /**
     * Tells the listener which item is in the centre once scrolling has stopped: always at the end
     * of a scroll, after a layout only when that item or the number of items changed.
     */
    private void reportSelection(boolean scrolled) {
        if (getScrollState() != SCROLL_STATE_IDLE || getLayoutManager() == null) {
            return;
        }
        View view = snapHelper.findSnapView(getLayoutManager());
        int position = view == null ? NO_POSITION : getChildAdapterPosition(view);
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        if (position == NO_POSITION || (!scrolled && position == reportedPosition && count == reportedCount)) {
            return;
        }
        selectedPosition = position;
        reportedPosition = position;
        reportedCount = count;
        if (listener != null) {
            listener.onSelected(view, position);
        }
    }
}
