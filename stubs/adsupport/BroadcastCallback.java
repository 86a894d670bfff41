/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: counts
 * the broadcasts it is told of.
 */
package adsupport;

import android.os.Handler;
import android.os.Looper;

public final class BroadcastCallback {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public int broadcasts;

    public void onBroadcast() {
        broadcasts++;
    }
}
