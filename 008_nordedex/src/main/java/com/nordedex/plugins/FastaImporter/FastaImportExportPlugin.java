/*
 * Registers FASTA support with the host application: three importers (nucleotide FASTA, protein
 * FASTA and unformatted sequence files) and one FASTA exporter. The exporter turns each selected
 * sequence document, or every sequence inside a selected alignment, into library sequences. It
 * then writes them all to one file through the library's FASTA writer.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.sequence.Sequence;
import com.nordedex.geneious.publicapi.sequence.SequenceAlignment;
import com.nordedex.geneious.publicapi.utilities.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.io.FastaExporter;

/**
 * Provides FASTA file importing/exporting facilities
 */
public class FastaImportExportPlugin extends NordedexGeneiousPlugin {

    /**
     * Get the name of the plugin
     */
    public String getName() {
        return "FASTA Importer/exporter";
    }

    /**
     * Get the description of the plugin
     */
    public String getDescription() {
        return "Provides FASTA file importing/exporting facilities";
    }

    /**
     * Get the file importers
     */
    public final DocumentFileImporter[] getFileImporters() {
        // The boolean chooses the sequence type each FastaImporter parses and creates: true for
        // nucleotide, false for amino acid.
        return new DocumentFileImporter[]{new FastaImporter(true), new FastaImporter(false), new FlatFileImporter()};
    }

    public final DocumentFileExporter[] getFileExporters() {
        return new DocumentFileExporter[]{
                new DocumentFileExporter() {
                    // Export is offered for a selection of one or more sequences, or for exactly
                    // one alignment.
                    private DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
                            new DocumentSelectionSignature(Sequence.class, 1, Integer.MAX_VALUE),
                            new DocumentSelectionSignature(SequenceAlignment.class, 1, 1),
                    };
                    public String getFileTypeDescription() {
                        return Utilities.fileTypeDescriptionWithExtensions("FASTA", new String[] {getDefaultExtension()});
                    }

                    public String getDefaultExtension() {
                        return ".fasta";
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return selectionSignatures;
                    }

                    // Documents of any other type are skipped without notice. Alignments are
                    // tested first, so a document that is both contributes its member sequences
                    // rather than itself.
                    public void export(File file, PluginDocument[] documents) throws IOException {
                        List<jebl.evolution.sequences.Sequence> sequences = new ArrayList<jebl.evolution.sequences.Sequence>();
                        for(PluginDocument doc : documents) {
                            if(doc instanceof SequenceAlignment) {
                                // Alignment rows are already library sequences, so they are added
                                // directly without conversion.
                                sequences.addAll(((SequenceAlignment)doc).getALignment().getSequences());
                            } else if(doc instanceof Sequence) {
                                sequences.add(Sequence.Utils.asJeblSequence((Sequence)doc));
                            }
                        }
                        // Sequences are written in selection order, with alignment members in the
                        // alignment's own order. They all go into one file, which FileWriter
                        // overwrites if it already exists.
                        FileWriter fw = new FileWriter(file);
                        FastaExporter fe = new FastaExporter(fw);
                        fe.exportSequences(sequences);
                        fw.close();

                    }
                }
        };
    }
}
