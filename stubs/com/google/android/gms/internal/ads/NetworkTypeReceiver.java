/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: it keeps
 * the network type that SignalReceiver reports.
 */
package com.google.android.gms.internal.ads;

public final class NetworkTypeReceiver {
    public int networkType;

    public static void reportNetworkType(NetworkTypeReceiver receiver, int networkType) {
        receiver.networkType = networkType;
    }
}
