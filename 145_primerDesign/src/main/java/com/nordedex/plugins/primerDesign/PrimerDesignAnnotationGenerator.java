/*
 * PrimerDesignAnnotationGenerator offers the "Design New Primers..." action for one or more
 * nucleotide sequences or a single alignment. Its getOptions only guards the input. It counts
 * sequences longer than 150 bp, whether selected directly or found inside alignments. It fails
 * with a message when there are none, and otherwise defers to the inherited getOptions.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

/**
 * Primer design plugin
 */
class PrimerDesignAnnotationGenerator extends PrimerAnnotationGenerator {
    public PrimerDesignAnnotationGenerator(GeneiousActionOptions actionOptions) {
        super(actionOptions);
    }

    /*
     * Action options
     */


    @Override
    public GeneiousActionOptions getActionOptions() {
        // Adds a "Design New Primers..." entry under the given action options, shown in popup
        // menus at ordering 0.44 and marked pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new GeneiousActionOptions("Design New Primers...", "Design new primers for sequences", IconUtilities.getIcons("primers16.png", "primers24.png"))
                        .setInPopupMenu(true, 0.44)
                        .setProOnly(true));
    }

    /*
     * Selection signatures
     */

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, or exactly one alignment.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)
        };
    }

    /*
     * Options
     */

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selections) throws DocumentOperationException {
        // A single sequence over 150 bp is enough, and shorter ones are not rejected here; for
        // example, a 100 bp and a 400 bp sequence give a count of 1 and proceed.
        int validCount = 0;
        for(AnnotatedPluginDocument doc : documents) {
            PluginDocument pluginDoc = doc.getDocument();
            if(DocumentType.isSequence(pluginDoc)) {
                NucleotideSequenceDocument seq = (NucleotideSequenceDocument)pluginDoc;
                if(seq.getSequenceLength() > 150) {
                    validCount++;
                }
            } else if(DocumentType.isAlignment(pluginDoc)) {
                // Each sequence inside an alignment is counted separately.
                for (SequenceDocument sequenceDocument : ((SequenceAlignmentDocument) pluginDoc).getSequences()) {
                    if(sequenceDocument.getSequenceLength() > 150) {
                        validCount++;
                    }
                }
            }
        }
        if(validCount == 0) {
            throw new DocumentOperationException("None of the selected sequences are valid targets for primer design because they are all too short (" + 150 + " bp or less).");
        }
        // Once at least one long sequence is found, the inherited options are returned unchanged.
        return super.getOptions(documents, selections);
    }

    @Override
    public String getHelp() {
        return "<html>Select one or more nucleotide sequence documents to design primers for them.<br>" +
                "Select an alignment document to design primers for the sequences in the alignment.</html>";
    }
}
