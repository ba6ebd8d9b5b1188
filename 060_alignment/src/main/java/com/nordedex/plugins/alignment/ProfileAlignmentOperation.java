/*
 * Profile-aligns an alignment against a second input, which may be another alignment, a single
 * sequence or a sequence list of the same kind. Both getOptions and performOperation first call
 * orderDocuments, which reorders the caller's array in place so an alignment sits at index 0. A
 * sequence input is wrapped in a one-row DefaultAlignmentDocument that references its source
 * document. Names are then checked for duplicates, and
 * AlignmentImplementation.alignTwoAlignmentsViaProfile produces the result, which is returned as
 * new annotated documents.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.DuplicateNameChecker;
import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class ProfileAlignmentOperation extends DocumentOperation {

    /**
     * Icon shown with the action in menus and toolbars.
     */
    private final Icons alignmentIcon;

    ProfileAlignmentOperation(Icons alignmentIcon) {
        this.alignmentIcon = alignmentIcon;
    }

    
    public GeneiousActionOptions getActionOptions() {
        String description = "Align a sequence or alignment to another alignment using profiles of each alignment";
        // Puts the action under the Tools main menu at position .46 and marks it pro-only.
        return new GeneiousActionOptions("Profile Align", description, alignmentIcon, GeneiousActionOptions.Category.Alignment)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, .46).setProOnly(true);
    }

    
    public String getHelp() {
        return "";
    }

    
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts two protein alignments, two nucleotide alignments, or a protein or nucleotide
        // sequence paired with an alignment.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forProteinAlignments(2, 2),
                DocumentSelectionSignature.forNucleotideAlignments(2, 2),
                DocumentSelectionSignature.forProteinSequencesAndAlignments(1, 1, 1, 1),
                DocumentSelectionSignature.forNucleotideSequencesAndAlignments(1, 1, 1, 1)
        };
    }


    @SuppressWarnings({"ConstantConditions"})
    
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docList, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // After reordering, index 0 holds an alignment and index 1 holds the other input.
        orderDocuments(docList); //ensure alignment comes first
        //first document is definitely an alignment because of selection signature
        PluginDocument document1 = docList[1].getDocument();
        SequenceAlignmentDocument alignment1 = (SequenceAlignmentDocument)docList[0].getDocument();
        AlignmentUtilities.throwAllGapsExceptionIfNecessary(alignment1);
        //need to make sure second document is upgraded to an alignment

        SequenceAlignmentDocument alignment2;
        List<AnnotatedPluginDocument> annotatedPluginDocuments;
        if(DocumentType.isSequence(document1)) {
            // The alphabet comes from the first row of alignment1, so a sequence is taken in the
            // alphabet that matches it.
            SequenceDocument sequence = getSequence(document1, SequenceUtilities.getAlphabet(alignment1.getSequence(0)));
            // Builds a one-row alignment whose only row is the raw, ungapped sequence string. It
            // references docList[1] so the row can link back to its source.
            alignment2 = new DefaultAlignmentDocument(
                    new SequenceDocument[]{sequence}, Collections.singletonList(getReferencedSequence(docList[1])),
                    new String[]{sequence.getSequenceString()}, "", 0.0, "a", ProgressListener.EMPTY
            );
            // The duplicate-name check sees the new wrapper document rather than the original
            // sequence document.
            annotatedPluginDocuments = Arrays.asList(docList[0], DocumentUtilities.createAnnotatedPluginDocument(alignment2));
        }
        else if(DocumentType.isSequenceList(document1)) {
            SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(alignment1.getSequence(0));
            SequenceListDocument sequenceListDocument = (SequenceListDocument)document1;
            // Only the first sequence of the list is used, taken from the nucleotide or amino-acid
            // sequences to match alignment1; any others are ignored.
            SequenceDocument sequence = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? sequenceListDocument.getNucleotideSequences().get(0) :
                    sequenceListDocument.getAminoAcidSequences().get(0);
            alignment2 = new DefaultAlignmentDocument(
                    new SequenceDocument[]{sequence}, Collections.singletonList(getReferencedSequence(docList[1])),
                    new String[]{sequence.getSequenceString()}, "", 0.0, "a", ProgressListener.EMPTY
            );
            annotatedPluginDocuments = Arrays.asList(docList[0], DocumentUtilities.createAnnotatedPluginDocument(alignment2));
        }
        else {
            // Here both inputs are alignments, so the second gets the same helper check as the
            // first and the original documents are used unchanged.
            alignment2 = (SequenceAlignmentDocument)document1;
            AlignmentUtilities.throwAllGapsExceptionIfNecessary(alignment2);
            annotatedPluginDocuments = Arrays.asList(docList);
        }
        // Runs before alignment, on the same pair of documents the result will be built from.
        DuplicateNameChecker.checkForDuplicateDocuments(annotatedPluginDocuments);
        return DocumentUtilities.createAnnotatedPluginDocuments(AlignmentImplementation.alignTwoAlignmentsViaProfile(alignment1, alignment2, progressListener, (GeneiousAlignmentOptions) options, null));
    }

    /**
     * @param annotatedPluginDocument the document to include in the returned ReferencedSequence
     * @return A new ReferencedSequence for the given document
     */
    private static SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(AnnotatedPluginDocument annotatedPluginDocument) {
        // A sequence document is referenced directly. A sequence list is referenced at index 0,
        // which matches the first-sequence choice made when building the one-row alignment.
        if(DocumentType.isSequence(annotatedPluginDocument)) {
            return new SequenceAlignmentDocument.ReferencedSequence(annotatedPluginDocument);
        }
        else {
            return new SequenceAlignmentDocument.ReferencedSequence(annotatedPluginDocument, 0);
        }
    }

    private static SequenceDocument getSequence(PluginDocument document, SequenceDocument.Alphabet alphabet) {
        if(DocumentType.isSequence(document)) {
            return (SequenceDocument)document;
        }
        else {
            // For a list, takes the first sequence in the requested alphabet.
            return AlignmentUtilities.getSequenceList((SequenceListDocument)document, alphabet).get(0);
        }
    }

    /**
     * Moves the first alignment found to the front of the array.
     */
    private static void orderDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // The assert is checked only when assertions are enabled.
        assert documents.length == 2;
        for(AnnotatedPluginDocument adoc : documents) {
            PluginDocument doc = adoc.getDocument();
            if(DocumentType.isAlignmentAndNotSequence(doc)) {
                // Finds the alignment's position and swaps it with slot 0, so [sequence,
                // alignment] becomes [alignment, sequence]. If index 0 is already an alignment, or
                // neither document is one, the array stays as it is.
                int i = Arrays.asList(documents).indexOf(adoc);
                if(i == 0) {
                    break;
                }
                documents[i] = documents[0];
                documents[0] = adoc;
                break;
            }
        }
    }

    
    public Options getOptions(AnnotatedPluginDocument ... selectedDocuments) throws DocumentOperationException {
        // Runs before the reorder and the cast, so a selection that fails the helper's check stops
        // here.
        AlignmentUtilities.throwExceptionIfNoNonCombinedAlignment(selectedDocuments);
        // Reorders the caller's selection array in place, before the alignment at index 0 is cast.
        orderDocuments(selectedDocuments);
        SequenceAlignmentDocument firstAlignment = (SequenceAlignmentDocument)selectedDocuments[0].getDocument();
        // The options take their alphabet from the first row of the leading alignment.
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(firstAlignment.getSequence(0));
        return new GeneiousAlignmentOptions(alphabet, true, "align two alignments", false, false, true);
    }

}
