/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: the
 * inputs of an ad request, kept as handed in.
 */
package adsupport;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;

public final class AdRequestInfo {
    public RequestConfig requestConfig;
    public ApplicationInfo applicationInfo;
    public String label;
    public List entries;
    public PackageInfo packageInfo;
    public LazyProvider pendingValue;
    public String extra;
}
