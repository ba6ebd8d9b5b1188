package com.nordedex.geneious.nucleus;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * Thrown when the expected revision of a document doesn't match its current revision.
 */
public class DocumentRevisionException extends DocumentOperationException {
    /**
     * These fields are public and mutable, but the message keeps the constructor values even if
     * they later change.
     */
    public int expected;
    public int actual;

    public DocumentRevisionException(int expected, int actual) {
        super("Tried to load document revision " + expected + " but the current revision is " + actual);
        this.expected = expected;
        this.actual = actual;
    }
}
