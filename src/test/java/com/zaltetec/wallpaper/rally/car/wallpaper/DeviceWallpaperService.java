package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Test-side stand-in for a device's wallpaper service, in place of Robolectric 4.18.1's own
 * WallpaperManager shadow, which does not load on SDK 35. It keeps the bytes set and, as the
 * device does, broadcasts WALLPAPER_CHANGED.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaperService {

    static byte[] wallpaper;

    @Implementation
    protected int setStream(InputStream bitmapData, Rect visibleCropHint, boolean allowBackup,
            int which) throws IOException {
        wallpaper = bitmapData.readAllBytes();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        return 1;
    }
}
