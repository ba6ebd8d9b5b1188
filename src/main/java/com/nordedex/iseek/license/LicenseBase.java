package com.nordedex.iseek.license;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

/**
 * A license held through FlexNet. Its licensee, type and seats come from the vendor string of its
 * feature line, and it must be released when no longer used.
 */
abstract class LicenseBase extends License2 {
    /**
     * Set by each subclass while it reads its feature.
     */
    protected VendorData vendorStringData;

    /**
     * Gives the license back to where it came from.
     */
    abstract void release();

    @Override
    List<String> getSerializableFields() {
        return Arrays.asList(getKey(), vendorStringData.licensee);
    }

    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return vendorStringData.users;
    }

    @Override
    public String getLicenseeName() {
        return vendorStringData.licensee;
    }

    /**
     * Without vendor data this is a trial from trusted storage.
     */
    @Override
    LicenseDetails getLicenseType() {
        return vendorStringData.empty ? LicenseTypeIssuedByGeneious.TRIAL_7_DAYS : vendorStringData.type;
    }

    @Override
    boolean isPurchased() {
        return !vendorStringData.empty;
    }

    @Override
    boolean hasLicensee() {
        return !vendorStringData.empty && vendorStringData.licensee != null;
    }

    /**
     * The vendor string of a feature: space or semicolon separated NAME=value pairs, with the
     * names ENTITLEMENT, LICENSEE, TYPE (a license type code) and USERS. A null or blank string is
     * empty.
     */
    static class VendorData {
        final boolean empty;
        final String entitlementId;
        final String licensee;
        final LicenseTypeImpl type;
        final int users;

        VendorData(String vendorString) throws ParseException {
            String entitlement = null;
            String name = null;
            LicenseTypeImpl licenseType = null;
            int seats = 1;
            String trimmed = vendorString == null ? "" : vendorString.trim();
            // A quoted vendor string keeps its quotes in the feature line.
            if (trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
            }
            empty = trimmed.length() == 0;
            if (!empty) {
                for (String pair : trimmed.split("[;\\s]+")) {
                    int equals = pair.indexOf('=');
                    if (equals <= 0) {
                        throw new ParseException("Invalid vendor data: " + pair, 0);
                    }
                    String key = pair.substring(0, equals).toUpperCase();
                    String value = pair.substring(equals + 1);
                    if (key.equals("ENTITLEMENT")) {
                        entitlement = value;
                    } else if (key.equals("LICENSEE")) {
                        name = value.replace('_', ' ');
                    } else if (key.equals("TYPE")) {
                        if (value.length() != 1) {
                            throw new ParseException("Invalid license type: " + value, equals + 1);
                        }
                        try {
                            licenseType = LicenseTypeImpl.fromCode(value.charAt(0));
                        } catch (InvalidLicenseException e) {
                            throw new ParseException(e.getMessage(), equals + 1);
                        }
                    } else if (key.equals("USERS")) {
                        try {
                            seats = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            throw new ParseException("Invalid number of users: " + value, equals + 1);
                        }
                    }
                }
                if (licenseType == null) {
                    throw new ParseException("No license type in vendor data", 0);
                }
            }
            entitlementId = entitlement;
            licensee = name;
            type = licenseType;
            users = seats;
        }
    }
}
