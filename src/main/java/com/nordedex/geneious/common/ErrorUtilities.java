package com.nordedex.geneious.common;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataDirectory;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reports errors to the user. Unexpected errors (talkback incidents) and hangs are also saved as incident files in
 * the "incidents" folder of the user data directory, so that the user can send them to the address shown, and
 * so that those saved while the program could not show them are announced at the next start.
 */
public class ErrorUtilities {
    /**
     * What to tell the user after running out of memory.
     */
    public static final String OUT_OF_MEMORY_SUGGESTION = "Try closing other documents and programs, working on fewer documents at once, " +
            "or increasing the memory available to " + Program.name() + " in its memory settings and restarting.";

    private static final String INCIDENTS_FOLDER = "incidents";
    private static final String INCIDENT_SUFFIX = ".txt";
    private static final String REPORTED_SUFFIX = ".reported";

    /**
     * Finds out from a stack trace which part of the program (such as a plugin) an error came from.
     */
    public interface StackAnalyser {
        /**
         * @param elements the stack trace of an error
         * @return a description of the code the error came from, or null if the analyser does not know it
         */
        String analyseStack(StackTraceElement[] elements);

        /**
         * @param trace the stack trace of an error
         * @return the address reports of this error should go to, or null for the program's own address
         */
        String getEmailAddressToSubmitReportTo(StackTraceElement[] trace);
    }

    private static StackAnalyser stackAnalyser;

    /**
     * The class has only static members and cannot be instantiated.
     */
    private ErrorUtilities() {}

    /**
     * @param analyser the analyser used to attribute errors in reports
     */
    public static synchronized void setStackAnalyser(StackAnalyser analyser) {
        stackAnalyser = analyser;
    }

    /**
     * Tells the user about an expected failure, with the exception's stack trace as details.
     * @param message what failed; may be null to use the exception's message
     * @param throwable the cause
     */
    public static void displayExceptionMessage(String message, Throwable throwable) {
        displayExceptionMessage(message, throwable, null, true);
    }

