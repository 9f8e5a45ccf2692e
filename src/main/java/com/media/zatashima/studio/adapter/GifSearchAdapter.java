/*
 * Backs a grid of GIF search results held as Giphy Media objects. setMedia copies a new result
 * list in and can optionally notify, while clearMedia empties the list and notifies. getView loads
 * each cell's fixed-width downsampled GIF with Glide, getItem returns the original GIF URL and
 * getMediaId returns the id.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;


import com.giphy.sdk.core.models.Media;
import com.media.zatashima.studio.utils.StudioUtils;

import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;
import com.bumptech.glide.GifRequestBuilder;
import com.bumptech.glide.Glide;

public class GifSearchAdapter extends BaseAdapter {

    /**
     * The adapter's own list. setMedia copies the given entries into it and does not keep the
     * caller's list.
     */
    private final ArrayList<Media> mediaList = new ArrayList<>();

    private Context context;
    protected GifSearchAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    protected String getMediaId(int position) {
        // Returns null for an empty list. For a non-empty list, the index must be within bounds.
        if (mediaList.size() > 0) {
            return mediaList.get(position).getId();
        }
        return null;
    }

    protected void clearMedia() {
        mediaList.clear();
        notifyDataSetChanged();
    }

    protected void setMedia(List<Media> mediaList, boolean notify) {
        this.mediaList.clear();
        this.mediaList.addAll(mediaList);

        // With notify set to false, the list changes without a redraw until notifyDataSetChanged
        // is called.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int i) {
        if (mediaList.size() > 0) {
            // The item is the original GIF URL, not the downsampled one shown in the cell.
            return mediaList.get(i).getImages().getOriginal().getGifUrl();
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private LayoutInflater inflater;

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        GifViewHolder holder;

        // Reuses convertView when one is given and keeps its GifViewHolder in the view tag, so
        // findViewById runs only once per inflated view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.emoji_grid_item, null, false);
            holder = new GifViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GifViewHolder) convertView.getTag();
        }

        if (holder != null && mediaList.size() > 0) {
            GifRequestBuilder<String> request = Glide.with(context).load(mediaList.get(i).getImages().getFixedWidthDownsampled().getGifUrl()).asGif();
            request.placeholder(R.drawable.empty_item_bg);
            request.error(R.drawable.ic_error_outline_white);

            request.fallback(50);
            // Glide sizes the GIF to a previewSize square, whatever size the cell has in its
            // layout.
            request.override(StudioUtils.previewSize, StudioUtils.previewSize);

            request.into(holder.icon);
        }
        return convertView;
    }

    private class GifViewHolder {
        private final ImageView icon;

        private GifViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
        }


    }

}
