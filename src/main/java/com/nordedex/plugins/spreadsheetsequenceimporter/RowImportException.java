package com.nordedex.plugins.spreadsheetsequenceimporter;

/**
 * Failure while converting one row, carrying the offending cell value and its column index.
 */
public class RowImportException extends Exception {
    private final String value;
    private final int column;

    RowImportException(String message, String value, int column) {
        super(message);
        this.value = value;
        this.column = column;
    }
    /**
     * Exception(Throwable) takes the cause's toString as this exception's message.
     */
    RowImportException(Throwable cause, String value, int column) {
        super(cause);
        this.value = value;
        this.column = column;
    }

    /**
     * @return the value that triggered this Exception
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the column number of the offending value
     */
    public int getColumn() {
        return column;
    }
}
