/*
 * Writes one selected sequence alignment or same-taxa tree set to a Nexus file through the JEBL
 * NexusExporter, in sequential or interleaved layout. The interleave flag fixed at construction
 * sets the description and id, and is the layout used when export gets no options. getOptions
 * offers an interleave checkbox only for long alignments on the sequential exporter, and export
 * reads that choice back under the "interleave" key.
 */
package com.nordedex.plugins.fileimportexport.Nexus;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.io.NexusExporter;
import jebl.util.ProgressListener;

class NexusFileExporter extends DocumentFileExporter {

    private boolean interleave = false;

    public NexusFileExporter(boolean interleave) {
        this.interleave = interleave;
    }

    /**
     * Both signatures have bounds 1, 1, so export only ever has to look at documents[0].
     */
    DocumentSelectionSignature[] selectionSignatures = new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
            new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1)
    };

    public String getFileTypeDescription() {
        return "Nexus" + (interleave ? " (interleaved)" : "");
    }

    public String getDefaultExtension() {
        return ".nex";
    }

    public String getUniqueId() {
        return "nexus" + (interleave ? "Interleave" : "");
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return selectionSignatures;
    }

    public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException {


        // Null for a tree document, which makes export skip the sequence block.
        SequenceAlignmentDocument alignmentDocument = ((documents[0] instanceof SequenceAlignmentDocument) ? (SequenceAlignmentDocument)documents[0] : null);

        FileWriter out = new FileWriter(file);

        // Options built by getOptions always hold the "interleave" key; with null options the
        // constructor flag applies, so the interleaved exporter writes interleaved output without
        // asking.
        NexusExporter exporter = new NexusExporter(out, true, options != null ? (Boolean)options.getValue("interleave") : interleave);
        if(alignmentDocument != null) {
            jebl.evolution.alignments.Alignment aln = alignmentDocument.asJeblAlignment(false);
            List<jebl.evolution.sequences.Sequence> seqs = new ArrayList<jebl.evolution.sequences.Sequence>();
            // Sequences are gathered in the alignment's taxon order, which sets their order in the
            // written matrix.
            for(jebl.evolution.taxa.Taxon seq : aln.getTaxa()) {
                seqs.add(aln.getSequence(seq));
            }
            exporter.exportSequences(seqs);
        }

        // Checked on its own rather than as an else, so a document that is both types gets both
        // blocks in one file.
        if(documents[0] instanceof SameTaxaTreesDocument) {
            exporter.exportTrees(((SameTaxaTreesDocument)documents[0]).getTrees());
        }
        // Closing flushes the writer; without it the end of the file could be lost.
        out.close();
    }

    public Options getOptions(AnnotatedPluginDocument[] documents) {
        // Documents implementing ExportableDocument never get the option panel.
        if(!ExportableDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            SequenceAlignmentDocument alignmentDocument = SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass())
                    ? (SequenceAlignmentDocument) documents[0].getDocumentOrCrash() : null;
            // Only the first sequence's length is tested: e.g. 12000 residues on the sequential
            // exporter shows the option, while exactly 10000 does not.
            if(alignmentDocument != null && alignmentDocument.getSequence(0).getSequenceLength() > 10000 && !interleave) {
                Options options = new Options(this.getClass());
                options.addLabel("Some programs prefer to read long sequences in an interleaved format.");
                options.addLabel("If you are having trouble reading nexus files created by Genieous,");
                options.addLabel("try selecting this option.");
                options.addBooleanOption("interleave", "Export as interleaved", false);
                return options;
            }
        }
        // Null means no option panel, and export then falls back to the constructor flag.
        return null;
    }



}
