/*
 * Lists File entries in a RecyclerView as one files_list_item row per file, showing the file's
 * name and its last-modified date in the device's date format. Tapping a row hands that File to
 * the DirectoryListener. setFiles replaces the list without notifying the adapter.
 */
package com.media.zatashima.studio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.FileChooserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
    private final Context context;
    private final FileChooserActivity.DirectoryListener listener;
    private ArrayList<File> files = new ArrayList<>();


    public FileListAdapter(Context context, FileChooserActivity.DirectoryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.files_list_item, parent, false);
        FileViewHolder fileViewHolder = new FileViewHolder(view);
        return fileViewHolder;
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, final int position) {
        File item = files.get(position);
        holder.fileName.setText(item.getName());

        // lastModified returns 0 when the time cannot be read, and 0 formats as the epoch date.
        Date date = new Date(item.lastModified());
        // The application context's settings choose the short date pattern, and the formatted
        // result is shown in the fileSize view.
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());

        holder.fileSize.setText(format.format(date));

        holder.rowView.setOnClickListener(v -> {
            if (listener != null) {
                // The file is looked up again by the bound position at click time, so the row
                // reports whatever file sits at that index then.
                listener.onDirectorySelected(files.get(position));
            }
        });
    }

    public void setFiles(ArrayList<File> files) {
        // Empties the old list object before the swap and does not call notifyDataSetChanged, so
        // rows change on screen only after something else notifies the adapter.
        if (this.files != null) {
            this.files.clear();
        }
        this.files = files;
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        TextView fileName, fileSize;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;
            fileName = (TextView) itemView.findViewById(R.id.filename);
            fileSize = (TextView) itemView.findViewById(R.id.filesize);
        }
    }
}
