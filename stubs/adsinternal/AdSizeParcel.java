/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: an ad
 * size.
 */
package adsinternal;

public final class AdSizeParcel {
}
