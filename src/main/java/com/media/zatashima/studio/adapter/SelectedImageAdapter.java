/*
 * Shows the caller's list of picked ListItem images as thumbnails, each with a remove button. A
 * remove click plays a short shrink, takes the item out of the shared list, tells RecyclerView of
 * the removal and hands the item to RemoveListener. Binding loads the image from the path in
 * getTitle and resets the scale the shrink left behind.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import com.media.zatashima.studio.model.ListItem;
import android.view.animation.BounceInterpolator;

import java.io.File;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class SelectedImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    /**
     * Owned by the caller, so removals here change the caller's list directly.
     */
    private final List<ListItem> items;
    private final RemoveListener removeListener;

    public SelectedImageAdapter(Activity activity, List<ListItem> items, RemoveListener removeListener) {
        this.items = items;
        this.activity = activity;
        this.removeListener = removeListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so they shift as items are removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_image_item, parent, false);
        final RemovableHolder holder = new RemovableHolder(root);
        // Shrinks the cell to 0.9 with a bounce over 80 ms, then removes the item at the holder's
        // current adapter position. Any exception from the removal, such as an index of -1 for a
        // holder with no position, is swallowed and no listener is called.
        holder.getRemoveButton().setOnClickListener((view) -> {
            ((View) view.getParent()).clearAnimation();
            ((View) view.getParent()).animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).setListener(null).setInterpolator(new BounceInterpolator()).start();
            try {
                ListItem targetItem = items.remove(holder.getAdapterPosition());
                notifyItemRemoved(holder.getAdapterPosition());
                if (removeListener != null) {
                    removeListener.onItemRemoved(targetItem);
                }
            } catch (Exception ignored) {
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Shows the placeholder while loading and the error drawable if the file can't be read.
        DrawableTypeRequest<File> requestBuilder = Glide.with(activity)
                .load(new File(items.get(position).getTitle()));
        requestBuilder.placeholder(R.drawable.empty_item_bg);
        requestBuilder.error(R.drawable.ic_error_outline_white);
        requestBuilder.into(((RemovableHolder) holder).thumbnail);

        ((View) ((RemovableHolder) holder).getRemoveButton().getParent()).setScaleX(1f);
        ((View) ((RemovableHolder) holder).getRemoveButton().getParent()).setScaleY(1f);
    }

    private class RemovableHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final ImageView removeButton;

        private RemovableHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.thumbnail);
            // Crops the image to fill the thumbnail view.
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            removeButton = v.findViewById(R.id.remove_thumbnail);
        }

        public ImageView getRemoveButton() {
            return removeButton;
        }
    }

    public interface RemoveListener {
        void onItemRemoved(ListItem item);
    }
}
