package com.nordedex.geneious.common.logs;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * The program's log. Messages go through java.util.logging to standard out. A message with arguments is
 * a {@link String#format} pattern; one without is logged as it stands.
 */
public class Logs {
    /**
     * The logger that all messages go through. Its level (from the logging configuration) decides whether fine messages show.
     */
    protected static final Logger LOGGER = Logger.getLogger("com.nordedex.geneious");

    static {
        Handler standardOut = new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        standardOut.setLevel(Level.ALL);
        LOGGER.addHandler(standardOut);
        LOGGER.setUseParentHandlers(false);
    }

    /**
     * The class has only static members; subclasses give it another name.
     */
    protected Logs() {}

    /**
     * Logs detail that is only of interest when tracing the program.
     * @param message the message, or a format pattern for the arguments
     * @param args the format arguments, if any
     */
    public static void fine(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    /**
     * Logs an informational message.
     * @param message the message, or a format pattern for the arguments
     * @param args the format arguments, if any
     */
    public static void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    /**
     * Logs a warning.
     * @param message the message, or a format pattern for the arguments
     * @param args the format arguments, if any
     */
    public static void warning(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    /**
     * Logs temporary debugging output, marked with the place it was logged from.
     * @param message the message, or a format pattern for the arguments
     * @param args the format arguments, if any
     */
    public static void temp(String message, Object... args) {
        log(Level.INFO, "TEMP (" + caller(1) + ") " + format(message, args));
    }

    /**
     * Logs temporary debugging output followed by the frames of the stack that led to it.
     * @param stackDepth the number of the caller's stack frames to include
     * @param message the message
     */
    public static void temp(int stackDepth, String message) {
        StringBuilder builder = new StringBuilder("TEMP ").append(message);
        for (int i = 1; i <= stackDepth; i++) {
            String frame = caller(i);
            if (frame == null) {
                break;
            }
            builder.append("\n\tat ").append(frame);
        }
        log(Level.INFO, builder.toString());
    }

    /**
     * @return the time to pass to {@link #duration} when the timed work is done
     */
    public static long start() {
        return System.currentTimeMillis();
    }

    /**
     * Logs how long some work took, when it took at least the given time.
     * @param start the time returned by {@link #start} before the work began
     * @param minimumToLog the duration in milliseconds below which nothing is logged
     * @param description what was done, e.g. "to load the plugins"
     * @return the duration in milliseconds
     */
    public static long duration(long start, long minimumToLog, String description) {
        long duration = System.currentTimeMillis() - start;
        if (duration >= minimumToLog) {
            log(Level.INFO, "took " + duration + " ms " + description);
        }
        return duration;
    }

    /**
     * Logs a warning (the older name of {@link #warning}).
     * @param message the message
     */
    public static void logWarning(String message) {
        log(Level.WARNING, message);
    }

    /**
     * Logs tracing detail at the finest level, which is shown only when the log is set to show everything.
     * @param message the message
     */
    public static void logFineSilently(String message) {
        log(Level.FINEST, message);
    }

    /**
     * Logs tracing detail (the older name of {@link #fine} with arguments).
     * @param format a format pattern for the arguments
     * @param args the format arguments
     */
    public static void logFineFormatted(String format, Object... args) {
        log(Level.FINE, format, args);
    }

    /**
     * Logs tracing detail (the older name of {@link #fine}).
     */
    public static void logFine(String message) {
        log(Level.FINE, message);
    }

    /**
     * Logs information (the older name of {@link #info}).
     */
    public static void logInfo(String message) {
        log(Level.INFO, message);
    }

    protected static void log(Level level, String message, Object... args) {
        if (LOGGER.isLoggable(level)) {
            LOGGER.log(level, format(message, args));
        }
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    /**
     * @param depth 1 for the frame that called into this class, 2 for the one that called it, and so on
     * @return the frame outside this class at that depth, or null when the stack is not that deep
     */
    private static String caller(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int first = 0;
        while (first < stack.length && stack[first].getClassName().startsWith(Logs.class.getName())) {
            first++;
        }
        int index = first + depth - 1;
        return index < stack.length ? stack[index].toString() : null;
    }
}
