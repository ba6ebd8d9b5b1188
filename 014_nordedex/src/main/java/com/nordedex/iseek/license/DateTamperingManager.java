/*
 * Tracks whether a license is enabled and reacts when the system clock moves backwards. checkClock
 * drives the logic: each call compares the current LicenseClock time with the time from the
 * previous call and adds up backward jumps. Once one jump exceeds a day, or the total exceeds two
 * days, it hands off to handleTampering. That method raises a reversal count and escalates from a
 * warning to temporary and then permanent disabling, according to a TamperingPolicy. When the
 * clock later passes the highest time seen, checkClock re-enables a license that tampering had
 * disabled; warning and re-enable dialogs run on separate threads, gated by two static flags
 * shared by every instance.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages the enabled state of a license and whether tampering with the date has occurred
 */
final class DateTamperingManager {

    /**
     * DISABLED_TEMPORARILY is set both by tampering escalation and by disableTemporarily; the
     * temporarilyDisabled field, not this value, tells the two apart.
     */
    enum EnabledStatus {
        ENABLED,
        DISABLED_TEMPORARILY,
        DISABLED_PERMANENTLY
    }

    /**
     * Static, so once any instance shows the tampering dialog no instance shows another until a
     * re-enable dialog clears this flag; the two flags reset each other.
     */
    private static boolean errorDialogShown = false;
    private static boolean reenabledDialogShown = false;

    private EnabledStatus status = EnabledStatus.ENABLED;
    /**
     * Clock time seen by the previous checkClock call; the next call measures any change against
     * it.
     */
    private Date lastCheckedDate;
    private int dateReversalCount;
    /**
     * Highest clock time seen so far; passing it is what lets checkClock re-enable a license
     * disabled by tampering.
     */
    private Date latestDate;
    /**
     * True only after disableTemporarily; it blocks the automatic re-enable in checkClock and is
     * cleared by reenable.
     */
    private boolean temporarilyDisabled = false;
    /**
     * Starts at zero for every instance, including one rebuilt through the three-argument
     * constructor, and is only ever increased.
     */
    private long totalBackwardsMillis = 0;          // total time the clock has gone backwards

    private static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    private static final long TWO_DAYS_MILLIS = ONE_HOUR_MILLIS * 24 * 2;
    private static final long ONE_DAY_MILLIS = ONE_HOUR_MILLIS * 24;

    /**
     * Rebuilds state from given values; latestDate starts equal to lastCheckedDate because no
     * separate highest time is taken here, and setLatestDate can supply one afterwards.
     */
    DateTamperingManager(EnabledStatus status, Date lastCheckedDate, int dateReversalCount) {
        this.status = status;
        this.lastCheckedDate = lastCheckedDate;
        this.dateReversalCount = dateReversalCount;
        this.latestDate = lastCheckedDate;
    }

    /**
     * Fresh state: enabled, no reversals, with both dates at the current clock time.
     */
    DateTamperingManager() {
        this.status = EnabledStatus.ENABLED;
        this.lastCheckedDate = LicenseClock.getCurrentDate();
        //We default the latest date to the current clock time.
        this.latestDate = new Date(lastCheckedDate.getTime());
        this.dateReversalCount = 0;
    }

    void setLatestDate(Date latestDate) {
        this.latestDate = latestDate;
    }

