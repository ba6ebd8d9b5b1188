/*
 * Base listener for runs of the activation tool. Each stdout line is first tested by the
 * subclass's knownSuccess check, which latches a flag once any line matches, and is then passed to
 * _stdoutWritten; stderr is dropped. After the run, getErrorMessage returns null on known success,
 * else the subclass's failure message, else a 32-bit Java hint, else a generic text.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;

public abstract class AppactutilOutputListener extends Execution.OutputListener {
    private boolean knownSuccess = false;

    protected abstract boolean knownSuccess(String output);

    protected boolean knownSuccess() {
        return knownSuccess;
    }

    public void stdoutWritten(String output) {
        // The OR makes the flag sticky, so a later non-matching line cannot clear an earlier
        // success.
        knownSuccess |= knownSuccess(output);
        _stdoutWritten(output);
    }

    public void stderrWritten(String output) {
    }

    protected abstract void _stdoutWritten(String output);

    protected String getErrorMessage() {
        if (knownSuccess()) {
            return null;
        }
        String error = getErrorMessageBecauseWeKnowItFailed();
        if(error != null) {
            return error;
        }
        if(SystemUtilities.isLinux()) {
            String ldLibraryPath = System.getenv("LD_LIBRARY_PATH");
            System.out.println("LD_LIBRARY_PATH was" + ldLibraryPath);
        }
        if(_32BitJavaOn64BitLinux()) {
            return _32_BIT_ON_64_BIT_LINUX_MESSAGE;
        }
        return "Unknown error";
    }

    protected String getErrorMessageBecauseWeKnowItFailed() {
        return null;
    }

    public static final String _32_BIT_ON_64_BIT_LINUX_MESSAGE = "Geneious cannot process licenses using 32-bit java " +
            "on your operating system.  Please install the version of Geneious that comes with 64-bit java from " +
            "www.product-vendor.example/downloads";

    /**
     * Infers a 64-bit Linux from the presence of /lib64 while the JVM reports x86 or i386.
     */
    private static boolean _32BitJavaOn64BitLinux() {
        return SystemUtilities.isLinux() &&
                (System.getProperty("os.arch").equals("x86") || System.getProperty("os.arch").equals("i386"))
                && new File("/lib64").exists();
    }

}
