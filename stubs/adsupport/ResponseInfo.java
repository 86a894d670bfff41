/*
 * Stand-in for a Google Mobile Ads SDK internal, which the registries here do not serve: the
 * response information.
 */
package adsupport;

public final class ResponseInfo {
}
