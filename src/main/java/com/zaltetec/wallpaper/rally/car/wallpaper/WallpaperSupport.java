package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.os.Build;

public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /**
     * True on a device that cannot show a wallpaper: the first Kindle Fire.
     */
    public static boolean isDisabled() {
        return "Amazon".equals(Build.MANUFACTURER) && "Kindle Fire".equals(Build.MODEL);
    }
}
