/*
 * Joins two or more selected nucleotide sequences into one. The host obtains a
 * ConcatenationOptions from getOptions, built from the selected documents. performOperation reads
 * the user's ordering, circularity and origin back from those options rather than from the
 * documents array passed in. It returns the concatenated sequence wrapped as new plugin documents.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

public class LigateOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        // Nested under CLONING_ACTION_OPTIONS, so it appears as an item in the Cloning submenu and
        // is marked pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.CLONING_ACTION_OPTIONS,
                new GeneiousActionOptions("Ligate Sequences...", "Ligate two or more fragments").setProOnly(true).setInPopupMenu(true, 0.61));
    }

    @Override
    public String getHelp() {
        return "Select two or more nucleotide fragments to ligate.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A minimum of two and a maximum of Integer.MAX_VALUE, so selecting a single sequence does
        // not offer this action.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocument, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast relies on options being the ConcatenationOptions that getOptions returned; any
        // other Options type throws ClassCastException.
        ConcatenationOptions concatenationOptions = (ConcatenationOptions) options;
        AnnotatedPluginDocument[] seqs = concatenationOptions.getDocumentsInOrder();
        // The origin is the position of the chosen origin document in the user's order. For
        // example, order [A, B, C] with B as origin gives 1. A linear ligation passes -1, and
        // indexOf also gives -1 if the origin document is absent.
        int originIndex = concatenationOptions.isCircular()
                ?
                Arrays.asList(seqs).indexOf(concatenationOptions.getDocumentToUseForOrigin())
                :
                -1;

        NucleotideSequenceDocument ligated = SequenceConcatenationUtilities.concatenateSequences(
                seqs, concatenationOptions.isCircular(), originIndex
        );
        return DocumentUtilities.createAnnotatedPluginDocuments(ligated);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument ... documents) throws DocumentOperationException {
        return new ConcatenationOptions(Arrays.asList(documents));
    }

}
