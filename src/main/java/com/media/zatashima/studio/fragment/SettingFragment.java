/*
 * Builds the settings screen from the preference XML, stores defaults for unset values, and keeps
 * each list's summary in step with its selected entry. Language, theme, navigation hiding and
 * reset put a flag in a result intent and finish the host activity, so the caller reads
 * "update_key", "update_theme_key" or "reset_setting_key" from the result. The save path is picked
 * in FileChooserActivity and comes back through onActivityResult under request code 13398. One
 * editor on the default shared preferences serves every handler.
 */
package com.media.zatashima.studio.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.media.zatashima.studio.FileChooserActivity;
import com.media.zatashima.studio.SettingActivity;
import com.media.zatashima.studio.utils.StudioUtils;
import com.media.zatashima.studio.view.NumberPickerPreference;

import pro.gif.videotogif.gifeditor.gifmaker.R;

public class SettingFragment extends PreferenceFragment {

    private ListPreference languagePreference;
    private ListPreference backgroundPreference;
    private ListPreference resolutionPreference;
    private ListPreference backgroundVideoPreference;

    private ListPreference themePreference;

    private Preference savePathPreference;
    private NumberPickerPreference framePickerPreference;
    private CheckBoxPreference compressPreference;
    private CheckBoxPreference hideNavigationPreference;
    private CheckBoxPreference notificationPreference;

