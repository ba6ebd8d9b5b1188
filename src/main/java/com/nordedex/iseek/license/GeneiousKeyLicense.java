/*
 * Turns a license key into an immutable license object. fromKey drops the first character of the
 * key and passes the rest to fromData with the primary-key decoder; other callers can supply their
 * own decoder and data. fromData decrypts the text, collects the NAME=value lines into locals,
 * checks the required fields and the licensee, and then parses the dates. Decryption failures, a
 * bad USERS number and a bad date are each reported as LicenseParseException.
 */
package com.nordedex.iseek.license;

import com.nordedex.crypto.CryptoException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A license whose key is "G" followed by data signed and encrypted by the issuer, readable only
 * with the issuer's public key. The data are NAME=value lines: LICENSEE, TYPE (a license type
 * code), ISSUED and EXPIRES (yyyy-MM-dd; no EXPIRES for a perpetual license), USERS, COMPUTER and
 * SERVER (true when licensed to a computer, or floating from a license server).
 */
final class GeneiousKeyLicense extends KeyedLicense {
    /**
     * Null means the license never expires.
     */
    private final Date expiryDate;
    private final int users;
    private final boolean computer;
    private final boolean server;

    private GeneiousKeyLicense(String key, String licensee, LicenseTypeImpl type, Date issueDate, Date expiryDate,
                               int users, boolean computer, boolean server) {
        super(key, licensee, type, issueDate);
        this.expiryDate = expiryDate;
        this.users = users;
        this.computer = computer;
        this.server = server;
    }

    static GeneiousKeyLicense fromKey(String key, String name) throws InvalidLicenseException {
        // substring(1) drops the "G" prefix, so an empty key throws
        // StringIndexOutOfBoundsException.
        return fromData(key, name, SignedLicenseDecoder.forPrimaryKey(), key.substring(1));
    }

    /**
     * Decrypts and verifies the data, and checks that it was issued to name.
     */
    static GeneiousKeyLicense fromData(String key, String name, SignedLicenseDecoder decoder, String data) throws InvalidLicenseException {
        final String text;
        try {
            text = decoder.decryptString(data.trim());
        } catch (CryptoException | RuntimeException e) {
            throw new LicenseParseException();
        }
        String licensee = null;
        String typeCode = null;
        String issued = null;
        String expires = null;
        // These defaults apply when a field is absent: one user, not a computer license, not
        // server-based.
        int users = 1;
        boolean computer = false;
        boolean server = false;
        // Splitting on runs of CR and LF accepts both line-end styles and skips blank lines; if a
        // field name repeats, the later value wins.
        for (String line : text.split("[\r\n]+")) {
            int equals = line.indexOf('=');
            // A line with no '=', or with '=' first (an empty name), is skipped rather than
            // rejected.
            if (equals <= 0) {
                continue;
            }
            // Field names match in any case, and unknown names are ignored.
            String field = line.substring(0, equals).trim().toUpperCase();
            String value = line.substring(equals + 1).trim();
            if (field.equals("LICENSEE")) {
                licensee = value;
            } else if (field.equals("TYPE")) {
                typeCode = value;
            } else if (field.equals("ISSUED")) {
                issued = value;
            } else if (field.equals("EXPIRES")) {
                expires = value;
            } else if (field.equals("USERS")) {
                try {
                    users = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new LicenseParseException();
                }
            } else if (field.equals("COMPUTER")) {
                // parseBoolean gives true only for "true" in any case; "yes" or "1" read as false.
                computer = Boolean.parseBoolean(value);
            } else if (field.equals("SERVER")) {
                server = Boolean.parseBoolean(value);
            }
        }
        // The licensee must equal the trimmed name exactly, case included, so "Lab A" against "lab
        // a" fails. TYPE must be a single character because fromCode takes a char.
        if (licensee == null || typeCode == null || typeCode.length() != 1 || issued == null || !licensee.equals(name.trim())) {
            throw new LicenseParseException();
        }
        // A new formatter is made on each call because SimpleDateFormat holds parse state between
        // uses.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return new GeneiousKeyLicense(key, licensee, LicenseTypeImpl.fromCode(typeCode.charAt(0)), format.parse(issued),
                    expires == null ? null : format.parse(expires), users, computer, server);
        } catch (ParseException e) {
            throw new LicenseParseException();
        }
    }

    @Override
    public int getNumberOfPermittedConcurrentUsers() {
        return users;
    }

    @Override
    Date getExpiryDate() {
        // Returns a copy so callers cannot change the stored expiry.
        return expiryDate == null ? null : new Date(expiryDate.getTime());
    }

    @Override
    boolean isPurchased() {
        return true;
    }

    @Override
    public boolean isLicensedToAComputerNotAUser() {
        return computer;
    }

    @Override
    boolean isUsingLicenseServer() {
        return server;
    }
}