    /**
     * Tells the user about an expected failure.
     * @param message what failed; may be null to use the exception's message
     * @param throwable the cause
     * @param details more information to show on request; may be null
     * @param includeStackTrace whether the details include the exception's stack trace
     */
    public static void displayExceptionMessage(String message, Throwable throwable, String details, boolean includeStackTrace) {
        String shownMessage = message != null ? message : throwable.getMessage();
        if (shownMessage == null) {
            shownMessage = throwable.toString();
        }
        if (isOutOfMemory(throwable)) {
            shownMessage += "\n\n" + Program.name() + " ran out of memory. " + OUT_OF_MEMORY_SUGGESTION;
        }
        StringBuilder detail = new StringBuilder();
        if (details != null) {
            detail.append(details);
        }
        if (includeStackTrace) {
            if (detail.length() > 0) {
                detail.append("\n\n");
            }
            detail.append(getExceptionDescription(throwable));
        }
        Logs.warning(shownMessage + "\n" + detail);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        final String brief = shownMessage;
        final String more = detail.toString();
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if (more.length() == 0) {
                    Dialogs.showMessageDialog(brief, "Error", null, Dialogs.DialogIcon.ERROR);
                } else {
                    Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Error", null, Dialogs.DialogIcon.ERROR), brief, more);
                }
            }
        });
    }

    /**
     * Reports an unexpected error: it is logged, saved as an incident file and shown to the user with the
     * address to send the report to.
     * @param throwable the error
     */
    public static void displayTalkbackDialog(Throwable throwable) {
        displayTalkbackDialog(Thread.currentThread(), throwable);
    }

    /**
     * Reports an unexpected error from the given thread, as {@link #displayTalkbackDialog(Throwable)}.
     * @param thread the thread the error happened in
     * @param throwable the error
     */
    public static void displayTalkbackDialog(Thread thread, Throwable throwable) {
        StackTraceElement[] trace = throwable.getStackTrace();
        StackAnalyser analyser;
        synchronized (ErrorUtilities.class) {
            analyser = stackAnalyser;
        }
        String source = analyser == null ? null : analyser.analyseStack(trace);
        String email = analyser == null ? null : analyser.getEmailAddressToSubmitReportTo(trace);
        if (email == null) {
            email = Program.errorEmail();
        }

        StringBuilder report = new StringBuilder();
        report.append(Program.nameAndVersion()).append(" (built ").append(Program.buildDate()).append(")\n");
        report.append("Java ").append(System.getProperty("java.version")).append(", ")
                .append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append('\n');
        report.append("Thread: ").append(thread == null ? "unknown" : thread.getName()).append('\n');
        if (source != null) {
            report.append("The error appears to come from ").append(source).append('\n');
        }
        report.append('\n').append(getExceptionDescription(throwable));
        List<String> maskedErrors = TalkbackIncidentFactory.getMaskedErrors();
        if (!maskedErrors.isEmpty()) {
            report.append("\nErrors masked earlier:\n");
            for (String maskedError : maskedErrors) {
                report.append(maskedError).append('\n');
            }
        }
        File incident = saveIncident("incident", report.toString());

        String message = "Sorry, an unexpected error occurred" + (source != null ? " in " + source : "") + ":\n" + throwable
                + (isOutOfMemory(throwable) ? "\n\n" + OUT_OF_MEMORY_SUGGESTION : "")
                + "\n\nPlease send the details below" + (incident != null ? " (saved in " + incident + ")" : "") + " to " + email + ".";
        Logs.warning(message + "\n" + report);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        final String brief = message;
        final String details = report.toString();
        final File incidentFile = incident;
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                Dialogs.showMoreOptionsDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Unexpected Error", null, Dialogs.DialogIcon.ERROR), brief, details);
                markReported(incidentFile);
            }
        });
    }

    /**
     * Records a hang of the user interface: the details are written to hang.log in the user data directory
     * and saved as an incident to announce at the next start.
     * @param details the description of the hang and the stack traces of all threads
     */
    public static void handleHang(String details) {
        Logs.warning(Program.name() + " is not responding.\n" + details);
        File hangLog = DataDirectory.getFileInUserDataDirectory("hang.log");
        try {
            write(hangLog, details);
        } catch (IOException e) {
            Logs.warning("Could not write " + hangLog + ": " + e.getMessage());
        }
        saveIncident("hang", Program.nameAndVersion() + " stopped responding.\n\n" + details);
    }

    /**
     * Tells the user about incidents saved but not yet reported, such as hangs from an earlier session, and
     * where they are. Each is announced once.
     */
    public static void checkForSavedIncidents() {
        File folder = DataDirectory.getFileInUserDataDirectory(INCIDENTS_FOLDER);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        final List<File> unreported = new ArrayList<File>();
        for (File file : files) {
            if (file.getName().endsWith(INCIDENT_SUFFIX)) {
                unreported.add(file);
            }
        }
        if (unreported.isEmpty()) {
            return;
        }
        final String message = Program.name() + " saved " + unreported.size() + " error report" + (unreported.size() == 1 ? "" : "s")
                + " that could not be shown at the time. They are in\n" + folder
                + "\n\nPlease send them to " + Program.errorEmail() + " to help fix the problem.";
        Logs.warning(message);
        for (File file : unreported) {
            markReported(file);
        }
        if (!GraphicsEnvironment.isHeadless()) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog(message, "Saved Error Reports", null, Dialogs.DialogIcon.WARNING);
                }
            });
        }
    }

    /**
     * @param message the message of a failure
     * @return the message, or an explanation with {@link #OUT_OF_MEMORY_SUGGESTION} if the failure was running out of memory
     */
    public static String getUserMessageCheckForOutOfMemory(String message) {
        if (message != null && (message.contains(OutOfMemoryError.class.getSimpleName()) || message.contains("Java heap space"))) {
            return Program.name() + " ran out of memory. " + OUT_OF_MEMORY_SUGGESTION;
        }
        return message;
    }

    /**
     * @param throwable an exception
     * @return the exception, its causes and their stack traces as text
     */
    public static String getExceptionDescription(Throwable throwable) {
        return StringUtilities.formatStackTrace(throwable);
    }

    private static boolean isOutOfMemory(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof OutOfMemoryError) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the incident file, or null if it could not be written
     */
    private static File saveIncident(String kind, String text) {
        File folder = DataDirectory.getFileInUserDataDirectory(INCIDENTS_FOLDER);
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());
        File file = new File(folder, kind + "-" + time + INCIDENT_SUFFIX);
        try {
            folder.mkdirs();
            write(file, text);
            return file;
        } catch (IOException e) {
            Logs.warning("Could not save the error report " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static void markReported(File incident) {
        if (incident != null && incident.exists()) {
            incident.renameTo(new File(incident.getParentFile(), incident.getName() + REPORTED_SUFFIX));
        }
    }

    private static void write(File file, String text) throws IOException {
        Writer writer = new FileWriter(file);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }
}
