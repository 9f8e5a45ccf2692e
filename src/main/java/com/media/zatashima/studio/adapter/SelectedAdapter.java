/*
 * Adds to the superclass's strip adapter a tap-to-preview on each thumbnail and URI loading for
 * items without a path. It also takes drag reordering through DragSortCallback.Listener. Removal,
 * preview and drag start and end all go out through one Callback. The list is read here by
 * position and reordered in place.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.media.zatashima.studio.adapter.touch.DragSortCallback;
import com.media.zatashima.studio.model.MediaItem;

import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * The image picker's strip of selected items: a SelectedPictureAdapter whose thumbnails open the
 * preview and whose items can be dragged into another order (SelectionCallback). Items of the
 * system photo picker, which have no file, show their URI's image.
 */
public class SelectedAdapter extends SelectedPictureAdapter implements DragSortCallback.Listener {

    public interface Callback {
        void onItemPreview(View view, MediaItem item, int position);

        void onItemRemoved(MediaItem item, int position);

        void onMoveStarted();

        void onMoveFinished();
    }

    private final Activity activity;
    /**
     * The same list handed to the superclass constructor. Every element is cast to MediaItem, so
     * it must hold only MediaItems.
     */
    private final List items;
    private final Callback callback;

    public SelectedAdapter(Activity activity, List items, Callback callback) {
        // Removal events from the superclass are forwarded as onItemRemoved, with the picture cast
        // to MediaItem.
        super(activity, items, (picture, position) -> callback.onItemRemoved((MediaItem) picture, position));
        this.activity = activity;
        this.items = items;
        this.callback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        holder.itemView.findViewById(R.id.thumbnail).setOnClickListener(view -> {
            // The position is read at tap time, so it stays right after drags. A holder that is
            // being removed reports NO_POSITION and is ignored.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            MediaItem item = (MediaItem) items.get(position);
            // Everything in this strip is selected, so the item is flagged selected before the
            // preview opens.
            item.setSelected(true);
            callback.onItemPreview(holder.itemView, item, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        MediaItem item = (MediaItem) items.get(position);
        // This runs after the superclass bind and replaces its thumbnail only for items with an
        // empty path and a URI.
        if (TextUtils.isEmpty(item.getPath()) && item.getUri() != null) {
            Glide.with(activity).load(item.getUri()).asBitmap().centerCrop()
                    .placeholder(R.drawable.empty_item_bg)
                    .into((ImageView) holder.itemView.findViewById(R.id.thumbnail));
        }
    }

    /** Moves the item at from to to, in the list and on screen. */
    @Override
    public void onItemMove(int from, int to) {
        // Removing and then inserting at to puts the item exactly at to. For example, moving from
        // 0 to 2 in [A,B,C] gives [B,C] and then [B,C,A], which matches notifyItemMoved.
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public void onDragStarted() {
        callback.onMoveStarted();
    }

    @Override
    public void onDragFinished() {
        callback.onMoveFinished();
    }
}
