package com.nordedex.geneious.publicapi.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's log under its public API name. It logs through {@link com.nordedex.geneious.common.logs.Logs}
 * and adds severe messages and messages kept off standard out.
 */
public class Logs extends com.nordedex.geneious.common.logs.Logs {
    /**
     * The class has only static members and cannot be instantiated.
     */
    private Logs() {}

    /**
     * Logs a serious failure.
     * @param message the message, or a format pattern for the arguments
     * @param args the format arguments, if any
     */
    public static void severe(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    /**
     * Logs an informational message to the logging system's own handlers only, not to standard out.
     * @param message the message
     */
    public static void infoButNotToStandardOut(String message) {
        Logger.getLogger(Logs.class.getName()).info(message);
    }
}
