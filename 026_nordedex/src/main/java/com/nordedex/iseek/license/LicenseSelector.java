/*
 * Chooses between two candidate licenses in three stages, where a null result from a stage means
 * undecided and passes control to the next one. A lone non-null candidate wins first, then an
 * enabled one over a disabled one. Last, a comparator ranks the wrapped licenses by level and then
 * by the span from usable date to expiry. When the comparator returns zero, the first argument
 * wins.
 */
package com.nordedex.iseek.license;

import java.util.Comparator;
import java.util.Date;

/**
 * Class that tries to select the best license from a set of different license types
 */
class LicenseSelector {

    /**
     * Selects the best license
     * @param geneiousLicenseImplementation first candidate license
     * @param keyLicense second candidate license
     * @return geneiousLicenseImplementation or keyLicense, whichever one makes sense
     */
    static LicenseImplementation select(LicenseImplementation geneiousLicenseImplementation, LicenseImplementation keyLicense) {
        if(geneiousLicenseImplementation == null && keyLicense == null) {
            return null;
        }
        // Null here means both candidates are non-null, because the both-null case has already
        // returned.
        LicenseImplementation selectedLicense = pickNonNull(geneiousLicenseImplementation, keyLicense);
        if(selectedLicense == null) {
            //both non-null
            selectedLicense = pickEnabledOne(geneiousLicenseImplementation, keyLicense);
        }
        if(selectedLicense == null) {
            selectedLicense = pickByPriority(geneiousLicenseImplementation, keyLicense);
        }
        return selectedLicense;
    }

    private static Comparator<AbstractLicense> licenseOrder() {
        return new Comparator<AbstractLicense>() {
            public int compare(AbstractLicense a, AbstractLicense b) {
                // Level decides first, using Level's own ordering; expiry is only consulted when
                // the levels are equal.
                int levelDifference = compareLevel(a, b);
                if(levelDifference != 0) {
                    return levelDifference;
                }
                return compareExpiry(a, b);
            }

            private int compareLevel(AbstractLicense a, AbstractLicense b) {
                return a.getLicenseType().getLevel().compareTo(b.getLicenseType().getLevel());
            }

            private int compareExpiry(AbstractLicense x, AbstractLicense y) {
                final Date xDate = x.getExpiryDate();
                final Date yDate = y.getExpiryDate();
                if(xDate == null && yDate == null) {
                    return 0;
                }
                // A license with no expiry date ranks above any license that has one.
                if(xDate == null) {
                    return 1;
                }
                if(yDate == null) {
                    return -1;
                }

                // The span runs from the usable date, a week before issue, to expiry. For example,
                // a 30-day span ranks below a 60-day span.
                Date xStart = x.getDateBecomesUsable();
                Date yStart = y.getDateBecomesUsable();
                long xDuration = xDate.getTime() - xStart.getTime();
                long yDuration = yDate.getTime() - yStart.getTime();
                // Two dated licenses never compare as zero: equal spans give -1, so pickByPriority
                // then returns its second argument.
                return xDuration - yDuration > 0
                        ? 1 : -1;
            }
        };
    }

    private static LicenseImplementation pickNonNull(LicenseImplementation a, LicenseImplementation b) {
        if(a == null) {
            return b;
        }
        if(b == null) {
            return a;
        }
        return null;
    }

    private static LicenseImplementation pickEnabledOne(LicenseImplementation a, LicenseImplementation b) {
        // Returns null when both candidates are enabled or both are disabled.
        if(a.isEnabled() != b.isEnabled()) {
            return a.isEnabled() ? a : b;
        }
        return null;
    }

    private static LicenseImplementation pickByPriority(LicenseImplementation a, LicenseImplementation b) {
        int comparison = licenseOrder().compare(a.getLicense(), b.getLicense());
        if(comparison < 0) {
            // The license that ranks greater wins. A zero result, reached only when levels match
            // and neither license has an expiry date, keeps the first argument.
            return b;
        } else if(comparison > 0) {
            return a;
        } else {
            return a;
        }
    }
}
