/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: it keeps
 * whether the user is present, as SignalReceiver reports it.
 */
package com.google.android.gms.ads.internal.util;

public final class ScreenStatus {
    public boolean userPresent;
}
