package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Watches the system clock between checks to detect it being moved backwards. It escalates from a
 * warning, to temporary disabling, to permanent disabling as tamperCount passes thresholds taken
 * from the policy's tolerance.
 */
final class SystemClockGuard {
    /**
     * Passed in on every check. getToleranceCount sets the escalation thresholds; allowsReenable
     * only controls whether the re-enabled dialog is shown, not the re-enabling itself.
     */
    public interface ClockPolicy {
        boolean allowsReenable();

        int getToleranceCount();
    }

    /**
     * Used to indicate the status of limited permission.
     */
    enum EnabledStatus {
        /**
         * The permission object is enabled.
         */
        ENABLED,

        /**
         * The permission is temporarily disabled. It can be enabled again at a
         * later time. 
         */
        DISABLED_TEMPORARILY,

        /**
         * The permission is permanently disabled.
         */
        DISABLED_PERMANENTLY
    }
    /**
     * We only show the clock tampering dialog once per session so that we don't swamp the user
     */
    private static boolean errorDialogShown = false;
    /**
     * We only show the dialog saying the license has been reactivated once per session.
     */
    private static boolean reenabledDialogShown = false;
    /** Limited permissions have 3 states. See {@link EnabledStatus} for more information */
    private EnabledStatus status = EnabledStatus.ENABLED;
    /** The last date candidate for system date.  */
    private Date lastClockDate;
    /** number of times system date has been tampered with. */
    private int tamperCount;
    /** The most recent future time that the clock has been. */
    private Date latestClockDate;
    /** Set when suspended other than by clock tampering; prevents automatic re-enabling. */
    private boolean temporarilySuspended = false;
    
    /**
     * Running total in milliseconds of every backward jump over this object's lifetime. It is
     * never reset, so many small setbacks eventually add up to a warning.
     */
    private long accumulatedSetback = 0;

    /**
     * Both dates start as the same instant; setLatestClockDate can raise the high-water mark
     * afterwards.
     */
    SystemClockGuard(EnabledStatus status, Date lastClockDate, int tamperCount) {
        this.status = status;
        this.lastClockDate = lastClockDate;
        this.tamperCount = tamperCount;
        this.latestClockDate = lastClockDate;
    }

    SystemClockGuard() {
        status = EnabledStatus.ENABLED;
        lastClockDate = LicenseImplementation.getCurrentDate();
        latestClockDate = new Date(lastClockDate.getTime());
        tamperCount = 0;
    }

    void setLatestClockDate(Date date) {
        latestClockDate = date;
    }

