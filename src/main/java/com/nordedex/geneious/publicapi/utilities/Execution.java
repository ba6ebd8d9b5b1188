package com.nordedex.geneious.publicapi.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.util.Cancelable;

/**
 * Handles the execution of an application.
 * This class implements non-blocking reading from the standard output and error streams and allows
 * you to send text to the standard input stream.
 * @/see setWorkingDirectory(String) for further information about setting the working directory
 * @/see outputListener for further information about getting information from the process's output streams.
 */
@SuppressWarnings({"UtilityClass"})
public class Execution {

    /**
     * Defines the API for listening to output from the executing application.
     * The execution class has two streams that it listens to, stdout and stderr.  Implement this API
     * if you wish to be notified of output that is written to either of these streams.
     */
    public abstract static class OutputListener {

        /**
         * Defines an empty output listener, useful if you just don't care to implement either method
         */
        @SuppressWarnings({"UtilityClass"})
        public static final OutputListener EMPTY = new OutputListener() {
            public void stdoutWritten(String output) {
            }

            public void stderrWritten(String output) {
            }
        };

        private StringBuffer stdoutLine;
        private boolean skipStdoutLF = false;
        private StringBuffer stderrLine;

        /**
         * Called when a line is written out by the application (must be implemented, even if you don't care about the output).
         */
        public abstract void stdoutWritten(String output);

        /**
         * Called when a line is written out through the stderr stream.
         */
        public abstract void stderrWritten(String output);

        /**
         * Called when a character is written out by the application.
         * By default the character is parsed into lines and the method stdoutWritten(String)
         * is called when a complete line is received.  This method is included so that the
         * class can be overridden to change this default behaviour.
         */
        public void stdoutWritten(char c) {
            // CR, LF and CRLF each end one line; text after the last terminator stays buffered and
            // is not reported.
            if (stdoutLine == null)
                stdoutLine = new StringBuffer();
            if (skipStdoutLF) {
                skipStdoutLF = false;
                // An LF right after a CR belongs to the same line end, so it is dropped instead of
                // reporting an empty line.
                if (c == '\n')
                    return;
            }
            if (c == '\n' || c == '\r') {
                stdoutWritten(stdoutLine.toString());
                stdoutLine = null;
                if (c == '\r')    // swallow LF where a CR line terminator was used
                    skipStdoutLF = true;
            } else
                stdoutLine.append(c);
        }

        private boolean skipStderrLF = false;

        /**
         * Called when a character is written to the error stream
         *
         * @param c Character written to the executable's error stream.
         *
         */
        public void stderrWritten(char c) {
            if (stderrLine == null)
                stderrLine = new StringBuffer();
            if (skipStderrLF) {
                skipStderrLF = false;
                if (c == '\n')
                    return;
            }
            if (c == '\n' || c == '\r') {
                stderrWritten(stderrLine.toString());
                stderrLine = null;
                if (c == '\r')    // swallow LF where a CR line terminator was used
                    skipStderrLF = true;
            } else
                stderrLine.append(c);
        }
    }


    private AtomicBoolean done = new AtomicBoolean();
    private AtomicBoolean killedByGeneious = new AtomicBoolean();
    private final Cancelable cancelable;
    private final OutputListener outputListener;
    private final String input;
    private String[] commandArray;
    private String workingDirectory = null;
    private Process process;
    private InputStream outStream;
    private InputStream errStream;
    private OutputStream inStream;
    private final boolean isEmulatingTerminal;
    private ExecutionImplementation executionImplementation = ExecutionImplementation.getInstance();

    /**
     * Creates an instance of Execution that should run the application with the specified args.
     *
     * @param commandArray The command and args to execute.
     * @param cancelable   Interface allowing the running process to be cancelled.
     * @param outputListener Callback method for output from the executing process.
     * @param input        Input to send to the executing process through its stdin.
     * @param tryToEmulateTerminal True if an attempt should be made to emulate the behaviour of the original console in the new process.
     *         This will create issues with the output stream if the TGT of the process checks if the executable is running in a tty.
     *         (This is not a safe check in Windows and maybe should warn if it turns on and it appears the executable checks for a tty
     */
    public Execution(String[] commandArray, Cancelable cancelable, OutputListener outputListener, String input, boolean tryToEmulateTerminal) {
        String OSVersion = System.getProperty("os.version");
        // The wrapper is prefixed as the program, so the original command becomes its arguments;
        // the relative path resolves against the JVM's working directory.
        if (tryToEmulateTerminal && SystemUtilities.isWindows() && !OSVersion.equals("5.0")) {  // Win2000 not supported
            isEmulatingTerminal = true;
            String[] ptyCommandArray;
            ptyCommandArray = new String[commandArray.length + 1];
            ptyCommandArray[0] = "resources" + File.separator + "RTConsole.exe";
            System.arraycopy(commandArray, 0, ptyCommandArray, 1, commandArray.length);
            commandArray = ptyCommandArray;
        } else {
            isEmulatingTerminal = false;
        }
        this.cancelable = cancelable;
        this.outputListener = outputListener;
        this.input = input;
        this.commandArray = commandArray;
    }

    private Timer abortPollingTimer = new Timer("Abort polling timer");
    // Runs every 2 seconds from the start. Stopping because the reader is done does not skip the
    // cancel check on the same tick.
    private TimerTask abortPollingTask = new TimerTask() {
        public void run() {
            if (isSafeToKillOutReadThread()) {
                abortPollingTimer.cancel();
            }

            if (cancelable.isCanceled()) {
                // Set before destroying so wasKilledByGeneious is already true when waitFor
                // returns and execute finishes.
                killedByGeneious.set(true);
                process.destroy();
                abortPollingTimer.cancel();
            }
        }
    };

