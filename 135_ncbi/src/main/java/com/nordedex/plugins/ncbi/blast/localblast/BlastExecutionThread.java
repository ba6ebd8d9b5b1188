/*
 * Runs the external blastall program on its own thread and streams its standard output into a pipe
 * whose reading end the caller supplies, so the caller can parse results while the search is still
 * running. The constructor connects the pipe, start() runs the search, and run() stores any
 * failure instead of throwing it, so finishWriting() can rethrow it on the calling thread later.
 * Two volatile flags are shared across threads. The caller sets one when it is done reading, and
 * that flag gates when the process output reader may be stopped. The other is set the first time
 * the program writes output.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;

/**
 * Executes a BLAST query on a background Thread
 */
class BlastExecutionThread extends Thread {
    /**
     * Set by run() when the search fails and rethrown by finishWriting(); stays null when nothing
     * has failed.
     */
    private DatabaseServiceException executionError = null;
    private final RetrieveCallback callback;
    private final Map<String, String> blastParameters;
    private final PipedOutputStream queryOutput;
    private volatile boolean inputFinished = false;
    private volatile boolean outputSeen = false;

    BlastExecutionThread(RetrieveCallback callback, Map<String, String> blastParameters, final PipedInputStream xmlInput) throws DatabaseServiceException {
        super("Execute local BLAST");
        this.callback = callback;
        this.blastParameters = blastParameters;
        try {
            // Connecting here ties the two pipe ends together before the thread starts; an
            // IOException, such as for a reading end that is already connected, becomes a
            // DatabaseServiceException for the caller.
            queryOutput = new PipedOutputStream(xmlInput);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Marks the input as finished and rethrows any error that occurred during execution
     *
     * @throws DatabaseServiceException if an error occurs during execution
     */
    void finishWriting() throws DatabaseServiceException {
        // Setting this lets the process wrapper treat its output reader as stoppable; this method
        // does not wait for the thread.
        inputFinished = true;
        if (executionError != null) {
            throw executionError;
        }
    }

    boolean hasOutput() {
        return outputSeen;
    }

    @Override
    public void run() {
        try {
            executeBlast();
        } catch (IOException e) {
            executionError = new DatabaseServiceException(e, e.getMessage(), false);
        } catch (InterruptedException e) {
            executionError = new DatabaseServiceException(e, e.getMessage(), false);
        } catch (DatabaseServiceException e) {
            executionError = e;
        }
    }

    private void executeBlast() throws InterruptedException, IOException, DatabaseServiceException {
        String blastInstallation = LocalBlastSettings.getInstance().getBlastInstallationPath();
        BlastOutputListener outputListener = new BlastOutputListener(callback, queryOutput) {
            @Override
            public void stdoutWritten(String output) {
                // Records that the program produced output; the service relies on this to decide
                // whether a read failure is rethrown.
                outputSeen = true;
                super.stdoutWritten(output);
            }
        };
        Execution e = createExecution(callback, blastInstallation, blastParameters, outputListener);
        // The program runs with the installation folder as its working directory.
        e.setWorkingDirectory(blastInstallation);
        e.execute();
        outputListener.finish();
    }

    private Execution createExecution(Cancelable callback, String blastInstallation, Map<String, String> parameters, BlastOutputListener outputListener) {
        return new Execution(buildCommand(blastInstallation, parameters), callback, outputListener, (String) null, false) {
            @Override
            protected boolean isSafeToKillOutReadThread() {
                // Until finishWriting() has been called, the output reader is never reported as
                // safe to stop, whatever the base class decides.
                return super.isSafeToKillOutReadThread() && inputFinished;
            }

            @Override
            protected void setWritingFinished() {
                // Closing the writing end lets the reader reach end of stream once buffered data
                // is consumed; without it the parsing side would block waiting for more.
                GeneralUtilities.attemptClose(queryOutput);
                super.setWritingFinished();
            }
        };
    }

    private static String[] buildCommand(String blastInstallation, Map<String, String> parameterValues) {
        // With installation "/opt/blast" and the entry -d mapped to "/x/nt", the command is
        // "/opt/blast/bin/blastall" then "-d/x/nt". Each key and its value form one argument with
        // no space, in the map's iteration order.
        String blastProgram = blastInstallation + File.separator + "bin" + File.separator + "blastall";
        List<String> command = new ArrayList<String>(Arrays.asList(new String[]{blastProgram}));

        for (Map.Entry<String, String> parameter : parameterValues.entrySet()) {
            command.add(parameter.getKey() + parameter.getValue());
        }

        return command.toArray(new String[command.size()]);
    }
}
