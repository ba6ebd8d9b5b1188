/*
 * Writes Swing tables and distance matrices as delimited text files, and builds the menu action
 * that exports tables. The action asks for a .csv or .tsv destination, then runs the export inside
 * a DelayDialog task. A single table is written straight to the chosen file. Several tables are
 * each written into a temporary directory, which is then zipped into the chosen file. Every row
 * goes through writeCsvRow, which joins escaped fields with the separator. The progress listener
 * is polled once per row, and cancelling stops the write and deletes the partial output.
 */
package com.nordedex.geneious.common;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.FileUtils;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Provides place to centrally place common ways of exporting data to
 * comma separated files.
 *
 */
public class TableExporter {

    /**
     * Replaces ':' in table names when they become file names inside the zip.
     */
    public static final String DASH = "-";

    private TableExporter(){}//no instantiation

    /**
     * Doubles every quote first, then wraps the value in quotes if it holds a quote, the separator
     * or a newline. With separator ",", the text say "hi" becomes "say ""hi""", and 1,5 becomes
     * "1,5", while abc is unchanged. The check runs after doubling, so any quote in the input
     * forces wrapping.
     */
    private static String escapeCsvField(String value, String separator){
        value = value.replaceAll("\"", "\"\"");
        if (value.contains("\"") || value.contains(separator) || value.contains("\n")) {
            value = "\"" + value + "\"";
        }
        return value;

    }

    /**
     * Puts the separator only between fields, so n fields give n-1 separators. newLine ends the
     * row with the platform line separator, and an empty list writes just a blank line.
     */
    private static void writeCsvRow(BufferedWriter writer, List<String> fields, String separator) throws IOException {
        boolean first = true;
        for (String field : fields) {
            if(!first) {
                writer.write(separator);
            }
            else {
                first = false;
            }

            writer.write(escapeCsvField(field, separator));
        }
        writer.newLine();
    }

    /**
     * The header text and the cell values are both read by view column index, so they stay aligned
     * when the user has reordered columns.
     */
    static void writeTable(File file, JTable table, String separator, ProgressListener progress) throws IOException
    {
        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(file));

            int columns = table.getColumnModel().getColumnCount();

            // One list is reused for every row and cleared before each row is filled.
            List<String> fields = new LinkedList<String>();

            for (int i=0; i<columns; i++)
            {
                fields.add(table.getColumnModel().getColumn(i).getHeaderValue().toString());
            }
            writeCsvRow(writer, fields, separator);

            int rows = table.getRowCount();

