package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The gallery screens' pager of photo pages.
 */
public class PhotoViewPager extends ViewPager {

    /**
     * The photo view of the page in use; the screens clear it when another page is selected.
     */
    View activePhotoView;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
