/*
 * Mediation ad configuration for sized ads. Its constructor takes an AdSizeParcel in addition to
 * the ten settings it forwards unchanged to MediationAdConfiguration.
 */
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import javax.annotation.ParametersAreNonnullByDefault;

import adsinternal.AdSizeParcel;

@ParametersAreNonnullByDefault
public class SizedMediationAdConfiguration extends MediationAdConfiguration {

    public SizedMediationAdConfiguration(Context context, String adUnit, Bundle serverParameters, Bundle targeting, boolean betaMode,
                    Location location, int yearOfBirth, int gender, String iabConsent, String iabVendor, AdSizeParcel adSize) {

        super(context, adUnit, serverParameters, targeting, betaMode, location, yearOfBirth, gender, iabConsent, iabVendor);
    }
}
