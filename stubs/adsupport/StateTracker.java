/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: keeps the
 * state it is set to.
 */
package adsupport;

public final class StateTracker {
    public int state;

    public void setState(int state) {
        this.state = state;
    }
}
