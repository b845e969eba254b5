package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.content.Context;

/**
 * The photo viewer's settings, read once from resources.
 */
public final class PhotoViewerConfig {

    private static PhotoViewerConfig instance;

    private final int captionFadeDuration;

    private PhotoViewerConfig(Context context) {
        captionFadeDuration = context.getResources().getInteger(R.integer.caption_fade_duration);
    }

    public static synchronized PhotoViewerConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoViewerConfig(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Milliseconds that the captions take to fade in or out.
     */
    public int getCaptionFadeDuration() {
        return captionFadeDuration;
    }
}
