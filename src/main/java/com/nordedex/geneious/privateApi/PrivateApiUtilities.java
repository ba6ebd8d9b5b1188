package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.io.File;
import java.security.AccessControlException;
import java.util.List;

public class PrivateApiUtilities {
    /**
     * Evaluated once, when the class is loaded, so a jar appearing later is not noticed.
     */
    private static boolean runningFromADistribution = evaluateRunningFromDistribution();
    private static boolean runningFromServlet = false;

    /**
     * Returns true if we seem to be running from a distribution, rather than from the developer's
     * environment.  This does not apply during tests.
     *
     * @return true if running from a distribution.
     */
    public static boolean isRunningFromADistribution() {
        // Tests always report false, even when the servlet flag is set.
        if(TestGeneious.isRunningTest()) {
            return false;
        }
        return runningFromADistribution || runningFromServlet;
    }

    /**
     * Evaluates whether we are running from a local installation rather than the development environment.
     * Attempts to detect this by checking for a file called iSeek.jar in the current working directory.
     *
     * @return true if we are likely running from a distribution.
     */
    private static boolean evaluateRunningFromDistribution() {
        try {
            // The path is relative, so the result depends on the working directory at class load
            // time.
            return new File("iSeek.jar").exists();
        } catch (AccessControlException e) {
            // If we can't tell whether we're running from a distribution given our current security setup, then just say we are
            return true;
        }
    }

    /**
     * Call this method to mark that we are running from the Geneious Server (i.e. in a servlet)
     *
     * @param isRunningFromServlet whether we are definitely running from the server.
     */
    public static void setRunningFromServlet(boolean isRunningFromServlet) {
        runningFromServlet = isRunningFromServlet;
    }

    /**
     * @return the root of each local database (and of each server database the user is connected to).
     */
    public static List<WritableDatabaseService> getLocalDatabaseServices() {
        return CommonUtilities.getLocalDatabaseServices();
    }
}
