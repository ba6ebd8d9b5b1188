/*
 * Builds the text for licensing dialogs and starts them: registration and trial offers, expiry,
 * tampering and special-day notices, and one-line status strings for a License2. Most show methods
 * return at once because the dialog runs on a new thread (showMessageAsync, showDialogAsync, the
 * expiry helper). The KeyServer dialog is queued on the Swing event thread instead, and
 * showTrialStartDialog blocks its caller. Choosing to start a trial calls
 * LicenseFacade.resetState(); "Enter a License" starts LicenseRegistrationFlow.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.license.registration.LicenseRegistrationFlow;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Frame;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class LicenseDialogs {

    /**
     * Built once when the class loads, so the product names and store link are read only at that
     * point.
     */
    private static final String trialInfoHtml = "<html>You are entitled to a <b>free</b> " + trialLength() +
            " trial of " + License.proVersionName() + ", including great features such as sequence editing," +
            " cloning, contig assembly and much more!<br><br>" +
            "When your trial ends, the program will revert to " + License.freeVersionName() + ", but" +
            " you won't lose any data and you can unlock the Pro features any time by" +
            " purchasing a license from " + Program.URLs.asLink(Program.URLs.store()) + ".</html>";

    /**
     * Shows a dialog asking the user to enter a license.
     *
     * @param frame     an optional parent frame for other types of dialog
     * @param component an optional parent component for dialogs launched in the main application
     */
    public static void showRegistrationDialog(Frame frame, JComponent component) {
        String proVersionName = License.proVersionName();
        String close = "Close";
        String startTrial = "Start " + License.proVersionSuffix() + " Trial";
        String enterLicense = "Enter a License";
        String message;
        String[] options;
        // When pro is available, three buttons are offered including the trial; otherwise only
        // "Enter a License" and "Close" appear. The trial label is handed to the thread below so
        // it can recognise that choice.
        if (LicenseFacade.isProAvailable()) {
            message = trialInfoHtml;
            options = new String[]{startTrial, enterLicense, close};
        } else {
            message = "<html>To continue using " + proVersionName + " and all of its great features such as sequence editing," +
                    " primer design and contig assembly you need to purchase a license.<br><br>" +
                    "If you have already purchased, click on Enter a License, otherwise " +
                    "visit " + Program.URLs.asLink(Program.URLs.store()) + " to purchase online now.";
            options = new String[]{enterLicense, close};
        }
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                options, "Register " + proVersionName, frame);
        // The dialog is shown on a separate thread, which acts on the chosen button, so this
        // method returns before the user answers.
        new TrialStartDialogThread(dialogOptions, message, component, startTrial).start();
    }

    public static void showTrialStartDialog(String title, Component parent, String cancelButtonText) {
        // Precondition: callers must check eligibility first; otherwise this throws before any
        // dialog appears.
        if (!LicenseFacade.isProAvailable()) {
            throw new IllegalStateException("User is not eligible for a trial");
        }
        String startTrialString = "Start " + License.proVersionSuffix() + " Trial";
        // Blocks until the dialog closes. Only the trial button resets state; the cancel button or
        // dismissing the dialog does nothing.
        Object startTrial = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{startTrialString, cancelButtonText}, title, parent, Dialogs.DialogIcon.NO_ICON), trialInfoHtml);
        if (startTrialString.equals(startTrial)) {
            LicenseFacade.resetState();
        }
    }

    static void showTamperingWarning(int errorCode) {
        showMessageAsync(Program.name() + " has detected tampering with its license system. The " +
                License.proVersionSuffix() + " features have been disabled until " + Program.name() +
                " restarts. License error code: " + errorCode, "License error", Dialogs.DialogIcon.WARNING);
    }

    public static void showTrialExpiredDialog() {
        LicenseExpiryDialogs.showExpiredLicenseDialog("Your trial license has expired.",
                "<p>Your free " + License.proVersionSuffix() + " trial has expired. " +
                        "</p><p>If you loved it, you can unlock the Pro features for as long as you like by purchasing a license (" +
                        "or requesting a quote first!) at " + Program.URLs.asLink(Program.URLs.store()) + ".</p>");
    }

    public static String trialLength() {
        return "14 day";
    }

    static void showLicenseNotice(LicenseState licenseState) {
        // A 7-day trial always gets the trial-expired dialog. Other license types show nothing
        // while tests run; otherwise a usable-from date already past means expired, and a future
        // one means not yet usable.
        if (licenseState.getLicense().getLicenseType().equals(LicenseTypeIssuedByGeneious.TRIAL_7_DAYS)) {
            showTrialExpiredDialog();
        } else if (!TestGeneious.isRunningTest()) {
            if (licenseState.getLicense().getDateBecomesUsable().before(new Date())) {
                showLicenseExpired();
            } else {
                showNotUsableYet(licenseState);
            }
        }
    }

    private static void showNotUsableYet(LicenseState licenseState) {
        showInfoDialog(notUsableYetMessage(licenseState), "License Not Usable Yet");
    }

    public static String notUsableYetMessage(LicenseState licenseState) {
        // A null state gives generic wording with no date; otherwise the usable-from date is
        // formatted into the sentence.
        return "<p>Your " + License.proVersionName() + " license has been registered, " +
                (licenseState == null ? "but its start date has not yet been reached" : "but it will not give you access to " +
                        License.proVersionSuffix() + " features" + " until " + formatDate(licenseState.getLicense().getDateBecomesUsable()) + ".</p>")
                ;
    }

    public static void showBorrowedLicenseExpired() {
        Dialogs.showMessageDialog("Your borrowed license has expired", "Borrowed License Expired", null, Dialogs.DialogIcon.INFORMATION);
    }

    public static void showLicenseExpired() {
        LicenseExpiryDialogs.showExpiredLicenseDialog("Your License Has Expired", expiredLicenseMessage(false));
    }

    public static String expiredLicenseMessage(boolean followUp) {
        // followUp selects the "However, your" opening, for use after an earlier message.
        String f = followUp ? "<p>However, your " : "<p>Your ";
        return f + License.proVersionName() +
                " license has expired." +
                "</p><p>If you want to keep using the " + License.proVersionSuffix() + " features of " + Program.name() +
                ", you can do so by purchasing another license (" +
                "or requesting a quote first!) at " + Program.URLs.asLink(Program.URLs.store()) + ".</p>";
    }

    /**
     * Shows a dialog to Alert user that today is Geneious Day (or other special day).
     * Giving the user one days free use of their expired license.
     */
    static void showTrialDayAlert(final String eventDate, final String eventName) {
        final String message = "Congratulations! Today is " + eventDate + ". This means that today, " +
                "you can try out the " + eventName + " features for free. Congratulations, and happy researching!\n\nThe Helix Works development team.\n";
        // Shown on a new thread with a don't-show-again preference key, so the user can suppress
        // later alerts.
        new Thread() {
            @Override
            public void run() {
                Dialogs.showOkDialogWithDontShowAgain(null, "ALERT_GENEIOUS_DAY", message, Program.name() + " day");
            }
        }.start();

    }

    /**
     * Shows a dialog that notifies user their expired license can be used for one more day.
     */
    static void showDailyUseNotice(LicenseState state, final String eventDate) {
        showInfoDialog("Your " + state.getLicense().getLicenseType().getLicenseLevelDescription() + " license has expired. " +
                "Luckily for you, today is " + eventDate + ", which means that you get " +
                "another day's use of your license. " +
                "After that, you will have to purchase a license.\n\n" +
                "The Helix Works development team.\n",
                "License expired");
    }

    /**
     * A dialog to say that the personal license has expired and the system-wide
     * license will be used instead.
     */
    static void showSystemWideLicenseNotice(String upgradeLevelDescription,
                                            String personalLicenseType) {
        showInfoDialog("Your personal " + personalLicenseType +
                " license has expired. " + Program.name() +
                " will now begin using the system-wide " + upgradeLevelDescription + " license registered on this computer",
                "License expired");
    }

    public static void showInfoDialog(final String message, final String title) {
        showMessageAsync(message, title, Dialogs.DialogIcon.INFORMATION);
    }

    /**
     * Starts a new thread per call, parented to the main frame, so callers never wait for the
     * user.
     */
    static void showMessageAsync(final String message, final String title, final Dialogs.DialogIcon dialogIcon) {
        new Thread() {
            @Override
            public void run() {
                Dialogs.showMessageDialog(message, title, GuiUtilities.getMainFrame(), dialogIcon);
            }
        }.start();
    }

    /**
     * Same pattern as showMessageAsync, but with caller-supplied options and no parent component.
     */
    static void showDialogAsync(final Dialogs.DialogOptions dialogOptions, final String message) {
        new Thread() {
            @Override
            public void run() {
                Dialogs.showDialog(dialogOptions, message, null);
            }
        }.start();
    }

    /**
     * Produces "level version" followed by warnings in a fixed order: non-commercial, date,
     * upgrade, disabled. For example, a commercial, enabled license with no expiry and no upgrade
     * warning yields just the level, a space and Program.version().
     */
    static String describeLicenseStatus(
            License2 licensed, boolean showIssueRatherThanExpiryDate, boolean enabled,
            final boolean showUpgradeWarning) {
        String licenseString = licensed.getLicenseType().getLicenseLevelDescription();
        StringBuffer warning = new StringBuffer();
        if (!licensed.getLicenseType().isForCommercialUse()) {
            warning.append(" - For non-commercial use only");
        }
        Date date = licensed.getExpiryDate();
        if (date != null) {
            if (showIssueRatherThanExpiryDate) {
                // When issue dates are shown, a 7-day trial is described at the free level with no
                // date warning.
                if (licensed.getLicenseType().equals(LicenseTypeIssuedByGeneious.TRIAL_7_DAYS)) {
                    licenseString = LicenseTypeIssuedByGeneious.FREE.getLicenseLevelDescription();
                } else {
                    warning.append(describeUsableFrom(licensed.getIssueDate()));
                }
            } else {
                long aDay = 24 * 60 * 60 * 1000L; //24hrs
                long aMonth = 30 * aDay;
                // The gap is taken in either direction, so any expiry within 30 days before or
                // after now gives a warning.
                long remaining = Math.abs(date.getTime() - System.currentTimeMillis());
                if (remaining <= aMonth) {
                    // Under one day reads "less than 1 day"; anything longer is formatted by
                    // Utils.getNiceTimeDifference.
                    String fromNowStr = remaining < aDay ? "less than 1 day" : Utils.getNiceTimeDifference(date, 6, 2);
                    // Trial licenses read "- N left"; others read "- Expires in N".
                    String endString = licensed.getLicenseType().isTrialLicense() ? " - " + fromNowStr + " left" : " - Expires in " + fromNowStr;
                    warning.append(endString);
                }
            }
        } else if (showUpgradeWarning) {
            // The upgrade warning can appear only when the license has no expiry date.
            warning.append(" - Your license does not support upgrades for this version");
        }
        if (!enabled) {
            warning.append(" - disabled");
        }
        return licenseString + ' ' + Program.version() + warning;
    }

    /**
     * Starts from the license description, then appends an issue or expiry date, " disabled", and
     * licensee lines in HTML.
     */
    static String describeLicenseEntry(License2 licensed, boolean showIssueRatherThanExpiryDate, boolean enabled) {
        String licenseString = licensed.getDescription();
        Date date = licensed.getExpiryDate();
        if (date != null) {
            if (showIssueRatherThanExpiryDate) {
                licenseString += describeUsableFrom(licensed.getIssueDate());
            } else {
                String dateString = formatDate(date);
                licenseString += " - expires " + dateString;
            }
        }
        if (!enabled) {

            licenseString += " disabled";
        }
        if (licensed.hasLicensee()) {
            licenseString += "<br>" + "Registered to <b>" + licensed.getLicenseeName() + "</b>";
            // The all-users note is added only for a licensee-bearing license not served by a
            // license server and tied to the computer rather than a user.
            if (!licensed.isUsingLicenseServer() && licensed.isLicensedToAComputerNotAUser()) {
                licenseString += "<br>This copy of " + Program.name() + " is licensed for all users of this computer.";
            }
        }
        return licenseString;
    }

    /**
     * A future date gives "usable from" that date; the present moment or any past date gives " -
     * expired".
     */
    private static String describeUsableFrom(Date date) {
        String warning;
        if (date.after(new Date())) {
            warning = " - usable from " + formatDate(date);
        } else {
            warning = " - expired";
        }
        return warning;
    }

    private static String formatDate(Date date) {
        // A new formatter on each call means none is shared between the threads these dialogs run
        // on.
        return new SimpleDateFormat("dd MMMM yyyy").format(date);
    }

    /**
     * Shows the KeyServer dialog, optionally with a checkbox to stop connecting to KeyServer on startup.
     *
     * @param optionsName  the name of the options for the dialog
     * @param message      the message to show
     * @param showCheckBox - show the check box
     */
    public static void showKeyServerDialog(String optionsName, final String message, boolean showCheckBox) {
        // Queued on the Swing event thread; the task itself then starts a LicenseDialogThread to
        // show the dialog.
        SwingUtilities.invokeLater(new KeyServerDialogTask(message, showCheckBox, optionsName));
    }

    /**
     * Show an information dialog telling the user their license has expired.
     */
    private static class LicenseExpiryDialogs {
        /**
         * Shows the default expired license dialog.
         */
        static void showExpiredLicenseDialog(final String title, final String content) {
            new Thread("Show license expired dialog") {
                @Override
                public void run() {
                    // Runs on its own thread, then showDialogAsync starts one more thread for the
                    // dialog itself.
                    LicenseFacade.assertNotOnDispatchThread();
                    LicenseDialogs.showDialogAsync(createOptions(title), wrapMessage(content));
                }
            }.start();
        }

        private static boolean openRegistration(JComponent rootPane) {
            LicenseRegistrationFlow.startRegistration(rootPane);
            return true;
        }

        /**
         * Picking the free version does nothing beyond returning true; the enter-license action
         * starts registration on the dialog's root pane and also returns true.
         */
        static Dialogs.DialogAction useFreeAction = new Dialogs.DialogAction("Use " + License.freeVersionName()) {
            public boolean performed(GDialog parent) {
                return true;
            }
        };
        private static Dialogs.DialogAction enterLicenseAction = new Dialogs.DialogAction("Enter a License") {
            public boolean performed(GDialog parent) {
                return openRegistration(parent.getRootPane());
            }
        };
        /**
         * Declared after both actions, which matters because static fields initialise in order;
         * moving it above them would fill the array with nulls. The array order sets the button
         * order.
         */
        static final Dialogs.DialogAction[] actions = new Dialogs.DialogAction[]{useFreeAction, enterLicenseAction};

        private static Dialogs.DialogOptions createOptions(String title) {
            return new Dialogs.DialogOptions(actions, title, null,
                    Dialogs.DialogIcon.INFORMATION);
        }

        /**
         * Appended by wrapMessage after every expiry message, inside the html element.
         */
        private static String contactFooter = "<p>Any questions?  Email <a href=\"mailto:" + Program.salesEmail() +
                "\">" + Program.salesEmail() + "</a><br>Any comments?  Email <a href=\"mailto:" + Program.feedbackEmail() + "\">" + Program.feedbackEmail() + "</a></p>" +
                "<p>Note: Academics may continue to use " + License.freeVersionName() + " academically for free.</p>";

        private static String wrapMessage(String message) {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("<html>");
            messageBuilder.append(message);
            messageBuilder.append(contactFooter);
            messageBuilder.append("</html>");
            return messageBuilder.toString();
        }
    }
}
