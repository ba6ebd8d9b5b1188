/*
 * Represents a license with no key, licensee or server, defined only by an issue date and a
 * Geneious-issued license type. The expiry date is computed from these two values on each call.
 * Serialization, equality and hashing all use the same pair. The concurrent-user count and the
 * licensee name are not supported and throw UnsupportedOperationException.
 */
package com.nordedex.iseek.license;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

final class FreeLicense extends License2 {
        private final Date issueDate;
        private final LicenseTypeIssuedByGeneious licenseType;

        FreeLicense() {
            // With no arguments, it builds a FREE license issued at the current date from
            // LicenseState.
            this.issueDate = LicenseState.currentDate();
            this.licenseType = LicenseTypeIssuedByGeneious.FREE;
        }
        FreeLicense(Date issueDate, LicenseTypeIssuedByGeneious license) {
            this.issueDate = issueDate;
            this.licenseType = license;
        }

        @Override
        List<String> getSerializableFields() {
            // Gives the type's toString followed by the issue time in epoch milliseconds as text,
            // so an issue time of 1000 ms is stored as "1000".
            return Arrays.asList(licenseType.toString(), issueDate.getTime()+"");
        }

        @Override
        public int getNumberOfPermittedConcurrentUsers() {
            throw new UnsupportedOperationException("There's no reason to be checking the number of users a free license allows!");
        }

        @Override
        public String getLicenseeName() {
            throw new UnsupportedOperationException("There's no reason to be asking for the licensee name of a free license!");
        }

        @Override
        boolean isPurchased() { return false;  }

        @Override
        Date getExpiryDate() {
            return computeExpiryDate();
        }

        @Override
        Date getIssueDate() {
            return new Date(this.issueDate.getTime()); //return a copy to preserve immutability.
        }

        @Override
        LicenseDetails getLicenseType() {
            return licenseType;
        }

        @Override
        String getKey() {
            return null;
        }

        @Override
        Date getUpgradeEligiblityExpiryDate() {
            return null;
        }

        @Override
        public boolean isLicensedToAComputerNotAUser() {
            return false;
        }

        @Override
        public boolean hasKey() {
            return false;
        }

        @Override
        boolean hasLicensee() {
            return false;
        }

        @Override
        boolean isUsingLicenseServer() {
            return false;
        }

        /**
         * FREE returns null, meaning no expiry. The trial type adds days through Calendar, which
         * rolls over month and year ends. Any other type throws, so a new enum value needs a case
         * here.
         */
        private Date computeExpiryDate() {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime((Date) this.issueDate.clone());
            switch (licenseType) {
                case FREE:
                    return null;
                case TRIAL_7_DAYS:
                    calendar.add(Calendar.DAY_OF_MONTH, 14);
                    return calendar.getTime();
                default:
                    throw new IllegalArgumentException("invalid license type");
            }
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal licenses always hash alike.
            return licenseType.hashCode()+ 31*issueDate.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // The instanceof check also rejects null; the types are compared by identity because
            // they are enum constants.
            if (!(obj instanceof FreeLicense)) return false;
            FreeLicense fl = (FreeLicense) obj;
            return this.licenseType == fl.licenseType && this.issueDate.equals(fl.issueDate);
        }
    }
