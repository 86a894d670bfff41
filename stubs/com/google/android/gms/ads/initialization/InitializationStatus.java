/*
 * Stand-in for the Google Mobile Ads SDK's initialisation status, which the registries here do not
 * serve.
 */
package com.google.android.gms.ads.initialization;

/**
 * An empty class, where the SDK's is an interface giving adapter statuses.
 */
public final class InitializationStatus {
}
