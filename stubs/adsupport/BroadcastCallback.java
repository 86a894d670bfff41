/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: counts
 * the broadcasts it is told of.
 */
package adsupport;

public final class BroadcastCallback {
    public int broadcasts;

    public void onBroadcast() {
        broadcasts++;
    }
}
