/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: the
 * current value of each flag, its default until it is set.
 */
package adsupport;

import java.util.HashMap;
import java.util.Map;

public final class FlagSettings {
    public static final FlagSettings instance = new FlagSettings();

    public final Map<Flag<Boolean>, Boolean> values = new HashMap<>();

    private FlagSettings() {
        values.put(Flags.fixedTextZoom, Flags.fixedTextZoom.defaultValue);
    }
}
