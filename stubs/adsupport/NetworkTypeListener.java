/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: a
 * telephony listener that reports to a network-type receiver.
 */
package adsupport;

import android.telephony.PhoneStateListener;

import com.google.android.gms.internal.ads.NetworkTypeReceiver;

public final class NetworkTypeListener extends PhoneStateListener {
    public final NetworkTypeReceiver receiver;

    public NetworkTypeListener(NetworkTypeReceiver receiver) {
        this.receiver = receiver;
    }
}
