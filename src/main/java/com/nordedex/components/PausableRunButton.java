package com.nordedex.components;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.JButton;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A button that runs a task on its own thread, and while the task runs, pauses it when clicked and resumes it when
 * clicked again. The task stops of its own accord once {@link #isRunning()} turns false.
 */
public class PausableRunButton extends JButton {
    private final String runLabel;
    private final String pauseLabel;
    private final String resumeLabel;
    private final Runnable task;

    private volatile boolean running = false;
    private volatile boolean interrupted = false;
    private Thread thread;

    /**
     * @param runLabel    the label before the task first runs and after it completes
     * @param pauseLabel  the label while the task runs
     * @param resumeLabel the label while the task is paused
     * @param task        the task, which checks {@link #isRunning()} and returns when it is false
     */
    public PausableRunButton(String runLabel, String pauseLabel, String resumeLabel, Runnable task) {
        super(runLabel);
        this.runLabel = runLabel;
        this.pauseLabel = pauseLabel;
        this.resumeLabel = resumeLabel;
        this.task = task;
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (running) {
                    interrupt();
                } else {
                    start();
                }
            }
        });
    }

    private synchronized void start() {
        running = true;
        interrupted = false;
        showLabel(pauseLabel);
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    running = false;
                    showLabel(interrupted ? resumeLabel : runLabel);
                }
            }
        }, "PausableRunButton " + runLabel);
        thread.setDaemon(true);
        thread.start();
    }

    private void showLabel(final String label) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                setText(label);
            }
        });
    }

    /**
     * @return true while the task has been started and neither paused nor finished
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Pauses the task: {@link #isRunning()} turns false, and the next click resumes it.
     */
    public void interrupt() {
        interrupted = true;
        running = false;
        showLabel(resumeLabel);
    }

    /**
     * Waits for the task's thread to end.
     * @param millis the longest time to wait in milliseconds
     */
    public void waitForTermination(long millis) {
        Thread t;
        synchronized (this) {
            t = thread;
        }
        if (t == null) {
            return;
        }
        try {
            t.join(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return true if the task's last run ended by itself rather than by being paused
     */
    public synchronized boolean completed() {
        return thread != null && !thread.isAlive() && !interrupted;
    }
}
