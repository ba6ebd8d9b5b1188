/*
 * Checked exception carrying a message, and optionally a cause, for input that is rejected as
 * invalid.
 */
package com.nordedex.plugins.primerDesign;

public class InvalidInputException extends Exception {

    public InvalidInputException(String message) {
        super(message);
    }

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
