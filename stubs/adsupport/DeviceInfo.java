/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: the
 * device's SDK level.
 */
package adsupport;

import android.os.Build;

public final class DeviceInfo {
    public static final int sdkVersion = Build.VERSION.SDK_INT;
}
