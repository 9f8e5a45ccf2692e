/*
 * Shows the chosen media files as a numbered strip of thumbnails, each with a remove button. A
 * remove tap deletes the item from the shared `items` list, notifies the RecyclerView, then passes
 * the removed file and its old position to the RemoveListener. Each label shows its position + 1,
 * and the UPDATE_COUNT_PAYLOAD bind rewrites only that number, leaving the thumbnail in place.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.utils.StudioUtils;
import android.view.animation.BounceInterpolator;

import java.io.File;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class SelectedPictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list, edited in place on removal; a null list shows zero rows.
     */
    private final List<MediaFile> items;
    private final Activity activity;
    private final RemoveListener removeListener;
    /**
     * Starts at construction time, so a remove tap that comes too soon after the adapter is
     * created is ignored as well.
     */
    private long lastClickTime;

    public interface RemoveListener {
        void onItemRemoved(MediaFile mediaFile, int position);
    }

    public SelectedPictureAdapter(Activity activity, List<MediaFile> items, RemoveListener removeListener) {
        this.items = items;
        this.activity = activity;
        this.removeListener = removeListener;
        this.lastClickTime = System.currentTimeMillis();
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Example: after the first item is removed, a payload bind of the row now at position 0
        // sets its label back to 1.
        if (payloads.size() > 0 && payloads.get(0) != null && payloads.get(0).equals("UPDATE_COUNT_PAYLOAD")) {
            ((SelectedViewHolder)holder).countText.setText(String.valueOf(position + 1));
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it shifts after each removal.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_image_item, parent, false);
        SelectedViewHolder holder = new SelectedViewHolder(v);

        holder.getRemoveButton().setOnClickListener(view -> {
            // Taps that come within StudioUtils.defaultSide milliseconds of the last accepted tap
            // are ignored; the time is updated only when a tap is accepted.
            if (System.currentTimeMillis() - lastClickTime > StudioUtils.defaultSide) {
                ((View) view.getParent()).clearAnimation();
                ((View) view.getParent()).animate()
                        .scaleX(0.9f)
                        .scaleY(0.9f)
                        .setDuration(80)
                        .setListener(null)
                        .setInterpolator(new BounceInterpolator()).start();
                try {
                    // A row already being removed has position -1, so the removal throws; the
                    // exception is logged and nothing else changes.
                    int pos = holder.getAdapterPosition();
                    // The list shrinks before the notify, so the item count matches the removal
                    // when the RecyclerView asks.
                    MediaFile picture = items.remove(pos);
                    notifyItemRemoved(pos);
                    if (removeListener != null) removeListener.onItemRemoved(picture, pos);
                } catch (Exception e) {
                    StudioUtils.logError(e);
                }
                lastClickTime = System.currentTimeMillis();
            }

        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        SelectedViewHolder holder = (SelectedViewHolder) viewHolder;
        String filePath = items.get(position).getName();

        BitmapRequestBuilder thumb = Glide.with(activity)
                .load(new File(filePath))
                .asBitmap();
        // A preview at one tenth of the size loads first, then the full thumbnail of previewSize.
        thumb.thumbnail(0.1f);
        thumb.placeholder(R.drawable.empty_item_bg);
        thumb.error(R.drawable.ic_error_outline_white);
        thumb.diskCacheStrategy(DiskCacheStrategy.RESULT);
        thumb.fitCenter();
        thumb.fallback(75);
        thumb.override(StudioUtils.previewSize, StudioUtils.previewSize);
        // Returning false from both callbacks lets Glide show the error drawable or set the bitmap
        // itself.
        thumb.listener(new RequestListener<File, Bitmap>() {
            @Override
            public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }
        });
        thumb.into(holder.getThumbnail());

        ((View) holder.getRemoveButton().getParent()).setScaleX(1.0f);
        ((View) holder.getRemoveButton().getParent()).setScaleY(1.0f);

        holder.countText.setVisibility(View.VISIBLE);
        // Labels are numbered from 1.
        holder.countText.setText(String.valueOf(position+1));
    }

    private class SelectedViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final ImageView removeButton;
        private final TextView countText;

        private SelectedViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            // Thumbnails are center-cropped; the scale type is set once, when the holder is
            // created.
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            removeButton = (ImageView) view.findViewById(R.id.remove_thumbnail);
            countText = (TextView) itemView.findViewById(R.id.count_txt);
        }

        public ImageView getRemoveButton() {
            return removeButton;
        }

        public ImageView getThumbnail() {
            return thumbnail;
        }
    }
}
