/*
 * Schedules repeating heartbeat tasks for a set of license keys on the inherited single-thread
 * scheduler, and shuts that scheduler down once the keys are settled. start takes the most recent
 * activation id first, then the admin property key, then the other activated keys. It skips
 * duplicates, ignored keys and keys without a fid, and gives each remaining key a HeartbeatTask
 * with its own fixed delay of 59, 61 or 67 minutes. Every task reports to one shared
 * HeartbeatObserver, which holds the set of keys still active. A task asks for its key's removal
 * once the key is settled. The observer stops everything when the set empties, when 23 hours have
 * passed, or when the method is no longer LicensingMethod.Geneious.
 */
package com.nordedex.iseek.application.licenseupdate;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.lks.HeartbeatResponse;
import com.nordedex.iseek.application.lks.LksException;
import com.nordedex.iseek.license.FreeLicenseType;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.ActivatedLicenses;
import com.nordedex.utilities.AdminProperties;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class FlexnetHeartbeatStarter extends ServerConnectionChecker {

    /**
     * Outcome a task hands to its observer: the key it ran for, and whether that key needs no
     * further heartbeats.
     */
    static class HeartbeatResult {
        String licenseKey;
        boolean stopRequested;
    }

    class HeartbeatObserver implements Observer {
        /**
         * Keys still needing heartbeats, filled by start before each task is scheduled; update
         * holds this set's lock while changing and reading it.
         */
        final Set<String> activeKeys = new HashSet<>();
        /**
         * Set when start builds the observer, so all heartbeats stop on the first notification
         * after 23 hours from then, whatever the state of the keys.
         */
        final LocalDateTime expiry = LocalDateTime.now().plusHours(23);

        public void update(Observable o, Object arg) {
            if (o instanceof HeartbeatTask) {
                synchronized (activeKeys) {
                    //Remove key when its heartbeat is done
                    HeartbeatResult heartbeatResult = (HeartbeatResult)arg;
                    // A false stopRequested keeps the key, and its task goes on at its fixed
                    // delay; the stop conditions below are still checked on every notification.
                    if(heartbeatResult.stopRequested){
                        activeKeys.remove(heartbeatResult.licenseKey);
                    }
                    //stop all heart-beats if
                    // all keys are inactive
                    // or we are after the expiry time for this
                    // or no longer free edition
                    if(activeKeys.size()== 0
                            || LocalDateTime.now().isAfter(expiry)
                            || !LicensingMethod.Geneious.equals(GeneiousLicenseImplementation.currentLicensingMethod())
                    ) {
                        // stop shuts down the one scheduler shared by all tasks, so every key's
                        // heartbeat ends together, not just the one that reported.
                        stop();
                    }
                }
            } else {
                // Only HeartbeatTask notifications are expected by this observer.
                throw new IllegalArgumentException(String.format("Invalid notification from %s with %s", o.getClass().getName(),
                        arg == null ? "no arguments" : arg.toString()));
            }
        }
    }

    class HeartbeatTask extends Observable implements Runnable {

        String fid;
        String key;

        /**
         * Registers the shared observer so that each run's result reaches it.
         */
        HeartbeatTask(final String key, final String fid, HeartbeatObserver observer) {
            this.fid = fid;
            this.key = key;
            addObserver(observer);
        }
        @Override
        public void run() {
            HeartbeatResult result = new HeartbeatResult();
            result.licenseKey = key;
            // Any license type other than FREE means this key needs no more heartbeats.
            if(!FreeLicenseType.FREE.equals(GeneiousLicenseImplementation.getLicenseType())){
                result.stopRequested = true;
            }
            //if no network
            else if (!isServerReachable()) {
                // An unreachable server keeps the key active, so the next scheduled run tries
                // again.
                result.stopRequested = false;
            }
            else {
                try {
                    HeartbeatResponse response = lksClient.sendHeartbeat(key, fid);
                    if (response.hasLicenseBeenChanged()) {
                        Activation.updateActivation(key, fid);
                        Logs.info("License update check was successful. ");
                    }
                    // A completed heartbeat settles this key, whether or not the license changed.
                    result.stopRequested = true;
                } catch (LksException ex) {
                    Logs.fine(ex.getMessage());
                    // A 404 also drops the key from the activated licenses. Any code below 500
                    // settles the key, while 500 and above keeps it for a retry; for example, 503
                    // gives stopRequested false.
                    if (ex.getHttpCode() == 404){
                        ActivatedLicenses.removeLicenses(Collections.singletonList(key));
                    }
                    result.stopRequested = ex.getHttpCode() < 500;
                } catch (Exception e) {
                    // Any other exception keeps the key for another attempt.
                    result.stopRequested = false;
                }
            }
            // Without setChanged, Observable.notifyObservers would not call the observer.
            setChanged();
            notifyObservers(result);
        }
    }

    public void start() {
        // A single observer is shared by every task scheduled below, so its key set covers all of
        // them.
        HeartbeatObserver mostRecentLicenseObserver = new HeartbeatObserver();
        //send heart-beats every 59 minutes for the most recent license

        String mostRecentLicense = Activation.getMostRecentActivationId();
        // No heartbeat is sent for a null or TRIAL-prefixed most recent activation id, but that
        // value is still used in the duplicate checks below.
        if(mostRecentLicense == null){
            Logs.fine("most recent activation id is null");
        }
        else if(mostRecentLicense.startsWith("TRIAL")){
            Logs.fine("most recent activation id is a TRIAL license");
        } else {
            String mostRecentFID = Activation.getFid(mostRecentLicense);
            if (mostRecentFID == null) {
                Logs.fine("FID is null for most recent license");
            }else{
                // The key is added before scheduling because the task starts at once with delay 0;
                // with an empty set, its first report would make the observer stop the scheduler.
                mostRecentLicenseObserver.activeKeys.add(mostRecentLicense);
                scheduler.scheduleWithFixedDelay(new HeartbeatTask(mostRecentLicense, mostRecentFID, mostRecentLicenseObserver), 0, 59, TimeUnit.MINUTES);
                Logs.fine("Schedule sending heart-beat for most recent license");
            }
        }

        //send heart-beats every 61 minutes for the license key set in the admin properties
        String adminPropsKey = AdminProperties.getProperty("license-key");
        // The admin key is compared trimmed and without regard to case, and is skipped when it
        // matches the most recent license, so that key is not scheduled twice.
        if (adminPropsKey != null && !adminPropsKey.trim().equalsIgnoreCase(mostRecentLicense)) {
            String adminPropsFID = Activation.getFid(adminPropsKey);
            if (adminPropsFID == null) {
                Logs.fine("FID is null for license-key in admin property");
            } else {
                mostRecentLicenseObserver.activeKeys.add(adminPropsKey);
                scheduler.scheduleWithFixedDelay(new HeartbeatTask(adminPropsKey, adminPropsFID, mostRecentLicenseObserver), 0, 61, TimeUnit.MINUTES);
                Logs.fine("Schedule sending heart-beat for license-key in admin property");
            }
        }
        //send heart-beats every 67 minutes for the other activated license keys
        for(String key : ActivatedLicenses.getLicenseKeys()){
            // Skips ignored keys and keys already scheduled above, compared without regard to
            // case.
            if(ActivatedLicenses.isIgnored(key) || key.equalsIgnoreCase(adminPropsKey) || key.equalsIgnoreCase(mostRecentLicense))
            {
                continue;
            }
            String FID = Activation.getFid(key);
            // Keys without a fid are skipped without a log entry.
            if(FID == null){
                continue;
            }else {
                mostRecentLicenseObserver.activeKeys.add(key);
                scheduler.scheduleWithFixedDelay(new HeartbeatTask(key, FID, mostRecentLicenseObserver), 0, 67, TimeUnit.MINUTES);
                Logs.fine("Schedule sending heart-beat for license keys in activated licenses list");
            }
        }
    }
}
