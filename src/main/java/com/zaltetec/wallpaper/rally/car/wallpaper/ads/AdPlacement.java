package com.zaltetec.wallpaper.rally.car.wallpaper.ads;

/**
 * Where on a screen an ad is shown.
 */
public enum AdPlacement {
    CONTENT
}
