package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import c.b.a.f_2;
import c.b.a.l;

import com.media.zatashima.studio.model.ListItem;
import com.media.zatashima.studio.view.BounceInterpolator;

import java.io.File;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Strip of chosen images with a remove button each. Removal edits the shared items list directly.
 */
public class SelectedImageAdapter extends RecyclerView.g_2<RecyclerView.d0> {

    private final Activity activity;
    private final List<ListItem> items;
    private final RemoveListener removeListener;

    public SelectedImageAdapter(Activity activity, List<ListItem> items, RemoveListener removeListener) {
        this.items = items;
        this.activity = activity;
        this.removeListener = removeListener;
    }

    @Override
    public int a() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long b(int position) {
        // Ids are positions, so an id follows the slot, not the image.
        return position;
    }

    @Override
    public RecyclerView.d0 b(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_image_item, parent, false);
        final RemovableHolder holder = new RemovableHolder(root);
        // The tapped tile shrinks to 0.9 with a bounce over 80ms.
        holder.getRemoveButton().setOnClickListener((view) -> {
            ((View) view.getParent()).clearAnimation();
            ((View) view.getParent()).animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).setListener(null).setInterpolator(new BounceInterpolator()).start();
            // If the removal throws, the exception is dropped and the listener is not told.
            try {
                ListItem targetItem = items.remove(holder.h());
                f(holder.h());
                if (removeListener != null) {
                    removeListener.onItemRemoved(targetItem);
                }
            } catch (Exception ignored) {
            }
        });

        return holder;
    }

    /**
     * Binding resets the tile scale to 1, because the remove animation leaves it at 0.9 and
     * holders are recycled.
     */
    @Override
    public void b(RecyclerView.d0 holder, final int position) {
        f_2 requestBuilder = l.a(activity)
                .a(new File(items.get(position).getTitle()));
        requestBuilder.b_5(R.drawable.empty_item_bg);
        requestBuilder.a_6(R.drawable.ic_error_outline_white);
        requestBuilder.a(((RemovableHolder) holder).thumbnail);

        ((View) ((RemovableHolder) holder).getRemoveButton().getParent()).setScaleX(1f);
        ((View) ((RemovableHolder) holder).getRemoveButton().getParent()).setScaleY(1f);
    }

    private class RemovableHolder extends RecyclerView.d0 {
        private final ImageView thumbnail;
        private final ImageView removeButton;

        private RemovableHolder(View v) {
            super(v);
            thumbnail = v.findViewById(R.id.thumbnail);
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
