/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: it
 * answers a named lookup with the value kept under that name.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class InstanceIdSource {
    public final Map<String, Object> values = new HashMap<>();

    public Object lookup(String name, Context context) {
        return values.get(name);
    }
}
