/*
 * Drives the app end to end under Robolectric. start() finds the launcher activity by matching
 * ACTION_MAIN with CATEGORY_LAUNCHER in this package, then starts and shoots it. It then clicks
 * each list row and builds whatever screen that click asked for. Every screen goes through the
 * private start helper, which builds the activity and logs its action bar title, and through
 * screenshot, which draws the decor view into a PNG. GalleryPages finds the page in view and waits
 * for its photo before the text is printed.
 */
package com.zaltetec.wallpaper.rally.car.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's host here, in Android's place: starts the launcher that the manifest names, opens each
 * gallery through the launcher's list, prints what each screen shows and saves a screenshot of it
 * under target/screenshots. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // resolveActivity returns null when no launcher matches in this package, and the run then
        // stops here with a NullPointerException.
        ActivityInfo launcherInfo = context.getPackageManager().resolveActivity(main, 0).activityInfo;
        // The resolved package and class become the intent's explicit component, which the start
        // helper reads back through getComponent.
        main.setClassName(launcherInfo.packageName, launcherInfo.name);
        Activity launcher = start(main);
        screenshot(launcher);

        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  - " + list.getItemAtPosition(i));
        }
        for (int i = 0; i < list.getCount(); i++) {
            // performItemClick makes the launcher call startActivity. Robolectric only records
            // that intent, so getNextStartedActivity takes it and the screen is built by hand on
            // the next line.
            shadowOf(list).performItemClick(i);
            Activity gallery = start(shadowOf(launcher).getNextStartedActivity());
            View page = GalleryPages.currentPage(gallery);
            // Waiting first lets the screenshot show the decoded photo rather than an empty image
            // view.
            GalleryPages.awaitPhoto(page);
            System.out.println("  photo: " + GalleryPages.text(page, R.id.photo_title) + ": "
                    + GalleryPages.text(page, R.id.photo_caption));
            screenshot(gallery);
        }
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views are laid out before the caller reads or draws them.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(type, intent)
                .setup().get();
        System.out.println(type.getSimpleName() + " \"" + activity.getSupportActionBar().getTitle()
                + "\"");
        return activity;
    }

    private static void screenshot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Named by the activity's simple class name, so a later shot of the same screen class
        // overwrites the earlier file.
        File file = new File("target/screenshots", activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file);
    }
}
