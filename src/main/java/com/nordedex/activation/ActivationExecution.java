package com.nordedex.activation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Execution;

import java.io.File;
import java.util.Map;

import jebl.util.Cancelable;

/**
 * Makes calls to appactutil
 */
public abstract class ActivationExecution {
    private String directory;
    private String executableName;
    /**
     * Public so other messages can quote the same rule. It is appended to the message for
     * operations error 7466.
     */
    public static final String RELEASE_RULE = "A license can only be released twice every six months.";

    /**
     * Passed with -commServer only when a command talks to the license servers.
     */
    private static final String SERVER = "http://licensing.vendor.example:80/flexnet/services/ActivationService";

    /**
     * @param directory      path on disk to appactutil goodness
     * @param executableName name of the executable.  Things like appactutil or activatesoftware.exe
     */
    protected ActivationExecution(String directory, String executableName) {
        this.directory = directory;
        this.executableName = executableName;
    }

    /**
     * Execute a task using an {@link ActivationOutputListener}.
     *
     * @param commandArray the command line options to pass to the executable
     * @param talksToOps   if true this command needs to talk to the license servers. These commands must have the
     *                     common args appended
     * @throws DocumentOperationException if anything goes wrong or the call fails
     */
    public void execute(String commandArray[], boolean talksToOps) throws DocumentOperationException {
        execute(commandArray, talksToOps, null);
    }

