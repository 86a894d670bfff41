/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: the flags
 * that the first commit reads.
 */
package adsupport;

public final class Flags {
    public static final Flag<Boolean> fixedTextZoom = new Flag<>("fixedTextZoom", Boolean.TRUE);
}
