/*
 * Derives a ProStatus for one license by running checks in a fixed order: pro allowed, not
 * expired, not Standard level, upgrade eligibility against the build release date, and user
 * activation. The no-argument getStatus skips the eligibility check when upgrade eligibility is
 * ignored globally. hasLapsedPro compares the results with and without that check. The only state
 * besides the license is diagnosticReported, which also alone drives equals and hashCode.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.BuildInfo;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

final class ProStatusChecker {

    private final LicenseImplementation license;

    ProStatusChecker(LicenseImplementation license) {
        this.license = license;
    }

    /**
     * Set on the first failure to parse the release date. That first failure throws; later
     * failures fall back to comparing the current date with a fixed cutoff.
     */
    private boolean diagnosticReported = false;

    public int hashCode() {
        return diagnosticReported ? 1 : 0;
    }

    public boolean equals(Object o) {
        return o instanceof ProStatusChecker && diagnosticReported == ((ProStatusChecker)o).diagnosticReported;
    }

    /**
     * Order matters: forced deactivation outranks expiry, which outranks Standard level. As a
     * result, a Standard-level license never reports UserDeactivatedPro.
     */
    ProStatus getStatus(boolean checkUpgradeEligibility) {
        if(!license.isProAllowed()) {
            return ProStatus.ForcedDeactivatedPro;
        } else if(license.isExpired()) {
            return ProStatus.Expired;
        }
        if(license.getLicense().getLicenseType().getLevel().equals(Level.Standard)) {
            return ProStatus.Standard;
        }
        // Failed eligibility downgrades the status to Standard rather than Expired. This check can
        // also throw a RuntimeException on the first release-date parse failure.
        if(checkUpgradeEligibility && !isUpgradeEligible()) {
            return ProStatus.Standard;
        }
        if(!license.isProActivated()) {
            return ProStatus.UserDeactivatedPro;
        }
        return ProStatus.Pro;
    }

    private boolean  isUpgradeEligible() {
        Date upgradeEligibilityCutoffDate = license.getLicense().getUpgradeEligiblityExpiryDate();
        try {                        
            Date releaseDate = BuildInfo.getReleaseDate();
            // A null cutoff means unlimited eligibility; otherwise the release date must be
            // strictly before the cutoff.
            return upgradeEligibilityCutoffDate == null || releaseDate.before(upgradeEligibilityCutoffDate);
        } catch (ParseException e) {
            if(diagnosticReported) {
                Date laterUpgradeDate = new GregorianCalendar(2008, 0, 31).getTime();
                return LicenseImplementation.getCurrentDate().before(laterUpgradeDate);
            }
            diagnosticReported = true;
            String info = "2011-04-26 13:43";
            String code = DiagnosticCodes.encode(info, 42);
            throw new RuntimeException("A serious error occurred - please report it, quoting the diagnostic code '" + code + "'");
        }
    }

    boolean isAfterUpgradeEligibility(Date date) {
        // Returns false whenever the full status disallows pro, and also when there is no latest
        // eligibility date, whatever the given date.
        if(getStatus(true).allowsUserToHavePro()) {
            Date latestEligibilityDateForACurrentVersion = license.getLatestUpgradeEligibilityDate();
            return latestEligibilityDateForACurrentVersion != null && date.after(latestEligibilityDateForACurrentVersion);
        } else {
            return false;
        }
    }

    ProStatus getStatus() {
        if(!license.isProAllowed()) {
            return ProStatus.ForcedDeactivatedPro;
        } else if(LicenseImplementation.isUpgradeEligibilityIgnored()) {
            return license.isProActivated() ? ProStatus.Pro : ProStatus.UserDeactivatedPro;
        } else {
            return getStatus(true);
        }
    }

    final boolean hasLapsedPro() {
        // True when pro is allowed with eligibility ignored but not with it. An example is a
        // Pro-level, unexpired license whose cutoff precedes the release date, for which
        // getStatus(true) returns Standard.
        return getStatus(false).allowsUserToHavePro() && !getStatus(true).allowsUserToHavePro();
    }

}
