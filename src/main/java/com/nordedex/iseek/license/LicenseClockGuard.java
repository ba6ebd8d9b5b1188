package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Knows how to update and check a bound system clock.
 * <p/>
 * If the clock is tampered with too many times, it disables Geneious permanently.
 * If the clock is tampered with fewer times, it disables Geneious temporarily (or the user disables it temporarily).
 * When the clock moves to the right past the latest date again then Geneious is automatically re-enabled,
 * unless it was disabled with the temporary disable flag set.
 */
final class LicenseClockGuard {
    /**
     * Only DISABLED_TEMPORARILY and DISABLED_PERMANENTLY are set in this class; enable() returns
     * the status to ENABLED.
     */
    enum EnabledStatus {
        ENABLED,
        DISABLED_TEMPORARILY,
        DISABLED_PERMANENTLY
    }

    /**
     * Whether the license is enabled, temporarily disabled or permanently disabled.
     */
    private EnabledStatus status = EnabledStatus.ENABLED;


    /**
     * The last date seen by this object.
     * This is set to the current date every time the clock is checked.
     */
    private Date lastSeenDate;
    /**
     * Raised by one for each step back that showTamperWarning handles. It is compared with the
     * license type's getMaxDateTampers() and is part of equals and hashCode.
     */
    private int tamperCount;

    /**
     * The latest date set on this machine.
     * Moving the clock past this date re-enables a temporarily disabled license.
     */
    private Date latestDate;

    /**
     * When set, moving the clock past {@link #latestDate} doesn't re-enable the license.
     */
    private boolean temporaryDisableFlag = false;

    /**
     * Initialise to the last seen date to a time in the past
     *
     * @param status       one of the types of {@link EnabledStatus}s
     * @param lastSeenDate the last date this clock was seen
     * @param tamperCount  the number of times this clock has been tampered with in the installation
     */
    LicenseClockGuard(EnabledStatus status, Date lastSeenDate, int tamperCount) {
        this.status = status;
        this.lastSeenDate = lastSeenDate;
        this.tamperCount = tamperCount;
        // latestDate starts at the last seen date, so any later date moves it forward.
        this.latestDate = lastSeenDate;
    }

    /**
     * Initialise to the last seen date to the current date.
     * The latest date is also now.
     */
    LicenseClockGuard() {
        status = EnabledStatus.ENABLED;
        lastSeenDate = LicenseState.currentDate();
        // A separate Date, so lastSeenDate and latestDate don't share one object.
        this.latestDate = new Date(lastSeenDate.getTime());
        tamperCount = 0;
    }

    /**
     * Static, so it adds up backward steps across every guard in this process. Nothing in this
     * class resets it.
     */
    private static long tamperedMillis = 0;

