/*
 * Registers three FASTA text viewers with the host, one for each Type: alignment, nucleotide and
 * protein. Each FastaViewerFactory advertises the same broad selection signatures. createViewer,
 * however, builds a FastaViewer only when the documents match the narrower signature held by that
 * factory's own Type, and returns null otherwise. The Type is passed on to FastaViewer, which uses
 * it to decide how the sequences are extracted.
 */
package com.nordedex.plugins.fastaViewer;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.Arrays;

/**
 * Plugin used to provided an Fasta textual view of a sequence document
 */
public final class FastaViewerPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Fasta View";
    }

    @Override
    public String getDescription() {
        return "Provides a fasta format view of sequences and alignments.";
    }

    @Override
    public String getVersion() {
        return "5.1.7";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.0";
    }

    /**
     * One factory per Type constant, each titled from that constant's name.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new FastaViewerFactory(Type.ALIGNMENT),
                new FastaViewerFactory(Type.NUCLEOTIDE),
                new FastaViewerFactory(Type.PROTEIN),
        };
    }

    /**
     * Holds a single Type, from which both its title and its viewer-creation check are derived.
     */
    private static class FastaViewerFactory extends DocumentViewerFactory {
        private final Type type;

        FastaViewerFactory(Type type){
            this.type = type;
        }

        @Override
        public String getName() {
            // For example, NUCLEOTIDE gives "Fasta Nucleotide View".
            return "Fasta "+type.name +" View";
        }

        @Override
        public String getDescription() {
            return "Provides a fasta format view of sequences and alignments.";
        }

        @Override
        public String getHelp() {
            return "Provides a fasta format view of sequences and alignments.";
        }

        /**
         * Every factory returns these same three signatures whatever its type; the per-type
         * filtering happens in createViewer.
         */
        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return new DocumentSelectionSignature[]{
                    DocumentSelectionSignature.forNucleotideAndProteinSequences(1, Integer.MAX_VALUE, 0, Integer.MAX_VALUE, false),
                    DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE, false),
                    new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
            };
        }

        @Override
        public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
            // A selection that fits the shared signatures but not this factory's Type gets no
            // viewer from this factory.
            if(type.documentSelectionSignature.matches(Arrays.asList(documents))){
                return new FastaViewer(type, documents);
            }
            return null;
        }

        @Override
        public ViewPrecedence getPrecedence() {
            return ViewPrecedence.LOW;
        }
    }


    /**
     * Each constant pairs a display label for the factory title with the signature createViewer
     * checks; ALIGNMENT's signature takes one alignment document, which fits getSequences reading
     * only the first.
     */
    enum Type {ALIGNMENT("Alignment", new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)),
        NUCLEOTIDE("Nucleotide", DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)),
        PROTEIN("Protein", DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE));

        Type(String name, DocumentSelectionSignature documentSelectionSignature){
            this.name = name;
            this.documentSelectionSignature = documentSelectionSignature;
        }

        /**
         * Read only by FastaViewerFactory.getName.
         */
        private String name;
        private final DocumentSelectionSignature documentSelectionSignature;

    }
}
