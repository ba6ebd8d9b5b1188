/*
 * Registers the FASTA importers, the unformatted-sequence importer and the FASTA exporter with the
 * host application, together with the plugin's name, description, version and supported API range.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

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
        return "5.1.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;  
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.0";
    }
    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // Three FASTA importers differ only in alphabet (null, nucleotide and protein), and each
        // asks the user about the document type. A fourth FASTA importer is registered under its
        // own label for the .exdna extension, and the flat-file importer comes last.
        return new DocumentFileImporter[] {
                new FastaImporter(null, FastaImporter.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, FastaImporter.ImportDocumentType.AskUser),
                new FastaImporter(SequenceDocument.Alphabet.PROTEIN, FastaImporter.ImportDocumentType.AskUser),

                new FastaImporter(null, "EnzymeX", new String[] {".exdna"}),
                new FlatFileImporter()
                
        };
    }

    @Override
    public DocumentFileExporter[] getDocumentFileExporters() {
        return new DocumentFileExporter[] {new FastaExporter()};
    }

}
