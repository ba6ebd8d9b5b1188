/*
 * Moves the license into and out of the borrowed state. borrowLicense asks the user for a file
 * named borrow.txt, decrypts it with a fixed hexadecimal modulus through SignedLicenseDecoder, and
 * checks its user line against the login name. It then releases the current FLEXnet license, asks
 * Activation to borrow with the file's expiry and license id, and switches LicenseFacade to the
 * Borrowed license type. returnLicense asks Activation to hand the borrowed license back. Both
 * show an indeterminate ProgressFrame and complete it in a finally block, so the frame is closed
 * whether the call succeeds, fails or throws.
 */
package com.nordedex.iseek.license.flexnetactivation;

import com.nordedex.crypto.CryptoException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.license.BaseLicenseSource;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseFacade;
import com.nordedex.iseek.license.SignedLicenseDecoder;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Borrowing {
    /**
     * Returns true only when Activation.returnBorrowed reports success; a false result falls
     * through to the final return after the frame has been completed.
     */
    public static boolean returnLicense() {
        ProgressFrame progressFrame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license", 0, true);
        progressFrame.setProgress(0);
        progressFrame.setIndeterminateProgress();
        try {
            if (Activation.returnBorrowed()) {
                return true;
            }
        } finally {
            progressFrame.setComplete();
        }
        return false;
    }

    /**
     * Returns false when no file is chosen, when Activation.borrow refuses, or when any
     * InvalidLicenseException is raised; true only after the Borrowed license type activates and
     * the confirmation dialog has been shown.
     */
    public static boolean borrowLicense() {
        boolean borrowed = false;
        File borrowFile = promptForBorrowFile();
        if(borrowFile == null) {
            return false;
        }
        ProgressFrame progressFrame = new ProgressFrame("Borrowing License", "Borrowing license", 0, true);
        try {
            progressFrame.setProgress(0);
            progressFrame.setIndeterminateProgress();
            // The release happens before the borrow file is read, so it has already taken place
            // when reading, decrypting or authorising the file then fails.
            LicenseFacade.releaseFlexnetLicense();

            BorrowData borrowData = readBorrowFile(borrowFile);
            if (!Activation.borrow(borrowData.expiry, borrowData.licenseId)) {
                return false;
            }
            // Set once the borrow is recorded, so a later failure to activate is shown with the
            // error icon, while failures before this point use the information icon.
            borrowed = true;
            if(!LicenseFacade.activateWithType(BaseLicenseSource.Type.Borrowed)) {
                throw new InvalidLicenseException("Could not check out license");
            }

            Dialogs.showMessageDialog("You are now using the borrowed license", "License Borrowed", null, Dialogs.DialogIcon.INFORMATION);
        } catch(InvalidLicenseException e) {
            Dialogs.showMessageDialog("Could not borrow license.  Reason: " + e.getMessage(), "Could not Borrow License",
                    null, !borrowed ? Dialogs.DialogIcon.INFORMATION : Dialogs.DialogIcon.ERROR);
            return false;
        } finally {
            progressFrame.setComplete();
        }
        return true;
    }

    private static File promptForBorrowFile() {
        // The filter matches the exact, case-sensitive name borrow.txt; the caller treats a null
        // result as no file chosen.
        return FileUtils.promptForLoadFile("Select Borrow File", new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return "borrow.txt".equals(name);
            }
        }, 0);
    }

    /**
     * Expiry and license id taken from the second and third lines of a decrypted borrow file; the
     * literal text "null" as expiry is replaced by a date one day ahead.
     */
    private static class BorrowData {
        final String expiry;
        final String licenseId;

        public BorrowData(String expiry, String licenseId) {
            if("null".equals(expiry)) {
                expiry = defaultExpiryDate();
            }
            this.expiry = expiry;
            this.licenseId = licenseId;
        }

        /**
         * Adds one day to the current local date and formats it as two-digit day, month
         * abbreviation in the default locale, and four-digit year, separated by hyphens.
         */
        private static String defaultExpiryDate() {
            Calendar oneDayInTheFuture = new GregorianCalendar();
            oneDayInTheFuture.add(Calendar.DAY_OF_YEAR, 1);
            return new SimpleDateFormat("dd-MMM-yyyy").format(oneDayInTheFuture.getTime());
        }
    }

    /**
     * The decrypted text is split on newlines and read in fixed order: user on the first line,
     * expiry on the second, license id on the third, each in key=value form.
     */
    private static BorrowData readBorrowFile(final File file) throws InvalidLicenseException {
        try {
            String contents = FileUtilities.getTextFromFile(file);
            final String s = decryptBorrowFile(contents);
            final String[] lines = s.split("\n");

            final String user = parsePair(lines[0]);
            // A user value of the literal text "null" makes the file usable by any account;
            // otherwise it must equal the operating-system login name exactly.
            if(!"null".equals(user) && !System.getProperty("user.name").equals(user)) {
                throw new InvalidLicenseException("This borrow file is not authorised for this user");
            }

            return new BorrowData(parsePair(lines[1]), parsePair(lines[2]));
        } catch (IOException e) {
            throw new InvalidLicenseException(e);
        }
    }

    /**
     * Returns everything after the first '=', so "licenseId=ab=c" yields "ab=c" and "user=" yields
     * an empty string; a line without '=' is rejected.
     */
    private static String parsePair(final String s) throws InvalidLicenseException {
        if(!s.contains("=")) {
            throw new InvalidLicenseException("Invalid pair: " + s);
        }
        return s.substring(s.indexOf("=") + 1);
    }

    /**
     * Builds a BigInteger from the fixed hexadecimal constant and gives it to SignedLicenseDecoder
     * to recover the plain lines; any CryptoException is reported only as an unreadable borrow
     * file, without its cause.
     */
    private static String decryptBorrowFile(final String contents) throws InvalidLicenseException {
        final String LK1M = "0db498b208286e946d7791ded3baa80b92159802bf811ed089ffd55462f16c22a3e8875ce07128843c0fb98e6d15bab17a83b87f6f46883cd26a6910cc8a3ed15";

        BigInteger M = new BigInteger(LK1M, 16);
        SignedLicenseDecoder decoder = new SignedLicenseDecoder(M);
        try {
            return decoder.decryptString(contents);
        } catch (CryptoException e) {
            throw new InvalidLicenseException("Could not read borrow file");
        }
    }
}
