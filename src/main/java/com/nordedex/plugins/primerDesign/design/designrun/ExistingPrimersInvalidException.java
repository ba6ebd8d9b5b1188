/*
 * Checked exception built from either an underlying cause or a message, with no further state.
 */
package com.nordedex.plugins.primerDesign.design.designrun;

public class ExistingPrimersInvalidException extends Exception {
    public ExistingPrimersInvalidException(Throwable cause) {
        super(cause);
    }

    public ExistingPrimersInvalidException(String message) {
        super(message);
    }
}
