/*
 * Supplies the host application with file importers for seven 3-D structure formats and one
 * exporter per supported structure type, plus fixed name, description and API version values.
 * Importers are a fixed list; exporters follow the exporter's SupportedType enum, so a new enum
 * constant yields a new exporter here.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.util.ArrayList;
import java.util.List;

public class MolecularStructureImportExportPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "3-D structure importer and exporter";
    }

    public String getDescription() {
        return "Provides importing and exporting support for a variety of 3-D structure file formats";
    }

    public String getVersion() {
        return "8.1.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.818";
    }

    public DocumentFileImporter[] getDocumentFileImporters() {
        // Each call builds new importer instances, returned in this listed order.
        return new DocumentFileImporter[] {
                new PdbImporter(),
                new MolImporter(),
                new XyzImporter(),
                new CmlImporter(),
                new HinImporter(),
                new NwoImporter(),
                new GprImporter()
        };
    }

    public DocumentFileExporter[] getDocumentFileExporters() {
        List<DocumentFileExporter> exporters = new ArrayList<DocumentFileExporter>();
        // values() yields constants in declaration order, which fixes the exporter order.
        for(MolecularStructureExporter.SupportedType type : MolecularStructureExporter.SupportedType.values()) {
            exporters.add(new MolecularStructureExporter(type));
        }
        // A zero-length array argument makes toArray allocate a correctly sized
        // DocumentFileExporter array.
        return exporters.toArray(new DocumentFileExporter[0]);
    }
}
