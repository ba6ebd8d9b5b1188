package com.nordedex.iseek.license;

/**
 * The Pro state that a LicenseState resolves to.
 */
public enum ProStatus {
    /** Pro features are available and switched on. */
    Pro,
    /** The license allows Pro but the user has switched it off. */
    UserDeactivatedPro,
    /** Pro has been switched off because the license store was disabled. */
    ForcedDeactivatedPro,
    /** The license has expired. */
    Expired,
    /** The license only covers the standard (free) features. */
    Standard;

    /**
     * True for the states in which the license itself would give the user Pro features.
     */
    public boolean allowsUserToHavePro() {
        return this == Pro || this == UserDeactivatedPro;
    }
}
