/*
 * Puts a RecyclerView, fed by one FolderListAdapter, inside a PopupWindow. setFolders and
 * setOnFolderSelectedListener pass straight to that adapter, so the popup keeps no list state of
 * its own.
 */
package com.media.zatashima.studio.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.adapter.FolderListAdapter;
import com.media.zatashima.studio.model.Album;

import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Drop-down list of the albums (a FolderListAdapter) from which the picker takes a folder.
 */
public class FolderPopup extends PopupWindow {

    /**
     * Created once with the list. The setters update this adapter rather than replace it.
     */
    private final FolderListAdapter adapter;

    public FolderPopup(Activity activity) {
        super(activity);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new FolderListAdapter(activity);
        list.setAdapter(adapter);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Half the screen height in pixels; for example, a screen 1920 px tall gives 960.
        setHeight(activity.getResources().getDisplayMetrics().heightPixels / 2);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.window_bg)));
        // Focusable lets the popup take keys such as Back. Outside touches let a tap beyond the
        // popup dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setFolders(List<Album> folders) {
        adapter.setFolders(folders);
    }

    public void setOnFolderSelectedListener(FolderListAdapter.FolderSelectListener listener) {
        adapter.setListener(listener);
    }
}
