/*
 * Sends a heartbeat for an lks token key and activation id, and reacts to the answer by
 * refreshing, reactivating or clearing the per-user license. The flow matches LicenseKeyHeartbeat:
 * start runs one HeartbeatTask at once, and each task notifies this object with a Boolean. update
 * then either stops the scheduler or schedules a new task an hour later. A true result means no
 * more heartbeats are needed, and false means retry.
 */
package com.nordedex.iseek.application.licenseupdate;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.lks.HeartbeatResponse;
import com.nordedex.iseek.application.lks.LicenseFetcher;
import com.nordedex.iseek.application.lks.LicenseRefresher;
import com.nordedex.iseek.application.lks.LksException;
import com.nordedex.iseek.license.LicenseErrorFlag;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseInfo;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.registration.LicenseDescriber;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;

public class LksTokenHeartbeat extends LicenseHeartbeat {

    /**
     * Static and shared by every instance, it is raised after each run whatever the result; once
     * it is above 20, update stops instead of retrying.
     */
    private static int failureCount = 0;


    private final String licenseKey;
    private final String activationId;

    public LksTokenHeartbeat(String licenseKey, String activationId) {
        this.licenseKey = licenseKey;
        this.activationId = activationId;
    }


    @Override
    public void start() {
        scheduler.schedule(createHeartbeatTask(), 0, TimeUnit.MINUTES);
    }

    @Override
    public void update(Observable o, Object arg) {
        if(o instanceof HeartbeatTask){
            // Stops on a true result, or after more than 20 counted runs, that is, the 21st.
            // Otherwise it schedules one fresh task in an hour, so only one is pending at a time.
            if((Boolean)arg || failureCount>20){
                stop();
            } else {
                scheduler.schedule(createHeartbeatTask(),1, TimeUnit.HOURS);
            }
        }else{
            super.update(o,arg);
        }
    }

    private Runnable createHeartbeatTask() {
        // A fresh Observable per run, observed by this heartbeat.
        Runnable runnable = new HeartbeatTask();
        ((HeartbeatTask)runnable).addObserver(LksTokenHeartbeat.this);
        return runnable;
    }

    public class HeartbeatTask extends Observable  implements Runnable {

        @Override
        public void run() {
            Boolean isSuccess = Boolean.FALSE;
            try {
                HeartbeatResponse response = lksClient.sendHeartbeat(licenseKey, activationId);
                // On a changed license, the per-user license is cleared first and LicenseRefresher
                // then rebuilds it from this response; a failure to clear is only logged, and the
                // refresh still runs.
                if (response.hasLicenseBeenChanged()) {
                    Logs.fine("License has been updated.");
                    try {
                        GeneiousLicenseImplementation.clearPerUserLicense();
                    }catch (BackingStoreException ex){
                        Logs.warning("Failed to clear token in heartbeat "+ex.getMessage());
                    }
                    LicenseInfo licenseInfo = LicenseRefresher.refreshLicense(licenseKey, response);
                    if (licenseInfo != null){
                            Logs.info("Re-activate license from heart-beat."+LicenseDescriber.describe(licenseInfo, false));
                    }
                }
                // Any normal answer from the server ends the heartbeats, changed or not.
                isSuccess =true;
            } catch (LksException ex) {
                Logs.fine(ex.getMessage());
                // Codes of 500 and above are retried an hour later.
                if (ex.getHttpCode() >= 500) {
                    isSuccess =false;
                }else {
                    // Below 500, a silent-retry error tries reactivation, whose result decides
                    // whether to retry.
                    if (ex.isSilentRetry()) {
                        isSuccess = reactivate();
                    } else {
                        switch (ex.getHttpCode()) {
                            case 403:
                            case 404:
                                // For 403 and 404, the license is cleared and reloaded unless it
                                // is already Expired. The message is then shown through
                                // ThreadUtilities.invokeAndWait, which also sets
                                // LicenseErrorFlag.licenseErrorShown.
                                if(GeneiousLicenseImplementation.getLicenseStatus() != LicenseStatus.Expired) {
                                    clearAndReload();
                                }
                                try {
                                    ThreadUtilities.invokeAndWait(() -> {
                                        LicenseErrorFlag.licenseErrorShown.set(true);
                                        Dialogs.showMessageDialog(ex.getMessage(), "License error", null, Dialogs.DialogIcon.ERROR);
                                    });
                                } catch (InterruptedException | InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        // Every non-silent code below 500, including 403 and 404, ends the
                        // heartbeats.
                        isSuccess =true;
                    }
                }
            } catch (InvalidLicenseException e) {
                // The license is cleared and reloaded, but isSuccess stays false, so another
                // heartbeat follows in an hour.
                Logs.warning("Heartbeat issue with lks "+e.getMessage());
                clearAndReload();
            } catch (IOException e) {
                Logs.warning("Heartbeat issue with lks "+e.getMessage());
                // Network failures are retried.
                isSuccess = false;
            }
            failureCount++;
            setChanged();
            notifyObservers(isSuccess);
        }

        /**
         * Fetches the license for the key again; returns true once the fetch returns, and false
         * when lks or license validation fails.
         */
        protected Boolean reactivate() {
            try {
                LicenseFetcher fetcher = new LicenseFetcher();
                LicenseInfo licenseInfo = fetcher.fetchLicense(licenseKey);
                Logs.info("Re-activate license from heart-beat."+LicenseDescriber.describe(licenseInfo, false));
            } catch (LksException | InvalidLicenseException e){
                Logs.warning("Error in call pre-activation call from heart-beat. "+e.getMessage());
                return  false;
            }
            return  true;
        }
        /**
         * Clears the per-user license, then reloads. When clearing throws, the reload is skipped
         * and only a warning is logged.
         */
        private void clearAndReload() {
            try {
                GeneiousLicenseImplementation.clearPerUserLicense();
                GeneiousLicenseImplementation.reload(true, false);
            }catch (BackingStoreException ex){
                Logs.warning("Failed to clear token in heartbeat "+ex.getMessage());
            }
        }

    }
}
