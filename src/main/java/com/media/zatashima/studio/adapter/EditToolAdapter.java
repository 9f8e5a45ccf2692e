package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.media.zatashima.studio.adapter.touch.DragSortCallback;
import com.media.zatashima.studio.model.BitmapInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * The editor's frame grid: one square cell per frame with its thumbnail, its number and a remove
 * button. Frames are reordered by dragging (DragSortCallback); the listener hears before a change
 * (onPrepareChange), when a reorder is done (onChangeCommitted), of remove taps and of cell taps.
 */
public class EditToolAdapter extends RecyclerView.Adapter<EditToolAdapter.FrameHolder>
        implements DragSortCallback.Listener {

    /** Payload of a change that only renumbers cells. */
    private static final String UPDATE_COUNT_PAYLOAD = "UPDATE_COUNT_PAYLOAD";

    public interface EditToolListener {
        /** A change of the frame list is about to start (a drag began). */
        void onPrepareChange();

        /** The remove button of the frame at position was tapped. */
        void onRemoveRequested(int position);

        /** The cell of the frame at position was tapped; view is the cell. */
        void onItemClick(int position, View view);

        /** A change started by onPrepareChange is done and changed the list. */
        void onChangeCommitted();
    }

    private final Context context;
    private ArrayList<BitmapInfo> items;
    private EditToolListener listener;
    private final Set<FrameHolder> boundHolders = new HashSet<>();
    private boolean moved;

    public EditToolAdapter(Context context, ArrayList<BitmapInfo> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(EditToolListener listener) {
        this.listener = listener;
    }

    /** Drops the listener and stops thumbnail loads still running. */
    public void release() {
        listener = null;
        for (FrameHolder holder : boundHolders) {
            Glide.clear(holder.thumbnail);
        }
        boundHolders.clear();
    }

    /** Lets go of the frame list (which stays as it is): the grid shows nothing afterwards. */
    public void clear() {
        items = null;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.selected_image_item, parent, false);
        // Square cells filling the grid's columns.
        if (parent instanceof RecyclerView
                && ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager
                && parent.getWidth() > 0) {
            int columns = ((GridLayoutManager) ((RecyclerView) parent).getLayoutManager()).getSpanCount();
            int size = (parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) / columns;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = size;
            params.height = size;
            view.setLayoutParams(params);
        }
        return new FrameHolder(view);
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position) {
        BitmapInfo info = items.get(position);
        holder.count.setText(String.valueOf(position + 1));
        String path = info == null ? null : info.getThumbnailPath();
        if (path != null) {
            Glide.with(context).load(new File(path)).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .centerCrop().dontAnimate().into(holder.thumbnail);
        } else {
            Glide.clear(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }
        boundHolders.add(holder);
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position, List<Object> payloads) {
        if (payloads.contains(UPDATE_COUNT_PAYLOAD)) {
            holder.count.setText(String.valueOf(position + 1));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onViewRecycled(FrameHolder holder) {
        Glide.clear(holder.thumbnail);
        boundHolders.remove(holder);
        super.onViewRecycled(holder);
    }

    /** A drag began: the listener is told a change is coming. */
    @Override
    public void onDragStarted() {
        moved = false;
        if (listener != null) {
            listener.onPrepareChange();
        }
    }

    /** Moves the frame at from to to, while it is dragged. */
    @Override
    public void onItemMove(int from, int to) {
        if (items == null || from == to || from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
            return;
        }
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        moved = true;
        notifyItemMoved(from, to);
    }

    /** The drag ended: numbers are redone and, if the order changed, the listener is told. */
    @Override
    public void onDragFinished() {
        notifyItemRangeChanged(0, getItemCount(), UPDATE_COUNT_PAYLOAD);
        if (moved && listener != null) {
            listener.onChangeCommitted();
        }
        moved = false;
    }

    class FrameHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView count;

        FrameHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            count = view.findViewById(R.id.count_txt);
            View remove = view.findViewById(R.id.remove_thumbnail);
            remove.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onRemoveRequested(position);
                }
            });
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position, v);
                }
            });
        }
    }
}
