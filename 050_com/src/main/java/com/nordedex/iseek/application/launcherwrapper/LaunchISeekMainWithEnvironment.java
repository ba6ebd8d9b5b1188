/*
 * Prepares and starts the main application class as a separate JVM process, then exits with a code
 * taken from how that launch ended. buildLaunchInfo merges the current environment with the set
 * and append property files, reads VM options from the user file or a default file, and normalises
 * them into a GeneiousLaunchInfo. launch calls launchAndWait in a loop; when the child fails early
 * with a memory-related JVM error, it lowers the maximum-memory arguments and retries.
 * buildCommand also creates a named pipe for each platform. On Windows and Linux a
 * PipeStartupListener writer is registered with Controller, so later startup requests are
 * forwarded to the running child.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.VmOptionsSelection;
import com.nordedex.geneious.publicapi.runtime.config.RuntimeConfigurationAccessor;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.vmoptions.Substitution;
import com.nordedex.iseek.application.vmoptions.SubstitutionRules;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtilities;
import com.nordedex.misc.MemoryArguments;
import com.nordedex.utilities.BaseVmArguments;
import com.nordedex.utilities.FileLines;
import com.nordedex.utilities.RuntimeIOException;
import com.nordedex.windows.WindowsPipeServer;
import com.exe4j.Controller;
import com.google.common.base.Function;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import jebl.util.ProgressListener;

import unnamed.Log;

/*
 * Prepares the environment variables and VM arguments for Geneious, then launches it
 * as a new process with them.
 */
public class LaunchISeekMainWithEnvironment {

    private static final String SUPPORT_CONTACT_MESSAGE = "Please contact support@vendor.example";