            for (int i=0; i<rows; i++)
            {
                // A true result from setProgress is treated as cancellation. The writer is closed
                // and nulled so that finally does not close it again, the partial file is deleted,
                // and an IOException tells the caller the export stopped.
                if (progress.setProgress(i, rows))
                {
                    writer.close();
                    writer = null;
                    file.delete();
                    throw new IOException("Cancelled");
                }
                fields.clear();
                for (int j=0; j<columns; j++)
                {
                    Object o = table.getValueAt(i, j);
                    if (o == null)
                    {
                        fields.add("");
                    }
                    else
                    {
                        // HTML tags are stripped first. Commas are then removed, and the
                        // comma-free text is kept only when it passes isPossibleDouble. So
                        // "1,234.5" is written as 1234.5, while "a,b" keeps its comma and is
                        // quoted by the escaper.
                        String s = StringUtilities.stripHtmlTags(o.toString(), true);
                        // Remove comma separators from numbers
                        String strippedString = s.replace(",", "");
                        if(Utils.isPossibleDouble(strippedString)) {
                            fields.add(strippedString);
                        }else{
                            fields.add(s);
                        }
                    }
                }
                writeCsvRow(writer, fields, separator);
            }
            // Closing here flushes the buffer and surfaces write errors as an IOException. Nulling
            // the writer means the attemptClose in finally only does work when an exception left
            // the try block early.
            writer.close();
            writer = null;

        } finally {
            GeneralUtilities.attemptClose(writer);
        }

    }


    /**
     * Writes a square grid with an empty corner cell and the taxon names as both the header row
     * and the first column. It is always comma-separated. Diagonal cells are left empty, and the
     * others are formatted with precision decimals, so precision 3 turns 0.12345 into 0.123.
     */
    public static void writeDistanceMatrix(File file, DistanceMatrix distances, int precision, ProgressListener progress) throws IOException
    {
        BufferedWriter writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(file));
            int taxonCount = distances.getSize();
            List<String> field = new LinkedList<String>();

            field.add("");
            List<Taxon> taxa = distances.getTaxa();
            for (Taxon taxon1 : taxa) {
                field.add(taxon1.getName());
            }
            writeCsvRow(writer, field, ",");
            for (int i=0; i<taxonCount; i++)
            {
                if (progress.setProgress(i, taxonCount))
                {
                    // Returns without an error. Finally still closes the writer, and it deletes
                    // the file only if the listener's isCanceled reports true.
                    return;
                }
                field.clear();
                field.add(taxa.get(i).getName());
                for (int j=0; j<taxonCount; j++)
                {
                    if (i == j) field.add("");
                    else {
                        double distance = distances.getDistance(i, j);
                        field.add(String.format("%." + precision + "f", distance));
                    }
                }
                writeCsvRow(writer, field, ",");
            }
        }
        finally{
            GeneralUtilities.attemptClose(writer);
            if (progress.isCanceled()){
                FileUtilities.deleteFileOrDirectory(file, true);
            }
            // Marks progress complete on every exit, including cancellation and exceptions.
            progress.setProgress(1.0);
        }
    }


    /**
     * Options for the table export action.
     *
     * @param multiple will the export action be used for a single file or a zip of multiple files.
     * @return options in the same style as {@link #createExportAction(javax.swing.JTable, String)}.
     */
    public static GeneiousActionOptions createExportOptions(boolean multiple) {
        // Adds an "s" to the description when several tables are exported.
        String tense = multiple ? "s" : "";
        return new GeneiousActionOptions(multiple ? "Export all tables..." : "Export table...",
                "Save the table" + tense + " as a comma separated values (CSV) or tab separated values (TSV) file",
                IconUtilities.getIcons("export16.png"));
    }

    /**
     * Save the table or tables to disk.
     * @param table The table to export.
     * @param defaultFileName The default suggested file name
     * @return The action with options already specified.
     */
    public static GeneiousAction createExportAction(JTable table, String defaultFileName) {
        return createExportAction(Collections.singletonMap("table", table), defaultFileName);
    }

    /**
     * Export a map of tables to a zip file.
     * @param tables A Map of table names to tables.
     * @param defaultFileName The default save file name
     * @return An action that will export the tables to comma separated files.
     */
    public static GeneiousAction createExportAction(final Map<String, ? extends JTable> tables, final String defaultFileName) {
        // Zip mode applies only to more than one table. The single-table path reads the map's
        // first entry, so the map needs at least one table.
        final boolean multiple = tables.size() > 1;
        return new GeneiousAction(createExportOptions(multiple)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                String tense = multiple ? "s" : "";

                // With several tables, the offered extensions become .csv.zip and .tsv.zip.
                final String csv = ".csv" + (multiple ? ".zip" : "");
                final String tsv = ".tsv" + (multiple ? ".zip" : "");
                FileUtils.FileType csvFileType = FileUtils.createFileType(FileUtils.createFileFilter("Comma Separated Values", csv), csv, csv);
                FileUtils.FileType tsvFileType = FileUtils.createFileType(FileUtils.createFileFilter("Tab Separated Values", tsv), tsv, tsv);

                FileUtils.SaveResult saveFile = FileUtils.showSaveDialog(Arrays.asList(csvFileType, tsvFileType), csv, "Save", "Select Export Destination",
                        (defaultFileName == null) ? "table" + tense : defaultFileName, "");
                if (saveFile != null) {
                    File[] files = saveFile.getFiles();
                    assert files.length == 1;  // Not doing multi-file selection here...
                    final File file = files[0];
                    // The separator comes from the chosen name. Only a name ending in the TSV
                    // extension gives tabs; any other name is written with commas.
                    final boolean tabSeparated = file.getName().endsWith(tsv);

                    DelayDialog.DelayedAction action = new DelayDialog.DelayedAction() {
                        public Object doAction(ProgressListener progress) {
                            try {
                                if (multiple) {
                                    writeTablesZip(tables, file, tabSeparated, progress);
                                } else {
                                    Map.Entry<String, ? extends JTable> tableAndName = tables.entrySet().iterator().next();
                                    writeTable(tableAndName.getValue(), file, tabSeparated, progress);
                                }
                            } catch (IOException e) {
                                // No error is shown after cancelling, because the cancel paths
                                // themselves throw IOException.
                                if (!progress.isCanceled())
                                    ErrorUtilities.showError("Failed to save", e);
                            }
                            return null;
                        }
                    };
                    DelayDialog.executeTask(null, "Exporting table" + tense + " to " + file.getName(), action, true);
                }
            }
        };
    }

    /**
     * Each table is written to a fresh temporary directory as its map key plus an extension, with
     * ':' replaced by '-', so key Run:1 becomes Run-1.csv. The directory is then zipped into file.
     * The composite listener has one subtask per table plus one for the zip step. Cancellation is
     * checked when each table's subtask begins.
     */
    public static void writeTablesZip(Map<String, ? extends JTable> tables, File file, boolean tabSeparated, ProgressListener progress) throws IOException {
        File directory = FileUtilities.createTempDir(true);
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, tables.size()+1);
        for (Map.Entry<String, ? extends JTable> tableAndName : tables.entrySet()) {
            compositeProgress.beginSubtask();
            if(compositeProgress.isCanceled()) {
                throw new IOException("Canceled");
            }
            String extension = tabSeparated ? ".tsv" : ".csv";
            String name = tableAndName.getKey().replace(':', DASH.charAt(0)) + extension;
            File outFile = new File(directory, name);
            writeTable(tableAndName.getValue(), outFile, tabSeparated, compositeProgress);
        }
        compositeProgress.beginSubtask();
        FileUtilities.zip(directory, file, false, compositeProgress);
    }

    /**
     * Maps the flag to a tab or comma separator for the file-first overload.
     */
    public static void writeTable(JTable table, File file, boolean tabSeparated, ProgressListener progress) throws IOException {
        if (tabSeparated) {
            writeTable(file, table, "\t", progress);
        } else {
            writeTable(file, table, ",", progress);
        }
    }
}
