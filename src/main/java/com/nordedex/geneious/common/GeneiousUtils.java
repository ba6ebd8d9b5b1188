package com.nordedex.geneious.common;

/**
 * Tells the user about failures: expected ones as an error message, unexpected ones as an error report.
 */
public class GeneiousUtils {

    /**
     * Tells the user about an expected failure, with the exception's details on request.
     * @param message what failed, ending in a blank line before the details
     * @param throwable the cause
     */
    public static void handleException(String message, Throwable throwable) {
        ErrorUtilities.displayExceptionMessage(message, throwable);
    }

    /**
     * Same as {@link #handleException(String, Throwable)}.
     */
    public static void handleError(String message, Throwable throwable) {
        handleException(message, throwable);
    }

    /**
     * Reports an unexpected failure: it is logged and saved as an incident for the user to send.
     * @param message what failed, carried into the report
     * @param throwable the cause
     */
    public static void reportError(String message, Throwable throwable) {
        ErrorUtilities.displayTalkbackDialog(new RuntimeException(message.trim(), throwable));
    }

    /**
     * Same as {@link #reportError(String, Throwable)}.
     */
    public static void reportException(String message, Throwable throwable) {
        reportError(message, throwable);
    }
}
