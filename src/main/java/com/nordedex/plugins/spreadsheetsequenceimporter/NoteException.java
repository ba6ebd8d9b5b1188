/*
 * RowImportException for note problems, carrying either a message or a cause, plus the cell value
 * and column.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

class NoteException extends RowImportException {
    NoteException(String message, String value, int column) {
        super(message, value, column);
    }
    NoteException(Throwable cause, String value, int column) {
        super(cause, value, column);
    }
}
