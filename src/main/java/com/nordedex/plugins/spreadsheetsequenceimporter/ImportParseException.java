/*
 * Checked exception for a cell value that could not be parsed as the expected type; the shorter
 * constructor builds the standard message, and the failing text is kept in valueNotParsed.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

class ImportParseException extends Exception {
    final String valueNotParsed;
    public ImportParseException(String expectedType, String value, Throwable cause) {
        this("The value \"" + value + "\" could not be parsed as " + expectedType + ".", expectedType, value, cause);
    }

    public ImportParseException(String message, String expectedType, String valueNotParsed, Throwable cause) {
        super(message, cause);
        this.valueNotParsed = valueNotParsed;
    }

}
