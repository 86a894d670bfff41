/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: a
 * telephony listener that reports to a network-type receiver.
 */
package adsupport;

import android.telephony.PhoneStateListener;

import com.google.android.gms.internal.ads.h_2;

public final class NetworkTypeListener extends PhoneStateListener {
    public final h_2 receiver;

    public NetworkTypeListener(h_2 receiver) {
        this.receiver = receiver;
    }
}
