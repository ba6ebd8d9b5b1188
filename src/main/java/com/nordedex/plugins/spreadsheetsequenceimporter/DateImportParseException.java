/*
 * Reports a cell that failed to parse as a date in the given format, with a message naming that
 * format and the menu where another type can be chosen.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

class DateImportParseException extends ImportParseException {
    private final String dateFormat;

    public DateImportParseException(String value, String dateFormat, String menuName, Throwable cause) {
        super("The value \"" + value + "\" was not a date in the format \"" + dateFormat
                        + "\". Please choose an appropriate type from the " + menuName + " menu.",
                "a Date", value, cause);
        this.dateFormat = dateFormat;
    }
}
