/*
 * Base for the heartbeat variants. Each instance owns its own single-thread scheduler and
 * LksClient; subclasses schedule their work in start, and stop shuts the scheduler down. It also
 * observes LicenseUpdateScheduler's notifier, so a global shutdown stops every registered
 * heartbeat.
 */
package com.nordedex.iseek.application.licenseupdate;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.lks.LksClient;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class LicenseHeartbeat implements Observer{


    protected final ScheduledExecutorService scheduler;
    protected final LksClient lksClient;

    protected LicenseHeartbeat() {
        this.scheduler =  Executors.newSingleThreadScheduledExecutor();
        this.lksClient = new LksClient();
    }

    public abstract void start();

    /**
     * Gives running tasks up to 800 ms to finish after shutdown, then forces shutdownNow; an
     * interrupt while waiting also forces it. After this the scheduler accepts no new tasks.
     */
    protected final void stop(){
        Logs.info("Shutting down license heart-beat");
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException ie) {
            scheduler.shutdownNow();
        }
        Logs.info("Completed license heart-beat shutdown");
    }


    @Override
    public void update(Observable o, Object arg) {
        // A notification from any other observable is rejected as a wiring error.
        if(o instanceof LicenseUpdateScheduler.UpdateNotifier) {
            stop();
        }else{
            throw new IllegalArgumentException(String.format("Invalid notification from %s with %s", o.getClass().getName(),
                                 arg == null ? "no arguments" : arg.toString() ));
        }
    }
}
