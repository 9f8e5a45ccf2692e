/*
 * Drives FileChooserActivity under Robolectric and reads its state from two places: the filename
 * text of the recycler rows, and the file names of the PathCrumbView paths in the crumb bar. Rows,
 * crumbs, the header's first child and the toolbar's action views are clicked directly. The main
 * test builds the chooser from the exact intent the save-path preference starts, walks the storage
 * tree and makes a folder. It then hands the chosen path back to the settings activity and checks
 * the stored preference and its summary. The second test opens the chooser above external storage
 * and presses Back until it finishes.
 */
package com.media.zatashima.studio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.media.zatashima.studio.FileChooserActivity;
import com.media.zatashima.studio.SettingActivity;
import com.media.zatashima.studio.fragment.SettingFragment;
import com.media.zatashima.studio.view.PathCrumbView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The save-folder chooser as the save-path setting opens it (request 13398). */
public class FileChooserActivityTest extends ToolsTest {

    /**
     * Only the RecyclerView's current children are read, in child order, so a row that is not laid
     * out at the moment would be missing from the list.
     */
    private static List<String> rows(FileChooserActivity chooser) {
        settle(100);
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText().toString());
        }
        return names;
    }

    /**
     * Clicks the child at the index rows gave for the name, which works because both read the same
     * RecyclerView children in the same order. An absent name fails with "<name> listed" instead
     * of clicking index -1.
     */
    private static void open(FileChooserActivity chooser, String name) {
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        int index = rows(chooser).indexOf(name);
        assertTrue(name + " listed", index >= 0);
        list.getChildAt(index).performClick();
        idle();
    }

    /**
     * Keeps only the last segment of each crumb's path, so crumbs for root/Alpha and
     * root/Alpha/Beta read as ["Alpha", "Beta"].
     */
    private static List<String> crumbs(FileChooserActivity chooser) {
        LinearLayout container = chooser.findViewById(R.id.container);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            paths.add(new File(((PathCrumbView) container.getChildAt(i)).getPath()).getName());
        }
        return paths;
    }

    /**
     * Clicks the item's action view, not the menu item, so the item must have one; findItem gives
     * null for an id the toolbar menu lacks, and this line would then throw.
     */
    private static void menu(FileChooserActivity chooser, int id) {
        settle(100);
        Toolbar toolbar = chooser.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(id).getActionView().performClick();
        idle();
    }

    /**
     * Takes the latest shown dialog, so the new action must have opened one. The dialog is
     * returned whether or not it closed, and callers check isShowing to see if the name was
     * accepted.
     */
    private static AlertDialog newFolder(FileChooserActivity chooser, String name) {
        menu(chooser, R.id.action_new);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.folder_name);
        input.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void browseMakeAndChooseAFolderForTheSavePathSetting() throws Exception {
        // Besides the nested folders, the fixture holds a dot-folder and a plain file, which the
        // listing must leave out, and the Saved folder the setting points at, so the chooser opens
        // there.
        File root = Environment.getExternalStorageDirectory();
        assertTrue(new File(root, "Alpha/Beta").mkdirs());
        assertTrue(new File(root, ".hidden").mkdirs());
        assertTrue(new File(root, "notes.txt").createNewFile());
        File saved = new File(root, "Saved");
        assertTrue(saved.mkdirs());
        // commit writes synchronously, so the value is stored before the settings screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_save_path", saved.getPath()).commit();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class)).setup().get();
        settle(500);
        SettingFragment fragment = (SettingFragment) settings.getFragmentManager().findFragmentById(R.id.setting_fragment);
        Preference savePath = fragment.findPreference("setting_save_path");
        SettingActivityTest.clickPreference(fragment, savePath);
        // The intent the preference started is reused to build the chooser, so it opens with
        // whatever extras the preference put in it.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(13398, started.requestCode);

        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, started.intent).setup().get();
        settle(500);
        // Opened at Saved, the bar holds only the Saved crumb; the storage root itself gets no
        // crumb.
        assertEquals(List.of("Saved"), crumbs(chooser));

        ((ViewGroup) chooser.findViewById(R.id.header)).getChildAt(0).performClick();
        // After going up to the root, only folders are listed: Alpha and Saved appear, the
        // dot-folder and notes.txt do not, and the crumb bar is empty.
        List<String> top = rows(chooser);
        assertTrue(top.toString(), top.contains("Alpha") && top.contains("Saved"));
        assertFalse(top.contains(".hidden") || top.contains("notes.txt"));
        assertTrue(crumbs(chooser).isEmpty());

        open(chooser, "Alpha");
        assertEquals(List.of("Beta"), rows(chooser));
        open(chooser, "Beta");
        // Beta has no subfolders, so the empty view is shown in place of the list.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.empty_view).getVisibility());
        assertEquals(List.of("Alpha", "Beta"), crumbs(chooser));
        ((LinearLayout) chooser.findViewById(R.id.container)).getChildAt(0).performClick();
        // Clicking the first crumb, Alpha, goes back there and the list returns with its one row.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(List.of("Beta"), rows(chooser));

        // An empty name is refused: the dialog stays and says so, and no folder is made.
        AlertDialog refused = newFolder(chooser, "   ");
        assertTrue(refused.isShowing());
        assertNotNull(((EditText) refused.findViewById(R.id.folder_name)).getError());
        // Alpha still holds Beta alone, so the blank name made nothing on disk.
        assertEquals(1, new File(root, "Alpha").list().length);
        refused.dismiss();
        // A valid name closes the dialog, makes the folder inside the folder being shown, Alpha,
        // and refreshes the rows to Beta then Gamma.
        assertFalse(newFolder(chooser, "Gamma").isShowing());
        assertTrue(new File(root, "Alpha/Gamma").isDirectory());
        assertEquals(List.of("Beta", "Gamma"), rows(chooser));

        // Back goes up one level instead of finishing, here from Alpha back to the root.
        chooser.onBackPressed();
        assertFalse(chooser.isFinishing());
        assertTrue(crumbs(chooser).isEmpty());
        open(chooser, "Alpha");
        open(chooser, "Gamma");
        // OK finishes with the folder being shown, given as an absolute path in the save_Path
        // extra.
        menu(chooser, R.id.action_ok);
        assertFinishedWith(chooser, Activity.RESULT_OK);
        Intent chosen = shadowOf(chooser).getResultIntent();
        String path = new File(root, "Alpha/Gamma").getAbsolutePath();
        assertEquals(path, chosen.getStringExtra("save_Path"));

        // The result goes back to the settings activity with the intent it started; the settings
        // then store the path and show it as the summary.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, chosen);
        idle();
        assertEquals(path, PreferenceManager.getDefaultSharedPreferences(app).getString("setting_save_path", null));
        assertEquals(path, savePath.getSummary().toString());
    }

    /** Opened at a folder outside external storage, the crumbs reach the top and Back leaves. */
    @Test
    public void startFolderOutsideStorageShowsItsCrumbsAndBackLeaves() {
        // The chooser is opened directly on the parent of external storage via the save_Path
        // extra, with no settings screen involved.
        File outside = Environment.getExternalStorageDirectory().getParentFile();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class,
                new Intent(app, FileChooserActivity.class).putExtra("save_Path", outside.getPath())).setup().get();
        settle(500);
        List<String> crumbs = crumbs(chooser);
        // The last crumb names the start folder itself, unlike the first test, where the storage
        // root got no crumb.
        assertEquals(outside.getName(), crumbs.get(crumbs.size() - 1));
        // Each Back goes up one level until the chooser finishes; the 64-press cap ends the loop
        // if it never does, and the assertion below then fails.
        for (int i = 0; i < 64 && !chooser.isFinishing(); i++) {
            chooser.onBackPressed();
        }
        assertFinishedWith(chooser, Activity.RESULT_CANCELED);
    }
}
