package com.nordedex.plugins.local;

/**
 * Checked, so callers must catch or declare it.
 */
class RepositoryException extends Exception {
    RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(Exception e) {
        super(e);
    }
}
