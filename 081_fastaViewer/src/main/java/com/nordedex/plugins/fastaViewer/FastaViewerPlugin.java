/*
 * Registers one document viewer that shows sequences and alignments as FASTA text. The host gets
 * it from getDocumentViewerFactories, whose factory offers the viewer for selections matching any
 * of the three signatures. When asked, the factory builds the viewer through createFastaViewer,
 * which hands the selected documents to the FastaViewer constructor.
 */
package com.nordedex.plugins.fastaViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Plugin for viewing sequences in fasta format
 */
public final class FastaViewerPlugin extends NordedexGeneiousPlugin{

    // The signatures

    static final DocumentSelectionSignature NUCLEOTIDE_SIGNATURE = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE);
    /**
     * Like the nucleotide signature, each signature accepts from one up to Integer.MAX_VALUE
     * documents of its own type.
     */
    static final DocumentSelectionSignature AMINO_ACID_SIGNATURE = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 1, Integer.MAX_VALUE);
    static final DocumentSelectionSignature ALIGNMENT_SIGNATURE = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE);

    /**
     * The same array instance is returned by every call to getSelectionSignatures.
     */
    static final DocumentSelectionSignature[] ALL_SIGNATURES = new DocumentSelectionSignature[]{NUCLEOTIDE_SIGNATURE, AMINO_ACID_SIGNATURE, ALIGNMENT_SIGNATURE};

    public String getName() {
        return "Fasta View";
    }

    public String getDescription() {
        return "Provides a fasta format view of sequences and alignments.";
    }

    public String getVersion() {
        return "4.8.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.10";
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // A new anonymous factory is created on each call; its name and description repeat the
        // plugin's own.
        DocumentViewerFactory factory = new DocumentViewerFactory() {
            public String getName() {
                return "Fasta View";
            }

            public String getDescription() {
                return "Provides a fasta format view of sequences and alignments.";
            }

            public String getHelp() {
                return "Provides a fasta format view of sequences and alignments.";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return ALL_SIGNATURES;
            }

            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                return FastaViewerPlugin.createFastaViewer(annotatedDocuments);
            }

            public DocumentViewerFactory.ViewPrecedence getPrecedence() {
                return DocumentViewerFactory.ViewPrecedence.LOW;
            }
        };
        return new DocumentViewerFactory[]{factory};
    }

    /**
     * The factory's createViewer delegates here, passing the selected documents unchanged to
     * FastaViewer, and any caller holding annotated documents can use it the same way.
     */
    public static DocumentViewer createFastaViewer(AnnotatedPluginDocument... annotatedDocuments) {
        return new FastaViewer(annotatedDocuments);
    }
}
