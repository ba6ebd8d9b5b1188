/*
 * Registers a plugin with the host application that supplies two FASTQ document exporters, along
 * with its display name, description and the range of host API versions it accepts.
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
        return "6.0.6";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.606";
    }

    /**
     * The upper bound is a bare major number, while the lower bound above is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Each call creates new instances of both exporters instead of reusing shared ones.
        return new DocumentFileExporter[] {new FastqExporter(), new FastqPairedExporter()};
    }
}