    /**
     * Called by checkClock after its locks are released, with the clock time from before the jump,
     * which the message shows as the old date.
     */
    private void handleTampering(TamperingPolicy policy, Date lastClockDate) {
        final AtomicReference<String> messageRef = new AtomicReference<String>();
        String msg;

        String endMsg = "If you believe that you are receiving this message in error," +
                " please use the Support button in the Geneious toolbar to contact us.\n\n" +
                "The Examplesoft development team.";

        String intro = "The date changed from " + lastClockDate + " to " + lastCheckedDate + ". ";

        synchronized (this){

            // Escalation compares the count with the policy limit using integer halving: with a
            // limit of 5, counts 1 and 2 only warn, 3 to 5 disable temporarily, and 6 or more
            // disable permanently; with a limit of 0 the first reversal is already permanent.
            dateReversalCount++;
            int reversalCountLimit = policy.getMaxDateReversals();

            if(dateReversalCount <= reversalCountLimit / 2){
                msg = ProductInfo.getProductName()+" has detected that the system date setting has been tampered with. "
                        + intro + "This may indicate faulty hardware, or an attempt to reactivate an expired license. "
                        + "You are on your honor not to meddle with the license verification system. "
                        + "Without the support of paying users, "+ProductInfo.getProductName()+" could not exist.\n\n"
                        + "Your license will remain active for now. "
                        + "However, should this reoccur several times then "+ProductInfo.getProductName()+" will deactivate this license permanently.\n\n"
                        + endMsg;
            }else if(dateReversalCount <= reversalCountLimit){
                msg = ProductInfo.getProductName()+" has detected repeated tampering with the system clock. "
                        + intro + "The license has been temporarily deactivated and can be reactivated by restarting "
                        + ProductInfo.getProductName()+". If this reoccurs, "+ProductInfo.getProductName()+" may permanently deactivate this license.\n\n"
                        + endMsg;

                // Passing true leaves temporarilyDisabled false, so a later checkClock that sees
                // the clock pass latestDate can re-enable the license.
                disableIfEnabled(true);
            }else{
                msg = ProductInfo.getProductName()+" has permanently deactivated this license because of repeated tampering with the system clock."
                        + intro + "\n\n"
                        + endMsg;
                disablePermanently();
            }
            // The message is built under the lock and handed to the dialog thread through the
            // reference.
            messageRef.set(msg);

        }

        // Only the first tampering event shows a dialog; later ones stay silent until a re-enable
        // dialog resets the flag. The dialog runs on its own thread so checkClock returns without
        // waiting for the user.
        if (!errorDialogShown) {
            errorDialogShown = true;
            reenabledDialogShown = false;
            new Thread() {
                public void run() {
                    Dialogs.showMessageDialog(messageRef.get(), "License error", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
                }
            }.start();
        }
    }

    enum DateChange {
        WentForwardOverAMinute,
        WentForwardUnderAMinute,
        WentBackwards
    }

    /**
     * Classifies the change since the previous call and returns it; any tampering handling runs
     * after the locks are released.
     */
    DateChange checkClock(DateTamperingManager.TamperingPolicy policy) {
        boolean disable = false;
        Date lastClockDate = lastCheckedDate;
        DateChange status;
        synchronized (this){

            //The longest allowable difference that we expect.
            long maxMillis = 1000 *60;
            synchronized (this){

                Date now = LicenseClock.getCurrentDate();

                // A backward jump adds to the running total: repeated 3-hour setbacks stay under
                // both limits until the seventeenth, when the total reaches 51 hours and passes
                // two days. Because the total never shrinks, every backward step after that
                // triggers handling again, however small.
                if (now.before(lastClockDate)) {

                    final long differenceMillis = lastClockDate.getTime() - now.getTime();
                    assert(differenceMillis > 0);

                    totalBackwardsMillis += differenceMillis;

                    if(differenceMillis > ONE_DAY_MILLIS || totalBackwardsMillis > TWO_DAYS_MILLIS){
                        disable = true;
                    }
                    status = DateChange.WentBackwards;

                }else{
                    // Equal times, and a clock exactly 60000 ms ahead, both count as under a
                    // minute.
                    if(now.getTime() > (lastClockDate.getTime() + maxMillis)){
                        status = DateChange.WentForwardOverAMinute;
                    }else{
                        status = DateChange.WentForwardUnderAMinute;
                    }
                }

                // latestDate only moves forward, so it keeps the highest time seen even after
                // setbacks.
                if (now.after(latestDate)) {
                    latestDate = now;
                    // Re-enables any non-enabled status, permanent included, unless
                    // disableTemporarily set the flag. The re-enable happens whatever the policy
                    // says; allowsReenable only decides whether the dialog appears.
                    if (this.status != EnabledStatus.ENABLED && !temporarilyDisabled) {
                        reenable();
                        if (policy.allowsReenable() && !reenabledDialogShown) {
                            reenabledDialogShown = true;
                            errorDialogShown = false;
                            new Thread() {
                                public void run() {
                                    Dialogs.showMessageDialog("Your license has been re-enabled because" +
                                            " the system clock has been set forward again",
                                            "License Re-enabled", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.WARNING);
                                }
                            }.start();
                        }
                    }
                }

                // Updated after the comparison so the next call measures from this call's time,
                // also after a backward jump.
                lastCheckedDate = now;

            }
        }

        if(disable){
            handleTampering(policy, lastClockDate);
        }
        return status;
    }

    boolean disableTemporarily() {
        return disableIfEnabled(false);
    }

    boolean isTemporarilyDisabled(){
        return temporarilyDisabled;
    }

    /**
     * Records the flag even when the license was already disabled, and returns whether this call
     * changed an enabled license; false from disableTemporarily makes the flag block checkClock's
     * automatic re-enable.
     */
    private synchronized boolean disableIfEnabled(boolean restartToReenable) {
        temporarilyDisabled = !restartToReenable;

        boolean wasEnabled = isEnabled();
        if (wasEnabled) {
            status = EnabledStatus.DISABLED_TEMPORARILY;
        }
        return wasEnabled;
    }

    /**
     * Returns copies, so callers cannot change the stored dates.
     */
    Date getLastCheckedDate() {
        return new Date(lastCheckedDate.getTime());
    }

    Date getLatestDate() {
        return new Date(latestDate.getTime());
    }

    int getDateReversalCount() {
        return dateReversalCount;
    }

    synchronized boolean isPermanentlyDisabled() {
        return status.equals(EnabledStatus.DISABLED_PERMANENTLY);
    }

    /**
     * Returns true only when the status actually changed.
     */
    private synchronized boolean disablePermanently() {
        boolean disabled = isPermanentlyDisabled();
        if (!disabled) {
            status = EnabledStatus.DISABLED_PERMANENTLY;
        }
        return !disabled;
    }

    synchronized boolean isEnabled() {
        return status.equals(EnabledStatus.ENABLED);
    }

    /**
     * Clears the flag too, so a later tampering disable can again be lifted by the clock.
     */
    void reenable() {
        status = EnabledStatus.ENABLED;
        temporarilyDisabled = false;
    }

    /**
     * Uses the same three values as equals; latestDate and totalBackwardsMillis take no part, so
     * managers differing only in those compare equal.
     */
    @Override
    public int hashCode() {
        int result = status.hashCode();
        result = 31 * result + lastCheckedDate.hashCode();
        result = 31 * result + dateReversalCount;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DateTamperingManager)) {
            return false;
        }
        DateTamperingManager other = (DateTamperingManager) obj;
        return status == other.status &&
                lastCheckedDate.equals(other.lastCheckedDate) &&
                dateReversalCount == other.dateReversalCount;
    }

    /**
     * Supplied by the caller of checkClock: getMaxDateReversals sets the escalation thresholds,
     * and allowsReenable decides whether the re-enable dialog is shown.
     */
    public static interface TamperingPolicy {
        boolean allowsReenable();
        int getMaxDateReversals();
    }

}
