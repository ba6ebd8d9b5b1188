/*
 * Maps a LicenseState to a ProStatus by checking, in order, the store, expiry, license level,
 * upgrade eligibility and the user switch; resolve checks the system-wide override before these.
 * proEnabled is the only field compared by equals and hashCode. It becomes true after the first
 * failure to parse the build's release date.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Build;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

final class ProStatusResolver {
    private final LicenseState state;

    ProStatusResolver(LicenseState state)
    {
        this.state = state;
    }

    public int hashCode()
    {
        return proEnabled?1:0;
    }

    public boolean equals(Object o)
    {
        return o instanceof ProStatusResolver && proEnabled == ((ProStatusResolver)o).proEnabled;
    }

    private boolean proEnabled = false;

        /**
         * Passing false skips the upgrade eligibility check, which lets isUpgradeRestricted
         * isolate that one check.
         */
        ProStatus resolveStatus(boolean isDefiniteVersion) {
        if(!state.isStoreEnabled()) {
            return ProStatus.ForcedDeactivatedPro;
        }
        if(state.isExpired()) {
            return ProStatus.Expired;
        }
        if(state.getLicense().getLicenseType().getLevel().equals(Level.Standard)) {
            return ProStatus.Standard;
        }

        if(isDefiniteVersion && !isUpgradeEligible()) {
            return ProStatus.Standard;
        }
        if(!state.isUserEnabled()) {
            return ProStatus.UserDeactivatedPro;
        }
        return ProStatus.Pro;
    }


    /**
     * Eligible when the license has no upgrade limit or the major release date comes before that
     * limit. After a parse failure, the first call sets proEnabled and throws; later calls compare
     * today with a fixed calendar date.
     */
    private boolean isUpgradeEligible() {

        final Date upgradeDate = state.getLicense().getUpgradeEligiblityExpiryDate();

        try {
            return upgradeDate == null || (Build.majorReleaseDate().before(upgradeDate));
        }
        catch (ParseException e) {
            if(proEnabled) {

                Date date = new GregorianCalendar(2008, 0, 31).getTime();
                return LicenseState.currentDate().before(date);
            }
            proEnabled = true;
            final String code = StringScrambler.encode("2010-11-03 09:28", 42);
            throw new RuntimeException("A serious error occurred - please report it, quoting the diagnostic code '"+code+"'");
        }
    }

    boolean allowsProAt(Date date) {
        final boolean possibleLicense = resolveStatus(true).allowsUserToHavePro();
        if(!possibleLicense) {
            return false;
        }

        final Date expiryDate = state.getUpgradeEligibilityDate();
        return expiryDate != null && date.after(expiryDate);
    }

        ProStatus resolve() {
        // While the override is on, only the store and the user switch count; expiry and level are
        // ignored.
        if(!state.isStoreEnabled()) {
            return ProStatus.ForcedDeactivatedPro;
        }
        if(LicenseState.isSystemProDisabled()) {
            return state.isUserEnabled() ?
                    ProStatus.Pro : ProStatus.UserDeactivatedPro;
        }
        return resolveStatus(true);
    }

    /**
     * True when pro is allowed with the eligibility check skipped but not with it applied.
     */
    final boolean isUpgradeRestricted() {
        return resolveStatus(false).allowsUserToHavePro()
                && !resolveStatus(true).allowsUserToHavePro();
    }
}
