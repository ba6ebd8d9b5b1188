/*
 * Writes the contents of a Swing JTable as comma separated values: a header row of column names,
 * then one line per table row, with values escaped by CSV quoting rules. createExportAction wraps
 * this in an action that prompts for a .csv destination and reports IO failures in a message, and
 * writeTableToCsv can also be called directly.
 */
package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.FileUtils;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;

public class CSVTableExporter {

    /**
     * Not instantiable, since every member is static.
     */
    private CSVTableExporter() {

    }

    /**
     * Quotes are doubled first and the value is then wrapped in quotes if it holds a quote, comma
     * or newline; for example a"b becomes "a""b", 1,2 becomes "1,2", and abc is unchanged.
     */
    public static String escapeValueForCsv(String value) {
        String escapedValue = value.replaceAll("\"", "\"\"");
        if(escapedValue.contains("\"") || escapedValue.contains(",") || escapedValue.contains("\n")) {
             escapedValue = "\"" + escapedValue + "\"";
        }
        return escapedValue;
    }

    /**
     * Commas go between values only, with no trailing comma, and newLine ends the row with the
     * platform line separator.
     */
    private static void writeRow(BufferedWriter o, List<String> columnValues) throws IOException {
        boolean firstOfRow = true;
        for(String s : columnValues) {
            if(firstOfRow) {
                firstOfRow = false;
            } else {
                o.write(",");
            }
            o.write(escapeValueForCsv(s));
        }
        o.newLine();
    }

    public static void writeTableToCsv(File f, JTable table) throws IOException {

        BufferedWriter o = null;

        try {
            o = new BufferedWriter(new FileWriter(f));
            int numColumns = table.getColumnCount();

            // write column headings
            List<String> columnValues = new LinkedList<String>();
            for(int column = 0; column < numColumns; column++) {
                columnValues.add(table.getColumnName(column));
            }
            writeRow(o, columnValues);


            // write values
            int numRows = table.getRowCount();
            Object valueObject;
            for(int row = 0; row < numRows; row++) {
                // One list is reused for every row, so it has to be cleared before each row is
                // filled.
                columnValues.clear();
                for(int column = 0; column < numColumns; column++) {
                    valueObject = table.getValueAt(row, column);
                    // Null cells become empty fields instead of the text "null".
                    if(valueObject == null) {
                        columnValues.add("");
                    } else {
                        columnValues.add(valueObject.toString());
                    }
                }
                writeRow(o, columnValues);
            }
        } finally {
            // Runs in finally so the writer is handed to attemptClose whether writing succeeded or
            // threw; o is still null here if opening the file failed.
            GeneralUtilities.attemptClose(o);
        }
    }

    public static GeneiousAction createExportAction(final JTable table) {
        return new GeneiousAction("Export table...", "Save the table as a comma separated values (CSV) file", IconUtilities.getIcons("export16.png")) {
            public void actionPerformed(ActionEvent e) {
                String extension = ".csv";
                FileUtils.UserSelectedFiles userSelectedFiles = FileUtils.promptForSaveFile(
                        Collections.singletonList(
                                FileUtils.getSimpleSaveFileFilter(
                                        false,
                                        FileUtils.verboseFileTypeDescription(
                                                "Comma Separated Values",
                                                new String[] {extension}
                                        ),
                                        extension,
                                        extension
                                )
                        ),
                        false,
                        extension,
                        "Save",
                        "Select Export Destintion",
                        null
                );
                // The prompt is asked for a single file, so exactly one file is expected when it
                // returns a selection.
                if(userSelectedFiles != null) {
                    File[] f = userSelectedFiles.getFiles();
                    assert f.length == 1;

                    try {
                        writeTableToCsv(f[0], table);
                    } catch(IOException io) {
                        // actionPerformed cannot throw IOException, so the failure is shown to the
                        // user instead.
                        ErrorUtilities.displayExceptionMessage("Failed to save", io);
                    }
                }
            }
        };
    }
}
