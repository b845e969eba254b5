package com.zaltetec.wallpaper.rally.car.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;

import adnetwork.AdNetwork;

/**
 * Base of the app's screens: inflates the screen's layout, applies the detail overrides style to
 * detail screens, offers Up to a reachable parent screen and starts the ad network.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate right after super.onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overrides must be in the theme before any view is made.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The network reports back once it is ready, and the screen then loads its ads again.
        AdNetwork.initialize(this, new AdNetwork.OnReadyListener() {
            @Override
            public void onReady() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The style that the theme's detailOverrides attribute names.
     */
    protected int getDetailOverridesResId() {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.detailOverrides, value, true);
        return value.resourceId;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the screens that Up returns to, the first one first.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the ad network reports that it is ready.
     */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public static class ParentNavigationHelper {

        /**
         * A parent is reachable with the "material" navigation style when the activity names one.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] parentClassNames = activity.getParentClassNamesArray();
            return "material".equals(navigationStyle) && parentClassNames != null
                    && parentClassNames.length > 0;
        }
    }
}