    /**
     * Any exception thrown while preparing or launching is shown in an error dialog and printed,
     * and the process exits with 1. Only launch's own memory loop ever retries.
     */
    public static void main(String[] args) {
        try {
            new LaunchISeekMainWithEnvironment().launch(args);
        } catch (Exception e) {
            System.err.println("Runtime exception trying to launch Geneious, but not attempting to re-launch it: " + e);
            showErrorDialog("There was an error preparing to launch Geneious.", e);
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Exits the JVM in every path that does not throw. It exits with 0 after a normal return from
     * launchAndWait, whatever the child's exit code was, and otherwise with the code carried by
     * the caught failure exception.
     */
    void launch(String[] args) throws IOException, InterruptedException, InvocationTargetException {
        if (SystemUtilities.isWindows()) {
            GeneiousUtilities.prepareForWindows();
        }
        GeneiousLaunchInfo launchInfo = buildLaunchInfo(args);

        List<String> vmArgs = launchInfo.getVmArgs();
        int errorCode = 0;
        // The InsufficientMemoryException catch must stay ahead of the
        // GeneiousFailedToRunException catch because it is a subclass. Only the memory subclasses
        // lead to another iteration.
        do {
            try {
                System.out.println("Attempting to launch with max memory " + MemoryArguments.findMaxMemoryArgIterator(vmArgs) + "M" +
                        "\n and parameters " + launchInfo);
                // The current list must be stored before each attempt because buildCommand reads
                // vmArgs from the launch info, so a retry starts with the lowered memory
                // arguments.
                launchInfo.setVmArgs(vmArgs);
                launchInfo.launchAndWait();
                break;
            } catch (InsufficientMemoryException e) {
                System.err.println("Geneious launch due to issue with memory: " + e);

                List<String> oldVmArgs = vmArgs;
                // A null result means the memory could not be lowered any further. The loop then
                // stops and reports the maximum memory of the last attempt.
                vmArgs = MemoryArguments.lowerMaxMemoryArgs(vmArgs);
                if (vmArgs != null) {
                    System.out.println("Launching geneious again.");
                } else {
                    Integer maxMem = MemoryArguments.findMaxMemoryArgIterator(oldVmArgs);
                    System.err.println("Looks like we failed to adjust memory downwards. Aborting Geneious now. Params were " + oldVmArgs);
                    showErrorDialog("Failed to launch Geneious. You may have insufficient free memory - Geneious needs at least 300MB, " +
                            "and the process failed with " + maxMem + "MB.", e);
                    errorCode = e.getErrorCode();
                    break;
                }
            } catch (GeneiousFailedToRunException e1) {
                System.err.println("Error running Geneious, but not attempting to re-launch it: " + e1);
                showErrorDialog("There appears to have been an error running Geneious.", e1);
                errorCode = e1.getErrorCode();
                break;
            }
        } while(true);

        System.exit(errorCode);
    }


    /**
     * The stack trace is rendered to text before the dialog runs. The text shown is the message,
     * then the support line, then the full trace. Interruption, or an exception thrown by the
     * dialog task, is only printed.
     */
    private static void showErrorDialog(final String message, final Throwable e) {
        final StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        final String stackTrace = writer.toString();
        try {
            ThreadUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    String message2 = message + "\n\n" + "Please contact support@vendor.example" + "\n\n" + stackTrace;
                    JOptionPane.showMessageDialog(new JFrame("Error Launching Geneious"), message2, "Error Launching Geneious", JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        } catch (InvocationTargetException e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Starts from a mutable copy of the current process environment, because System.getenv is
     * unmodifiable. Values from the set file replace existing values. Values from the append file
     * are joined to an existing value with File.pathSeparator. For example, on Linux, an existing
     * PATH=/usr/bin and an appended PATH=/opt/x give PATH=/usr/bin:/opt/x. A missing file is
     * skipped, but any other IOException propagates to the caller.
     */
    GeneiousLaunchInfo buildLaunchInfo(String[] args) throws IOException {
        Map<String, String> environment = new HashMap<String, String>(System.getenv());

        Properties vars = new Properties();
        Properties envVarsToAdd = new Properties();

        try {
            FileInputStream input = new FileInputStream(RuntimeConfigurationAccessor.getEnvVarsToSetFile());
            vars.load(input);
            input.close();

            for (Map.Entry entry : vars.entrySet()) {
                String key = (String) entry.getKey();
                String val = (String) entry.getValue();
                // The cast holds because environment was created as a HashMap.
                String environmentKey = findEnvKey(key, (HashMap<String, String>) environment);
                // Reusing the key spelling already present means that on Windows an entry such as
                // path overwrites Path instead of adding a second entry that differs only in case.
                environment.put(environmentKey != null ? environmentKey : key, val);
            }
        } catch (FileNotFoundException e) {
            // ignore
        }

        try {
            FileInputStream input = new FileInputStream(RuntimeConfigurationAccessor.getEnvVarsToAppendFile());
            envVarsToAdd.load(input);
            input.close();

            for (Map.Entry entry : envVarsToAdd.entrySet()) {
                String key = (String) entry.getKey();
                String val = (String) entry.getValue();
                String environmentKey = findEnvKey(key, (HashMap<String, String>) environment);
                if (environmentKey == null) {
                    environment.put(key, val);
                } else {
                    environment.put(environmentKey, environment.get(environmentKey) + File.pathSeparator + val);
                }
            }
        } catch (FileNotFoundException e) {
            // ignore
        }

        // The child uses the java executable of the same Java installation that runs this
        // launcher.
        String javaExecutablePath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

        List<String> vmArgs = new ArrayList<String>();
        vmArgs.addAll(BaseVmArguments.getArguments());

        // Priorities are: user-specific -> default
        List<String> vmArgsFromUserOptionsFile = null;

        File userVmArgumentsFile = RuntimeConfigurationAccessor.getUserVmArgumentsFile();
        // The user file takes priority. Defaults are read only if that file is absent or could not
        // be read, because readVmOptionsFile returns null on failure. An empty but readable user
        // file gives an empty list and does not fall back to the defaults.
        if (userVmArgumentsFile.exists()) {
            vmArgsFromUserOptionsFile = readVmOptionsFile(userVmArgumentsFile);
        }
        if (vmArgsFromUserOptionsFile == null) {
            vmArgsFromUserOptionsFile = readDefaultVmOptions();

            if(vmArgsFromUserOptionsFile == null) {
                Log.error("Failed to read any vm arguments from standard location (earlier log lines should say why). Exiting with failure code.");
                // If neither the user options nor the default options can be read, the launch is
                // abandoned with exit code 1.
                System.exit(1);
            }
        }

        // The file options are merged into the base arguments first, so the encoding rules see the
        // merged list.
        vmArgs = normalizeEncodingOptions(applySubstitutions(vmArgs, vmArgsFromUserOptionsFile));

        String macIconPath = getMacIconPath();

        if (macIconPath != null) {
            vmArgs.add("-Xdock:icon=" + macIconPath);
        }

        // Memory arguments are built after all option merging, and isMemoryTestEnabled is always
        // false here.
        vmArgs = MemoryArguments.buildMemoryArgs(vmArgs, isMemoryTestEnabled());

        System.out.println("Args after memtest: " + vmArgs);

        vmArgs.add(GeneiousUtilities.getLauncherVmArgument());
        // List.remove with an object removes only the first occurrence of the flag.
        if (vmArgs.contains("-Dapple.awt.UIElement=true")) {
            vmArgs.remove("-Dapple.awt.UIElement=true");
        } 

        List<String> programArguments = Arrays.asList(args);
        // The child gets the same class path as this launcher, and the fixed main class.
        return new GeneiousLaunchInfo(javaExecutablePath, "com.nordedex.iseek.application.ISeekMain", programArguments, System.getProperty("java.class.path"), vmArgs, environment);
    }

    /**
     * Matched as a prefix, so any -Dfile.encoding=... value counts. The marker below, by contrast,
     * must equal a list element exactly.
     */
    public static String FILE_ENCODING_OPTION = "-Dfile.encoding";
    public static String GENEIOUS_FILE_ENCODING_OPTION = "-Dgeneious.default.file.encoding";

    /**
     * If the marker option -Dgeneious.default.file.encoding is present, it and any -Dfile.encoding option are removed
     * so the default encoding is used. Otherwise -Dfile.encoding=UTF8 is added when no encoding is given.
     */
    private static List<String> normalizeEncodingOptions(List<String> vmArgs) {
        // The method works on a copy, so the caller's list is unchanged. Example: [-Xmx1g,
        // -Dfile.encoding=Cp1252, -Dgeneious.default.file.encoding] becomes [-Xmx1g]. Example:
        // [-Xmx1g] becomes [-Xmx1g, -Dfile.encoding=UTF8]. A null iterator is treated as no
        // explicit encoding option.
        List<String> vmArgs2 = new ArrayList<String>(vmArgs);
        ListIterator<String> iterator = com.nordedex.geneious.common.privateapi.CollectionUtilities.findFirst(vmArgs2, new Function<String, Boolean>() {
            @Override
            public Boolean apply(@Nullable String input) {
                return input.startsWith(FILE_ENCODING_OPTION);
            }
        });
        if (vmArgs2.contains(GENEIOUS_FILE_ENCODING_OPTION)) {
            if (iterator != null) {
                iterator.remove();
            }
            vmArgs2.remove(GENEIOUS_FILE_ENCODING_OPTION);
        } else {
            if (iterator == null) {
                vmArgs2.add(FILE_ENCODING_OPTION + "=UTF8");
            }
        }
        return vmArgs2;
    }

    /**
     * Each element produced by FileLines becomes one argument. A RuntimeIOException yields null,
     * which callers treat as "could not read", while an empty file yields an empty list.
     */
    private static List<String> readVmOptionsFile(File userVmArgumentsFile) {
        List<String> vmArgsFromUserOptionsFile = new ArrayList<String>();

        try {
            for (String arg : new FileLines(userVmArgumentsFile)) {
                vmArgsFromUserOptionsFile.add(arg);
            }
        } catch (RuntimeIOException e) {
            Log.warning("IOException when trying to read file: " + e.getCause());
            return null;
        }
        return vmArgsFromUserOptionsFile;
    }

    @Nullable
    private static List<String> readDefaultVmOptions() {
        // The name depends on VmOptionsSelection and on whether this VM is 64-bit. The file is
        // resolved against the current working directory, and null is returned when it cannot be
        // read.
        String vmOptionsFileName;
        if(VmOptionsSelection.useInUseVmOptions()) {
            vmOptionsFileName = "Geneious.in.use.vmoptions";
        } else {
            vmOptionsFileName = SystemUtilities.is64BitVM() ? "Geneious.default.64bit.vmoptions" : "Geneious.default.32bit.vmoptions";
        }
        
        File defaults = new File(".", vmOptionsFileName);

        List<String> vmArgsFromUserOptionsFile = readVmOptionsFile(defaults);

        return vmArgsFromUserOptionsFile;
    }

    /**
     * The base arguments are the starting point, and the file options are applied to them under
     * the DEFAULT substitution rules.
     */
    private static List<String> applySubstitutions(List<String> vmArgs, List<String> vmArgsFromUserOptionsFile) {
        Substitution.Builder substitution = new Substitution(SubstitutionRules.DEFAULT).begin(vmArgs);
        substitution.apply(vmArgsFromUserOptionsFile);

        return substitution.getResult();
    }

    /**
     * Package-private and always false; its value is passed to MemoryArguments.buildMemoryArgs.
     */
    boolean isMemoryTestEnabled() {
        return false;
    }

    /**
     * Returns the existing key to use for key, or null when the environment has no match. On
     * Windows the match ignores case, and if several keys differ only in case, the last one
     * iterated wins. On other systems only an exact key matches.
     */
    private static String findEnvKey(String key, HashMap<String, String> environment) {
        String environmentKey = null;
        if (System.getProperty("os.name").startsWith("Windows")) {
            for (String windowsEnvironmentKey : environment.keySet()) {
                if (key.equalsIgnoreCase(windowsEnvironmentKey)) {
                    environmentKey = windowsEnvironmentKey;
                }
            }
        } else {
            if (environment.containsKey(key)) {
                environmentKey = key;
            }
        }
        return environmentKey;
    }

    /**
     * The icon path is absolute when found. The result is null on non-Mac systems or when the icon
     * file, resolved against the working directory, is missing.
     */
    static String getMacIconPath() {
        String macIconPath = null;
        File file = new File("./resources/images/geneious_mac.icns");
        if (SystemUtilities.isMac() && file.isFile()) {
            macIconPath = file.getAbsolutePath();
        }
        return macIconPath;
    }

    /**
     * Only picks a random UUID name in the temp directory that does not exist yet; nothing is
     * created here. After 100 names that all exist, an IOException is thrown.
     */
    private static File createUniquePipeFile() throws IOException {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));

        final int maxAttempts = 100;
        for (int i = 0; i < maxAttempts; i++) {
            File file = new File(tmpDir, UUID.randomUUID().toString());
            if (!file.exists()) {
                return file;
            }
        }

        throw new IOException("After " + maxAttempts + " attempts, still could not generate a unique random filename. Oh jeez.");
    }

    /**
     * Runs mkfifo on the canonical path. Each listener callback replaces the stored text, so only
     * the latest output chunk is kept. On a non-zero exit, stderr text is preferred over stdout
     * for the exception message.
     */
    private static void createNamedPipe(File file) throws IOException, InterruptedException {
        final AtomicReference<String> error = new AtomicReference<String>();
        final AtomicReference<String> stdOut = new AtomicReference<String>();

        Execution.OutputListener listener = new Execution.OutputListener() {
            @Override
            public void stdoutWritten(String stuff) {
                stdOut.set(stuff);
            }

            @Override
            public void stderrWritten(String stuff) {
                error.set(stuff);
            }
        };
        Execution execution = new Execution(new String[]{"mkfifo", file.getCanonicalPath()}, ProgressListener.EMPTY, listener, "", false);

        int exitCode = execution.execute();

        if (exitCode != 0) {
            String reason;
            if (error.get() != null) {
                reason = error.get();
            } else {
                reason = stdOut.get();
            }
            throw new IOException("Failed to invoke mkfifo, reason: " + reason);
        }
    }

    /**
     * deleteOnExit takes effect when this launcher JVM terminates normally, which includes the
     * System.exit calls in launch.
     */
    private static void scheduleDelete(final File file) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                file.deleteOnExit();
            }
        });
        thread.start();
    }


    /**
     * Carries the child's exit code, which launch passes to System.exit when it gives up.
     */
    static class GeneiousFailedToRunException extends Exception {
        private int errorCode;

        GeneiousFailedToRunException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Only subclasses of this type make launch lower the memory arguments and try again.
     */
    static abstract class InsufficientMemoryException extends GeneiousFailedToRunException {
        protected InsufficientMemoryException(int errorCode, String message) {
            super(errorCode, message);
        }
    }

    /**
     * FatalExceptionStartingJvmException is the only subclass shown. CouldNotCreateJvmException
     * extends the base failure type directly. Neither leads to a retry.
     */
    static abstract class ErrorCreatingJvmException extends GeneiousFailedToRunException {
        public ErrorCreatingJvmException(int errorCode, String message) {
            super(errorCode, message);
        }
    }

    static class CouldNotReserveEnoughForObjectHeapException extends InsufficientMemoryException {
        public CouldNotReserveEnoughForObjectHeapException(int errorCode) {
            super(errorCode, "Could not reserve the specified amount of memory for Geneious (although it's within the amount the system has).");
        }
    }

    static class InvalidMaxHeapSizeException extends InsufficientMemoryException {
        public InvalidMaxHeapSizeException(int errorCode) {
            super(errorCode, "Attempted to start Geneious with combined memory usage greater than what the system has.");
        }
    }


    static class FatalExceptionStartingJvmException extends ErrorCreatingJvmException {
        public FatalExceptionStartingJvmException(int errorCode) {
            super(errorCode, "Error: A fatal exception has occurred. Program will exit.");
        }
    }

    static class CouldNotCreateJvmException extends GeneiousFailedToRunException {
        public CouldNotCreateJvmException(int errorCode) {
            super(errorCode, "Error: Could not create the Java Virtual Machine.");
        }
    }

    static class UnknownLaunchFailureException extends GeneiousFailedToRunException {
        UnknownLaunchFailureException(int errorCode) {
            super(errorCode, "Geneious failed to run after " + LAUNCH_TIMEOUT_MS + "ms, and exited with non-zero exit code " + errorCode +
                    ". It probably failed to start.");
        }
    }


    /**
     * These are substrings of JVM startup error output. OutputPumpThread keeps the first output
     * line containing any of them, and launchAndWait maps that line to an exception type by
     * testing them in this order.
     */
    static final String HEAP_RESERVE_FAILED_MSG = "Could not reserve enough space for object heap";
    static final String HEAP_SIZE_EXCEEDED_MSG  = "The specified size exceeds the maximum representable size.";
    static final String FATAL_JVM_ERROR_MSG     = "Error: A fatal exception has occurred. Program will exit.";
    static final String JVM_CREATE_FAILED_MSG   = "Error: Could not create the Java Virtual Machine.";


    /**
     * A non-zero exit counts as a possible startup failure only if the child ran for less than
     * this many milliseconds. For example, exit code 1 after 3000 ms with the heap-reserve line
     * throws CouldNotReserveEnoughForObjectHeapException, while the same exit after 6000 ms is
     * simply returned.
     */
    private static final long LAUNCH_TIMEOUT_MS = 5000;


    /**
     * Holds everything for one launch. vmArgs is replaced between retries, and programArguments is
     * a mutable list to which buildCommand appends the pipe arguments.
     */
    static class GeneiousLaunchInfo {
        private String javaPath;
        private String mainClass;
        private List<String> programArguments;
        private String classPath;
        private List<String> vmArgs;
        private Map<String, String> environment;

        /**
         * @return List of VM options used on launch
         */
        public List<String> getVmArgs() {
            return vmArgs;
        }

        public void setVmArgs(List<String> vmArgs) {
            this.vmArgs = vmArgs;
        }

        public int launchAndWait() throws GeneiousFailedToRunException, IOException, InterruptedException{
            LaunchCommand command = buildCommand();

            // The start time is taken before the process starts, so process creation counts toward
            // the timeout window.
            long startTime = System.currentTimeMillis();
            Process process = command.processBuilder.start();
            //we need to pump stderr and stdout into ourselves

            OutputPumpThread stdOutPumpThread = new OutputPumpThread(process.getInputStream(), System.out);
            // Both output streams are drained because a child can block once an undrained process
            // pipe fills. The pump threads are daemons so they never keep the launcher alive.
            stdOutPumpThread.setDaemon(true);
            stdOutPumpThread.start();

            OutputPumpThread stdErrPumpThread = new OutputPumpThread(process.getErrorStream(), System.err);
            stdErrPumpThread.setDaemon(true);
            stdErrPumpThread.start();

            int result = process.waitFor();
            long endTime = System.currentTimeMillis();

            // The value is true only for a non-zero exit within LAUNCH_TIMEOUT_MS. An exit code of
            // 0, or a failure that comes later, skips the classification.
            boolean errorPotentiallyRelatedToMemory = result != 0 && ((endTime - startTime) < LAUNCH_TIMEOUT_MS);
            if(errorPotentiallyRelatedToMemory) {
                //look in the captured output for specific JVM startup errors

                String errorMessage = stdOutPumpThread.getFirstError() != null ? stdOutPumpThread.getFirstError() : stdErrPumpThread.getFirstError();
                // A match on stdout is preferred over one on stderr. If no recognised line exists,
                // the exit code is returned with no exception.
                if(errorMessage != null) {
                    if(errorMessage.contains(HEAP_RESERVE_FAILED_MSG)) {
                        throw new CouldNotReserveEnoughForObjectHeapException(result);
                    } else if (errorMessage.contains(HEAP_SIZE_EXCEEDED_MSG)) {
                        throw new LaunchISeekMainWithEnvironment.InvalidMaxHeapSizeException(result);
                    } else if(errorMessage.contains(FATAL_JVM_ERROR_MSG)) {
                        throw new FatalExceptionStartingJvmException(result);
                    } else if(errorMessage.contains(JVM_CREATE_FAILED_MSG)) {
                        throw new CouldNotCreateJvmException(result);
                    }
                }
            }

            // The pipe file is removed once the child has exited. It is null on Windows, where no
            // file pipe is made, and the delete result is only printed.
            if (command.pipeFile != null) {
                boolean delete = command.pipeFile.delete();
                System.out.println("deleted result: " + delete);
            }
            return result;
        }


        /**
         * The argument order is java, the VM options, -cp with the class path, the main class, and
         * then the program arguments, including any pipe argument added here. The Linux writer's
         * connection thread blocks opening the FIFO until the child opens it. On macOS the pipe is
         * created and its unquoted path is passed, but no writer is registered.
         */
        public LaunchCommand buildCommand() throws IOException, InterruptedException {
            List<String> command = new ArrayList<String>();
            command.add(javaPath);

            List<String> vmOptions = new ArrayList<String>(this.vmArgs);

            command.addAll(vmOptions);

            command.add("-cp");
            command.add(classPath);
            command.add(mainClass);
            WindowsPipeWriter windowsPipeServer = null;
            if(SystemUtilities.isWindows()) {
                try {
                    windowsPipeServer = new WindowsPipeWriter();
                    windowsPipeServer.startConnectionThread();
                } catch (WindowsPipeServer.CouldNotCreatePipeException e) {
                    e.printStackTrace();
                } catch (WindowsPipeServer.CouldNotAcceptConnectionToPipeException e) {
                    e.printStackTrace();
                }
                // When the pipe writer could not be created, the child gets no -windowsNamedPipe
                // argument and no listener is registered.
                if(windowsPipeServer != null) {
                    Controller.registerStartupListener(windowsPipeServer);
                    String pipeName = windowsPipeServer.getPipeName();
                    programArguments.add("-windowsNamedPipe=" + pipeName);
                }
            }

            File pipeFile = null;

            if (SystemUtilities.isLinux()) {
                pipeFile = LaunchISeekMainWithEnvironment.createUniquePipeFile();
                LaunchISeekMainWithEnvironment.createNamedPipe(pipeFile);
                FilePipeWriter pipeWriter = new FilePipeWriter(pipeFile);
                pipeWriter.startConnectionThread();
                Controller.registerStartupListener(pipeWriter);
                programArguments.add("-linuxNamedPipe=" + pipeWriter.getQuotedPath());
            }

            if (SystemUtilities.isMac()) {
                pipeFile = LaunchISeekMainWithEnvironment.createUniquePipeFile();
                LaunchISeekMainWithEnvironment.createNamedPipe(pipeFile);
                programArguments.add("-macosNamedPipe=" + pipeFile);
                scheduleDelete(pipeFile);
            }

            command.addAll(programArguments);


            ProcessBuilder builder = new ProcessBuilder(command);

            // Entries with null values are skipped with a warning, because the ProcessBuilder
            // environment map rejects null values.
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                if (entry.getValue() == null) {
                    System.err.println("~warning: tried to map null value to environment variable \"" + entry.getKey() + "\"");
                } else {
                    builder.environment().put(entry.getKey(), entry.getValue());
                }
            }
            // The child runs in this launcher's working directory, so relative paths such as the
            // vmoptions files resolve the same way.
            builder.directory(new File(System.getProperty("user.dir")));
            return new LaunchCommand(builder, pipeFile);
        }

        GeneiousLaunchInfo(String javaExecutablePath, String mainClass, List<String> programArguments, String classPath, List<String> vmArgs, Map<String, String> environment) {
            this.javaPath = VmOptionsUtilities.stripQuotes(javaExecutablePath);
            this.mainClass = VmOptionsUtilities.stripQuotes(mainClass);
            // The list is copied into an ArrayList because the Arrays.asList list from
            // buildLaunchInfo is fixed-size, and buildCommand adds pipe arguments to it.
            this.programArguments = new ArrayList<String>(VmOptionsUtilities.stripQuotesFromList(programArguments));
            this.classPath = VmOptionsUtilities.stripQuotes(classPath);
            this.vmArgs = VmOptionsUtilities.stripQuotesFromList(vmArgs);
            this.environment = VmOptionsUtilities.stripQuotesFromMap(environment);
        }

        @Override
        public String toString() {
            return "GeneiousLaunchInfo{" +
                    "javaExecutablePath='" + javaPath + '\'' +
                    ", mainClass='" + mainClass + '\'' +
                    ", programArguments=" + programArguments +
                    ", classPath='" + classPath + '\'' +
                    ", vmArgs=" + vmArgs +
                    ", environment=" + environment +
                    '}';
        }

        /**
         * Pairs the configured ProcessBuilder with the pipe file, so launchAndWait can delete the
         * file after the process exits.
         */
        public static class LaunchCommand {
            /**
             * The named pipe file, if any, deleted once the launched process exits
             */
            @Nullable final public File pipeFile;
            final public ProcessBuilder processBuilder;

            LaunchCommand(ProcessBuilder processBuilder, @Nullable File pipeFile) {
                this.processBuilder = processBuilder;
                this.pipeFile = pipeFile;
            }
        }

        /**
         * Copies each line of one child stream to a target stream and remembers the first line
         * that contains one of the JVM startup error substrings.
         */
        private static class OutputPumpThread extends Thread {

            private final
            InputStream stream;

            private final PrintStream target;

            @Nullable private String firstError = null;

            private OutputPumpThread(InputStream stream, PrintStream target) {
                this.stream = stream;
                this.target = target;
            }

            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        recordError(line);
                        target.println(line);
                    }
                    // The stream is closed only after readLine reports end of stream; a read error
                    // is just printed.
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            private void recordError(String line) {
                if(firstError == null && (line.contains(HEAP_RESERVE_FAILED_MSG) || line.contains(HEAP_SIZE_EXCEEDED_MSG) ||
                                          line.contains(FATAL_JVM_ERROR_MSG)     || line.contains(JVM_CREATE_FAILED_MSG))) {
                    firstError = line;
                }
            }

            @Nullable
            public String getFirstError() {
                return firstError;
            }
        }

    }
}
