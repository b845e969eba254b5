package com.zaltetec.wallpaper.rally.car.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Finds what a gallery screen shows, for the tests and the app's host.
 */
final class GalleryPages {

    private GalleryPages() {
    }

    /**
     * The page that the pager shows: the child laid out where the pager is scrolled to.
     */
    static View currentPage(Activity activity) {
        PhotoViewPager pager = (PhotoViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Waits for Glide, which decodes off the main thread, to set the page's photo.
     */
    static Drawable awaitPhoto(View page) throws InterruptedException {
        ImageView photo = (ImageView) page.findViewById(R.id.photo);
        for (int i = 0; i < 200 && photo.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return photo.getDrawable();
    }
}
