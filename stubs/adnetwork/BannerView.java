/*
 * Stand-in for the outside ad network's banner view, which is not rebuilt here: a plain
 * placeholder showing the word "Ad", hidden until it is loaded.
 */
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerView extends TextView {

    public BannerView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setVisibility(View.GONE);
    }

    /**
     * Loads the banner for the named placement, which shows it.
     */
    public void loadAd(String placement) {
        setVisibility(View.VISIBLE);
    }
}
