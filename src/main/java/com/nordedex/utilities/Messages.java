package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

/**
 * Handle warning messages.
 *
 */
public class Messages {


    /**
     * Always logs and always returns false. The handler is called only if one is set.
     */
    public static boolean warn(String message) {
        Logs.logWarning(message);
        if (warningMessageHandler != null) {
            warningMessageHandler.handle(message);
        }
        return false;
    }

    /**
     * Same as {@link #warn(String)}, but schedules the message to be handled later
     * through {@link CallSoon}.
     * @param message the message to be shown to the user
     * @return false
     */
    public static boolean warnLater(final String message) {
        Logs.logWarning(message);
        if(warningMessageHandler != null) {
            // The handler is fetched when the runnable runs, so one replaced in the meantime is
            // the one used.
            CallSoon.callSoon(new Runnable() {
                public void run() {
                    getWarningMessageHandler().handle(message);
                }
            });
        }
        return false;
    }

    /**
     * Null means warnings are only logged.
     */
    private static Messages$WarningMessageHandler warningMessageHandler;

    public static void setWarningMessageHandler(Messages$WarningMessageHandler warningMessageHandler) {
        Messages.warningMessageHandler = warningMessageHandler;
    }

    public static Messages$WarningMessageHandler getWarningMessageHandler() {
        return warningMessageHandler;
    }

    /**
     * Shows error messages to the user.
     */
    public interface ErrorMessageHandler {
        void showErrorMessage(String message);
    }

    /**
     * Null means error messages are only logged.
     */
    private static ErrorMessageHandler errorMessageHandler;

    public static void setErrorMessageHandler(ErrorMessageHandler errorMessageHandler) {
        Messages.errorMessageHandler = errorMessageHandler;
    }

    /**
     * Logs the error message and shows it to the user soon, through {@link CallSoon}, so the caller
     * does not wait for the user.
     */
    public static void showDelayedErrorMessage(final String message) {
        Logs.logWarning(message);
        CallSoon.callSoon(new Runnable() {
            public void run() {
                ErrorMessageHandler handler = errorMessageHandler;
                if (handler != null) {
                    handler.showErrorMessage(message);
                }
            }
        });
    }

}
