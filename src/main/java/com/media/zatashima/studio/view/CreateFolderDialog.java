package com.media.zatashima.studio.view;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.media.zatashima.studio.utils.StudioUtils;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/**
 * Asks for the name of a new folder. OK hands the trimmed name to the listener and closes; an
 * empty name is refused: the dialog stays open and says so.
 */
public class CreateFolderDialog {

    public interface FolderNameListener {
        void createFolder(String name);
    }

    private final Activity activity;
    private FolderNameListener listener;

    public CreateFolderDialog(Activity activity) {
        this.activity = activity;
    }

    public void setFolderNameListener(FolderNameListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        float density = activity.getResources().getDisplayMetrics().density;
        EditText input = new EditText(activity);
        input.setId(R.id.folder_name);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.new_folder_hint);
        FrameLayout frame = new FrameLayout(activity);
        int padding = (int) (20 * density);
        frame.setPadding(padding, (int) (8 * density), padding, 0);
        frame.addView(input);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_new_folder)
                .setView(frame)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        StudioUtils.styleDialog(activity, dialog);
        // Set once shown, so that OK with an empty name does not close the dialog.
        if (dialog.isShowing()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String name = input.getText().toString().trim();
                if (name.isEmpty()) {
                    input.setError(activity.getString(R.string.new_folder_empty));
                    return;
                }
                dialog.dismiss();
                if (listener != null) {
                    listener.createFolder(name);
                }
            });
        }
    }
}
