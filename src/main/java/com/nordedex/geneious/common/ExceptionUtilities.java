package com.nordedex.geneious.common;

/**
 * Helpers for looking into chains of exceptions.
 */
public class ExceptionUtilities {

    /**
     * @return the innermost cause of the throwable, or the throwable itself if it has no cause.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
