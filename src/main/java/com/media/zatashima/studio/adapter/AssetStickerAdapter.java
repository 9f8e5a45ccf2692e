package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class AssetStickerAdapter extends BaseAdapter {
    private String assetDir = null;
    private LayoutInflater inflater;
    private ArrayList<Uri> uris;
    private Context context;

    public AssetStickerAdapter(Context context, String assetDir) {
        inflater = LayoutInflater.from(context);
        this.assetDir = assetDir;
        this.context = context;

        loadAssets();
    }

    private void loadAssets() {
        uris = new ArrayList<>();
        try {
            String[] imageList;
            imageList = context.getAssets().list(assetDir);
            for (String image : imageList) {
                uris.add(Uri.parse("file:///android_asset/" + assetDir + "/" + image));
            }
            notifyDataSetChanged();
        } catch (IOException ignored) {
        }
    }

    /**
     * Order matters here. The adapter notifies while the list is already empty, so an attached
     * grid redraws with zero items before the context and inflater are nulled. getView must not
     * run after this, since it uses both.
     */
    public void clear() {
        uris.clear();
        notifyDataSetChanged();
        inflater = null;
        context = null;
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of indexing when the list is empty. A non-empty list still expects
        // the position to be in range.
        if (uris == null || uris.size() <= 0) {
            return null;
        } else {
            return uris.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconHolder holder;

        // A new cell is inflated only when no recycled convertView is offered. Its holder is
        // stored as the view's tag, so recycled cells skip the view lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.emoji_grid_item, null, false);
            holder = new IconHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IconHolder) convertView.getTag();
        }

        // Glide shows the placeholder while loading and the error drawable on failure, then binds
        // the bitmap into the cell's icon view.
        if (holder != null && uris.size() > 0) {
            BitmapRequestBuilder requestBuilder;
            requestBuilder = Glide.with(context).load(uris.get(position)).asBitmap();
            requestBuilder.placeholder(R.drawable.empty_item_bg);
            requestBuilder.error(R.drawable.ic_error_outline_white);
            requestBuilder.fallback(50);
            requestBuilder.into(holder.icon);
        }

        return convertView;
    }

    private class IconHolder {
        private final ImageView icon;

        private IconHolder(View v) {
            icon = v.findViewById(R.id.icon);
        }
    }

}
