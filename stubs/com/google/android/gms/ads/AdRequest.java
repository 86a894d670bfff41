/*
 * Stand-in for the Google Mobile Ads SDK's ad request, which the registries here do not serve.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /**
     * Ignores the builder, unlike the SDK's request, which keeps the builder's settings.
     */
    public AdRequest(Builder builder) {
    }

    public static class Builder {
    }
}
