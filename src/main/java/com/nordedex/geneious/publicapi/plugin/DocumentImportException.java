package com.nordedex.geneious.publicapi.plugin;

/**
 * Thrown by a {@link DocumentFileImporter} when a file cannot be imported. The message is shown to
 * the user, so it should say what is wrong with the file.
 */
public class DocumentImportException extends Exception {

    public DocumentImportException() {
        super();
    }

    public DocumentImportException(String message) {
        super(message);
    }

    public DocumentImportException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentImportException(Throwable cause) {
        super(cause);
    }

    /**
     * Thrown when the user cancels the import. It is not reported to the user as an error.
     */
    public static class Canceled extends DocumentImportException {
        public Canceled() {
            super("Cancelled");
        }
    }
}
