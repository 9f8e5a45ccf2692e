/*
 * Drives SettingActivity and its SettingFragment, a framework PreferenceFragment, under
 * Robolectric. Rows are tapped through the fragment's ListView adapter, list entries through the
 * latest AlertDialog, and results are read from the shadow activity. The first test opens the
 * screen from the studio's settings button and changes the settings that leave the screen open. It
 * checks each stored value and summary, then delivers the canceled result to the studio and checks
 * the StudioUtils static fields it reloads. The second test opens a fresh screen for each change,
 * because language, theme, navigation and reset each finish the screen at once with RESULT_OK and
 * a boolean extra.
 */
package com.media.zatashima.studio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.media.zatashima.studio.SettingActivity;
import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.fragment.SettingFragment;
import com.media.zatashima.studio.utils.StudioUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** The settings screen as the home screen's settings button opens it (request 4371). */
public class SettingActivityTest extends ToolsTest {

    /** Taps the preference's row in the fragment's list. */
    static void clickPreference(PreferenceFragment fragment, Preference preference) {
        // Matches the row by identity and clicks a fresh view that the adapter makes for that
        // position, passing the adapter's item id as a real list click would, so the row need not
        // be on screen. A preference the adapter lacks ends in an AssertionError with its key.
        // FileChooserActivityTest also uses this.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(preference.getKey() + " is not shown");
    }

    /**
     * Looked up on each call, so it returns the fragment of whichever activity is passed in.
     */
    private static SettingFragment fragment(SettingActivity settings) {
        return (SettingFragment) settings.getFragmentManager().findFragmentById(R.id.setting_fragment);
    }

    /** Picks the entry at index from a list preference's dialog. */
    private static ListPreference choose(SettingActivity settings, String key, int index) {
        // Clicking the row makes ListPreference show its entry dialog, and clicking item index
        // there stores the entry value at that index. The preference is returned so callers can
        // compare its summary with getEntries()[index].
        ListPreference preference = (ListPreference) fragment(settings).findPreference(key);
        clickPreference(fragment(settings), preference);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
        return preference;
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible before the
     * settle.
     */
    private SettingActivity open(Intent intent) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        settle(500);
        return settings;
    }

