/*
 * Collects per-file import failures and merges them into one exception message. Each report keeps
 * the file, the importer that failed on it and that importer's exception. throwFailures builds a
 * combined text with a count header, a line per file for at most ten files, and a single shared
 * help footer. Any copy of that footer already present in a message is removed first, so the
 * footer appears only once.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.util.List;

/**
 * Holds information about why a file was unsuccessfully imported
 */
class ImportErrorReport {

    private final File file;
    private final DocumentFileImporter importer;
    private final DocumentImportException importException;
    private final String message;

    ImportErrorReport(File file, DocumentFileImporter importer, DocumentImportException importException) {
        this.file = file;
        this.importer = importer;
        this.importException = importException;
        // A null exception message is stored as an empty string, so describe and stripFooter never
        // work on null.
        this.message = importException.getMessage() == null ? "" : importException.getMessage();
    }

    /**
     * Removes the footer only when it is at the very end of the message, so that it is not
     * repeated once the combined text adds it again.
     */
    private static String stripFooter(String originalMessage) {
        if(originalMessage.endsWith(footer)) {
            return originalMessage.substring(0, originalMessage.length() - footer.length());
        }
        return originalMessage;
    }

    /**
     * Does nothing for an empty list; otherwise it always throws.
     */
    static void throwFailures(List<ImportErrorReport> failures) throws DocumentImportException {
        if(failures.isEmpty()) return;

        StringBuilder errorMessage = new StringBuilder();
        // Header depends on the count: 11 failures give "11 of these files ... first ten", while 2
        // to 10 give a plain count; a single failure has no header.
        if(failures.size() > 10) {
            errorMessage.append(""+failures.size()+" of these files could not be imported.  Error messages from the first ten are listed below:\n\n");
        } else if (failures.size() > 1) {
            errorMessage.append(""+failures.size()+" of these files could not be imported:\n\n");
        }

        // Lists at most the first ten failures, whatever the header says.
        for(ImportErrorReport failure : failures.subList(0, Math.min(10, failures.size()))) {
            errorMessage.append(failure.describe()).append("\n");
        }
        errorMessage.append(footer);
        // The original exception is attached as the cause only for a single failure, because with
        // several there is no single cause.
        throw new DocumentImportException(errorMessage.toString(), failures.size() == 1 ? failures.get(0).importException : null);
    }

    private String describe() {
        return "Error importing file " + file.getName()+ " as format "+importer.getFileTypeDescription()+": "+stripFooter(message);
    }

    private static String footer = "\n\n" +
            "If you believe this is not a problem with the file(s) that you are trying to import, " +
            "but rather, the problem is with the Geneious importer, please send the file and the above " +
            "error message to us using Help > Send Feedback / Report Bug from the menu.";

}
