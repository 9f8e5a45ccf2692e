package com.media.zatashima.studio.start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.media.zatashima.studio.StudioActivity;
import com.media.zatashima.studio.testing.AppTest;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import pro.gif.videotogif.gifeditor.gifmaker.R;

/** Starting the app for the start's tests: intents the manifest routes, what the activity shows. */
public abstract class StartBase extends AppTest {

    /** Starts the app with an intent that the manifest routes to StudioActivity. */
    protected StudioActivity start(Intent intent) {
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(StudioActivity.class.getName(), target.activityInfo.name);
        return launch(intent).get();
    }

    /** The latest screen the app started for a result; forgets the earlier ones of other activities. */
    protected static ShadowActivity.IntentForResult lastStarted(Activity activity) {
        ShadowActivity.IntentForResult last = shadowOf(activity).getNextStartedActivityForResult();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            continue;
        }
        return last;
    }

    protected Intent send(File file, String mime) {
        return new Intent(Intent.ACTION_SEND).setPackage(app.getPackageName()).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, media.add(file, mime, 0, 64, 48));
    }

    protected Intent view(File file, String mime) {
        return new Intent(Intent.ACTION_VIEW).setPackage(app.getPackageName())
                .setDataAndType(media.add(file, mime, 0, 64, 48), mime);
    }

    /** The fragment StudioActivity shows in its container, once its transaction has run. */
    protected static android.app.Fragment shown(Activity activity) {
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    protected static ArrayList<Uri> files(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        return uris;
    }

    /** A shown dialog whose texts include the given string. */
    protected static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (dialog.isShowing() && !found.isEmpty()) {
                return dialog;
            }
        }
        return null;
    }

    protected static boolean hasDialog(StudioActivity activity, Class<?> type) {
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }

    protected void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
