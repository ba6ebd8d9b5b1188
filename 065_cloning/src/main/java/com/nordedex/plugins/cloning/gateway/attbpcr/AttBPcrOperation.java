/*
 * Menu operation that takes exactly one nucleotide sequence and produces a PCR product with attB
 * sites appended. getOptions converts the current residue selection into a range and passes it,
 * with the document, to AttBPcrOptions. performOperation forwards the document, the progress
 * listener and those options to d.a and returns its result unchanged.
 */
package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.CloningPlugin;

import java.util.List;

import jebl.util.ProgressListener;

public class AttBPcrOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(
                "Add attB Sites...", "Create a PCR product with attB sites")
                .setProOnly(true)
                .setInPopupMenu(true, 0.71);
        // Places this action inside the Cloning submenu defined by CloningPlugin.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.CLONING_ACTION_OPTIONS, actionOptions);
    }

    @Override
    public String getHelp() {
        return "Select either a PCR product or a sequence with the gene you want to amplify highlighted, to create a " +
                "PCR product with attB sites appended";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one nucleotide sequence, which is why the other methods can read index 0 without
        // checking.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument ... document) throws DocumentOperationException {
        // The range may be null when nothing is selected, and AttBPcrOptions receives it as is.
        return new AttBPcrOptions(document[0], getSelectionRange(selection));
    }
    
    private SequenceAnnotationGenerator.SelectionRange getSelectionRange(SequenceSelection sequenceSelection) {
        // With no selected sequence there is no range to build, so null is returned.
        if(sequenceSelection.getSelectedSequenceCount() == 0) {
            return null;
        }
        List<SequenceSelection.SelectionInterval> intervals = sequenceSelection.getIntervals();
        // Only the first interval is used; any further intervals in a multi-part selection are
        // ignored.
        SequenceSelection.SelectionInterval selectionInterval = intervals.get(0);
        // The end passed is the interval's max residue minus one: an interval from 10 to 50 gives
        // a range from 10 to 49. The two leading zeros are constant.
        return new SequenceAnnotationGenerator.SelectionRange(0, 0, selectionInterval.getMinResidue(), selectionInterval.getMaxResidue() - 1);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {

        // Index 0 is the lone document allowed by the selection signature; options is the
        // AttBPcrOptions built in getOptions.
        return d.a(annotatedDocuments[0], progressListener, options);
    }

}
