/*
 * Registers the plugin with the host by returning a fixed name, description, version and supported
 * API range, and supplies the file importers and exporters it contributes. Each call to the
 * importer or exporter getter builds new instances, so no state is shared between calls.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.File;

/*
 *      plugin implementation
 */
public class FastaImportExportPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "FASTA Importer/exporter";
    }

    @Override
    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    @Override
    public String getVersion() {
        return "2024.0.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202407";
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Five importers: three FASTA importers share the AskUser document type and differ only in
        // alphabet (none given, nucleotide, protein), then an extension-bound variant for .exdna
        // files, then a flat-file importer.
        return new DocumentFileImporter[]{new FastaImporter(null, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, ImportUtilities.ImportDocumentType.AskUser),
                // .exdna importer that is never chosen by auto-detection
                new FastaImporter(null, "EnzymeX", new String[]{".exdna"}) {
                    @Override
                    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                },
                new FlatFileImporter()
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        // Two exporters that differ only in the boolean passed to the constructor.
        return new DocumentFileExporter[]{new FastaExporter(true), new FastaExporter(false)};
    }
}
