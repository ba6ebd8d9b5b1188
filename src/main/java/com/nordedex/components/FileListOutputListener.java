/*
 * Turns each line a process writes to standard output into a File in the caller's list, and echoes
 * standard error lines to System.err.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.File;
import java.util.List;

class FileListOutputListener extends Execution.OutputListener {
    final List files;
    
    FileListOutputListener(List files) {
        this.files = files;
    }
    
    public void stdoutWritten(String line) {
        files.add(new File(line));
    }
    
    public void stderrWritten(String line) {
        System.err.println(line);
    }
}
