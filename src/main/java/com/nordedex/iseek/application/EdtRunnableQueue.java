/*
 * Collects runnables under a lock and runs them in insertion order on the event dispatch thread.
 * Each enqueue either drains at once, when already on that thread, or schedules a drain. A drain
 * copies and clears the pending list before running anything, so runnables enqueued during a drain
 * run in a later one.
 */
package com.nordedex.iseek.application;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Runs queued runnables on the event dispatch thread in the order they were added
 *
 */
public class EdtRunnableQueue {


    private final List<Runnable> pending = new ArrayList<Runnable>();

    private Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            List<Runnable> toWorker;
            synchronized (pending) {
                toWorker = new ArrayList<Runnable>(pending);
                pending.clear();
            }
            for (Runnable runnable : toWorker) {
                runnable.run();
            }
        }
    };


    public void enqueue(Runnable runnable) {
        synchronized (pending) {
            pending.add(runnable);
        }
        // On the event dispatch thread the drain runs synchronously, also running anything queued
        // earlier from other threads.
        if(SwingUtilities.isEventDispatchThread()) {
            drainTask.run();
        }
        else {
            SwingUtilities.invokeLater(drainTask);
        }
    }
}
