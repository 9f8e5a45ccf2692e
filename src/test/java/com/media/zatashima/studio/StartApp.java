/*
 * Launches StudioActivity under Robolectric as a user would: either from the launcher intent, or
 * from a SEND or VIEW intent carrying a file registered in a fake MediaStore. It then grants the
 * storage permissions the activity asked for and idles the main looper for a while. Finally it
 * draws the window into a PNG and prints what the app showed: started activities, visible texts,
 * showing dialogs, the latest toast and whether the activity finished. Nothing is asserted; all
 * findings go to standard output.
 */
package com.media.zatashima.studio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.media.zatashima.studio.testing.FakeMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

/**
 * Starts the app as a user would and shows what it shows: not part of the suite (run it by name,
 * see the README's start command). System properties: start.file (a file to open; without it the
 * launcher intent is used), start.action (SEND or VIEW, default SEND), start.png (the picture of
 * the window, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // An empty default means no file, so the launcher intent from the line above is kept.
        String path = System.getProperty("start.file", "");
        if (!path.isEmpty()) {
            File file = new File(path).getAbsoluteFile();
            // The guess is made from the extension alone; an unknown extension yields null, and
            // the generic binary type is used instead.
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            mime = mime != null ? mime : "application/octet-stream";
            // A file shared from a gallery: MediaStore knows it and hands out its content URI.
            Uri uri = FakeMediaProvider.install().add(file, mime, 0, 0, 0);
            // Only the last segment comes from the property, so "VIEW" becomes
            // android.intent.action.VIEW; any other value is prefixed the same way.
            String action = "android.intent.action." + System.getProperty("start.action", "SEND");
            intent = new Intent(action).setPackage(app.getPackageName());
            // SEND carries the URI as the EXTRA_STREAM extra next to a bare type; every other
            // action puts the URI into the intent's data.
            if (action.endsWith("SEND")) {
                intent.setType(mime).putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setDataAndType(uri, mime);
            }
            // The manifest's intent filters decide which activity takes it.
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            System.out.println("[start] " + action + " " + file + " (" + mime + ") -> "
                    + (target != null ? target.activityInfo.name : "no activity"));
            // With no matching filter the run stops here, after printing "no activity", without
            // starting anything.
            if (target == null) {
                return;
            }
            intent.setClassName(app, target.activityInfo.name);
        }
        // buildActivity instantiates StudioActivity whatever component the intent names; the
        // intent is what that activity gets from getIntent. setup() runs it through create, start,
        // resume and making it visible.
        Activity activity = Robolectric.buildActivity(StudioActivity.class, intent).setup().get();
        // The app asks for storage; the user allows it.
        String[] asked = shadowOf(activity).getLastRequestedPermission() != null
                ? shadowOf(activity).getLastRequestedPermission().requestedPermissions : null;
        // Null when the activity requested no permission during start-up, in which case nothing is
        // granted or delivered.
        if (asked != null) {
            System.out.println("[start] asked for " + String.join(", ", asked) + ": allowed");
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every asked permission is reported as allowed.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    asked, new int[asked.length]);
        }
        // Let the start-up threads post their work back to the main thread.
        for (int i = 0; i < 40; i++) {
            // Forty rounds of idling and 50 ms sleeps give background threads about two seconds of
            // wall clock; each idle runs whatever they have posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View decor = activity.getWindow().getDecorView();
        // A zero-sized decor view would make createBitmap throw, so the window must have been laid
        // out by now.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        // Makes the default target directory exist; the result is ignored, so a failure only shows
        // when the stream opens.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] " + activity.getClass().getSimpleName() + " window "
                + bitmap.getWidth() + "x" + bitmap.getHeight() + " saved to " + png);
        // getNextStartedActivity removes each intent as it returns it, so the loop drains the
        // queue once; intents without an explicit component are skipped.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) {
                System.out.println("[start] it started " + started.getComponent().getClassName() + " "
                        + started.getExtras());
            }
        }
        System.out.println("[start] texts on screen:");
        printTexts(decor, "  ");
        // The shown-dialog list keeps dialogs that were later dismissed, hence the isShowing
        // check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("[start] dialog:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (activity.isFinishing()) {
            System.out.println("[start] the app finished");
        }
    }

    /**
     * A depth-first walk that prints every non-empty TextView, which includes buttons and edit
     * fields. A view that is not shown prunes its whole subtree. The indent is passed on
     * unchanged, so the output stays flat.
     */
    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