    /**
     * Called by the stdout reading thread once it has stopped reading.
     * Subclasses may override this method; the default does nothing.
     */
    protected void setWritingFinished() {
    }

    /**
     * Subclasses may override this method to return false when they cannot
     * safely stop the pollOutReadThread while locked. This is used in the
     * polling timer to ensure it does not cancel itself, cancelling
     * the pollOutReadThread where safety doesn't check out.
     * @return true if the pollOutReadThread is not currently locked and thus
     * can safely be stopped.
     */
    protected boolean isSafeToKillOutReadThread() {
        // The default lets the timer stop once execute has marked the process finished.
        return done.get();
    }

    private final Thread outThread = new Thread("Read external process's stdout") {
        public void run() {
            BufferedReader out = null;
            try {
                out = new BufferedReader(new InputStreamReader(outStream));
                    // Ends only when done is set and nothing is buffered, so output written just
                    // before exit is still delivered. Polling ready with short sleeps lets the
                    // loop notice done instead of blocking in read.
                    while (!(done.get() && !out.ready())) {
                        if(out.ready()) {
                            char c = ((char)out.read());
                            if (outputListener != null) {
                                outputListener.stdoutWritten(c);
                            }
                        }
                        else {
                            ThreadUtilities.sleep(100);
                        }
                    }
                } catch (IOException e) { /* Suppress exceptions */
                } finally {
                    setWritingFinished();
                    GeneralUtilities.attemptClose(out);
                }


                // Keeps this thread alive until a subclass allows it to stop; execute's join waits
                // for this too.
                while(!isSafeToKillOutReadThread())
                    ThreadUtilities.sleep(100);
        }
    };

    private final Thread errThread = new Thread("Read external process's stderr") {
                public void run() {
                    BufferedReader err = null;
                    try {
                        err = new BufferedReader(new InputStreamReader(errStream));

                            // Same drain rule as stdout: stop only once done is set and the buffer
                            // is empty.
                            while (!(done.get() && !err.ready())) {
                                if(err.ready()) {
                                    char c = ((char)err.read());
                                    if (outputListener != null) {
                                        outputListener.stderrWritten(c);
                                    }
                                }
                                else {
                                    ThreadUtilities.sleep(100);
                                }
                            }

                    } catch (IOException e) { /* Suppress exceptions */
                    } finally {
                        GeneralUtilities.attemptClose(err);
                    }
                }
            };

    private final Thread inThread = new Thread("Write external process's stdin") {
                public void run() {
                    PrintWriter in = null;
                    BufferedReader reader = null;
                    try {
                        in = new PrintWriter(inStream, true);
                        String line;
                        // readLine drops the input's own terminators and println adds the platform
                        // separator, so the last line is always terminated.
                        reader = new BufferedReader(new StringReader(input));
                        while( (line = reader.readLine()) != null) {
                            in.println(line);
                        }
                    } catch (IOException e) {
                        // Suppress exceptions
                    } finally {
                        // Closing stdin after the input lets the process see end of input.
                        GeneralUtilities.attemptClose(in);
                        GeneralUtilities.attemptClose(reader);
                    }
                }
            };

    /**
     *  Executes the command specified in the constructor.  If input was provided to this class
     *  it will be available via the standard input stream of the executing application.
     *
     * @return the error code that is returned by the executing application.  Should probably
     * be 0 if the executing application completed successfully.
     * @throws InterruptedException If the executing application is interrupted.
     * @throws IOException If the executing application failed to start or input could not be read.
     */
    public int execute() throws InterruptedException, IOException {
        // An empty map adds nothing; the process still inherits the parent environment.
        Map<String, String> emptyEnvironment = Collections.emptyMap();
        return execute(emptyEnvironment);
    }

    /**
     * Executes the command specified in the constructor.  If input was provided to this class
     * it will be available via the standard input stream of the executing application.
     *
     * @param environment extra environment variables to add to the environment of the started process
     * @return the error code that is returned by the executing application
     * @throws InterruptedException If the executing application is interrupted.
     * @throws IOException If the executing application failed to start or input could not be read.
     */
    public int execute(Map<String, String> environment) throws InterruptedException, IOException {
        // Timer and threads can only be started once, so each instance runs one command.
        done.set(false);
        killedByGeneious.set(false);

        if (environment == null) {
            throw new IllegalArgumentException("Cannot supply null environment, if you wish to inherit the same environment as the parent process use Execution.execute()");
        }

        int exitValue = -1;
        try {
            process = executionImplementation.start(commandArray, workingDirectory, environment);
            inStream = process.getOutputStream();
            outStream = process.getInputStream();
            errStream = process.getErrorStream();

            outThread.start();
            errThread.start();
            // Without input, stdin is left open and nothing is written to it.
            if (input != null) {
                inThread.start();
            }

            abortPollingTimer.schedule(abortPollingTask, 0, 2000);
            exitValue = process.waitFor();
        } finally {
            // Set in finally so the reader threads stop even when start or waitFor throws; joining
            // an unstarted thread returns at once.
            done.set(true);
            outThread.join();
            errThread.join();
        }
        return exitValue;
    }

    /**
     * Sets a working directory for the new process.
     * @param workingDirectory The working directory
     */
    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     *
     * @return True if the process was killed by Geneious because it was cancelled.
     */
    public boolean wasKilledByGeneious() {
        return killedByGeneious.get();
    }

    public boolean isEmulatingTerminal() {
        return isEmulatingTerminal;
    }

}
