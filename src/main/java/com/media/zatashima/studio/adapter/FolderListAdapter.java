/*
 * Shows a list of Album folders. Each row holds a preview of the image at the album's path, the
 * album name, its item count and a check icon on the selected row. The preview size comes from the
 * file's own dimensions, which are read without decoding pixels, and Glide then loads the image at
 * that size. Tapping a row moves the selection, redraws every row and reports the album's name and
 * files to the FolderSelectListener given through setListener.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.media.zatashima.studio.model.Album;
import com.media.zatashima.studio.model.MediaFile;
import com.media.zatashima.studio.utils.StudioUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;

public class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.FolderViewHolder> {
    private final Context context;
    private List<Album> folders = new ArrayList<>();
    /**
     * Index of the row that shows the check icon. setFolders resets it to 0 and row clicks move
     * it.
     */
    private int selectedIndex = 0;
    private FolderSelectListener listener;
    public FolderListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false);
        FolderViewHolder fileViewHolder = new FolderViewHolder(view);
        return fileViewHolder;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public void setListener(FolderSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Shows folders; the first one is marked selected again.
     */
    public void setFolders(List<Album> folders) {
        this.folders = folders;
        selectedIndex = 0;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final FolderViewHolder holder, final int position) {
        Album bucket = folders.get(position);


        // calculate preview size
        String path = bucket.getPath();
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are read, so outWidth and outHeight are filled without allocating a
        // bitmap. Both are -1 if the file cannot be decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int height = o.outHeight;
        int width = o.outWidth;
        int previewSize = StudioUtils.previewSize;


        // Scales down only when a side exceeds previewSize, keeping the aspect ratio and setting
        // the longer side to previewSize. With previewSize 200, an 800x400 image has ratio 2, so
        // height becomes 400*200/800 = 100 and width becomes 200. A 300x600 image becomes 100x200.
        // Images that already fit keep their size.
        if (previewSize < height || previewSize < width) {
            if ((float) width / height > 1) {
                height = (int) (height * ((float) previewSize / width));
                width = previewSize;
            } else {
                width = (int) (width * ((float) previewSize / height));
                height = previewSize;
            }
        }
        // A failed bounds read leaves sizes that are not positive, and the row then shows the
        // error icon directly without asking Glide.
        if (height > 0 && width > 0) {
            BitmapRequestBuilder requestBuilder =
                    Glide.with(context)
                            .load(new File(path)).asBitmap();
            requestBuilder.placeholder(R.drawable.empty_item_bg);
            requestBuilder.error(R.drawable.ic_error_outline_white);
            requestBuilder.centerCrop();
            requestBuilder.fallback(75);
            requestBuilder.override(width, height);
            requestBuilder.into(holder.firstImage);
        } else {
            holder.firstImage.setImageResource(R.drawable.ic_error_outline_white);
        }
        holder.folderName.setText(bucket.getName());
        // Concatenating with an empty string turns the int count into text for setText.
        holder.imageCount.setText("" + bucket.getCount());

        holder.selectedIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);

        holder.rowView.setOnClickListener(v -> {
            if (listener != null) {
                // The selection moves only when a listener is set. notifyDataSetChanged then
                // redraws every row, so the previously selected row loses its check icon.
                selectedIndex = position;
                notifyDataSetChanged();
                listener.onFolderSelected(bucket.getName(), bucket.getFiles());
            }
        });
    }


    public interface FolderSelectListener {
        void onFolderSelected(String folderName, List<MediaFile> files);
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        ImageView firstImage, selectedIcon;
        TextView folderName, imageCount;

        public FolderViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;

            firstImage = (ImageView) itemView.findViewById(R.id.first_image);
            folderName = (TextView) itemView.findViewById(R.id.folder_name);
            imageCount = (TextView) itemView.findViewById(R.id.image_num);
            selectedIcon = (ImageView) itemView.findViewById(R.id.is_selected);
        }
    }
}
