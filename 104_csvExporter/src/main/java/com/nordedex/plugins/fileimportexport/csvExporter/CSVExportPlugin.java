/*
 * Declares a plugin that reports fixed name, description, version and API bounds, and hands the
 * host two CSVExporter instances that differ only in their constructor flag.
 */
package com.nordedex.plugins.fileimportexport.csvExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

@SuppressWarnings({"unchecked"})
public class CSVExportPlugin extends NordedexGeneiousPlugin {

     public String getName() {
        return "CSV/TSV file export";
    }

    public String getDescription() {
        return "Export table values to comma or tab separated format";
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


    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call builds fresh exporter instances; the true and false flags are the only
        // difference between the two entries in the returned array.
        return new DocumentFileExporter[]{new CSVExporter(true), new CSVExporter(false)};
    }
}
