package com.nordedex.geneious.publicapi.plugin;

/**
 * Thrown by document operations (and the other plugin types that run like them) when they cannot
 * complete. The message is shown to the user, so it should say what went wrong in plain words.
 */
public class DocumentOperationException extends Exception {

    public DocumentOperationException() {
        super();
    }

    public DocumentOperationException(String message) {
        super(message);
    }

    public DocumentOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentOperationException(Throwable cause) {
        super(cause);
    }

    /**
     * Thrown when the user cancels the operation. It is not reported to the user as an error.
     */
    public static class Canceled extends DocumentOperationException {
        public Canceled() {
            super("Canceled");
        }

        public Canceled(String message) {
            super(message);
        }
    }
}
