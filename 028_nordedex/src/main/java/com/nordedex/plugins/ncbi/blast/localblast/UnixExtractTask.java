/*
 * Unpacks the downloaded BLAST archive on Unix-like systems by running "tar xvf" in the database
 * directory. Progress comes from counting tar's verbose output lines against a fixed total of
 * three directories. After a successful extraction, the newest "blast-" folder is copied into the
 * database directory and every file in its "bin" directory is made executable. If tar cannot be
 * run, the task shows a message and waits until the user has extracted the files.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.FileSetupTask;
import com.nordedex.geneious.plugins.filedatabase.filesetup.Pausable;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.VersionNumberUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class UnixExtractTask extends FileSetupTask {
    /**
     * The divisor for progress, so each counted line adds a third.
     */
    private static final int TOTAL_DIRECTORIES = 3;
    /**
     * This counter is written by the tar output listener and read by getFractionCompleted and
     * getProgressString.
     */
    private int directoriesExtracted;
    /**
     * Set when tar's exit code is -2, which this task takes to mean tar is not installed; it
     * overrides every other progress message.
     */
    private boolean noTar;

    public UnixExtractTask(FileDatabaseFile databaseFile, Pausable pausable) {
        super(databaseFile, pausable);
    }

    public String getProgressString() {
        if(noTar) {
            return "Geneious cannot extract the files because tar is not installed.  You will need to extract them yourself.";
        }
        // The percentage is truncated: two of three directories gives 66, not 67.
        int percent = (int) (100*getFractionCompleted());
        if(isPaused()) {
            if(directoriesExtracted  >0) {
                return "Extracting cannot be paused. " +percent+"% extracted.  ";
            } else {
                return "Waiting to extract.";
            }
        } else {
            return "Extracting.  "+ percent +"% extracted.  ";
        }
    }

    public double getFractionCompleted() {
        return directoriesExtracted /(double) TOTAL_DIRECTORIES;
    }

    @Override
    protected Status run() {
        directoriesExtracted = 0;
        Execution.OutputListener listener = new Execution.OutputListener() {
            public void stdoutWritten(String text) {
                // Each stdout line that passes this separator check increments the count and
                // triggers a progress update.
                int slash3 = text.indexOf(File.separator);
                slash3 = text.indexOf(File.separator, slash3);
                if(text.indexOf(File.separator, slash3 ) == -1)
                {
                    directoriesExtracted++;
                    update();
                }
            }

            public void stderrWritten(String text) {}
        };
        String path = getFileDatabaseFile().getPathExcludingName();
        String filename;
        // The downloaded archive is preferred; a file under the unzipped name is used only when
        // the archive is absent, and neither being present aborts the task.
        if(new File(getFileDatabaseFile().getPathIncludingName()).exists()) {
            filename = getFileDatabaseFile().getFilename();
        } else if(new File(path,
                ((LocalBlastDatabaseFile)getFileDatabaseFile()).getUnzippedName()).exists()) {
            //sometimes the local file will be pre-unzipped.
            filename = ((LocalBlastDatabaseFile)getFileDatabaseFile()).getUnzippedName();
        } else {
            return Status.ABORTED;
        }
        Execution execution = new Execution(new String[]{"tar", "xvf", filename},
                ProgressListener.EMPTY, listener, null, true);
        execution.setWorkingDirectory(path);
        // The task waits here while paused, checking every 100 ms whether it has been aborted;
        // once tar starts, it cannot be paused.
        while(isPaused()) {
            ThreadUtilities.sleep(100);
            if(isAborted()) {
                return Status.ABORTED;
            }
        }
        try {
            int code = execution.execute();
            if(code == 0) {
                // A zero exit code means tar succeeded, and the contents of the newest extracted
                // "blast-" folder are then copied up into the database directory.
                FileUtilities.copyDirectory(getFolder(path), new File(path), true, ProgressListener.EMPTY);
            } else if(code == -2){
                noTar = true;
                update();
                // The loop polls once a second and has no abort check, so the task stays blocked
                // until the file reports that it is set up.
                while(!getFileDatabaseFile().isSetUp()) {
                    //sleep until the user has extracted the files properly.
                    ThreadUtilities.sleep(1000);
                }
            } else {
                return Status.FAILED;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return Status.FAILED;
        } catch (IOException e) {
            e.printStackTrace();
            return Status.FAILED;
        }
        directoriesExtracted = 0;
        //set the files executable
        try {
            // Marks every file under "bin" executable, because the binaries must be runnable from
            // there.
            for (File file : new File(path+File.separator+"bin").listFiles()) {
                FileUtilities.setExecutableFlags(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return Status.FAILED;
        } catch (InterruptedException e) {
            return Status.FAILED;
        }
        return Status.FINISHED_SUCCESSFULLY;
    }

    /**
     * Among subdirectories named "blast-<version>", keeps the one whose version suffix
     * VersionNumberUtilities.compare ranks highest, comparing only the text after "blast-". It
     * returns null if there is no such subdirectory.
     */
    private static File getFolder(String extractInto) {
        File result = null;
        String searchString = "blast-";
        for (File file : new File(extractInto).listFiles()) {
            if(file.isDirectory() && file.getName().startsWith(searchString)) {
                if(result == null) {
                    result = file;
                } else if(VersionNumberUtilities.compare(file.getName().substring(searchString.length()),
                        result.getName().substring(searchString.length())) > 0) {
                    result = file;
                }
            }
        }
        return result;
    }
}
