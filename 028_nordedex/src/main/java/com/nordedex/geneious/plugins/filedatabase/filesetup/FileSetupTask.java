/*
 * Base for one setup job on a database file. A subclass does the work in run() and reports
 * progress text and a 0–1 fraction, which update() pushes to every registered listener. start()
 * sets the status to RUNNING, runs the job on the calling thread, and stores whatever terminal
 * status run() returns. Aborting only raises a flag that run() has to poll through isAborted(),
 * and pausing is delegated to the shared Pausable.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;

import java.util.ArrayList;
import java.util.List;

public abstract class FileSetupTask {
    private final FileDatabaseFile fileDatabaseFile;
    private final Pausable pausable;

    public enum Status {NOT_STARTED, FAILED, ABORTED, RUNNING, FINISHED_SUCCESSFULLY}

    public FileSetupTask(FileDatabaseFile fileDatabaseFile, Pausable pausable) {
        this.fileDatabaseFile = fileDatabaseFile;
        this.pausable = pausable;
    }

    protected FileDatabaseFile getFileDatabaseFile() {
        return fileDatabaseFile;
    }

    private final List<FileSetup.TaskListener> listeners = new ArrayList<FileSetup.TaskListener>();

    public synchronized final void addListener(FileSetup.TaskListener listener) {
        listeners.add(listener);
    }

    /**
     * Must be called only from inside run(), because status is RUNNING only between start()
     * setting it and run() returning. Each listener is called while holding this task's lock, so a
     * callback never runs at the same time as another method synchronized on the task.
     */
    protected void update() {
        if (status != Status.RUNNING) {
            throw new IllegalStateException("Only running tasks should update");
        }
        String text = getProgressString();
        double fraction = getFractionCompleted();
        for (FileSetup.TaskListener listener : listeners) {
            synchronized (this) {
                listener.update(text, fraction);
            }
        }
    }

    /**
     * Volatile so that a flag set by abort() on another thread is seen by the polling inside
     * run().
     */
    private volatile boolean isAborted = false;

    protected boolean isAborted() {
        return isAborted;
    }
    
    void abort() {
        this.isAborted = true;
    }
    /**
     * @return a human readable string representing the progress so far.
     * eg. "Downloaded 5.2 MB of 120.5 MB (5%). 13 minutes, 6 seconds remaining".
     */
    public abstract String getProgressString();

    /**
     * @return a double between 0 and 1 representing how much of the work is done so far.
     */
    public abstract double getFractionCompleted();

    private Status status = Status.NOT_STARTED;

    public void start() {
        // A task may be restarted after any terminal status; only a start while still RUNNING
        // trips the assertion.
        assert status == Status.NOT_STARTED || status == Status.FINISHED_SUCCESSFULLY || status == Status.FAILED ||
                status == Status.ABORTED;
        status = Status.RUNNING;
        status = run();
        assert status == Status.FINISHED_SUCCESSFULLY || status == Status.FAILED ||
                status == Status.ABORTED;
    }

    /**
     * Does the actual work
     *
     * @return the status the task finished with
     */
    protected abstract Status run();

    public boolean isPaused() {
        return pausable.isPaused();
    }


    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    /**
     * Throws while NOT_STARTED or RUNNING; after that it is true only for FINISHED_SUCCESSFULLY.
     */
    public boolean finishedSuccessfully() {
        if (status == Status.FINISHED_SUCCESSFULLY || status == Status.ABORTED || status == Status.FAILED) {
            return status == Status.FINISHED_SUCCESSFULLY;
        }
        throw new IllegalStateException("hasn't finished at all!");
    }

}
