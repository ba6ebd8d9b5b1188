package com.nordedex.iseek.license;

import com.sassafras.License;

import org.virion.jam.util.SimpleListener;

/**
 * Asks the Sassafras KeyServer for a seat. With a seat granted, the computer license registered on
 * this machine is used; without one the caller falls back to the other licensing methods.
 */
final class KeyServerClient {
    private License connection;

    /**
     * @return the seat from the last request, or null when none was granted
     */
    License getConnection() {
        return connection;
    }

    /**
     * @param showDialogs whether the user is told when no seat could be had
     * @return the license state for the granted seat, or null
     */
    LicenseState requestLicense(boolean showDialogs) {
        License seat = LicenseHolder.createLicense();
        LicenseHolder.licenseChecked = true;
        if (!seat.valid()) {
            seat.release();
            connection = null;
            LicenseHolder.licenseEnabled = false;
            if (showDialogs) {
                LicenseDialogs.showKeyServerDialog("KeyServer", "No license could be obtained from the KeyServer.", true);
            }
            return null;
        }
        LicenseState state;
        try {
            state = PreferencesLicenseStore.getInstance().load();
        } catch (LicenseProcessor.LicenseLoadException e) {
            state = null;
        }
        if (state == null) {
            seat.release();
            connection = null;
            if (showDialogs) {
                LicenseDialogs.showKeyServerDialog("KeyServer", "A KeyServer seat was granted, but no license is registered on this computer.", false);
            }
            return null;
        }
        connection = seat;
        LicenseHolder.licenseEnabled = true;
        return state;
    }

    /**
     * As requestLicense, then tells the listener that the request has finished.
     */
    LicenseState requestLicenseAndNotify(boolean showDialogs, SimpleListener listener) {
        try {
            return requestLicense(showDialogs);
        } finally {
            listener.objectChanged();
        }
    }
}
