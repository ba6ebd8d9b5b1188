/*
 * Records one file that failed to import, together with its importer, exception and a display
 * message, and turns a list of such records into a single DocumentImportException. throwCombined
 * rethrows out-of-memory, pro-only and out-of-disk-space failures on their own. Otherwise it
 * builds an HTML message describing up to ten failures and ending with one support note.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.iseek.plugin.ProOnlyException;

import java.io.File;
import java.util.List;

class ImportFailure {
    private final File file;
    private final DocumentFileImporter importer;
    private final DocumentImportException importException;
    private final String message;

    private static final String FAILED_TO_IMPORT = "Failed to import";

    ImportFailure(File file, DocumentFileImporter importer, DocumentImportException importException) {
        this.file = file;
        this.importer = importer;
        this.importException = importException;

        // The message comes from the exception, else from its cause, else from the cause's class
        // name, else it is empty; the asserts flag the last two cases when assertions are enabled.
        if (importException.getMessage() != null) {
            this.message = importException.getMessage();
        } else {
            Throwable cause = importException.getCause();

            if (cause != null) {
                if (cause.getMessage() != null) {
                    this.message = cause.getMessage();
                } else {
                    assert false : "DocumentImportException with no message";
                    this.message = cause.getClass().getSimpleName();
                }
            } else {
                assert false : "DocumentImportException with no message";
                this.message = "";
            }
        }
    }

    /**
     * Strips a trailing support note from a failure's message so that the combined message ends
     * with the note only once.
     */
    private static String removeSupportNote(String message) {
        if(message.endsWith(SUPPORT_NOTE)) {
            return message.substring(0, message.length()-SUPPORT_NOTE.length());
        }
        return message;
    }

    static void throwCombined(List<ImportFailure> failures) throws DocumentImportException {
        if (failures.isEmpty()) {
            return;
        }

        // Is any of them an "interesting" failure?
        for (ImportFailure fail : failures) {
              // The first failure in list order that matches any of these checks is thrown alone,
              // and the remaining failures are dropped.
              if(ErrorUtilities.isOutOfMemory(fail.message)) {
                throw fail.importException;
            }
            
            if (fail.importException instanceof ProOnlyException) {
                throw fail.importException;
            }
            if (ErrorUtilities.isOutOfDiskSpace(fail.importException)) {
                throw new DocumentImportException("Out of disk space", fail.importException);
            }
        }

        StringBuilder message = new StringBuilder();
        // For example, 12 failures give a header naming 12 and descriptions of only the first ten,
        // 3 failures give a plain count header, and a single failure gets no header.
        if (failures.size() > 10) {
            message.append(failures.size()).append(" of these files could not be imported.  Error messages from the first ten are listed below:\n\n");
            failures = failures.subList(0, 10);
        }
        else if (failures.size() > 1) {
            message.append(failures.size()).append(" of these files could not be imported:\n\n");
        }

        for (ImportFailure fail : failures) {
            message.append(fail.describe(failures.size() > 1)).append("\n");
        }
        message.append(SUPPORT_NOTE);
        
        // The original exception is kept as the cause only when exactly one failure is described;
        // with 12 failures the list was cut to ten, so the cause is null.
        throw new DocumentImportException(message.toString(), failures.size() == 1 ? failures.get(0).importException : null);
    }

    /**
     * When length is true, as it is with several failures, the message follows the heading
     * directly; otherwise two line breaks come before it. A message that already starts with
     * Failed to import gets the heading Import failure instead of repeating the file name.
     */
    private String describe(boolean length) {
        StringBuilder result = new StringBuilder("<b>");
        if(message.startsWith(FAILED_TO_IMPORT)) {
            result.append("Import failure");
        } else {
            result.append(FAILED_TO_IMPORT).append(" ").append(file.getName());
        }
        result.append("</b> (").append(importer.getFileTypeDescription()).append(" importer): ").append(escapeHtml((length ? "" : "\n\n") + removeSupportNote(message)));
        return result.toString();
    }

    private static String SUPPORT_NOTE = "\n<span style=\"font-size:90%; color:#444444\">If you believe this is not a problem with the file(s), but rather, the problem is with the Geneious importer, please send the file and the above error message to us using Help > Contact Support from the menu.</span>";
    /**
     * Angle brackets are escaped before newlines become br tags, so the tags added here are not
     * themselves escaped.
     */
    private static String escapeHtml(String s) {
        return s.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

}
