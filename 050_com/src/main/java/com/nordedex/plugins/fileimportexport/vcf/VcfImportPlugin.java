/*
 * Registers VCF file support with the host plugin framework, giving its name, description and API
 * version bounds, and supplying one importer and one exporter.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

public class VcfImportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "VCF Import";
    }

    public String getDescription() {
        return "Adds support for importing VCF files";
    }

    public String getHelp() {
        return "";
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    /**
     * Returns only the major API number as an int, while the minimum bound is a string that also
     * carries a minor part.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds a fresh importer inside a one-element array.
        return new DocumentFileImporter[]{new VcfDocumentImporter()};
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[]{new VcfDocumentExporter()};
    }
}
