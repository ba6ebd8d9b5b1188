/*
 * Registers the FASTQ exporters with the host application: a single-file variant and a paired
 * forward/reverse variant, each offered compressed and uncompressed.
 */
package com.nordedex.plugins.fileimportexport.fastqExporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;

public class FastqExporterPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "FASTQ Exporter";
    }

    @Override
    public String getDescription() {
        return "Provides FASTQ file importing facilities";
    }

    @Override
    public String getVersion() {
        return "8.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.818";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }


    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Four exporters, one for each combination of paired output and gzip compression, each
        // with its own unique id.
        return new DocumentFileExporter[] {
            new FastqExporter(true),
            new FastqExporter(false),
            new FastqPairedExporter(true),
            new FastqPairedExporter(false)

        };
    }

}