    /** Opens the settings as the studio's menu does. */
    private SettingActivity openFromMenu() {
        return open(new Intent(app, SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * A missing extra reads as false, so the assertion fails with the extra's name as its message.
     */
    private static void assertFinishedWithExtra(Activity settings, String extra) {
        assertFinishedWith(settings, Activity.RESULT_OK);
        assertTrue(extra, shadowOf(settings).getResultIntent().getBooleanExtra(extra, false));
    }

    @Test
    public void eachSettingIsStoredShownAndReadByTheAppOnReturn() {
        // helpClicked_v2 is written to the separate "help" preferences file, not the default one,
        // before the studio is launched.
        app.getSharedPreferences("help", Context.MODE_PRIVATE).edit().putBoolean("helpClicked_v2", true).commit();
        StudioActivity studio = launch(launcherIntent()).get();
        settle(500);
        studio.findViewById(R.id.home_setting).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(studio).getNextStartedActivityForResult();
        // The home screen's settings button starts the screen for result 4371, and that same
        // intent then builds the SettingActivity.
        assertEquals(4371, started.requestCode);
        SettingActivity settings = open(started.intent);
        SettingFragment fragment = fragment(settings);
        assertEquals("1.7.616_J", fragment.findPreference("setting_ver").getSummary().toString());
        // This screen shows no setting_pro preference.
        assertNull(fragment.findPreference("setting_pro"));

        // Each row is a key, the index to pick and the string stored. For example, index 3 of
        // setting_resolutions_pro_v4 stores "800", which the studio reloads below as a
        // maxOutputSize of 800, and background index 2 stores "2", which becomes Color.BLACK.
        Object[][] lists = {{"setting_background", 2, "2"}, {"setting_background_video", 0, "0"},
                {"setting_resolutions_pro_v4", 3, "800"}};
        for (Object[] list : lists) {
            ListPreference preference = choose(settings, (String) list[0], (Integer) list[1]);
            assertEquals(list[2], prefs().getString((String) list[0], null));
            assertEquals(preference.getEntries()[(Integer) list[1]].toString(), preference.getSummary().toString());
        }

        Preference frames = fragment.findPreference("setting_frame_pro");
        clickPreference(fragment, frames);
        // The frame-count setting opens a custom dialog; its NumberPicker is found by walking the
        // decor view, set to 120 and confirmed. The value is stored as an int and shown through
        // R.string.no_of_frame.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        picker.setValue(120);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(120, prefs().getInt("setting_frame_pro", 0));
        assertEquals(settings.getString(R.string.no_of_frame, "120"), frames.getSummary().toString());

        clickPreference(fragment, fragment.findPreference("setting_compress_v2"));
        // One click leaves the checkbox stored as false.
        assertFalse(prefs().getBoolean("setting_compress_v2", true));
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        // A repeating alarm is set with the PendingIntent from StudioUtils.getReminderIntent, so
        // that turning notifications off can be seen to cancel it: the scheduled list must then be
        // empty.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                AlarmManager.INTERVAL_DAY * 3, StudioUtils.getReminderIntent(app));
        clickPreference(fragment, fragment.findPreference("setting_notification"));
        assertFalse(prefs().getBoolean("setting_notification", true));
        assertTrue("reminder cancelled", shadowOf(alarms).getScheduledAlarms().isEmpty());
        // None of the changes above finish the screen.
        assertFalse(settings.isFinishing());

        // Back: no result, so the home screen reads the settings again.
        settings.onBackPressed();
        assertFinishedWith(settings, Activity.RESULT_CANCELED);
        // The canceled result goes back to the studio with the intent it started, after which its
        // static fields hold the chosen values: 800, 120 and black.
        shadowOf(studio).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(800, StudioUtils.maxOutputSize);
        assertEquals(120, StudioUtils.frameSize);
        assertEquals(Color.BLACK, StudioUtils.backgroundColor);
    }

    @Test
    public void languageThemeNavigationAndResetFinishWithTheFlagThatRecreatesHome() {
        SettingActivity settings = openFromMenu();
        // Entry 1 of the language list stores "de" and shows "Deutsch", and the screen finishes
        // with update_key set.
        ListPreference language = choose(settings, "setting_language", 1);
        assertEquals("de", prefs().getString("setting_language", null));
        assertEquals("Deutsch", language.getSummary().toString());
        assertFinishedWithExtra(settings, "update_key");

        settings = openFromMenu();
        choose(settings, "setting_theme", 2);
        assertEquals("2", prefs().getString("setting_theme", null));
        assertFinishedWithExtra(settings, "update_theme_key");
        // Back to the system's theme before the next screen applies the dark one to every screen
        // still alive in this process (the studio's would end it).
        prefs().edit().putString("setting_theme", "0").commit();

        // The navigation option is offered where the display has a navigation bar.
        shadowOf(app.getSystemService(android.view.WindowManager.class).getDefaultDisplay()).setRealHeight(2000);
        // With a real display height of 2000 set, the screen offers hide_navigation_v2. If it were
        // absent, clickPreference would fail on it.
        settings = openFromMenu();
        CheckBoxPreference hide = (CheckBoxPreference) fragment(settings).findPreference("hide_navigation_v2");
        clickPreference(fragment(settings), hide);
        assertTrue(prefs().getBoolean("hide_navigation_v2", false));
        assertFinishedWithExtra(settings, "update_key");

        // Non-default values are stored first so the reset is seen to change them: background "0"
        // becomes "1", "/elsewhere" becomes StudioUtils.savePath, and notifications false becomes
        // true.
        prefs().edit().putString("setting_background", "0").putString("setting_save_path", "/elsewhere")
                .putBoolean("setting_notification", false).commit();
        settings = openFromMenu();
        clickPreference(fragment(settings), fragment(settings).findPreference("setting_reset"));
        assertFinishedWithExtra(settings, "reset_setting_key");
        assertEquals("1", prefs().getString("setting_background", null));
        assertEquals("en", prefs().getString("setting_language", null));
        assertEquals("0", prefs().getString("setting_theme", null));
        assertEquals(StudioUtils.savePath, prefs().getString("setting_save_path", null));
        assertTrue(prefs().getBoolean("setting_notification", false));
        assertFalse(prefs().getBoolean("hide_navigation_v2", true));
        assertEquals(300, prefs().getInt("setting_frame_pro", 0));
    }

    /**
     * Searches depth-first, checking the view itself before its children in order, and returns the
     * first match or null; in a dialog holding two NumberPickers, the earlier one in the tree
     * wins.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
