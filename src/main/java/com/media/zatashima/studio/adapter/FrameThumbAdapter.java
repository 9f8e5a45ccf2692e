/*
 * Binds a strip of frame thumbnails from a list of SelectionState entries. Each cell shows a
 * thumbnail, a frame image and a selection icon. Enabled entries are drawn with their frame
 * enlarged, and when showSelection is false their icon is tinted with a colour that cycles through
 * the color_material array. Clicking a cell reports its position to the
 * EditorFragment.ValueListener as the new index.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.media.zatashima.studio.fragment.EditorFragment;
import com.media.zatashima.studio.model.SelectionState;
import com.media.zatashima.studio.view.TintedDrawable;

import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class FrameThumbAdapter extends RecyclerView.Adapter<FrameThumbAdapter.FrameViewHolder> {

    private final Context context;
    /**
     * Held by reference and never modified by the adapter.
     */
    private final List<SelectionState> items;
    private final boolean showSelection;
    /**
     * Colour palette read once from resources and indexed by position modulo its length.
     */
    private final int[] colors;
    private EditorFragment.ValueListener listener = null;

    public FrameThumbAdapter(Context context, boolean showSelection, List<SelectionState> items, EditorFragment.ValueListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;

        this.colors = context.getResources().getIntArray(R.array.color_material);
        this.showSelection = showSelection;
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.frame_thumbnail, parent, false);
        return new FrameViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(final FrameViewHolder holder, final int position) {
        SelectionState item = items.get(position);
        holder.selectedThumb.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
        // Both visibility and the selected state follow isEnabled, so the icon appears only on
        // enabled entries.
        holder.selectedThumb.setSelected(item.isEnabled());

        float frameScale = 1.0F;

        if (item.isEnabled()) {
            if (!showSelection) {
                // Wraps the icon's current drawable with a tint from the palette. With 10 colours,
                // position 13 takes colors[3]. When showSelection is true, the existing drawable
                // is kept untinted.
                holder.selectedThumb.setImageDrawable(new TintedDrawable(holder.selectedThumb.getDrawable(), colors[position % colors.length]));
            }
            // Enabled frames are drawn at 120% on both axes. Other frames reset to 1.0, so a
            // reused holder loses the enlargement.
            frameScale = 1.2f;
        } else {
            // Disabled entries go back to the ic_e_choose icon, which replaces any tint left from
            // an earlier binding of this holder.
            holder.selectedThumb.setImageResource(R.drawable.ic_e_choose);
        }
        holder.frameImage.setScaleX(frameScale);
        holder.frameImage.setScaleY(frameScale);

        // A position of 0 means no thumbnail: nothing is loaded and the view is hidden. Any other
        // value is handed to Glide's load as it stands.
        if (item.getPosition() != 0) {
            holder.thumb.setVisibility(View.VISIBLE);
            BitmapRequestBuilder requestBuilder =
                    Glide.with(context)
                            .load(item.getPosition())
                            .asBitmap();
            requestBuilder.placeholder(R.drawable.empty_item_bg);
            requestBuilder.error(R.drawable.ic_error_outline_white);

            // RESULT caches the transformed bitmap on disk, so a later bind can reuse the fitted
            // image.
            requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);

            requestBuilder.dontAnimate();

            requestBuilder.fitCenter();
            requestBuilder.priority(Priority.NORMAL);
            requestBuilder.into(holder.thumb);
        } else {
            holder.thumb.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The bound position is captured, so the listener receives the index the cell had
                // when it was last bound.
                listener.onIndexChanged(position);
            }
        });
    }


    class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView thumb, frameImage;
        AppCompatImageView selectedThumb;

        public FrameViewHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.frame_thumb);
            selectedThumb = (AppCompatImageView) view.findViewById(R.id.selected_thumb);
            frameImage = (ImageView) view.findViewById(R.id.frame_img);
        }
    }
}
