/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: the
 * request configuration.
 */
package adsupport;

public final class RequestConfig {
}
