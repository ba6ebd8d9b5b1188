/*
 * Adapts the license held by LicenseManager to the LicenseInformation contract. Every query asks
 * the manager for the current IsulLicense afresh and answers from its license data, user data and
 * tokens, falling back to fixed values when there is no license or it is invalid.
 * FreeLicenseChecker is consulted only by getLicenseType, where free mode overrides any license.
 * Several members return constants (one concurrent user, no key, no license server, ultra version
 * -1), and these steer the base class's shared logic such as isExpiredAt and getDescription.
 * getIsulSessionToken may refresh the session through the manager before returning a token.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.licensing.FreeLicenseChecker;
import com.nordedex.iseek.application.licensing.LicenseDataConverter;
import com.nordedex.iseek.application.licensing.LicenseManager;
import com.nordedex.isul.IsulLicense;
import com.nordedex.isul.util.TextUtil;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class IsulLicenseInformation extends LicenseInformation {
    private LicenseManager licenseManager;
    private FreeLicenseChecker freeLicenseChecker;

    public IsulLicenseInformation(LicenseManager licenseManager, FreeLicenseChecker freeLicenseChecker) {
        this.licenseManager = licenseManager;
        this.freeLicenseChecker = freeLicenseChecker;
    }

    @Override
    List<String> getSerializableFields() {
        return null;
    }

    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return 1;
    }

    @Override
    public Date getExpiryDate() {
        IsulLicense isulLicense = licenseManager.getIsulLicense();

        if (isulLicense != null && isulLicense.isValid()) {
            return LicenseDataConverter.toDate(isulLicense.getLicenseData().getExpiry());
        }

        // A missing or invalid license gives null, and the base isExpiredAt then never counts the
        // license as past its expiry.
        return null;
    }

    @Override
    public boolean shouldDisplayExpiringSoonWarning() {
        return false;
    }

    @Override
    Date getIssueDate() {
        IsulLicense isulLicense = licenseManager.getIsulLicense();

        if (isulLicense != null && isulLicense.isValid()) {
            return LicenseDataConverter.toDate(isulLicense.getLicenseData().getIssued());
        }

        // Epoch is the fallback, and the base class makes a license usable from a week before its
        // issue date, so with a null expiry isExpiredAt returns false for any present date.
        return Date.from(Instant.EPOCH);
    }

    @Override
    public LicenseType getLicenseType() {
        try {
            IsulLicense isulLicense = licenseManager.getIsulLicense();

            // Free mode is tested alongside the license state, so a trial or purchased license
            // still reports FREE while free mode is on; the trial check runs only after this.
            if (isulLicense == null || !isulLicense.isValid() || freeLicenseChecker.isFreeMode()) {
                return FreeLicenseType.FREE;
            }

            if (isulLicense.getLicenseData().isTrial()) {
                return FreeLicenseType.TRIAL_7_DAYS;
            }

            return LicenseDataConverter.toLicenseType(isulLicense.getLicenseData().getLicenseTypeName());
        } catch (InvalidLicenseException e) {
            Logs.severe("Cannot get the LicenseType from underlying ISUL License data, error is: " + e.getMessage());
        }
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getLicenseeName() {
        IsulLicense isulLicense = licenseManager.getIsulLicense();

        // Validity is not checked here, so an invalid license with non-empty data still yields a
        // name.
        if (isulLicense == null || isulLicense.getLicenseData() == null || isulLicense.getLicenseData().isEmpty()) {
            return null;
        }

        // Gives "<licensee>" alone, or "<licensee> (<display name>)" when user data is present and
        // non-empty.
        return isulLicense.getLicenseData().getLicenseeName() + (isulLicense.getUserData() == null || isulLicense.getUserData().isEmpty() ? "" : " (" + isulLicense.getUserData().getDisplayName() + ")");
    }

    @Override
    boolean isPurchased() {
        IsulLicense isulLicense = licenseManager.getIsulLicense();

        if (isulLicense == null || !isulLicense.isValid()) {
            return false;
        }

        // Any valid non-trial license counts as purchased, and the base expiry text then gains "
        // subscription".
        return !isulLicense.getLicenseData().isTrial();
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        IsulLicense isulLicense = licenseManager.getIsulLicense();

        if (isulLicense == null || !isulLicense.isComputerLicense()) {
            return false;
        }

        return true;
    }

    @Override
    public boolean hasKey() {
        return false;
    }

    @Override
    boolean hasLicensee() {
        IsulLicense isulLicense = licenseManager.getIsulLicense();
    
        // Anonymous licenses count as having no licensee even when their data carries a licensee
        // id.
        return !(isulLicense == null || isulLicense.isAnonymous() ||
                isulLicense.getLicenseData() == null || isulLicense.getLicenseData().isEmpty() ||
                isulLicense.getLicenseData().getLicenseeId() == null);
    }

    @Override
    boolean isUsingLicenseServer() {
        return false;
    }

    @Override
    public int getUltraVersion() {
        // -1 marks the license as not limited by version, so the base description appends no
        // version number and the ultra-version message is null.
        return -1;
    }

    @Override
    public Date getUpgradeEligibilityExpiryIfOldPerpetual() {
        return null;
    }

    @Override
    protected String _getDescription() {
        Modality licenseModality = getLicenseModality();
        // The group modality is shown as "team"; otherwise the enum name is used, e.g. "personal".
        return " " + (licenseModality == Modality.group ? "team" : licenseModality.toString());
    }

    @Override
    Modality getLicenseModality() {
        return isGroupLicense(licenseManager.getIsulLicense()) ? Modality.group : Modality.personal;
    }

    boolean isGroupLicense(IsulLicense isulLicense) {
        if (isulLicense == null || isulLicense.getLicenseData() == null || !isulLicense.isValid() || TextUtil.isEmpty(isulLicense.getLicenseData().getLicenseTypeName())) {
            return false;
        }

        // Case-insensitive substring test: a type name such as "Academic Group" maps to group, and
        // getDescription then ends with " team".
        return isulLicense.getLicenseData().getLicenseTypeName().toLowerCase().contains("group");
    }

    @Override
    public String getIsulActivationToken() {
        IsulLicense isulLicense = licenseManager.getIsulLicense();

        // Null, not an empty string, is returned when the data or the token is missing.
        if (isulLicense == null || isulLicense.getLicenseData() == null || isulLicense.getLicenseData().isEmpty() || TextUtil.isEmpty(isulLicense.getActivationToken())) {
            return null;
        }

        return isulLicense.getActivationToken();
    }

    @Nullable
    @Override
    public String getIsulSessionToken() {
        IsulLicense isulLicense = licenseManager.getIsulLicense();

        if (isulLicense == null || isulLicense.getUserData() == null || isulLicense.getUserData().isEmpty()) {
            return null;
        }

        String sessionToken = isulLicense.getSessionToken();

        if (TextUtil.isEmpty(sessionToken)) {
            return null;
        }

        // Refresh the session and return the new token
        if (!isulLicense.isOffline() && isulLicense.getUserData().isSessionExpiring()) {
            // Offline licenses skip the refresh and return the current token even when it is
            // expiring; after a refresh the token is read again from the same license object
            // fetched above, not from a new getIsulLicense call.
            licenseManager.refreshSession();
            sessionToken = isulLicense.getSessionToken();
        }

        return sessionToken;
    }
}
