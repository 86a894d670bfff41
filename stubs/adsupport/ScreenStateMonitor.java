/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: keeps
 * whether the screen is off.
 */
package adsupport;

public final class ScreenStateMonitor {
    public boolean screenOff;

    public static void setScreenOff(ScreenStateMonitor monitor, boolean screenOff) {
        monitor.screenOff = screenOff;
    }
}
