package com.nordedex.plugins.rnafold;

import com.nordedex.geneious.publicapi.utilities.Execution;

// Discards all output written by the executed process
public class SilentOutputListener extends Execution.OutputListener {
    /**
     * Both callbacks are empty, so stdout and stderr text is dropped.
     */
    public void stderrWritten(String s) {}

    public void stdoutWritten(String s) {}
}
