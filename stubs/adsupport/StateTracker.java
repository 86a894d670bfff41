/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: keeps the
 * state it is set to and counts the changes of all trackers.
 */
package adsupport;

public final class StateTracker {
    public static int stateCount;

    public int state;

    public void setState(int state) {
        this.state = state;
        stateCount++;
    }
}
