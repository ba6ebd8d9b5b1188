package com.nordedex.iseek.license;

import com.nordedex.activation.FeatureLine;

import java.text.ParseException;
import java.util.Date;

/**
 * Represents a feature line license, with its dates and vendor data read from the feature line.
 */
public class FeatureLineLicense extends LicenseBase {
    /**
     * Parsed once, in the constructor; the date getters return its fields directly.
     */
    private final FeatureLine featureLine;

    /**
     * @param featureLine the actual feature line string
     *
     * @throws InvalidLicenseException if the feature line can't be parsed.
     */
    public FeatureLineLicense(String featureLine) throws InvalidLicenseException {
        // A ParseException from either the feature line or its vendor data is wrapped, so callers
        // only see InvalidLicenseException.
        try {
            this.featureLine = new FeatureLine(featureLine);
            vendorStringData = new VendorData(this.featureLine.vendorStringData);
        } catch (ParseException e) {
            throw new InvalidLicenseException(e);
        }
    }

    @Override
    public boolean hasKey() {
        // A feature line license carries no key, so getKey returns null.
        return false;
    }

    @Override
    String getKey() {
        return null;
    }

    @Override
    Date getUpgradeEligiblityExpiryDate() {
        return featureLine.upgradeEligibilityExpiryDate;
    }

    @Override
    Date getExpiryDate() {
        return featureLine.expiryDate;
    }

    @Override
    Date getIssueDate() {
        return featureLine.issueDate;
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        //even if they're borrowing from a license server, the license is still to a user on a computer...
        return false;
    }

    @Override
    boolean isUsingLicenseServer() {
        // Always false, so getDescription takes the branch that isn't for a license server.
        return false;
    }

    @Override
    public void release() {
        //nothing to release
    }

    /**
     * @return the signature of the feature line
     */
    public String getSign() {
        return featureLine.sign;
    }
}
