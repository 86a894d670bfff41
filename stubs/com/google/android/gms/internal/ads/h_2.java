/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: it keeps
 * the network type that SignalReceiver reports.
 */
package com.google.android.gms.internal.ads;

public final class h_2 {
    public int networkType;

    public static void h(h_2 receiver, int networkType) {
        receiver.networkType = networkType;
    }
}
