/*
 * Feeds a RecyclerView with SavedItem entries and picks a layout for each item. Exported items get
 * the ads_container layout with its AdView, and the rest get a thumbnail cell whose image Glide
 * loads from the item's path. setItems swaps in the whole list and clearItems drops it, while
 * getItem and isAdAt read it by position. A single tap on a thumbnail cell goes to the
 * ItemClickListener with the position the cell was bound at.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;


import com.google.android.gms.ads.AdView;
import com.media.zatashima.studio.model.SavedItem;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.ItemClickListener;
import com.media.zatashima.studio.view.ClickTouchListener;

import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;

public class AdGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ItemClickListener listener;
    /**
     * Held by reference, not copied. It is null after clearItems, and then getItemCount reports 0
     * and getItem returns null.
     */
    private ArrayList<SavedItem> items;

    public AdGridAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 selects the ad layout in onCreateViewHolder and 1 selects the thumbnail
        // layout. isAdAt applies the same isExported test.
        if (items.get(position).isExported()) {
            return 0;
        }
        return 1;
    }

    public void setItems(ArrayList<SavedItem> items) {
        // The previous list is cleared only when a different list arrives, so passing the current
        // list again keeps its contents. Clearing empties the old list object itself, not a copy.
        if (this.items != null && this.items != items) {
            this.items.clear();
        }
        this.items = items;
        notifyDataSetChanged();
    }

    public void clearItems() {
        // Empties the list object before dropping it, so any other holder of that list also sees
        // it empty.
        items.clear();
        items = null;
        notifyDataSetChanged();
    }

    public SavedItem getItem(int selectedPosition) {
        // Returns null instead of throwing when the list is null or the index falls outside
        // 0..size-1.
        if (items != null && selectedPosition >= 0 && selectedPosition < items.size()) {
            return items.get(selectedPosition);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_container, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_grid_item, parent, false);
            return new GridItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AdViewHolder) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            // Ad cells are bound with their AdView hidden, and nothing in this adapter shows it
            // again.
            adViewHolder.adView.setVisibility(View.GONE);
        } else {
            GridItemViewHolder grid_holder = (GridItemViewHolder) holder;
            String image_path = items.get(position).getPath();
            BitmapRequestBuilder requestBuilder =
                    Glide.with(context)
                            .load(image_path)
                            .asBitmap();
            requestBuilder.placeholder(R.drawable.empty_item_bg);
            requestBuilder.error(R.drawable.ic_error_outline_white);

            requestBuilder.fallback(R.drawable.ic_error_outline_white);
            requestBuilder.fitCenter();
            requestBuilder.approximate();
            requestBuilder.dontAnimate();


            // Glide decodes into a square with StudioUtils.previewSize on each side, and fitCenter
            // scales the image to fit inside that square.
            requestBuilder.override(StudioUtils.previewSize, StudioUtils.previewSize);
            requestBuilder.into(grid_holder.getThumbnail());

            // The foreground overlay is always hidden here, because this adapter keeps no
            // selection state.
            grid_holder.getForeground().setVisibility(View.GONE);


            // touch listener on the item view
            grid_holder.itemView.setOnTouchListener(new ClickTouchListener(context) {
                @Override
                protected void onSingleTap(View v) {
                    super.onSingleTap(v);
                    // The bind-time position is captured, so the tap is dropped if the list has
                    // since become null or shrunk to that size or less.
                    if (items == null || position >= items.size()) {
                        return;
                    }
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    public boolean isAdAt(int position) {
        // Out-of-range positions, negative ones included, give false instead of throwing.
        if (position >= items.size() || position < 0) {
            return false;
        }
        return (items.get(position).isExported());
    }

    private class AdViewHolder extends RecyclerView.ViewHolder {
        AdView adView;

        private AdViewHolder(View view) {
            super(view);
            // The adView id is looked up inside the inflated ads_container layout.
            adView = (AdView) itemView.findViewById(R.id.adView);
        }
    }

    private class GridItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnail;
        private final AppCompatImageView foreground;

        private GridItemViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            // Crop scaling is set in code on each new holder, whatever the layout declares.
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            foreground = (AppCompatImageView) view.findViewById(R.id.foreground);
        }

        public AppCompatImageView getForeground() {
            return foreground;
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }
    }

}
