/*
 * Keeps a static single-thread scheduler that runs this class every 24 hours; each run builds and
 * starts a heartbeat chosen by the current licensing method. Every heartbeat it starts is
 * registered with the static UpdateNotifier. stop can therefore shut down this scheduler and then
 * tell all heartbeats to stop their own. stop does nothing unless start has created the scheduler.
 */
package com.nordedex.iseek.application.licenseupdate;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.InstallFlexnetAction;
import com.nordedex.iseek.application.isul.IsulLicenseManager;
import com.nordedex.iseek.license.FreeLicenseType;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs every 24 hours on a background thread and starts the license heart-beat
 * that matches the current licensing method
 */
public final class LicenseUpdateScheduler implements Runnable {

    /**
     * Stays null until start schedules work; stop returns early while it is null.
     */
    private static ScheduledExecutorService scheduler;

    /**
     * Shared by all runs, so observers added over many daily runs accumulate and all receive the
     * stop notice.
     */
    private final static UpdateNotifier notifier = new UpdateNotifier();

    public static void start() {
        // Nothing is scheduled while tests run, or in headless sessions that are not command-line.
        if(!TestGeneious.isRunningTest()  && (!Geneious.isHeadless() || Geneious.isCommandLine())) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(new LicenseUpdateScheduler(), 0, 24, TimeUnit.HOURS);
        }
    }

    /**
     * Shuts down the scheduler and notifies all started heart-beats to shut down
     */
    public static void stop() {
        if(scheduler == null) {
            return;
        }
        try {
            scheduler.shutdown();
            try {
                // Waits 200 ms for a run in progress, then forces shutdownNow.
                if (!scheduler.awaitTermination(200, TimeUnit.MILLISECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException ie) {
                scheduler.shutdownNow();
            }
        }catch (Exception e)  {
            Logs.warning( "Error in shutting down automatic license check:" +e.getMessage());
        }finally {
            // Kept in finally so heartbeats are told to stop even when shutting down the scheduler
            // throws.
            notifier.notifyChanged();
        }
        Logs.info("Completed automatic license update scheduler shutdown");
    }


    /**
     * Calls the protected setChanged before notifying, or no observer would be called; observers
     * receive a null argument.
     */
    static class UpdateNotifier extends Observable {
        void notifyChanged(){
            setChanged();
            notifyObservers();
        }
    }
    @Override
    public void run() {
        LicenseHeartbeat licenseHeartbeat = null;

        // Flexnet_local uses FlexnetLicenseUpdater. Geneious uses LksTokenHeartbeat for an lks2
        // token and LicenseKeyHeartbeat otherwise. ISUL asks IsulLicenseManager, and any other
        // method falls back to LicenseKeyHeartbeat.
        if(LicensingMethod.Flexnet_local.equals(GeneiousLicenseImplementation.currentLicensingMethod())) {
            licenseHeartbeat = new FlexnetLicenseUpdater();
        }
        else if(LicensingMethod.Geneious.equals(GeneiousLicenseImplementation.currentLicensingMethod())) {
            if(GeneiousLicenseImplementation.isLks2Token()){
                licenseHeartbeat = new LksTokenHeartbeat(GeneiousLicenseImplementation.getLksToken(), GeneiousLicenseImplementation.getActivationId());
            } else {
                // For a FREE license, a FlexnetHeartbeatStarter also runs when the install check
                // succeeds. A DocumentOperationException from that check is logged and treated as
                // not installed, and the key heartbeat below starts in either case.
                if(FreeLicenseType.FREE.equals(GeneiousLicenseImplementation.getLicenseType())) {
                    boolean isFlexnetInstalled = false;
                    try {
                        isFlexnetInstalled = InstallFlexnetAction.isFlexnetInstalled();
                    } catch (DocumentOperationException e) {
                        Logs.warning("Error in Auto updating license: " + e.getMessage());
                    }
                    if(isFlexnetInstalled) {
                        FlexnetHeartbeatStarter flexnetHeartbeatStarter = new FlexnetHeartbeatStarter();
                        flexnetHeartbeatStarter.start();
                        // Registered so that LicenseUpdateScheduler.stop also shuts it down.
                        notifier.addObserver(flexnetHeartbeatStarter);
                    }
                }
                licenseHeartbeat = new LicenseKeyHeartbeat(GeneiousLicenseImplementation.getLicenseKey());
            }
        }
        else if (LicensingMethod.ISUL.equals(GeneiousLicenseImplementation.currentLicensingMethod())){
            licenseHeartbeat = IsulLicenseManager.getInstance().createHeartbeat();
        } else{
            licenseHeartbeat = new LicenseKeyHeartbeat(GeneiousLicenseImplementation.getLicenseKey());
        }
        // Each daily run starts a new heartbeat; earlier ones keep running until they stop
        // themselves or stop is called.
        licenseHeartbeat.start();
        notifier.addObserver(licenseHeartbeat);
    }
}
