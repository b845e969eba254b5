package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.app.Activity;
import android.widget.LinearLayout;

import com.zaltetec.wallpaper.rally.car.wallpaper.ads.AdPlacement;

import adnetwork.BannerView;

public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Loads a banner for the placement into the layout, replacing any banner loaded there before.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout, AdPlacement placement) {
        BannerView banner = new BannerView(activity);
        adLayout.removeAllViews();
        adLayout.addView(banner);
        banner.loadAd(placement.name());
    }
}
