/*
 * Checked exception for repository failures; the cause-only constructor lets Throwable take the
 * message from the cause.
 */
package com.nordedex.core.repository;

public class RepositoryException extends Exception {
    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(Exception e) {
        super(e);
    }
}
