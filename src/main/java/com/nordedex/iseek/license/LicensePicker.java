package com.nordedex.iseek.license;

import java.util.Comparator;
import java.util.Date;

/**
 * Chooses a license.  Stores related logic decoupled (somewhat) from the license state class.
 *
 */
class LicensePicker {

    /**
     * Given two license states picks the best one (obviously!).
     *
     * @param one one of the license states
     * @param two the other
     * @return null if both are null, the other one if one is null, otherwise the one that allows pro if only one does,
     *         else the one ranked higher by level then licensed duration.
     */
    static LicenseState pick(LicenseState one, LicenseState two) {
        if(one == null && two == null) {
            return null;
        }

        // Each step returns null when it can't decide, which passes the choice to the next step.
        LicenseState result = pickIfOneNull(one, two);

        if(result == null) {
            result = pickPreferred(one, two);
        }

        if(result == null) {
            result = pickByLevel(one, two);
        }
        return result;
    }

    /**
     * @return a comparator for licenses, which are primarily compared by level then by the time between issue and
     * expiry date. A license without an expiry date ranks higher.
     */
    private static Comparator<License2> licenseComparator() {
        return new Comparator<License2>() {
            public int compare(License2 license1, License2 license2) {
                // Level decides first; expiry is compared only when levels are equal.
                int result = compareLevel(license1, license2);
                if(result != 0) {
                    return result;
                }

                return compareExpiry(license1, license2);
            }

            private int compareLevel(License2 license1, License2 license2) {
                return license1.getLicenseType().getLevel().compareTo(license2.getLicenseType().getLevel());
            }

            private int compareExpiry(License2 license1, License2 license2) {
                Date expiry1 = license1.getExpiryDate();
                Date expiry2 = license2.getExpiryDate();
                // A license that never expires outranks one that does.
                if (expiry1 == null && expiry2 == null) {
                    return 0;
                }
                else if (expiry1 == null) {
                    return 1;
                }
                else if (expiry2 == null) {
                    return -1;
                }

                //layer two: compare by expiry date
                Date issue1 = license1.getIssueDate();
                Date issue2 = license2.getIssueDate();

                // Licensed duration in milliseconds. At the same level, a two-year license
                // outranks a one-year license.
                long diff1 = expiry1.getTime() - issue1.getTime();
                long diff2 = expiry2.getTime() - issue2.getTime();
                return diff1 - diff2 > 0 ? 1 : -1;
            }
        };
    }

    static private LicenseState pickIfOneNull(LicenseState one, LicenseState two) {
        if(one == null) {
            return two;
        }
        if(two == null) {
            return one;
        }
        return null;
    }

    static private LicenseState pickPreferred(LicenseState one, LicenseState two) {
        //pro licenses win
        if(one.allowsPro() != two.allowsPro()) {
            return one.allowsPro() ? one : two;
        }
        return null;
    }

    /**
     * Picks the license ranked higher by the {@link #licenseComparator()}.
     * <p/>
     * If the comparison still yields no decisive winner, then the first license wins
     *
     * @param one the first in a set of licenses
     * @param two the second
     * @return the winner based on the {@link #licenseComparator()}
     */
    static private LicenseState pickByLevel(LicenseState one, LicenseState two) {
        //determine if the first candidate should win the toss
        final int result = licenseComparator().compare(one.getLicense(), two.getLicense());
        if(result < 0) {
            return two;
        } else if(result > 0) {
            return one;
        } else {
            return one;
        }
    }
}
