/*
 * A BroadcastReceiver shared by five kinds of target. The constructor used fixes kind, and kind
 * decides how onReceive reacts. Kinds 0 and 3 track whether the user is present from screen-off,
 * screen-on and unlock broadcasts. Kind 1 classifies the active network as a number and reports it
 * to its NetworkTypeReceiver, or hands LTE on API 29+ to a telephony listener. Kind 2 sets its
 * tracker's state to 3, and kind 4 forwards the broadcast to a callback. Apart from the target,
 * the receiver keeps no state, so which intents reach it depends only on the IntentFilter it is
 * registered with.
 */
package app.ads;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Objects;

import adsupport.BroadcastCallback;
import adsupport.DeviceInfo;
import adsupport.NetworkTypeListener;
import adsupport.ScreenStateMonitor;
import adsupport.StateTracker;

public final class SignalReceiver extends BroadcastReceiver {
    /**
     * kind picks the branch in onReceive, and target is cast there to the type its constructor
     * took. Both are fixed at construction.
     */
    public final int kind;
    public final Object target;

    public SignalReceiver(StateTracker stateTracker) {
        this.kind = 2;
        this.target = stateTracker;
    }

    public SignalReceiver(ScreenStateMonitor screenStateMonitor) {
        this.kind = 3;
        this.target = screenStateMonitor;
    }

    public SignalReceiver(com.google.android.gms.internal.ads.NetworkTypeReceiver networkTypeReceiver) {
        this.kind = 1;
        this.target = networkTypeReceiver;
    }

    public SignalReceiver(com.google.android.gms.ads.internal.util.ScreenStatus screenStatus) {
        this.kind = 0;
        this.target = screenStatus;
    }

