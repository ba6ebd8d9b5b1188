/*
 * Joins several selected documents into a single new document. The host builds a
 * ConcatenationOptions from the selection in getOptions and hands it back to performOperation.
 * performOperation reads the chosen order, the circular flag and the origin document from those
 * options, then calls concatenate. concatenate picks the joining routine by document type:
 * alignments first, then sequence lists, and otherwise plain sequences. The single result is
 * wrapped as a one-element list of annotated documents, and getSelectionSignatures limits the
 * operation to two or more protein or nucleotide sequences or alignments.
 */
package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

class ConcatenationOperation extends DocumentOperation {

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                                                          Options options) throws DocumentOperationException {
        // The cast assumes the options object came from getOptions below; any other Options
        // subclass throws ClassCastException here.
        ConcatenationOptions concatenationOptions = (ConcatenationOptions)options;
        AnnotatedPluginDocument[] documentsInOrder = concatenationOptions.getDocumentsInOrder();
        boolean circular = concatenationOptions.isCircular();

        AnnotatedPluginDocument documentToUseForOrigin = concatenationOptions.getDocumentToUseForOrigin();
        // The result is -1 when the output is not circular, and also when the origin document is
        // not in the ordered array. For example, with order [A, B, C] and origin B, the index is
        // 1.
        int originIndex = !circular ? -1 : Arrays.asList(documentsInOrder).indexOf(documentToUseForOrigin);

        return toAnnotatedDocuments(concatenate(documentsInOrder, circular, originIndex, progressListener));
    }

    /**
     * Concatenates a set of documents. These can be alignments, sequence lists or sequences.
     *
     * @param documents   to concatenate
     * @param createCircular if true the sequences will be treated as circular and a circular sequence document will be created
     * @param originIndex the index of the document whose first base will be used as the origin of the result. Only relevant if circular is true
     * @return the new concatenated document
     */
    private static PluginDocument concatenate(AnnotatedPluginDocument[] documents, boolean createCircular, int originIndex,
                                              ProgressListener progressListener) throws DocumentOperationException {
        // The alignment test runs before the sequence-list test, so a selection that matches both
        // signatures is joined as alignments.
        if(isAlignmentSelection(documents)) {
            return SequenceConcatenationUtilities.concatenateAlignments(documents, progressListener);
        } else if (isSequenceListSelection(documents)) {
            // The cast through Object is needed because the utility's declared return type is not
            // statically a PluginDocument; a wrong runtime type would throw ClassCastException.
            return (PluginDocument) (Object) SequenceConcatenationUtilities.concatenateSequenceLists(documents, progressListener);
        } else {
            // Every other selection falls through to here, and only this branch uses
            // createCircular and originIndex.
            return SequenceConcatenationUtilities.concatenateSequences(documents, createCircular, originIndex);
        }
    }

    private static boolean isAlignmentSelection(AnnotatedPluginDocument[] documents) {
        // The count bounds of 1 to Integer.MAX_VALUE accept any non-empty selection, so the type
        // decides the match; the two-document minimum is enforced only by getSelectionSignatures.
        return new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, Integer.MAX_VALUE).matches(Arrays.asList(documents));
    }

    private static boolean isSequenceListSelection(AnnotatedPluginDocument[] documents) {
        return new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE).matches(Arrays.asList(documents));
    }

    /**
     * The varargs parameter lets concatenate's single result be passed directly, which gives a
     * list of one document.
     */
    List<AnnotatedPluginDocument> toAnnotatedDocuments(PluginDocument... pluginDocs) {
        return DocumentUtilities.createAnnotatedPluginDocuments(Arrays.asList(pluginDocs));
    }
    
    public GeneiousActionOptions getActionOptions() {
        // The action is listed under the Tools main menu with no category.
        return new GeneiousActionOptions("Concatenate Sequences or Alignments...",
                "Concatenate a set of sequences or sequence alignments into a single sequence or sequence alignment.", null, GeneiousActionOptions.Category.None,
                GeneiousActionOptions.MainMenu.Tools, true, false, null, false);
    }

    public String getHelp() {
        return "<html>Select two or more sequence documents to join them into one sequence document.<br>" +
                "Select two or more alignment documents to join them into one alignment document.</html>";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Each signature has no practical upper bound, but it needs at least two documents of one
        // kind.
        DocumentSelectionSignature[] documentSelectionSignatures = new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forProteinSequences(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinAlignments(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideAlignments(2, Integer.MAX_VALUE)
        };
        return documentSelectionSignatures;
    }

    public Options getOptions(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        // The selection is passed in the order the host supplied; ConcatenationOptions provides
        // the order actually used.
        List<AnnotatedPluginDocument> selection = Arrays.asList(selectedDocuments);
        return new ConcatenationOptions(selection);
    }
}
