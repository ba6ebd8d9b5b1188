/*
 * Unpacks the downloaded BLAST file on Windows by running the file itself as a program, with the
 * database directory as its working directory. Progress is the number of "inflating:" lines on
 * stdout divided by a fixed expected total, and a TimeMeasurer times the run to estimate the time
 * remaining. Any generated directories left over from an earlier attempt are deleted first, so
 * each run inflates from scratch.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.Utilities;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;
import com.nordedex.geneious.plugins.filedatabase.filesetup.TimeMeasurer;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class WindowsInflateTask extends FileSetupTask {
    protected int filesInflated;
    protected TimeMeasurer timeMeasurer = new TimeMeasurer();
    /**
     * The divisor for progress: 26 inflated lines give 26 / 53, which shows as 49%.
     */
    protected int totalFilesToInflate = 53;


    public WindowsInflateTask(final FileDatabaseFile databaseFile, Pausable pausable) {
        super(databaseFile, pausable);
    }

    public String getProgressString() {
        int percent = (int)(getFractionCompleted()*100);
        if(isPaused()) {
            if(filesInflated > 0) {
                // The remaining time is estimated from the elapsed measured duration and the
                // current percentage.
                return "Inflating cannot be paused. "+percent+"% inflated.  "+ Utilities.getTimeRemainingString(timeMeasurer.getDuration(), percent);
            } else {
                return "Paused.";
            }
        } else {
            return percent+"% inflated.  "+ Utilities.getTimeRemainingString(timeMeasurer.getDuration(), percent);
        }
    }

    public double getFractionCompleted() {
        return filesInflated / (double)totalFilesToInflate;
    }

    @Override
    protected Status run() {
        // Returns immediately when the file is already set up, so the existing directories are not
        // deleted.
        if(getFileDatabaseFile().isSetUp()) {
            return Status.FINISHED_SUCCESSFULLY;
        }
        //delete the files first
        for(File file : new File(getFileDatabaseFile().getPathExcludingName()).listFiles()) {
            // Only entries whose names appear in getGeneratedFilenames are removed; other files in
            // the directory, including the downloaded file, are kept.
            if (getFileDatabaseFile().getGeneratedFilenames().contains(file.getName())) {
                FileUtilities.deleteDirectory(file, ProgressListener.EMPTY);
            }
        }
        filesInflated = 0;
        timeMeasurer.reset();
        Execution execution;
        Execution.OutputListener listener = new Execution.OutputListener() {
            public void stdoutWritten(String line) {
                if(line.trim().startsWith("inflating:")) {
                    filesInflated++;
                    update();
                }
            }

            public void stderrWritten(String line) {}
        };
        // The command is just the downloaded file's full path, so that file runs as the
        // executable.
        execution = new Execution(new String[]{getFileDatabaseFile().getPathIncludingName()},
                ProgressListener.EMPTY, listener, null, true);
        execution.setWorkingDirectory(getFileDatabaseFile().getPathExcludingName());
        // The task waits here while paused, checking every 100 ms whether it has been aborted;
        // once the process starts, it cannot be paused.
        while(isPaused()) {
            ThreadUtilities.sleep(100);
            if(isAborted()) {
                return Status.ABORTED;
            }
        }
        update();
        // The timer starts only after any pause, so paused time does not count toward the
        // estimate.
        timeMeasurer.startMeasuring();
        try {
            int code = execution.execute();
            if(code != 0) {
                return Status.FAILED;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return Status.FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            return Status.FAILED;
        } finally {
            // The timer stops whether the run succeeds, fails or throws.
            timeMeasurer.stopMeasuring();
        }
        filesInflated = 0;
        return Status.FINISHED_SUCCESSFULLY;
    }
}
