package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

/**
 * Plugin that provides a file importer for importing from spreadsheets.
 * <br />
 * Imports into Geneious {@link DefaultSequenceDocument}.
 * <br />
 * Can read specific meta data from the spreadsheet.
 *
 */
public class SpreadsheetSequenceImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Spreadsheet Sequence Importer";
    }

    public String getDescription() {
        return "Imports sequences of various types as csv or tsv format";
    }

    public String getVersion() {
        return "6.0.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.606";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // This is the only importer the plugin contributes. A new instance is returned on each
        // call.
        return new DocumentFileImporter[] {new SpreadsheetSequenceImporter()};
    }
}
