/*
 * Binds a list of OptionItem entries to effect thumbnails in a RecyclerView. Each cell shows the
 * item's name, a selected icon, an extra label and a thumbnail that Glide loads from the item's
 * getPosition() value. Colors come from the color_material array, indexed by position modulo the
 * array length, so cells cycle through the palette. A checked item is drawn enlarged with its
 * selected icon shown. Taps only report the cell's position to the PositionListener; the adapter
 * itself changes no item state.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;

import com.media.zatashima.studio.fragment.EditorFragment;
import com.media.zatashima.studio.model.OptionItem;
import com.media.zatashima.studio.view.TintedDrawable;

import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class EffectThumbnailAdapter extends RecyclerView.Adapter<EffectThumbnailAdapter.ThumbnailHolder> {

    private List<OptionItem> effects = null;
    private final Context context;
    private EditorFragment.PositionListener listener = null;
    /**
     * Read once in the constructor. It must be non-empty, since every bind takes the position
     * modulo its length.
     */
    private final int[] colors;
    /**
     * When true, the label text is white and the selected icon keeps its own colors instead of
     * being tinted.
     */
    private final boolean monochrome;

    public EffectThumbnailAdapter(Context context, boolean monochrome, List<OptionItem> effectItems, EditorFragment.PositionListener listener) {
        effects = effectItems;
        this.context = context;
        this.listener = listener;
        this.colors = context.getResources().getIntArray(R.array.color_material);
        this.monochrome = monochrome;
    }

    @Override
    public int getItemCount() {
        return effects.size();
    }

    @Override
    public void onBindViewHolder(final ThumbnailHolder holder, final int position) {
        final OptionItem optionItem = effects.get(position);
        holder.name.setText(optionItem.getName());
        holder.name.setSelected(optionItem.isChecked());

        //text background color
        holder.name.setBackgroundColor(colors[position % colors.length]);

        holder.selectedIcon.setVisibility(optionItem.isChecked() ? View.VISIBLE : View.GONE);
        holder.selectedIcon.setSelected(optionItem.isChecked());

        // The label shows only for items that are visible and not checked, so checking an item
        // hides it.
        holder.proText.setVisibility(optionItem.isVisible() && !optionItem.isChecked() ? View.VISIBLE : View.GONE);
        holder.proText.setTextColor(monochrome ? Color.WHITE : colors[position % colors.length]);

        //tint color
        float scaleVal = 1.0f;
        // A checked thumbnail is scaled to 1.2x. Every other cell is set back to 1.0, because a
        // recycled holder may still carry the enlarged scale.
        if (optionItem.isChecked()) {
            scaleVal = 1.2f;
            if(!monochrome) {
                // Wraps the icon's current drawable in a tint of the cell's palette color.
                holder.selectedIcon.setImageDrawable(new TintedDrawable(holder.selectedIcon.getDrawable(), colors[position % colors.length]));
            }
        } else {
            // Unchecked cells restore the default icon, undoing any tint left by an earlier bind
            // of this recycled holder.
            holder.selectedIcon.setImageResource(R.drawable.ic_e_choose);
        }
        holder.thumbnail.setScaleX(scaleVal);
        holder.thumbnail.setScaleY(scaleVal);

        optionItem.isVisible();
        holder.lockIcon.setSelected(false);
        holder.lockIcon.setBackgroundResource(R.drawable.ic_lock_black_24dp);
        holder.sticker.setVisibility(View.GONE);
        // The Integer is handed to Glide as the model, so Glide treats it as a resource id. The
        // transformed result is cached on disk, the fade is skipped and the image is fit-centered.
        BitmapRequestBuilder requestBuilder = Glide.with(context).load(Integer.valueOf(optionItem.getPosition())).asBitmap();
        requestBuilder.placeholder(R.drawable.empty_item_bg);
        requestBuilder.error(R.drawable.ic_error_outline_white);
        requestBuilder.diskCacheStrategy(DiskCacheStrategy.RESULT);
        requestBuilder.dontAnimate();
        requestBuilder.fitCenter();
        requestBuilder.priority(Priority.NORMAL);
        requestBuilder.into(holder.thumbnail);

        // The lambda captures the position from this bind, so the reported index is the one this
        // holder was last bound with.
        holder.root.setOnClickListener(view -> {
            if (listener != null) {
                listener.onIndexChanged(position);
            }
        });
    }

    @Override
    public EffectThumbnailAdapter.ThumbnailHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.effect_thumbnail, viewGroup, false);
        return new ThumbnailHolder(root);
    }

    /**
     * Looks up the cell's child views once, when the holder is created.
     */
    class ThumbnailHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView name;
        AppCompatImageView selectedIcon;
        View sticker;
        TextView proText;
        View lockIcon;
        View root;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            root = itemView;
            thumbnail = itemView.findViewById(R.id.effect_thumb);
            name = itemView.findViewById(R.id.effect_name);
            selectedIcon = itemView.findViewById(R.id.selected_thumb);
            sticker = itemView.findViewById(R.id.sticker);
            lockIcon = itemView.findViewById(R.id.lock_icon);
            proText = itemView.findViewById(R.id.pro_text);
            TextView explainTxt = itemView.findViewById(R.id.explain_txt);
        }
    }
}
