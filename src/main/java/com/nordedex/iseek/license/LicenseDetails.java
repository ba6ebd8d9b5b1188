package com.nordedex.iseek.license;

/**
 * The type of a license.
 */
public interface LicenseDetails {
    /**
     * Returns the level of this license, which getLicenseLevelDescription describes in words.
     */
    Level getLevel();

    /**
     * Returns a description of the level of this license.
     */
    String getLicenseLevelDescription();

    /**
     * Return if the license is a trial license.
     */
    boolean isTrialLicense();

    /**
     * The maximum number of date tampers allowed.
     * */
    int getMaxDateTampers();

    boolean isForCommercialUse();

    String getSubtype();
}
