/*
 * Defines a fixed table of license types, each pairing a code letter with a subtype and a Level.
 * fromCode scans the table for a letter, and the level sets how many clock tampers are tolerated.
 */
package com.nordedex.iseek.license;

public class LicenseTypeImpl implements LicenseDetails {
    private static LicenseTypeImpl[] types = new LicenseTypeImpl[]{
        new LicenseTypeImpl('A', "Academic/Government", Level.Pro),
        new LicenseTypeImpl('B', "Student", Level.Pro),
        new LicenseTypeImpl('C', "Commercial", Level.Pro),
        new LicenseTypeImpl('D', "Academic/Government", Level.Premium),
        new LicenseTypeImpl('E', "Commercial", Level.Premium),
        new LicenseTypeImpl('F', "Commercial", Level.Standard),
    };

    public final char code;
    private final Level level;
    private final String subtype;

    private LicenseTypeImpl(char code, String subtype, Level level) {
        this.code = code;
        this.subtype = subtype;
        this.level = level;
    }

    /**
     * gives the license level.
     *
     * @return the level
     */
    public Level getLevel() {
        return level;
    }

    /**
     * @return the description of the license level
     */
    public String getLicenseLevelDescription() {
        return level.toString();
    }

    public boolean isForCommercialUse() {
        // This is an exact, case-sensitive match, so only types C, E and F count as commercial.
        return subtype.equals("Commercial");
    }

    public String getSubtype() {
        return subtype;
    }

    public static LicenseTypeImpl fromCode(char code) throws InvalidLicenseException {
        for(LicenseTypeImpl t : types) {
            if(t.code == code) {
                return t;
            }
        }

        // Any letter outside A to F, including lowercase letters, ends up here.
        throw new InvalidLicenseException("invalid license type");
    }

    public boolean isTrialLicense() {
        return false;
    }

    public int getMaxDateTampers() {
        // Premium types D and E allow 50 tampers; all others allow 20. The clock guard only warns
        // while the count is at most half of this, for example up to 10 of 20.
        return level.equals(Level.Premium) ? 50 : 20;
    }

    @Override
    public String toString() {
        return subtype + " " + level.toString() + " (" + code + ")";
    }
}
