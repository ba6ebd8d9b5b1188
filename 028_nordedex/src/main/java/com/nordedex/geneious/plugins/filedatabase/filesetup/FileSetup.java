/*
 * Runs a file's setup tasks on a worker thread and reports progress to listeners. Listeners must
 * be registered before start. The worker then fetches the task list from the subclass, hands every
 * listener to every task, and runs the tasks in order. After the last task succeeds, it sends each
 * listener FINISHED_STATUS_TEXT with progress 1.0. shutdown aborts the task currently running.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;

import java.util.ArrayList;
import java.util.List;

public abstract class FileSetup {
    public static abstract class TaskListener {
        protected abstract void update(String message, double progress);
    }

    private List<TaskListener> listeners = new ArrayList<TaskListener>();

    public synchronized void addListener(TaskListener t) {
        // started is set by the worker thread, so adding is refused only once that thread has
        // fetched its tasks.
        if(started){
            throw new IllegalStateException("Listeners must be added before the tasks are started");
        }
        listeners.add(t);
        // A new listener is shown the initial state straight away, before any task runs.
        t.update("Not yet set up.",0.0);
    }

    protected abstract List<FileSetupTask> getTaskList(FileDatabaseFile f, Pausable pausable);

    /**
     * The last task the worker started; the while loop reads it to decide whether another pass is
     * needed.
     */
    private FileSetupTask currentTask = null;

    private boolean started = false;

    synchronized void start(final Pausable pausable) {
        final FileDatabaseFile fileDatabaseFile = this.fileDatabaseFile;
        new Thread("Execute tasks for "+fileDatabaseFile.getFilename()){

            public void run() {

                List<FileSetupTask> tasks = getTaskList(fileDatabaseFile,pausable);
                started = true;
                for (FileSetupTask task : tasks) {
                    for (TaskListener listener : listeners) {
                        task.addListener(listener);
                    }
                }
                // runs the tasks again from the first one until the last one has finished successfully
                while(currentTask == null || !currentTask.finishedSuccessfully()){
                    for (FileSetupTask task : tasks) {
                        currentTask = task;
                        task.start();
                        if(!task.finishedSuccessfully()){
                            if(task.isAborted()){
                                return;
                            }
                            break;
                        }
                    }
                }
                //if we get here we have finished successfully
                for (TaskListener partialStarter : listeners) {
                    partialStarter.update(FINISHED_STATUS_TEXT,1.0);
                }

            }
        }.start();

    }

    static String FINISHED_STATUS_TEXT = "Finished setting up";

    public FileSetup(FileDatabaseFile fileDatabaseFile) {
        this.fileDatabaseFile = fileDatabaseFile;
    }

    void shutdown() {
        // Aborts whichever task the worker last started; currentTask is assigned only once the
        // worker begins its first task.
        currentTask.abort();
    }

    private final FileDatabaseFile fileDatabaseFile;
}
