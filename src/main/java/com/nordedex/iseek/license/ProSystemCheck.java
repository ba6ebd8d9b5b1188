package com.nordedex.iseek.license;

/**
 * Tells whether a program-wide day is on when every installation gets its Pro features regardless
 * of license (see LicenseState.getRegistrationMessage). No such day has been announced to this
 * build, so it never is.
 */
final class ProSystemCheck {
    private ProSystemCheck() {
    }

    static boolean isActive() {
        return false;
    }
}
