/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: a named
 * feature flag.
 */
package adsupport;

public final class Flag<T> {
    public final String name;
    public final T defaultValue;

    public Flag(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }
}