    /**
     * Created in onCreate and reused by every handler, including onActivityResult; it is null
     * until onCreate runs.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Returns RESULT_OK with "update_theme_key" set, then closes the host activity.
     */
    public void finishWithThemeChange() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("update_theme_key", true);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    /**
     * Returns RESULT_OK with "update_key" set, the same result the navigation setting sends, and
     * closes the host activity.
     */
    public void finishWithUpdate(String lang) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("update_key", true);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result is used; a cancelled chooser leaves the stored path and summary
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Matches the request code the save-path click handler passes to
                // startActivityForResult.
                case 13398:
                    String newPath = data.getStringExtra("save_Path");
                    if (newPath != null) {
                        prefsEditor.putString("setting_save_path", newPath);
                        // commit writes synchronously, so the new path is stored before the
                        // summary changes.
                        prefsEditor.commit();
                        savePathPreference.setSummary(newPath);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: every findPreference below looks up keys defined in this XML.
        addPreferencesFromResource(R.xml.prefer);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        prefsEditor = prefs.edit();

        final Preference prefPro = findPreference("setting_pro");
        framePickerPreference = (NumberPickerPreference) findPreference("setting_frame_pro");
        compressPreference = (CheckBoxPreference) findPreference("setting_compress_v2");

        hideNavigationPreference = (CheckBoxPreference) findPreference("hide_navigation_v2");
        // Any toggle finishes the screen at once with "update_key"; returning true still lets the
        // new value be saved.
        hideNavigationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("update_key", true);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();

            return true;
        });

        notificationPreference = (CheckBoxPreference) findPreference("setting_notification");
        notificationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            // Switching reminders off cancels the alarm matched by the PendingIntent from
            // getReminderIntent; switching them on schedules nothing here.
            if (newValue instanceof Boolean && !((boolean) newValue)) {
                PendingIntent pendingIntent = StudioUtils.getReminderIntent(getActivity());
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
            }
            return true;
        });

        // Below KitKat the flag stays true, so the navigation option is always removed; on later
        // versions it is removed only when the device has no navigation bar.
        boolean hideNavigation = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideNavigation = !StudioUtils.hasNavigationBar(getActivity().getWindowManager());
        }

        PreferenceCategory otherCategory = (PreferenceCategory) findPreference("category_others");
        if (hideNavigation) {
            // Remove setting
            if (otherCategory != null && hideNavigationPreference != null) {
                otherCategory.removePreference(hideNavigationPreference);
            }
            // Nulled so the reset handler skips it.
            hideNavigationPreference = null;
        }

        // The pro entry is always taken off the others category.
        otherCategory.removePreference(prefPro);

        themePreference = (ListPreference) findPreference("setting_theme");
        PreferenceCategory generalCategory = (PreferenceCategory) findPreference("category_common");
        // Before Marshmallow the theme option is removed and nulled, which the theme block and the
        // reset handler both check.
        if (!StudioUtils.isAndroidMarshmallowOrLater() && generalCategory != null && themePreference != null) {
            generalCategory.removePreference(themePreference);
            themePreference = null;
        }

        String language = prefs.getString("setting_language", null);

        languagePreference = (ListPreference) findPreference("setting_language");

        // A language never stored is written as "en" and selected, so getEntry below has an entry
        // for the summary.
        if (language == null) {
            prefsEditor.putString("setting_language", "en");
            prefsEditor.apply();
            languagePreference.setValue("en");
        }

        languagePreference.setSummary(languagePreference.getEntry());

        // Value and summary are set by hand before the screen finishes; returning true also lets
        // the preference persist the value itself.
        languagePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            languagePreference.setValue(newValue.toString());
            languagePreference.setSummary(languagePreference.getEntry());
            finishWithUpdate(newValue.toString());
            return true;
        });

        if (themePreference != null) {
            String theme = prefs.getString("setting_theme", null);

            if (theme == null) {
                prefsEditor.putString("setting_theme", "0");
                prefsEditor.apply();
                themePreference.setValue("0");
            }

            themePreference.setSummary(themePreference.getEntry());
            themePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                themePreference.setValue(newValue.toString());
                themePreference.setSummary(themePreference.getEntry());
                finishWithThemeChange();
                return true;
            });
        }

        // Background, video background and resolution follow one pattern: read the stored value,
        // and if it is absent, store a default ("1", "2" or "640") with commit and select it.
        String imageBgr = prefs.getString("setting_background", null);

        backgroundPreference = (ListPreference) findPreference("setting_background");

        if (imageBgr == null) {
            prefsEditor.putString("setting_background", "1");
            prefsEditor.commit();
            backgroundPreference.setValue("1");
        }

        backgroundPreference.setSummary(backgroundPreference.getEntry());

        backgroundPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            backgroundPreference.setValue(newValue.toString());
            backgroundPreference.setSummary(backgroundPreference.getEntry());
            return true;
        });

        String videoBgr = prefs.getString("setting_background_video", null);

        backgroundVideoPreference = (ListPreference) findPreference("setting_background_video");

        if (videoBgr == null) {
            prefsEditor.putString("setting_background_video", "2");
            prefsEditor.commit();
            backgroundVideoPreference.setValue("2");
        }

        backgroundVideoPreference.setSummary(backgroundVideoPreference.getEntry());

        backgroundVideoPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            backgroundVideoPreference.setValue(newValue.toString());
            backgroundVideoPreference.setSummary(backgroundVideoPreference.getEntry());
            return true;
        });

        String resolutionProId;
        resolutionProId = "640";

        String resolutions = prefs.getString("setting_resolutions_pro_v4", null);

        resolutionPreference = (ListPreference) findPreference("setting_resolutions_pro_v4");

        if (resolutions == null) {
            prefsEditor.putString("setting_resolutions_pro_v4", resolutionProId);
            prefsEditor.commit();
            resolutionPreference.setValue(resolutionProId);
        }

        resolutionPreference.setSummary(resolutionPreference.getEntry());

        resolutionPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            resolutionPreference.setValue(newValue.toString());
            resolutionPreference.setSummary(resolutionPreference.getEntry());
            return true;
        });

        // The summary shows the stored path; the first time, StudioUtils.savePath is stored and
        // shown instead.
        savePathPreference = findPreference("setting_save_path");

        String save = prefs.getString("setting_save_path", null);
        if (save == null) {
            save = StudioUtils.savePath;
            prefsEditor.putString("setting_save_path", save);
            prefsEditor.commit();
        }

        savePathPreference.setSummary(save);

        // Opens the chooser with the current summary as its starting path; returning false leaves
        // the click unconsumed.
        savePathPreference.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), FileChooserActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("save_Path", savePathPreference.getSummary());
            startActivityForResult(intent, 13398);
            getActivity().overridePendingTransition(R.anim.up_in, 0);
            return false;
        });

        // Writes the same defaults used above back to storage and to each list, then finishes with
        // "reset_setting_key" so the caller can reload.
        findPreference("setting_reset").setOnPreferenceClickListener(preference -> {
            prefsEditor.putString("setting_save_path", StudioUtils.savePath);
            savePathPreference.setSummary(StudioUtils.savePath);
            prefsEditor.commit();

            if (resolutionPreference != null) {
                prefsEditor.putString("setting_resolutions_pro_v4", "640");
                resolutionPreference.setValue("640");
                resolutionPreference.setSummary(resolutionPreference.getEntry());
                prefsEditor.commit();
            }

            prefsEditor.putString("setting_background", "1");
            backgroundPreference.setValue("1");
            backgroundPreference.setSummary(backgroundPreference.getEntry());
            prefsEditor.commit();

            prefsEditor.putString("setting_background_video", "2");
            backgroundVideoPreference.setValue("2");
            backgroundVideoPreference.setSummary(backgroundVideoPreference.getEntry());
            prefsEditor.commit();

            prefsEditor.putString("setting_language", "en");
            languagePreference.setValue("en");
            languagePreference.setSummary(languagePreference.getEntry());
            prefsEditor.commit();

            if (themePreference != null) {
                prefsEditor.putString("setting_theme", "0");
                themePreference.setValue("0");
                themePreference.setSummary(themePreference.getEntry());
                prefsEditor.commit();
            }

            if (framePickerPreference != null) {
                framePickerPreference.setValue(300);
                framePickerPreference.setSummary(getString(R.string.no_of_frame, String.valueOf(300)));
            }

            // setChecked on a checkbox preference also persists the value: compression and
            // notifications go back on, and navigation hiding goes off when that option exists.
            compressPreference.setChecked(true);
            if (hideNavigationPreference != null) {
                hideNavigationPreference.setChecked(false);
            }
            notificationPreference.setChecked(true);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("reset_setting_key", true);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();

            return true;
        });

        Preference versionPref = findPreference("setting_ver");
        versionPref.setSummary("1.7.616_J");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // android.R.id.list is the ListView a PreferenceFragment hosts; styling is skipped if it
        // is absent.
        View listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setVerticalScrollBarEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((ListView) listView).setDivider(null);
                ((ListView) listView).setFooterDividersEnabled(false);
                ((ListView) listView).setHeaderDividersEnabled(false);
            }
            ((ListView) listView).setSelector(R.drawable.list_item_drawable);

            ((ListView) listView).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // A first visible row whose top is not 0 means the list has scrolled from its
                // start, so the toolbar gets elevation; at the top it is flat.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    if (view != null) {
                        try {
                            if (view.getChildAt(0) != null) {
                                View focusedChild = view.getChildAt(0);
                                // getActivity is null once the fragment is detached; the cast
                                // requires a SettingActivity host, and any exception is logged,
                                // not thrown.
                                if (getActivity() != null) {
                                    ((SettingActivity) getActivity()).setToolbarElevation(focusedChild.getTop() != 0);
                                }
                            }
                        } catch (Exception e) {
                            StudioUtils.logError(e);
                        }
                    }
                }
            });
        }
    }
}
