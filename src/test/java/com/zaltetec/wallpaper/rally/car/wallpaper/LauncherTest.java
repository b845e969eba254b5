/*
 * Checks under Robolectric that MainActivity is the app's launcher, offers no Up, and lists one
 * titled row per gallery whose click starts that gallery's screen.
 */
package com.zaltetec.wallpaper.rally.car.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void choosingAGalleryOpensItsScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the launcher intent to this package makes resolveActivity answer from this
        // app's manifest alone.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(main, 0).activityInfo.name);

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher names no parent, so it offers no Up.
        assertEquals(0, launcher.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(launcher.isParentReachable());

        ListView list = (ListView) launcher.findViewById(R.id.list);
        // Parallel arrays: index i pairs a gallery with its row title, so both stay equal length
        // and in list order.
        Class<?>[] galleries = { Gallery185476_Content.class, Gallery185478_Content.class,
                Gallery185480_Content.class };
        int[] titles = { R.string.Gallery185476_activity_title,
                R.string.Gallery185478_activity_title, R.string.Gallery185480_activity_title };
        // Checking the count first makes an extra or missing row fail here instead of being
        // skipped by the loop.
        assertEquals(galleries.length, list.getCount());
        for (int i = 0; i < galleries.length; i++) {
            assertEquals(context.getString(titles[i]), list.getItemAtPosition(i));
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity consumes the intent it returns, so each pass sees only its
            // own click's start.
            assertEquals(galleries[i].getName(),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
