/*
 * Sends one heartbeat for a license key at once and, while runs report failure, schedules the next
 * one an hour later. Each LicenseKeyHeartbeatTask notifies this object, and update either stops
 * the scheduler or schedules one fresh task, so only one task is pending at a time.
 */
package com.nordedex.iseek.application.licenseupdate;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.lks.HeartbeatResponse;
import com.nordedex.iseek.application.lks.LksException;

import java.io.IOException;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

public class LicenseKeyHeartbeat extends LicenseHeartbeat {

    /**
     * Static, so all instances share it and it keeps counting across them; it rises on every run,
     * successful or not.
     */
    private static int failureCount = 0;


    private final String licenseKey;

    public LicenseKeyHeartbeat(String licenseKey) {
        this.licenseKey = licenseKey;
    }


    @Override
    public void start() {
        scheduler.schedule(createHeartbeatTask(), 0, TimeUnit.MINUTES);
    }

    @Override
    public void update(Observable o, Object arg) {
        if(o instanceof  LicenseKeyHeartbeatTask){
            // Stops on success, or once more than 20 runs have been counted, that is, after the
            // 21st; otherwise it queues a single new task one hour later.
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
        // Each run gets a new task observed by this heartbeat, because Observable state belongs to
        // each task.
        Runnable runnable = new LicenseKeyHeartbeatTask();
        ((LicenseKeyHeartbeatTask)runnable).addObserver(LicenseKeyHeartbeat.this);
        return runnable;
    }

    private class LicenseKeyHeartbeatTask extends Observable  implements Runnable {

        @Override
        public void run() {
            Boolean isSuccess = Boolean.FALSE;
            try{
                // No activation id is sent here; the String cast picks the sendHeartbeat overload
                // whose second parameter is a String.
                HeartbeatResponse response = lksClient.sendHeartbeat(licenseKey, (String) null);
                Logs.fine("has license been updated ? "+response.hasLicenseBeenChanged());
                isSuccess=Boolean.TRUE;
            }catch (LksException ex){
                Logs.info("lks heartbeat failed. "+ex.getMessage());
                // An lks error counts as settled, so no retry follows; only an IOException leads
                // to another attempt.
                isSuccess=Boolean.TRUE;
            } catch (IOException e) {
                Logs.warning("lks heartbeat failed. "+e.getMessage());
                isSuccess=Boolean.FALSE;
            }
            failureCount++;
            setChanged();
            notifyObservers(isSuccess);
        }
    }
}
