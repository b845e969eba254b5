/*
 * Stand-in for the outside ad network's SDK, which is not rebuilt here: it has only the members
 * that the app calls, and serves no ads.
 */
package adnetwork;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AdNetwork {

    public interface OnReadyListener {
        void onReady();
    }

    private AdNetwork() {
    }

    /**
     * Starts the network; the listener hears later, on the main thread, that it is ready.
     */
    public static void initialize(Context context, final OnReadyListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }
}