    /**
     * Picks one of three tiers by the new tamper count. With a maximum of 20, counts 1 to 10 only
     * warn, 11 to 20 disable temporarily, and 21 or more disable permanently. With a maximum of 50
     * the warn-only tier is 1 to 25.
     */
    private void showTamperWarning(LicenseState licenseState, Date originalDate) {
        final AtomicReference<String> warnMsg = new AtomicReference<String>();
        String callAndSupportPlease = "Please contact " + Program.name() + " support at " +
                "<a href=\"mailto:" + Program.supportEmail() + "\">" + Program.supportEmail() + "</a>" +
                " if you believe " + "that you are receiving this message in error.\n\nThe Examplesoft development team.";
        String dateChangeDetails = "The date changed from " +  originalDate + " to " + lastSeenDate + ". ";
        // The count and status change together under the lock. The modal dialog is shown after the
        // lock is released, so other callers aren't blocked while the user reads it.
        synchronized (this) {
            tamperCount += 1;
            final int maxAllowed = licenseState.getLicense().getLicenseType().getMaxDateTampers();
            if (tamperCount <= maxAllowed / 2) {
                warnMsg
                    .set(Program.name() + " has detected that the system date setting has been tampered with. " +
                        dateChangeDetails +
                        "This may indicate faulty hardware, or an attempt to reactivate an expired license. " +
                        "You are on your honor not to meddle with the license verification system. Without the support" +
                        " of paying users, " + Program.name() + " could not exist.\n\n" +
                        "Your license will remain active for now. However, should this reoccur several times then " +
                        Program.name() + " will deactivate this license permanently.\n\n" + callAndSupportPlease);
            } else if (tamperCount <= maxAllowed) {
                warnMsg.set(Program.name() + " has detected repeated tampering with the system clock. " +
                    dateChangeDetails + "The license has been temporarily deactivated and can be " +
                    "reactivated by restarting " + Program.name() + ". If this reoccurs, " + Program.name() +
                    " may permanently deactivate this license.\n\n" + callAndSupportPlease);
                // Passing true leaves temporaryDisableFlag clear, so moving the clock past
                // latestDate re-enables the license.
                setTemporarilyDisabled(true);
            } else {
                warnMsg.set(Program.name() + " has permanently deactivated this license because of repeated " +
                    "tampering with the system clock." + dateChangeDetails + "\n\n" + callAndSupportPlease);
                disablePermanently();
            }
        }
        Dialogs.showMessageDialog(warnMsg.get(), "License error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
    }

    /**
     * Strategy would be:
     * - Track how many times dates are tampered in settings.
     * - If a date is tampered, disable until the system date past the last tamper date again
     *
     * @param licenseState the current license information.
     * @return true if the clock moved backwards or more than a minute forwards since the last check
     */
    boolean checkClock(LicenseState licenseState) {
        // result reports any unusual jump, backward or forward. timeTampered is set only for
        // backward steps large enough to count.
        boolean result, timeTampered;
        Date originalDate = lastSeenDate;
        synchronized (this) {
            // Forward moves of up to one minute since the last check are treated as normal.
            final long allowance = 60 * 1000;
            synchronized (this) {
                Date now = LicenseState.currentDate();
                // Example: last seen 10:00:00, now 10:01:30, so result is true; now 10:00:45 gives
                // false.
                result = now.getTime() > originalDate.getTime() + allowance;
                if (now.before(originalDate)) {
                    result = true;

                    //only a step back of more than a day, or more than two days in total, counts as tampering
                    final long milliToDate = originalDate.getTime() - now.getTime();

                    assert (milliToDate > 0);
                    // Only backward steps add to the running total.
                    tamperedMillis += milliToDate;
                    // A single step back of more than 24 hours counts. So do smaller steps whose
                    // total passes 48 hours: three 20-hour steps add up to 60 hours, and the third
                    // one counts.
                    timeTampered = milliToDate > 1000 * 60 * 60 * 24;
                    timeTampered |= tamperedMillis > 2 * 1000 * 60 * 60 * 24;
                } else {
                    timeTampered = false;
                }

                // Only a date beyond every date seen before can re-enable the license.
                if (now.after(latestDate)) {
                    latestDate = now;
                    // disableTemporarily sets temporaryDisableFlag, so a license disabled that way
                    // stays disabled when the clock moves forward.
                    if (status != EnabledStatus.ENABLED && !temporaryDisableFlag) {
                        enable();
                        if (licenseState.computeProStatus()) {
                            // The dialog runs on its own thread, so checkClock returns without
                            // waiting for the user.
                            Thread checkThread = new Thread() {
                                @Override
                                public void run() {
                                    Dialogs.showMessageDialog("Your license has been re-enabled because the system " +
                                            "clock has been set forward again", "License Re-enabled",
                                            GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
                                }
                            };
                            checkThread.start();
                        }
                    }
                }
                // Updated even after a step back, so the next check measures from the current
                // date.
                lastSeenDate = now;
            }
        }

        // Done after the lock is released, because showTamperWarning shows a modal dialog.
        if (timeTampered) {
            showTamperWarning(licenseState, originalDate);
        }

        return result;
    }

    /**
     * @param date the new latest date
     */
    void setLatestDate(Date date) {
        latestDate = date;
    }

    /**
     * Disables the license; moving the clock forward won't re-enable it.
     *
     * @return true if Geneious isn't already disabled temporarily or permanently
     */
    boolean disableTemporarily() {
        // Passing false sets temporaryDisableFlag, so moving the clock forward won't undo this.
        return setTemporarilyDisabled(false);
    }

    /**
     * WARNING: This refers to the temporary disable flag NOT whether this guard is enabled or not.
     *
     * @return true if the temporary disable flag is set
     */
    boolean isTemporarilyDisabled() {
        return temporaryDisableFlag;
    }

    /**
     * Temporarily disables the license if it is enabled. The temporary disable flag is set to the opposite of flag.
     *
     * @return true if Geneious wasn't already temporarily or permanently disabled
     */
    private synchronized boolean setTemporarilyDisabled(boolean flag) {
        // The flag is the inverse of the argument: true clears it and false sets it. This happens
        // even when the status doesn't change.
        temporaryDisableFlag = !flag;
        final boolean changed = isEnabled();
        if (changed) {
            status = EnabledStatus.DISABLED_TEMPORARILY;
        }
        return changed;
    }

    Date getLastSeenDate() {
        // Returns a copy, so callers can't change the stored date.
        return new Date(lastSeenDate.getTime());
    }

    Date getLatestDate() {
        return new Date(latestDate.getTime());
    }

    int getTamperCount() {
        return tamperCount;
    }

    synchronized boolean isDisabledPermanently() {
        return status.equals(EnabledStatus.DISABLED_PERMANENTLY);
    }

    /**
     * @return true if Geneious isn't already permanently disabled
     */
    private synchronized boolean disablePermanently() {
        final boolean permanentlyDisabled = isDisabledPermanently();
        if (!permanentlyDisabled) {
            status = EnabledStatus.DISABLED_PERMANENTLY;
        }
        return !permanentlyDisabled;
    }

    /**
     * @return true if Geneious isn't disabled permanently or temporarily
     */
    synchronized boolean isEnabled() {
        return status.equals(EnabledStatus.ENABLED);
    }

    /**
     * Reset this guard so its enabled.
     * The date is <em>not</em> reset.
     */
    void enable() {
        // tamperCount and both dates are left as they are.
        status = EnabledStatus.ENABLED;
        temporaryDisableFlag = false;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals and leaves out latestDate, so equal guards hash alike.
        int result = status.hashCode();
        result = 31 * result + lastSeenDate.hashCode();
        result = 31 * result + tamperCount;
        return result;
    }

    /**
     * Does this guard represent an equivalent state to this one. Does not compare {@link #latestDate}
     *
     * @param obj another object to compare to this one
     *
     * @return true if the objects represent an equivalent time/tampered state
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LicenseClockGuard)) {
            return false;
        }
        LicenseClockGuard other = (LicenseClockGuard)obj;
        return status == other.status &&
                lastSeenDate.equals(other.lastSeenDate) &&
                tamperCount == other.tamperCount;
    }
}
