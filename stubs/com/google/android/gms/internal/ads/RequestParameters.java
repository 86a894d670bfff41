/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: the
 * request parameters that DeferredTask gathers, kept as handed in.
 */
package com.google.android.gms.internal.ads;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.List;

import adsupport.RequestConfig;

public final class RequestParameters {
    public final Bundle extras;
    public final RequestConfig requestConfig;
    public final ApplicationInfo applicationInfo;
    public final String label;
    public final List entries;
    public final PackageInfo packageInfo;
    public final String pendingValue;
    public final String extra;
    public final Object first;
    public final Object second;

    public RequestParameters(Bundle extras, RequestConfig requestConfig, ApplicationInfo applicationInfo, String label,
                List entries, PackageInfo packageInfo, String pendingValue, String extra, Object first,
                Object second) {
        this.extras = extras;
        this.requestConfig = requestConfig;
        this.applicationInfo = applicationInfo;
        this.label = label;
        this.entries = entries;
        this.packageInfo = packageInfo;
        this.pendingValue = pendingValue;
        this.extra = extra;
        this.first = first;
        this.second = second;
    }
}
