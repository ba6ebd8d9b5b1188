/*
 * Repeatedly sends a heartbeat for the current license key and its fid, and updates or replaces
 * the activation according to the server's answer. Each scheduled run reads the key and fid afresh
 * and calls updateLicense. A false result is counted as a failure and the task repeats, while a
 * true result, or a failure once the count has passed 20, stops the inherited scheduler.
 */
package com.nordedex.iseek.application.licenseupdate;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.lks.HeartbeatResponse;
import com.nordedex.iseek.application.lks.LicenseFetcher;
import com.nordedex.iseek.application.lks.LksException;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseInfo;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.registration.LicenseDescriber;

import java.util.concurrent.TimeUnit;

/**
 *  Sends a heart-beat for the current flexnet local license every 57 minutes and
 *  updates the activation when the license has been changed
 */
class FlexnetLicenseUpdater extends ServerConnectionChecker{
    /**
     * Read and written only by the scheduled runnable, on the scheduler's single thread.
     */
    private int failureCount = 0;

    @Override
    public void start() {
        Runnable runnable = () -> {
            String key = GeneiousLicenseImplementation.getLicenseKey();
            String fid = Activation.getFid(key);
            // The count is checked before it is raised. After 21 failed runs it is 21, so the 22nd
            // failure fails the check and also stops the updater.
            if (!updateLicense(key, fid) && failureCount<=20){
                failureCount++;
            }else {
                stop();
                Logs.info("License update check was successful. "+failureCount);
            }
        };

        scheduler.scheduleWithFixedDelay(runnable, 0, 57, TimeUnit.MINUTES);
    }

    /**
     * Returns true when this updater needs no more heartbeats, and false when the run should be
     * retried.
     */
    private boolean updateLicense(String key, String fid){
        try {
            if (!isServerReachable()) {
                // An unreachable server counts as a failure without any lks call.
                return false;
            }
            HeartbeatResponse response = lksClient.sendHeartbeat(key, fid);
            if (response.hasLicenseBeenChanged()) {
                Logs.info("Updating key "+key.hashCode());
                Activation.updateActivation(key, fid);
            }
            return true;
        }catch (LksException e) {
            Logs.warning("Error trying to connect to lks {code=" + e.getHttpCode() + ",message=" + e.getMessage() + "}");
            switch (e.getHttpCode()) {
                // For 301, fetches the license for the key again, reloads when one comes back, and
                // removes the activation for this fid. Any failure in these steps falls through to
                // return false.
                case 301:
                    try {
                        //refresh the token
                        LicenseFetcher fetcher = new LicenseFetcher();
                        LicenseInfo licenseInfo = fetcher.fetchLicense(key);
                        if (licenseInfo != null) {
                            Logs.info("Converted license during heart-beat."+ LicenseDescriber.describe(licenseInfo, false));
                            GeneiousLicenseImplementation.reload(true);
                        }
                        Activation.removeActivation(fid);
                        return true;
                    } catch (LksException | InvalidLicenseException | DocumentOperationException ex){
                        Logs.warning("Error refreshing token "+ex.getMessage());
                    }
                    break;
                // A 404 refreshes the activation for the key and fid and ends the heartbeats.
                case 404:
                    Activation.updateActivation(key, fid);
                    return true;
                default:
                    break;
            }
        }catch (Exception e) {
            // Any other exception is logged and counted as a failure.
            Logs.warning("License update check failed: "+e.getMessage());
        }
        return false;
    }
}
