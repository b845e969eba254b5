package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Device quirks of the set-as-wallpaper flow, decided from android.os.Build.
 */
public final class DeviceCompat {

    private DeviceCompat() {
    }

    /**
     * Whether a device below API 9 takes ACTION_ATTACH_DATA; none is known to, so it is false.
     */
    public static boolean supportsAttachData() {
        return false;
    }

    /**
     * Amazon devices may have no app that takes the set-as chooser, but they have the system
     * wallpaper picker.
     */
    public static boolean hasWallpaperPicker() {
        return "Amazon".equals(Build.MANUFACTURER);
    }

    public static void openWallpaperPicker(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
