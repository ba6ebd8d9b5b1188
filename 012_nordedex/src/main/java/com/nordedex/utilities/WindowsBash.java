package com.nordedex.utilities;

import com.nordedex.geneious.common.privateapi.WindowsFeatureChecks;
import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class WindowsBash {
    /**
     * Used both as the polling limit for version checks and as the inner execution limit.
     */
    private static final long BASH_TIMEOUT_MS = 10_000L;
    /**
     * Set once a version check times out and never cleared, so it holds for the rest of the
     * process.
     */
    private static volatile boolean bashNotResponding = false;

    /**
     * userCommand must be non-empty; its first element is the executable. Redirections use bare
     * file names, so they land in the working directory of the run. For example, ["C:\\t\\x.exe",
     * "-v"] with isCMD gives "'/mnt/c/t/x.exe' -v >out.txt 2>err.txt".
     */
    public static List<String> buildWrappedCommand(List<String> userCommand, boolean isCMD, File stdout, File stderr) throws DocumentOperationException {

        List<String> actualCommand = new ArrayList<String>(userCommand);
        actualCommand.add(">" + stdout.getName());
        actualCommand.add("2>" + stderr.getName());
        String exe = actualCommand.get(0);
        if(isCMD) {
            exe = toWslPath(exe);
        }
        // Now quote the executable and prepend to the list of args
        exe = "'" + exe + "' " + StringUtilities.join(" ", actualCommand.subList(1, actualCommand.size()));
        return toBashArgs(exe);
    }

    private static List<String> toBashArgs(String exe) throws DocumentOperationException {
        List<String> bashCmd = new ArrayList<String>();
        String bashPath = getSystemBashPath().toString();
        String bashWrapperSetting = UserEditablePreferences.getStringSettingIfNotPresent("Windows.SkipBashWrapper", "");
        if(shouldSkipBashWrapper()) {
            bashCmd.add(bashPath);
            bashCmd.add("-c");
        }
        else {
            bashCmd.add(getBashCmdPath());
            bashCmd.add(bashPath);
        }
        bashCmd.add(exe);
        if(!bashWrapperSetting.isEmpty()) {
            // Log the command when the wrapper setting has been set explicitly
            Logs.info("bashCmd=" + bashCmd);
        }
        return bashCmd;
    }

    /**
     * An explicit setting wins: only "true", in any case, skips the wrapper, and any other
     * non-empty value keeps it. An empty setting defers to the feature check.
     */
    private static boolean shouldSkipBashWrapper() {
        String bashWrapperSetting = UserEditablePreferences.getStringSettingIfNotPresent("Windows.SkipBashWrapper", "");
        if(!bashWrapperSetting.isEmpty()) {
            return bashWrapperSetting.equalsIgnoreCase("true");
        }
        return WindowsFeatureChecks.isBashWrapperUnnecessary();
    }

    private static String getBashCmdPath() throws DocumentOperationException {
        File bashCmdExe = FileUtilities.getResourceForClass(WindowsBash.class, "bashcmd.exe");
        if(!FileUtilities.exists(bashCmdExe)) {
            throw new DocumentOperationException("Can't find " + bashCmdExe);
        }
        return bashCmdExe.getPath();
    }

    private static File getSystemBashPath() {
        return new File(System.getenv("WINDIR") + "/System32/bash.exe");
    }

    /** Convert Windows paths to /mnt/ paths used by Linux subsystem in Windows.
     The path must be on a local drive, i.e. start with a drive letter followed by a colon.
     */
    private static String toWslPath(String windowsPath) throws DocumentOperationException {
        // The colon must be the second character, so "D:\\a\\b" becomes "/mnt/d/a/b" and network
        // paths fail here.
        if(windowsPath.indexOf(':') != 1) {
            throw new DocumentOperationException("Plugin must be installed to a local disk drive. Found '" + windowsPath + "'");
        }
        return "/mnt/" + windowsPath.substring(0, 1).toLowerCase() + windowsPath.substring(2).replace('\\', '/');
    }

    /**
     * Returns a user-friendly message explaining what is required to use a feature that must be run with Bash on Windows,
     * or null if requirements are met.
     * @param feature A user friendly name for the feature
     * @param showSummary true if a short summary of requirements should be returned (without error details, reusing a cached check result when available)
     * @return A user friendly message to be displayed to a user, or null if the requirements are met
     */
    public static String getWindowsBashRequirementMessage(String feature, boolean showSummary) {
        if (!SystemUtilities.is64BitOS() || !WindowsFeatureChecks.isWindows10WithRecentUpdates()) {
            return "<html><b>To run " + feature + " on Windows, 64-bit Windows 10 (with recent updates installed) is required</b></html>";
        }
        String bashError = checkBashSetup(showSummary);
        if(bashError != null) {
            String info = "<a href=\"" + "https://help.product.example/hc/en-us/articles/360045071771" + "\">Instructions</a>";
            return "<html><center><b>To run " + feature + " on Windows, you need to install additional Windows 10 features " + (showSummary ? "" : bashError) + ". " + info + "</b></center></html>";
        }
        return null;
    }

    /**
     * Check if Bash works on Windows. Requires that the user has installed it.
     *
     * @param versionOnly If true then a previously stored result is returned if there is one, and null is returned if bash has already timed out
     * @return null if Bash set up properly, otherwise an error message explaining any issue.
     */
    private static String checkBashSetup(boolean versionOnly) {
        // With versionOnly, a stored result is returned as is, and "" marks a failure with no
        // details. If nothing is stored but bash already timed out in this process, the
        // requirement is treated as met.
        final Preferences p = Preferences.userNodeForPackage(WindowsBash.class);
        if (versionOnly) {
            boolean checked = p.getBoolean("bashSetupChecked", false);
            boolean ok = p.getBoolean("bashSetupOK", false);
            if(checked) {
                return ok ? null : "";
            }
            if (bashNotResponding) {
                return null;
            }
        }
        String error;
        try {
            error = runBashVersionCheck();
        } catch (BashTimeoutException e) {
            // Note: we set this flag even if the caller only wants a summary - because to run a version check, things must have been at least partially set up
            bashNotResponding = true;
            // With the wrapper skipped, a timeout counts as success.
            if(shouldSkipBashWrapper()) {
                Logs.info("WSL check: bash didn't respond within " + BASH_TIMEOUT_MS + " ms. Assuming WSL is still starting up and continuing");
                return null;
            }
            return " (Error: " + e.getMessage() + ")";
        }
        // Reached only when the check finished, so a timeout is never stored and a later full
        // check runs bash again.
        p.putBoolean("bashSetupChecked", true);
        p.putBoolean("bashSetupOK", error == null);
        return error;
    }

    /**
     * @return A string explaining any issues, or null if set up properly.
     * @throws BashTimeoutException if bash freezes
     */
    private static String runBashVersionCheck() throws BashTimeoutException {
        // An empty string means bash is absent; callers then show the generic message without
        // details.
        if(!FileUtilities.exists(getSystemBashPath())) {
            return "";
        }
        File tempDir;
        try {
            tempDir = FileUtilities.createTempDir(true);
        } catch (IOException e) {
            return " (IO Error: " + e.getMessage() + ")";
        }
        final String resultFile = "stdout.txt";
        try {
            List<String> commandVersion = toBashArgs("bash --version >" + resultFile);
            runBashWithTimeout(tempDir, commandVersion, BASH_TIMEOUT_MS);
            final String result = FileUtilities.getTextFromFile(new File(tempDir, resultFile));
            // Tested before the generic "bash" test so this case gets its own message.
            if(result.contains("cygwin")) {
                return " (not the Cygwin version)";
            }
            if(!result.contains("bash")) {
                return "";
            }
            return null;
        } catch (BashTimeoutException e) {
            throw e;
        } catch (DocumentOperationException | IOException e) {
            return " (Error: " + e.getMessage() + ")";
        } finally {
            FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
        }
    }

    /**
     * Runs a command using Bash, but only waits the specified number of milliseconds for the command to complete.
     * If it doesn't complete, assumes Bash has frozen, and throws a BashTimeoutException.
     *
     * @param timeoutMs The number of milliseconds to wait
     * @param workingDir the directory to work from
     * @param command the command line to execute
     * @throws DocumentOperationException if the command fails
     */
    static void runBashWithTimeout(final File workingDir, final List<String> command, final long timeoutMs) throws DocumentOperationException {
        // The command runs on its own thread, polled every 50 ms. On timeout the cancel flag is
        // raised through the progress listener, and the thread is left to finish.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final AtomicReference<DocumentOperationException> error = new AtomicReference<>(null);

        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final ProgressListener bashTester = ProgressListener.forCancelable(cancelled::get);

        Thread t = new Thread("BashVersionTest") {
            @Override
            public void run() {
                try {
                    // The inner limit is BASH_TIMEOUT_MS rather than timeoutMs, and 0 on the
                    // command line.
                    int executionTimeoutMs = Geneious.isCommandLine() ? 0 : (int) BASH_TIMEOUT_MS;
                    ExecutionForOperation.execute("BashVersionTest", command, Collections.<String, String>emptyMap(), workingDir, bashTester, 1_000_000, null, null, null, null, executionTimeoutMs);
                } catch(DocumentOperationException ex) {
                    error.set(ex);
                } finally {
                    completed.set(true);
                }
            }
        };
        t.start();
        long stop = SystemUtilities.milliTime() + timeoutMs;
        // Wait for timeout or until completed
        while(!completed.get() && SystemUtilities.milliTime() < stop) {
            ThreadUtilities.sleep(50);
        }
        // A failure is thrown before the completion test, so an error reported in time surfaces as
        // itself, not as a timeout.
        if(error.get() != null) {
            throw error.get();
        }
        if(!completed.get()) {
            cancelled.set(true);
            throw new BashTimeoutException();
        }
    }

    /**
     * The preference is set before the attempt, so WSL is shut down at most once even if this
     * attempt fails. Returns true only when the shutdown command ran without error.
     */
    public static boolean restartWindowsBashOnce() {
        String prefName = "WindowsBash.HasEverRestarted";
        if(!UserEditablePreferences.getBooleanSettingIfNotPresent(prefName, false)) {
            UserEditablePreferences.getUserEditablePreferences().putBoolean(prefName, true);
            try {
                Logs.info("Restarting Bash now");
                // This will force WSL to quit, so the processes in the subsystem are restarted on next use
                ExecutionForOperation.execute("RestartWindowsBash", Arrays.asList("wsl", "--shutdown"), Collections.<String, String>emptyMap(), DefaultDirectories.getDefaultDirectory(), ProgressListener.EMPTY);
                return true;
            } catch (DocumentOperationException e) {
                Logs.warning("RestartWindowsBash failed: " + e.getMessage());
            }
        }
        return false;
    }

}
