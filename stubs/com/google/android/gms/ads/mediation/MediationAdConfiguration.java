/*
 * Stand-in for the Google Mobile Ads SDK's mediation ad configuration, which the registries here
 * do not serve: it keeps what it is handed.
 */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

/**
 * Keeps its arguments in public fields, where the SDK's class exposes its values through getters
 * such as getContext.
 */
public class MediationAdConfiguration {
    public final Context context;
    public final String adUnit;
    public final Bundle serverParameters;
    public final Bundle targeting;
    public final boolean betaMode;
    public final Location location;
    public final int yearOfBirth;
    public final int gender;
    public final String iabConsent;
    public final String iabVendor;

    public MediationAdConfiguration(Context context, String adUnit, Bundle serverParameters, Bundle targeting,
                                    boolean betaMode, Location location, int yearOfBirth, int gender,
                                    String iabConsent, String iabVendor) {
        this.context = context;
        this.adUnit = adUnit;
        this.serverParameters = serverParameters;
        this.targeting = targeting;
        this.betaMode = betaMode;
        this.location = location;
        this.yearOfBirth = yearOfBirth;
        this.gender = gender;
        this.iabConsent = iabConsent;
        this.iabVendor = iabVendor;
    }
}
