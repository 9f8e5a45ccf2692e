/*
 * Shows a grid of ListItem images, loaded by Glide from the file path in getTitle, and lets the
 * user toggle them in and out of a selection list shared with the caller. Selection state lives in
 * two places that toggleSelection keeps in step: each item's selected flag and the shared list,
 * whose order is the order of picking. Changes are reported through SelectionListener with the
 * item's index in the shared list. Check-mark redraws go through the "UPDATE_CHECK_PAYLOAD"
 * partial bind, which touches only the mark. Items whose title is null are shown as errors and
 * ignore taps.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.media.zatashima.studio.model.ListItem;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.ClickTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class SelectableImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    /**
     * Owned by the caller. This adapter appends and removes items, so the caller always sees the
     * current selection in pick order.
     */
    private final List<ListItem> selected;
    private List<ListItem> images = new ArrayList<>();
    private SelectionListener selectionListener;

    public SelectableImageAdapter(Activity activity, List<ListItem> selected) {
        this.activity = activity;
        this.selected = selected;
    }

    /**
     * Flips the item's flag, then brings the shared list in line. Adding reports index size()-1,
     * the new last slot. Removal looks up the index before removing, so the listener gets the slot
     * the item had; for example, removing the second of three picks reports 1. The contains checks
     * keep an item from being added twice.
     */
    private void toggleSelection(int position) {
        ListItem model = images.get(position);
        model.setSelected(!model.isSelected());
        if (model.isSelected() && !selected.contains(model)) {
            selected.add(model);
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selected, selected.size() - 1, true);
            }
        }

        if (!model.isSelected() && selected.contains(model)) {
            int pos = selected.indexOf(model);
            selected.remove(model);
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(selected, pos, false);
            }
        }
        notifyItemChanged(position, "UPDATE_CHECK_PAYLOAD");
    }

    @Override
    public int getItemCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A payload bind only updates the check mark. Any other payload, or none, falls through to
        // the full bind.
        if (payloads.size() > 0) {
            Object object = payloads.get(0);
            if (object != null && object.equals("UPDATE_CHECK_PAYLOAD")) {
                ((ImageHolder) holder).checkMark.setVisibility(images.get(position).isSelected() ? View.VISIBLE : View.GONE);
                return;
            }
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Clears the flag and refreshes the mark but leaves the shared list alone, so removing the
     * item from that list is up to the caller.
     */
    public void deselect(ListItem item) {
        item.setSelected(false);
        notifyItemChanged(images.indexOf(item), "UPDATE_CHECK_PAYLOAD");
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Replaces the list wholesale and rebinds every cell.
     */
    public void setImages(List<ListItem> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.export_image_item, parent, false);
        final ImageHolder holder = new ImageHolder(root);
        ((ImageHolder) holder).zoomButton.setOnClickListener((view) -> {
            // Reads the position at click time rather than at creation, so it follows moves. The
            // range and title checks skip holders with no position, such as -1.
            int pos = holder.getAdapterPosition();
            if (pos >= 0 && pos < images.size() && images.get(pos).getTitle() != null) {
                selectionListener.onZoomClicked((View) view.getParent(), images.get(pos), pos);
            }
        });

        ((ImageHolder) holder).root.setOnTouchListener(new ClickTouchListener(activity) {
            @Override
            protected void onSingleTap(View v) {
                super.onSingleTap(v);
                int pos = holder.getAdapterPosition();
                if (pos < images.size() && pos >= 0) {
                    if (images.get(pos).getTitle() != null) {
                        toggleSelection(pos);
                    }
                }
            }

            @Override
            protected void onLongPress(View v) {
                super.onLongPress(v);

                int pos = holder.getAdapterPosition();
                if (pos >= 0 && pos < images.size() && images.get(pos).getTitle() != null) {
                    toggleSelection(pos);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ImageHolder) {
            // An item with no path gets the error drawable and no check mark or load.
            if (images.get(position).getTitle() == null) {
                ((ImageHolder) holder).checkMark.setVisibility(View.GONE);
                ((ImageHolder) holder).picture.setImageResource(R.drawable.ic_error_outline_white);
            } else {
                BitmapRequestBuilder requestBuilder = Glide.with(activity)
                        .load(new File(images.get(position).getTitle()))
                        .asBitmap();
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
                requestBuilder.fallback(75);
                requestBuilder.fitCenter();
                requestBuilder.priority(Priority.NORMAL);
                requestBuilder.placeholder(R.drawable.empty_item_bg);
                requestBuilder.error(R.drawable.ic_error_outline_white);
                requestBuilder.into(((ImageHolder) holder).picture);

                ((ImageHolder) holder).checkMark.setVisibility(images.get(position).isSelected() ? View.VISIBLE : View.GONE);
                ((ImageHolder) holder).countText.setText(String.valueOf(position + 1));
            }
        }
    }

    public void clearImageCache() {
        StudioUtils.clearImageCache();
    }

    /**
     * Clears every item's flag and refreshes all marks through the payload. Like deselect, it
     * leaves the shared list unchanged.
     */
    public void deselectAll() {
        for (ListItem item : images) {
            item.setSelected(false);
        }
        notifyItemRangeChanged(0, images.size(), "UPDATE_CHECK_PAYLOAD");
    }

    public interface SelectionListener {
        void onZoomClicked(View parent, ListItem exportImage, int pos);
        void onSelectionChanged(List<ListItem> selected, int pos, boolean selected_);
    }

    private class ImageHolder extends RecyclerView.ViewHolder {
        View zoomButton;
        ImageView picture;
        View checkMark;
        TextView countText;
        View root;

        public ImageHolder(View itemView) {
            super(itemView);
            root = itemView;
            picture = itemView.findViewById(R.id.picture);
            checkMark = itemView.findViewById(R.id.check);
            zoomButton = itemView.findViewById(R.id.zoom);
            countText = itemView.findViewById(R.id.count_txt);
        }
    }
}