    public SignalReceiver(BroadcastCallback broadcastCallback) {
        this.kind = 4;
        this.target = broadcastCallback;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        KeyguardManager keyguardManager;
        switch (this.kind) {
            case 0:
                // Only USER_PRESENT sets userPresent and only SCREEN_OFF clears it. Any other
                // action, including SCREEN_ON, leaves it unchanged, unlike kind 3.
                if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                    ((com.google.android.gms.ads.internal.util.ScreenStatus) this.target).userPresent = true;
                    return;
                } else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    ((com.google.android.gms.ads.internal.util.ScreenStatus) this.target).userPresent = false;
                    return;
                } else {
                    return;
                }
            case 1:
                // A null manager skips the whole lookup block and ends at networkType 0.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                // networkType keeps its start value 3 only for a mobile network with subtype GPRS
                // or EDGE. It becomes 0 when there is no ConnectivityManager, when the lookup
                // throws SecurityException, or when subtype NR is seen below API 29.
                int networkType = 3;
                // reportedType keeps 5 only when the LTE telephony route below is taken and fails.
                // Every other path copies networkType into it.
                int reportedType = 5;
                // break resolved keeps the value assigned so far. break lookup, or running off the
                // end of lookup, reaches the assignment of 0 below.
                resolved: {
                    lookup: {
                        if (connectivityManager != null) {
                            NetworkInfo networkInfo;
                            try {
                                networkInfo = connectivityManager.getActiveNetworkInfo();
                            } catch (SecurityException unused) {
                                break lookup;
                            }
                            // No active network, or one that is not connected, gives 1.
                            if (networkInfo == null || !networkInfo.isConnected()) {
                                networkType = 1;
                                break resolved;
                            }
                            int type = networkInfo.getType();
                            // Mobile, mobile DUN and mobile HIPRI fall through to the subtype
                            // switch. Wifi gives 2, WiMAX gives 5, Ethernet gives 7, and any other
                            // type gives 8.
                            if (type != ConnectivityManager.TYPE_MOBILE) {
                                if (type == ConnectivityManager.TYPE_WIFI) {
                                    networkType = 2;
                                    break resolved;
                                }
                                if (type != ConnectivityManager.TYPE_MOBILE_DUN && type != ConnectivityManager.TYPE_MOBILE_HIPRI) {
                                    if (type != ConnectivityManager.TYPE_WIMAX) {
                                        if (type != ConnectivityManager.TYPE_ETHERNET) {
                                            networkType = 8;
                                        } else {
                                            networkType = 7;
                                        }
                                    } else {
                                        networkType = 5;
                                    }
                                    break resolved;
                                }
                            }
                            // Subtype mapping: LTE gives 5, IWLAN gives 2, NR gives 9 from API 29
                            // on, the group from UMTS to TD_SCDMA gives 4, and an unlisted subtype
                            // gives 6.
                            switch (networkInfo.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                    break resolved;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                    networkType = 4;
                                    break resolved;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    networkType = 5;
                                    break resolved;
                                case TelephonyManager.NETWORK_TYPE_IWLAN:
                                    networkType = 2;
                                    break resolved;
                                case TelephonyManager.NETWORK_TYPE_NR:
                                    if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.Q) {
                                        networkType = 9;
                                        break resolved;
                                    }
                                    // This plain break leaves only the switch. Control then runs
                                    // off the end of both the if block and lookup, into the
                                    // assignment of 0.
                                    break;
                                default:
                                    networkType = 6;
                                    break resolved;
                            }
                        }
                    }
                    // Every classified case jumps past this line with break resolved, so only the
                    // failure paths get here.
                    networkType = 0;
                }
                int sdkVersion = DeviceInfo.sdkVersion;
                // Only a result of 5 on API 29+ goes to the telephony listener. Both LTE and WiMAX
                // produce 5, so a WiMAX connection takes this route too. For example, Wi-Fi gives
                // 2, which goes to the else branch and is reported directly.
                if (sdkVersion >= Build.VERSION_CODES.Q && networkType == 5) {
                    listen: {
                        TelephonyManager telephonyManager;
                        try {
                            // A RuntimeException from getSystemService skips the listener and
                            // reports the default 5.
                            telephonyManager = (TelephonyManager) context.getSystemService("phone");
                        } catch (RuntimeException unused) {
                            break listen;
                        }
                        // A null TelephonyManager throws NullPointerException here. This is
                        // outside both try blocks, so it leaves onReceive.
                        Objects.requireNonNull(telephonyManager);
                        try {
                            NetworkTypeListener listener = new NetworkTypeListener((com.google.android.gms.internal.ads.NetworkTypeReceiver) this.target);
                            // The event mask changes from API 31 on. The LISTEN_NONE call right
                            // after removes the listener again.
                            if (sdkVersion < Build.VERSION_CODES.S) {
                                telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);
                            } else {
                                telephonyManager.listen(listener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                            }
                            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                            // Once both listen calls succeed, onReceive returns without reporting
                            // anything itself. A RuntimeException during listener setup is caught
                            // and falls through to report 5.
                            return;
                        } catch (RuntimeException unused2) {
                        }
                    }
                } else {
                    reportedType = networkType;
                }
                // For example, no connection reports 1, and a GPRS mobile link keeps the start
                // value and reports 3.
                com.google.android.gms.internal.ads.NetworkTypeReceiver.reportNetworkType((com.google.android.gms.internal.ads.NetworkTypeReceiver) this.target, reportedType);
                return;
            case 2:
                StateTracker stateTracker = (StateTracker) this.target;
                // The intent's action is not checked: every broadcast this receiver gets sets
                // state 3.
                stateTracker.setState(3);
                return;
            case 3:
                // A null intent is ignored, as is any action other than the three checked below.
                if (intent != null) {
                    if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                        ScreenStateMonitor.setScreenOff((ScreenStateMonitor) this.target, true);
                        return;
                    }
                    if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                        ScreenStateMonitor.setScreenOff((ScreenStateMonitor) this.target, false);
                        return;
                    }
                    // SCREEN_ON clears screen-off only when a KeyguardManager exists and the
                    // keyguard is not restricting input. While the lock screen is up, the screen
                    // stays marked off until USER_PRESENT arrives.
                    if ("android.intent.action.SCREEN_ON".equals(intent.getAction()) && (keyguardManager = (KeyguardManager) context.getSystemService("keyguard")) != null && !keyguardManager.inKeyguardRestrictedInputMode()) {
                        ScreenStateMonitor.setScreenOff((ScreenStateMonitor) this.target, false);
                        return;
                    }
                    return;
                }
                return;
            default:
                // This branch serves kind 4, the only other kind constructed. It calls the
                // callback for any action.
                BroadcastCallback broadcastCallback = (BroadcastCallback) this.target;
                broadcastCallback.onBroadcast();
                return;
        }
    }
}
