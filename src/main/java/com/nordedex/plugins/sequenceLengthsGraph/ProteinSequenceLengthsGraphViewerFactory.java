/*
 * Offers the protein lengths histogram. It accepts one or more protein sequence documents, or one
 * or more protein alignments. createViewer returns null if any selected alignment is not a contig.
 * Otherwise every selected document goes to SequenceLengthsGraphViewer with the protein alphabet.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Offers the lengths graph for selected protein sequences, sequence lists and contigs.
 */
class ProteinSequenceLengthsGraphViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Protein Lengths";
    }

    public String getDescription() {
        return "Displays lengths of selected protein sequences";
    }

    public String getHelp() {
        // This help text describes the histogram's axes to the user.
        return "A histogram of the lengths of the selected protein sequences: the x axis is the sequence length and " +
                "the y axis the number of selected sequences of that length. The reference sequence of a contig is not counted.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Each signature allows any count from one upward; matching either one offers the viewer.
        return new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE),
            DocumentSelectionSignature.forProteinAlignments(1, Integer.MAX_VALUE)
        };
    }

    /**
     * Alignments are only graphed when all of them are contigs.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument document : documents) {
            // Each alignment is loaded with getDocumentOrCrash and checked; one alignment that is
            // not a contig stops the loop and no viewer is created.
            if (DocumentType.isAlignment(document) && !((SequenceAlignmentDocument) document.getDocumentOrCrash()).isContig()) {
                return null;
            }
        }
        // Only the alphabet passed here differs from the nucleotide factory's viewer.
        return new SequenceLengthsGraphViewer(SequenceDocument.Alphabet.PROTEIN, documents);
    }
}