    /**
     * The message and the tamperCount-driven state change are decided together under the lock.
     * With a tolerance of 6, counts 1 to 3 only warn (6/2 = 3), 4 to 6 suspend temporarily, and 7
     * or more disable permanently.
     */
    private void showTamperWarning(final ClockPolicy clockPolicy, Date lastClockDate) {
        final AtomicReference<String> message = new AtomicReference<String>();
        final String containingTxt = "Please contact " + ProductInfo.getProductName() + " support at <a href=\"mailto:" +
                ProductInfo.getSupportEmail() + "\">" + ProductInfo.getSupportEmail() + "</a> if you believe " +
                "that you are receiving this message in error.\n\n" +
                "The Nordedex development team.";
        // The parameter is the previous reading; the field already holds the new one, because
        // checkClock stores it before calling here.
        String msg = "The date changed from " + lastClockDate + " to " + this.lastClockDate + ". ";
        synchronized (this) {
            tamperCount++;
            int limit = clockPolicy.getToleranceCount();
            if(tamperCount <= limit/2) {
                message.set(ProductInfo.getProductName() + " has detected that the system date setting has been tampered with. " + msg +
                        "This may indicate faulty hardware, or an attempt to reactivate an expired license. " +
                        "You are on your honor not to meddle with the license verification system. " +
                        "Without the support of paying users, "+ProductInfo.getProductName()+" could not exist.\n\n" +
                        "Your license will remain active " +
                        "for now. However, should this reoccur several times then " + ProductInfo.getProductName() + " will deactivate this license permanently.\n\n" + containingTxt);
            } else if(tamperCount <= limit) {
                message.set(ProductInfo.getProductName() + " has detected repeated tampering with the system clock. " + msg +
                        "The license has been temporarily deactivated and can be reactivated by restarting " + ProductInfo.getProductName() + ". " +
                        "If this reoccurs, " + ProductInfo.getProductName() + " may permanently deactivate this license.\n\n" + containingTxt);
                // true marks the suspension as clock-caused, so a later forward move of the clock
                // can lift it in checkClock.
                suspendTemporarily(true);
            } else {
                message.set(ProductInfo.getProductName() + " has permanently deactivated this license because of repeated tampering with the system clock." + msg + "\n\n" + containingTxt);
                disablePermanently();
            }
        }
        // The counter and status change above happen on every call; only the dialog is limited to
        // once per session.
        if(errorDialogShown) {
            return;
        }
        errorDialogShown = true;
        // Clearing this lets the re-enabled dialog appear again after a fresh tamper warning.
        reenabledDialogShown = false;
        // Shown on its own thread so the caller is not blocked waiting for the user.
        new Thread() {
            public void run() {
                Dialogs.showMessageDialog(message.get(), "License error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
            }
        }.start();
    }

    /**
     * Returns true when the clock has moved backwards at all, or forwards by more than the
     * tolerance, since the previous check.
     */
    boolean checkClock(ClockPolicy clockPolicy) {
        //We define setting the clock forward by the minute, and second fields, as OK.
        final long tolerance = (long) ((1.0/24/60) * 24 * 3600 * 1000);
        // The tolerance works out to 60,000 ms, one minute.
        boolean clockSetBack = false;
        boolean messageIsDue = false;
        // Captured before the field is overwritten so the warning can report the old reading.
        final Date lastClockDate = this.lastClockDate;
        synchronized(this) {
            synchronized(this) {
                Date now = LicenseImplementation.getCurrentDate();
                clockSetBack = now.getTime() > lastClockDate.getTime() + tolerance;
                // A single setback of more than a day, or a running total above two days
                // (172,800,000 ms), raises the warning. Smaller setbacks are only accumulated.
                if(now.before(lastClockDate)) {
                    // one day
                    double millisecondThreshold = 24 * 3600 * 1000;
                    long missingTime = lastClockDate.getTime() - now.getTime();
                    assert missingTime > 0;
                    this.accumulatedSetback += missingTime;
                    boolean manySetbacks = accumulatedSetback > millisecondThreshold * 2;
                    messageIsDue = missingTime > millisecondThreshold || manySetbacks;
                    clockSetBack = true;
                }
                // Only a new high-water mark can lift a disabled status. Any status not set
                // through suspendIfEnabled, including permanent, is reset here.
                if(now.after(latestClockDate)) {
                    latestClockDate = now;
                    if (this.status != EnabledStatus.ENABLED && !temporarilySuspended) {
                        reenable();
                        if(clockPolicy.allowsReenable() && !reenabledDialogShown) {
                            reenabledDialogShown = true;
                            errorDialogShown = false;
                            new Thread() {
                                public void run() {
                                    Dialogs.showMessageDialog("Your license has been re-enabled because the system clock has been set forward again", "License Re-enabled", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
                                }
                            }.start();
                        }
                    }
                }
                // Updated on every check, so each setback is measured from the previous reading
                // rather than from the high-water mark.
                this.lastClockDate = now;
            }
        }
        // Raised outside the lock; showTamperWarning takes the lock itself for its state change.
        if(messageIsDue) {
            showTamperWarning(clockPolicy, lastClockDate);
        }
        return clockSetBack;
    }

    /**
     * If authorization was enabled, this method disables that authorization.
     * The suspension only remains for the current session.
     *
     * @return <code>true</code> if the permission was successfully disabled;
     * <code>false</code> if the permission was already disabled.
     */
    boolean suspendIfEnabled() {
        return suspendTemporarily(false);
    }

    boolean isTemporarilySuspended() {
        return temporarilySuspended;
    }

    /**
     * Disables the permission. The permission can only be enabled again by
     * using the {@link #reenable()} method.
     *
     * @param setBackSuspension -- whether the suspension is being triggered by a clock-change
     * @return true if the interface was previously enabled.
     */
    private synchronized boolean suspendTemporarily(boolean setBackSuspension) {
        // The flag is rewritten on every call, even when already disabled. A later clock-triggered
        // call therefore clears it, and the clock can then re-enable the license.
        temporarilySuspended = !setBackSuspension;
        final boolean prev = isEnabled();
        if (prev) {
            status = EnabledStatus.DISABLED_TEMPORARILY;
        }
        return prev;
    }

    /**
     * Returns the date of the last check to the system clock.
     *
     * @return the date of the last check to the system clock.
     */
    Date getLastClockDate() {
        // Returns a copy so callers cannot change the stored reading.
        return new Date(lastClockDate.getTime());
    }

    Date getLatestClockDate() {
        return new Date(latestClockDate.getTime());
    }

    /**
     * Returns the amount of times the system date has been tampered with.
     *
     * @return the amount of times the system date has been tampered with.
     */
    int getTamperCount() {
        return tamperCount;
    }

    /**
     * Returns <code>true</code> if the permission is permanently disabled.
     *
     * @return <code>true</code> if the permission is permanently disabled.
     */
    synchronized boolean isPermanentlyDisabled() {
        return status.equals(EnabledStatus.DISABLED_PERMANENTLY);
    }

    /**
     * Permanently disables the permission. This method has no effect if the
     * permission has already been permanently disabled.
     *
     * @return true if the permission was not permanently disabled before this
     * call.
     */
    private synchronized boolean disablePermanently()
    {
        final boolean prev = isPermanentlyDisabled();
        if (!prev) {
            status = EnabledStatus.DISABLED_PERMANENTLY;
        }
        return !prev;
    }

    /**
     * Returns true if the permission is enabled.
     *
     * @return true if the permission is enabled.
     */
    synchronized boolean isEnabled() {
        return status.equals(EnabledStatus.ENABLED);
    }

    /**
     * Reenables the permission if it was previously disabled using any of the
     * suspension methods.
     */
    void reenable() {
        // Not synchronized itself; checkClock calls it while already holding the lock.
        status = EnabledStatus.ENABLED;
        temporarilySuspended = false;
    }

    /**
     * Only status, lastClockDate and tamperCount count. latestClockDate, accumulatedSetback and
     * the suspension flag play no part in equality.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = status.hashCode();
        result = prime * result + lastClockDate.hashCode();
        result = prime * result + tamperCount;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SystemClockGuard) {
            SystemClockGuard other = (SystemClockGuard) obj;
            return status == other.status &&
                    lastClockDate.equals(other.lastClockDate) &&
                    tamperCount == other.tamperCount;
        }
        return false;
    }

}
