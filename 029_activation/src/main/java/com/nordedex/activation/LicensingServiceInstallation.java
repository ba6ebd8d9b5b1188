/*
 * Runs a platform-specific installer for a licensing service found under a licensing_service
 * folder of the given directory, and reports a missing installer, a failed launch or an error line
 * in its output as a RuntimeException. install takes the command from getCommandArray and passes
 * it to execute. execute resolves the working directory, checks that the program file exists, runs
 * it through Execution with a Cancelable that is never cancelled, and finally checks the error
 * captured by the output listener.
 */
package com.nordedex.activation;

import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;

import jebl.util.Cancelable;

public class LicensingServiceInstallation {

    public static void install(File workingDirectory) {
        String[] commandArray = getCommandArray();
        execute(commandArray, workingDirectory);
    }

    private static void execute(String[] commandArray, File installationDirectory) {
        // On Windows the OS-specific subfolder is appended, so a 64-bit Windows run looks for
        // licensing_service\win64\installanchorservice.exe; elsewhere the script sits directly in
        // licensing_service.
        String workingDirectory=installationDirectory.getPath() + File.separator +"licensing_service"+
                (SystemUtilities.isWindows() ? File.separator +OsSpecificDirectory.getOsSpecificDirectory():"");
        String path = workingDirectory + File.separator + commandArray[0];
        if (!new File(path).exists()) {
            throw new RuntimeException("The file " + path + " does not exist");
        }

        LicensingServiceOutputListener outputListener = new LicensingServiceOutputListener();
        Execution execution = new Execution(commandArray, emptyCancelable(), outputListener, null, false);
        commandArray[0] = new File(path).getAbsolutePath();
        execution.setWorkingDirectory(workingDirectory);
        try {
            execution.execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The listener sees both stdout and stderr, and each matching line overwrites the previous
        // one, so the reported error is the last one seen.
        if (outputListener.error != null) {
            throw new RuntimeException(outputListener.error);
        }
    }
    private static class LicensingServiceOutputListener extends Execution.OutputListener {
        private String error=null;

        public void stdoutWritten(String output) {
            if(output.startsWith("Error ")) {
                error=output;
            } else if(isErrorMessage(output)) {
                error = output;
            } else {
                System.out.println(output);
            }
        }

        public void stderrWritten(String output) {
            stdoutWritten(output);
        }
    }

    /**
     * Matched by prefix, so extra text after one of these messages still counts as an error.
     */
    private static final String[] ERROR_MESSAGES_FROM_LINUX_SCRIPT = new String[]{
            "Please run this script using 'sudo' or as root (su).",
            "Unable to locate anchor service to install, please specify correctly on command line",
            "Unable to set permissions"
    };
    private static boolean isErrorMessage(String output) {
        for(String message : ERROR_MESSAGES_FROM_LINUX_SCRIPT) {
            if(output.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    private static String[] getCommandArray() {
        if(SystemUtilities.isWindows()) {
            return new String[]{"installanchorservice.exe", "nordedex", "geneious"};
        } else {
            return new String[]{"install_fnp.sh", OsSpecificDirectory.getOsSpecificDirectory()+File.separator+"FNPLicensingService"};
        }
    }

    private static Cancelable emptyCancelable() {
        return new Cancelable() {
            public boolean isCanceled() {
                return false;
            }
        };
    }

}
