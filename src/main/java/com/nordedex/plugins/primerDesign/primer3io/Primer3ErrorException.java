/*
 * Checked exception that carries only a message, passed to the constructor.
 */
package com.nordedex.plugins.primerDesign.primer3io;

public class Primer3ErrorException extends Exception {

    public Primer3ErrorException(String message) {
        super(message);
    }
}
