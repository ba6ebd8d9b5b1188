package com.nordedex.iseek.license;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores a license state in preference nodes and loads it back. A stored license reads "B:"
 * followed by its serialized form; the options of a state and its meta list are separated by "C:".
 * Fields are URL-encoded and joined with commas, so no field holds ':' or ','.
 */
abstract class LicenseProcessor {
    private static final String KEYED = "K";
    private static final String FREE = "F";

    static class LicenseLoadException extends InvalidLicenseException {
        LicenseLoadException() {
            super("<html><b>Your license information could not be read</b><br><br>" +
                    "It may have been damaged. Please enter your license again.</html>");
        }
    }

    /**
     * The stored options of a state: the user toggle, the clock guard and the expired flag.
     */
    static final class LicenseOptions {
        final boolean storeEnabled;
        final LicenseClockGuard clockGuard;
        final boolean expired;

        LicenseOptions(boolean storeEnabled, LicenseClockGuard clockGuard, boolean expired) {
            this.storeEnabled = storeEnabled;
            this.clockGuard = clockGuard;
            this.expired = expired;
        }
    }

    /**
     * Reads the first node whose value parses. Returns null when no node holds a value, and throws
     * the last parse error when values are present but none parses.
     */
    abstract static class NodeLoader<T> {
        protected abstract T parse(String string) throws InvalidLicenseException;

        T load(EncryptedPreference[] nodes) throws InvalidLicenseException {
            InvalidLicenseException error = null;
            for (EncryptedPreference node : nodes) {
                String value;
                try {
                    value = node.getValue("");
                } catch (RuntimeException e) {
                    continue;
                }
                if (value == null || value.length() == 0) {
                    continue;
                }
                try {
                    return parse(value);
                } catch (InvalidLicenseException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = new LicenseLoadException();
                }
            }
            if (error != null) {
                throw error;
            }
            return null;
        }
    }

    abstract void storeLicense(LicenseState licenseState);

    abstract void writeUserLicense(LicenseState licenseState);

    abstract LicenseState loadLicense() throws LicenseLoadException;

    /**
     * @return the stored state, or null when none is stored
     */
    final LicenseState load() throws LicenseLoadException {
        return loadLicense();
    }

    /**
     * Writes the current options and meta of the state back to the store.
     */
    void refresh(LicenseState licenseState) {
        writeUserLicense(licenseState);
    }

    static String serialize(List<String> fields) {
        StringBuilder result = new StringBuilder();
        for (String field : fields) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(encode(field));
        }
        return result.toString();
    }

    static String serialize(License2 license) {
        List<String> fields = new ArrayList<String>();
        fields.add(license instanceof FreeLicense ? FREE : KEYED);
        fields.addAll(license.getSerializableFields());
        return serialize(fields);
    }

    static String serialize(LicenseState licenseState) {
        LicenseClockGuard guard = licenseState.getStore();
        List<String> fields = new ArrayList<String>();
        fields.add(Boolean.toString(licenseState.isUserEnabled()));
        fields.add(guard.isDisabledPermanently() ? LicenseClockGuard.EnabledStatus.DISABLED_PERMANENTLY.name() :
                guard.isEnabled() ? LicenseClockGuard.EnabledStatus.ENABLED.name() : LicenseClockGuard.EnabledStatus.DISABLED_TEMPORARILY.name());
        fields.add(Long.toString(guard.getLastSeenDate().getTime()));
        fields.add(Integer.toString(guard.getTamperCount()));
        fields.add(Boolean.toString(licenseState.wasExpired()));
        return serialize(fields);
    }

    /**
     * Reads a license written by serialize(License2), with or without its "B:" prefix. A keyed
     * license goes through the same key check as a newly entered one.
     */
    static License2 parseLicense(String string) throws InvalidLicenseException {
        if (string.startsWith("B:")) {
            string = string.substring(2);
        }
        List<String> fields = parseExtraFields(string);
        if (fields.size() == 3 && fields.get(0).equals(KEYED)) {
            return KeyedLicense.parse(fields.get(1), fields.get(2));
        }
        if (fields.size() == 3 && fields.get(0).equals(FREE)) {
            try {
                return new FreeLicense(new Date(Long.parseLong(fields.get(2))), LicenseTypeIssuedByGeneious.valueOf(fields.get(1)));
            } catch (IllegalArgumentException e) {
                throw new LicenseLoadException();
            }
        }
        throw new LicenseLoadException();
    }

    static LicenseOptions parseOptions(String string) throws InvalidLicenseException {
        List<String> fields = parseExtraFields(string);
        if (fields.size() != 5) {
            throw new LicenseLoadException();
        }
        try {
            LicenseClockGuard guard = new LicenseClockGuard(LicenseClockGuard.EnabledStatus.valueOf(fields.get(1)),
                    new Date(Long.parseLong(fields.get(2))), Integer.parseInt(fields.get(3)));
            return new LicenseOptions(Boolean.parseBoolean(fields.get(0)), guard, Boolean.parseBoolean(fields.get(4)));
        } catch (IllegalArgumentException e) {
            throw new LicenseLoadException();
        }
    }

    static List<String> parseExtraFields(String string) throws InvalidLicenseException {
        List<String> fields = new ArrayList<String>();
        for (String field : string.split(",", -1)) {
            fields.add(decode(field));
        }
        return fields;
    }

    /**
     * @return where the options end, at the "C:" that starts the meta list
     */
    static int findOptionsEnd(String string) throws InvalidLicenseException {
        int index = string.indexOf("C:");
        if (index < 0) {
            throw new LicenseLoadException();
        }
        return index;
    }

    /**
     * @return the index of the ':' after which the meta list starts
     */
    static int findExtraStart(String string) throws InvalidLicenseException {
        return findOptionsEnd(string) + 1;
    }

    private static String encode(String field) {
        try {
            return URLEncoder.encode(field, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String field) throws InvalidLicenseException {
        try {
            return URLDecoder.decode(field, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new LicenseLoadException();
        }
    }
}
