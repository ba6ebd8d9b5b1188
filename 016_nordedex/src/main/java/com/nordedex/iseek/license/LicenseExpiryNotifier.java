/*
 * Decides, after a license check, whether to tell the user about expiry, and before doing so tries
 * a stored key-server license that could replace the current one. For LocalFlexnetLicense data it
 * compares the current status with a value remembered in preferences from the previous call. For
 * other data it asks the license whether it has expired before. A persisted flag, also used by
 * equals and hashCode, forces the license to be reapplied once.
 */
package com.nordedex.iseek.license;

import com.nordedex.iseek.doctable.DocumentTable;

import java.util.prefs.Preferences;

public class LicenseExpiryNotifier {
    /**
     * Persisted as "TRIAL_EXPIRY_NOTIFICATION" in DocumentTable's package node, default false; it
     * is cleared after the license is reapplied.
     */
    private final BooleanPreference expiryFlag;

    public LicenseExpiryNotifier() {
        expiryFlag = new BooleanPreference(Preferences.userNodeForPackage(DocumentTable.class), "TRIAL_EXPIRY_NOTIFICATION", false);
    }

    private static final Preferences preferences = Preferences.userNodeForPackage(LicenseExpiryNotifier.class);

    /**
     * Returns true only when a replacement license was installed and the expiry dialog shown.
     * Otherwise it may reapply the license and returns false. firstTry is not read here.
     */
    boolean notifyIfNeeded(boolean firstTry, boolean mustNotify, LicenseManager license) {
        boolean notify = false;
        boolean expired = license.getProStatus().equals(LicenseStatus.Active);
        if (license.getLicenseData() instanceof LocalFlexnetLicense) {
            // On the first call nothing is stored, so notify stays false for local licenses until
            // a previous result exists.
            String wasExpiredString = preferences.get("expired", null);
            if (wasExpiredString != null) {
                boolean wasExpired = Boolean.parseBoolean(wasExpiredString);
                if (wasExpired == expired) {
                    notify = mustNotify && !expired;
                }
            }
            // The negation is stored, so on the next call wasExpired equals expired only when the
            // status changed. Example: Active now stores false; if the next status is not Active,
            // expired is false, equal to wasExpired, and notify becomes mustNotify.
            preferences.putBoolean("expired", !expired);
        } else {
          notify = mustNotify && license.hasExpiredBefore();
        }

        if (notify) {
            // The level is read before tryKeyServerLicense replaces the license data, so the
            // dialog can show the old level and the new one.
            String expiredType = license.getLicenseData().getLicenseType().getLevel().toString();

            if (tryKeyServerLicense(license)) {
                LicenseSetup.showExpiryDialog(license.getLicenseData().getLicenseType().getLevel().toString(), expiredType);
                return true;
            }
        }

        // Reapplies the license when notifying found no replacement, or when the persisted flag is
        // set. A borrowed server license is reloaded first.
        if (notify || expiryFlag.get()) {
            if (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Flexnet_borrowed) {
                LicenseManager2.reloadLicense(false);
            }
            LicenseSetup.applyLicense(license);
            expiryFlag.set(false);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return expiryFlag.get() ? 1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LicenseExpiryNotifier && expiryFlag.get() == ((LicenseExpiryNotifier)o).expiryFlag.get();
    }

    /**
     * Applies only when the preferred method is Geneious and the license is user-scoped. The
     * stored license must load, must not have expired before, and must pass the clock check.
     * refreshLicense runs after the lock is released.
     */
    private boolean tryKeyServerLicense(LicenseManager license) {
        if (LicensingMethod.getPreferredLicensingMethod() != LicensingMethod.Geneious) {
            return false;
        }
        synchronized (this) {
            if (license.getLicenseData().isLicensedToAComputerNotAUser()) {
                return false;
            }
            LicenseManager keyServerLicense;
            try {
                keyServerLicense = PreferenceLicenseStore.getInstance().loadLicense();
            } catch (LicenseStore.LicenseLoadException e) {
                keyServerLicense = null;
            }

            if (keyServerLicense == null || keyServerLicense.hasExpiredBefore() || !keyServerLicense.isClockUntampered()) {
                return false;
            }

            license.getNotifier().update(keyServerLicense, true);
        }
        license.refreshLicense();
        return true;
    }
}
