/*
 * Adds the "Test with Saved Primers..." entry to the shared Primers submenu. It accepts any number
 * of selected nucleotide sequences, at least one. Before options are shown, getOptions counts the
 * selected sequences longer than 150 bases and refuses to go on if there are none. The whole
 * selection, short sequences included, then goes unchanged to the parent's getOptions.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

public class PrimerTestAnnotationGenerator extends PrimerAnnotationGenerator {
    public PrimerTestAnnotationGenerator(GeneiousActionOptions actionOptions) {
        super(actionOptions);
    }

    /**
     * One signature admits from one to Integer.MAX_VALUE nucleotide sequences, so targets and
     * primers can be selected together.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Nested under the shared Primers parent at popup order 0.45 and, like the parent,
        // pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new GeneiousActionOptions("Test with Saved Primers...", "Test existing primers on a sequence",
                        IconUtilities.getIcons("primerTest16.png")).
                setInPopupMenu(true, 0.45).setProOnly(true));
    }

    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        int longCount = 0;
        for(AnnotatedPluginDocument document : annotatedDocuments) {
            // The cast relies on the selection signature admitting only nucleotide sequence
            // documents.
            NucleotideSequenceDocument seq = (NucleotideSequenceDocument)document.getDocument();
            // Worked case: a 20-base primer plus a 500-base sequence gives longCount 1 and the
            // options open; two 25-base primers give 0 and the exception below.
            if(seq.getSequenceLength() > 150) {
                longCount++;
            }
        }
        if(longCount == 0) {
            throw new DocumentOperationException("At least one target sequence must be selected to test on");
        }
        // The third argument, true, is what separates this call from the parent's two-argument
        // getOptions.
        return super.getOptions(annotatedDocuments, selectionRange, true);
    }

    public String getHelp() {
        return "Select one or more target sequences and one or more primer/probe sequences to test against the target(s).";
    }
}