    /**
     * Execute a task using a specific {@link AppactutilOutputListener}
     *
     * @param commandArray the command line options to pass to the executable
     * @param talksToOps   if true this command needs to talk to the license servers. These commands must have the
     *                     common args appended
     * @param lis          the listener to use. If null, a default {@link ActivationOutputListener} will be used.
     * @throws DocumentOperationException if anything goes wrong or the call fails
     */
    public void execute(String commandArray[], boolean talksToOps, AppactutilOutputListener lis) throws DocumentOperationException {
        // The default listener is told whether this is a borrow so it can accept "FulfillmentID
        // FID" as success. commandArray must have at least one element, or this line throws.
        final AppactutilOutputListener outputListener = (lis == null) ? new ActivationOutputListener(commandArray[0].equals("-borrow")) : lis;
        String[] args = addCompulsoryArgs(commandArray, talksToOps);
        // The cancelable never reports cancellation, so the process always runs to completion.
        Execution execution = new Execution(args, EMPTY_CANCELABLE, outputListener, null, false);
        try {
            execution.execute();
        } catch (Exception e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        // Null means either a known success line was seen or nothing counted as a failure.
        String errorMessage = outputListener.getErrorMessage();
        if (errorMessage != null) {
            throw new DocumentOperationException(errorMessage);
        }
    }

    /**
     * Same as the three-argument execute, but runs the process with the given environment.
     */
    public void execute(Map<String, String> environment, String[] commandArray, boolean talksToOps, AppactutilOutputListener outputListener) throws DocumentOperationException {
        if (outputListener == null) {
            outputListener = new ActivationOutputListener(commandArray[0].equals("-borrow"));
        }
        Execution e = new Execution(addCompulsoryArgs(commandArray, talksToOps), EMPTY_CANCELABLE, outputListener, null, false);
        try {
            e.execute(environment);
        } catch (Exception e1) {
            throw new DocumentOperationException(e1.getMessage(), e1);
        }
        String errorMessage = outputListener.getErrorMessage();
        if (errorMessage != null) {
            throw new DocumentOperationException(errorMessage);
        }
    }

    private String executablePath() {
        // For example, <directory>/linux64/appactutil.
        return directory + File.separator + OsSpecificDirectory.getOsSpecificDirectory() + File.separator + executableName;
    }

    private String[] commonArgs() {
        return new String[]{"-comm", "soap", "-commServer", SERVER};
    }

    /**
     * Called only for commands that talk to the license servers.
     */
    protected abstract Proxy getProxy();

    private static final Cancelable EMPTY_CANCELABLE = new Cancelable() {
        public boolean isCanceled() {
            return false;
        }
    };

    /**
     * Order is executable path, command options, server options, then proxy options. Example:
     * ["-served"] with a host and port proxy gives 10 elements: path, -served, -comm, soap,
     * -commServer, SERVER, -proxyHost, host, -proxyPort, port.
     */
    protected String[] addCompulsoryArgs(String[] commandArray, boolean talksToOps) throws DocumentOperationException {
        String[] commons = talksToOps ? commonArgs() : new String[0];
        String[] proxyArgs = talksToOps ? getProxy().getArguments() : new String[0];

        String[] toReturn = new String[commandArray.length + commons.length + proxyArgs.length + 1];
        toReturn[0] = executablePath();
        System.arraycopy(commandArray, 0, toReturn, 1, commandArray.length);
        System.arraycopy(commons, 0, toReturn, 1 + commandArray.length, commons.length);
        // Proxy options start after the path, the command and the server options.
        System.arraycopy(proxyArgs, 0, toReturn, 1 + commons.length + commandArray.length, proxyArgs.length);
        return toReturn;
    }

    /**
     * Logs appactutil's stdout so we can parse error messages
     */
    private static class ActivationOutputListener extends AppactutilOutputListener {
        /**
         * Overwritten by each matching line, so the last error line seen is the one reported.
         */
        private String error = null;
        private boolean borrow;
        private boolean succesfullyDetachedFromOps = false;

        ActivationOutputListener(boolean borrow) {
            this.borrow = borrow;
        }

        /**
         * @param output line written to stdout
         */
        public void _stdoutWritten(String output) {
            System.out.println(output);
            if (output.startsWith("ERROR")) {
                // These exact lines are checked first. Parsing them would give code 0, which has
                // no message.
                if ("ERROR: flxActBorrowReturn (0,0,0)".equals(output)) {
                    error = "Cannot return borrowed license.";
                } else if ("ERROR: flxActBorrowActivate (0,0,0)".equals(output)) {
                    error = "Cannot borrow license.";
                } else {
                    // If the code is not mapped, the raw line is kept so the user still sees
                    // something.
                    int errorCode = getErrorCode(output);
                    error = "Unknown error.  Message was: " + output;
                    if (errorCode != -1) {
                        String message = ActivationErrorCodes.getMessage(errorCode);
                        if (message != null) {
                            error = message;
                        }
                    }
                }
            } else if ("Status: 0, Error".equals(output)) {
                // This status line is treated as a failure to reach the operations server.
                error = ActivationErrorCodes.getMessage(50041);
            } else if (output.startsWith("Operations error")) {
                if (output.startsWith("Operations error: 7288")) {
                    error = "This license has already been activated the maximum number of times.  Before you " +
                            "can activate it on a new computer you will need to release the license from " +
                            "one of the computers currently using it.";
                } else if (output.startsWith("Operations error: 7288")) {
                    /* Operations error: 7288, [7288 : Invalid activation ID [requestID]] */
                    error = "Invalid activation ID";
                } else if (output.startsWith("Operations error: 7343")) {
                    error = "This license has already expired.";
                } else if (output.startsWith("Operations error: 7466")) {
                    error = "You cannot release this license because you have already reached your release limit. " +
                            RELEASE_RULE + "\n\nTo temporarily raise your release limit, please contact support@licensing-vendor.example";
                } else {
                    /* Don't understand this error, just prod it back at the user. */
                    error = output;
                }
            } else if ("Status: 11, Done".equals(output)) {
                // Used only when no error was recorded, to report a server-side activation that
                // did not load locally.
                succesfullyDetachedFromOps = true;
            }
        }

        /**
         * One matching line anywhere in the output marks the whole run as successful.
         */
        protected boolean knownSuccess(String output) {
            return output.contains("SUCCESSFULLY") ||
                   (borrow && output.contains("FulfillmentID FID")) ||
                   output.contains("Done Borrow Return") ||
                   output.contains("Loaded AvailableASRs");
        }


        /**
         * "ERROR: x (50041,0,0)" gives 50041. A hex field such as "(0xc1d0a0e8,...)" fails to
         * parse, and a line without "(" such as "... returned 50041" has no bracket; both give -1.
         */
        private static int getErrorCode(String errorLine) {
            //Line of the format "ERROR: flxActEstablishServerConnection returned 50041" or
            //"ERROR: flxPer7EtheBorActivate (0xc1d0a0e8,0x00009001,0x0000146a)"
            int bracketOpen = errorLine.indexOf("(");
            int comma = errorLine.indexOf(",", bracketOpen);
            if (bracketOpen != -1 && comma != -1) {
                try {
                    return Integer.parseInt(errorLine.substring(bracketOpen + 1, comma));
                } catch (NumberFormatException e) {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        /**
         * A recorded error always takes precedence over the detached-but-not-loaded message.
         */
        protected String getErrorMessageBecauseWeKnowItFailed() {
            if (error == null && succesfullyDetachedFromOps) {
                return "License activated on the server side but not loaded locally. This is known to happen to " +
                        "licenses with licensee names containing diacritics.  Please contact help@product-vendor.example with " +
                        "your license details.";
            } else {
                return error;
            }
        }
    }
}
