/*
 * Realigns one range of a single selected alignment while keeping every row's order and gap-free
 * text. performOperation reads the range and the chosen aligner from RealignOptions. realignRegion
 * then cuts the alignment into three parts: the columns before the range, the range itself and the
 * columns after it. Only the middle part goes through the aligner, via realignSubAlignment, and
 * the three parts are then concatenated again. Rows that are all gaps inside the range are held
 * back from the aligner and put back afterwards, and the result is checked row by row against the
 * extracted input. createResultDocument then copies names and referenced documents back from the
 * original by row index.
 */
package com.nordedex.plugins.realignregion;

import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class RealignOperation extends DocumentOperation {

    /**
     * Listed under the Alignment category in the Tools menu at position .35 and in the popup menu,
     * and marked pro only.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Realign Region", "Realign a section of an existing alignment",
                null, GeneiousActionOptions.Category.Alignment)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools, .35D)
                .setInPopupMenu(true).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more alignments to realign a section of";
    }

    /**
     * Accepts exactly one alignment document, since the minimum and maximum are both 1, which is
     * why getOptions and performOperation read only document[0].
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1)};
    }

    @Override
    public String getUniqueId() {
        return "realignSection";
    }

    /**
     * The dialog is built from the single selected document and the current sequence selection, so
     * a selected region can prefill the range.
     */
    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... document) throws DocumentOperationException {
        return new RealignOptions(document[0], sequenceSelection);
    }

    /**
     * The options must be the RealignOptions built by getOptions, or the cast fails; the returned
     * list always holds exactly one new document.
     */
    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] document, ProgressListener progress,
                                                          Options op, SequenceSelection sequenceSelection) throws DocumentOperationException {
        try {
            RealignOptions options = (RealignOptions)op;
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)document[0].getDocument();
            com.nordedex.options.b range = options.getRange();
            DocumentOperation alignmentOperation = options.getAlignmentOperation();

            SequenceAlignmentDocument realignedAlignment = realignRegion(progress, options, alignmentOperation, alignment, range);

            return Collections.singletonList(createResultDocument(alignment, range, realignedAlignment));
        } catch (DocumentOperationException e) {
            throw e;
        }
    }

    /**
     * Creates the working realigned alignment document
     *
     * @param original the original alignment
     * @param range the range that was realigned
     * @param newAlignment the newly aligned document for the given region
     * @return the newly aligned alignment document
     */
    private static AnnotatedPluginDocument createResultDocument(final SequenceAlignmentDocument original, com.nordedex.options.b range, SequenceAlignmentDocument newAlignment) {
        b.a(newAlignment);

        // Set the names and referenced documents to be the same as the original document
        for (int i = 0; i < newAlignment.getNumberOfSequences(); i++) {
            // Row i of the result still matches row i of the original because every step keeps row
            // order and count, so the index-string names set during extraction and reinsertion are
            // replaced here by the original names.
            newAlignment.setSequenceName(i, original.getSequence(i).getName(), false);
            newAlignment.setReferencedDocument(i, original.getReferencedDocument(i));
        }

        AnnotatedPluginDocument realignedDoc = DocumentUtilities.createAnnotatedPluginDocument(newAlignment);
        // Example: an original named "Alignment 1" gives "Alignment 1- partially realigned", with
        // no space before the hyphen.
        realignedDoc.setName(original.getName() + "- partially realigned");
        realignedDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, describeRealignment(original, range));
        return realignedDoc;
    }

    /**
     * Collects, in ascending order, the row indices whose text is empty once gaps are removed,
     * meaning rows made only of gap characters; the list is empty when no row qualifies, and its
     * ascending order is what reinsertEmptySequences relies on.
     */
    private static List<Integer> findEmptySequenceIndices(SequenceAlignmentDocument alignment) {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
            if (SequenceUtilities.removeGaps(alignment.getSequence(i).getCharSequence()).length() == 0) {
                indices.add(i);
            }
        }
        return indices;
    }

    private static SequenceAlignmentDocument realignRegion(ProgressListener progress, RealignOptions options,
                                                           DocumentOperation alignmentOperation,
                                                           SequenceAlignmentDocument alignment, com.nordedex.options.b range) throws DocumentOperationException {
        // The weights .1, .8 and .1 go, in order, to the three beginSubtask calls below, and the
        // concatenation also reports into the third.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, .1, .8, .1);

        // Extract the parts of the alignment that we are not going to be realigning
        compositeProgress.beginSubtask();
        // When a() is 1 there is nothing ahead of the range and the front part is null; otherwise
        // b(1, a() - 1) is extracted, e.g. a() = 10 gives b(1, 9).
        DefaultAlignmentDocument frontExtraction = range.a() == 1 ? null : extractRegion(alignment, new com.nordedex.options.b(1, range.a() - 1));

        compositeProgress.beginSubtask();
        DefaultAlignmentDocument realignedAlignment = realignSubAlignment(compositeProgress, options, alignmentOperation, alignment, range);

        compositeProgress.beginSubtask();
        // The back part is null when b() equals the length of row 0; otherwise b(b() + 1, length)
        // is extracted, e.g. length 500 and b() = 24 give b(25, 500), with row 0's length standing
        // for every row.
        DefaultAlignmentDocument backExtraction = range.b() == alignment.getSequence(0).getSequenceLength() ? null :
                extractRegion(alignment, new com.nordedex.options.b(range.b() + 1, alignment.getSequence(0).getSequenceLength()));

        // Concatenate those parts of the alignment back together
        List<AnnotatedPluginDocument> documentsToConcat = DocumentUtilities.createAnnotatedPluginDocuments(new NullIgnoringList<DefaultAlignmentDocument>(
                Arrays.asList(frontExtraction, realignedAlignment, backExtraction)));
        // Parts are joined in front, middle, back order; a null front or back part means that side
        // has nothing to add.
        SequenceAlignmentDocument concatenatedAlignment = SequenceConcatenationUtilities.concatenateAlignments(documentsToConcat.toArray(new AnnotatedPluginDocument[documentsToConcat.size()]), compositeProgress);
        // Sets the consensus annotations to a list holding one annotation for the realigned region
        // as it now stands, using the realigned width rather than the requested one.
        concatenatedAlignment.setAnnotationsOnConsensus(Collections.singletonList(createRealignmentAnnotation(range, realignedAlignment.getSequence(0).getSequenceLength())));
        return concatenatedAlignment;
    }

    /**
     * Example: description "Test" on a nucleotide alignment with a() = 10 and b() = 24 gives
     * "Test. Realigned between bases 10 and 24", so the numbers are the requested range, not the
     * realigned width.
     */
    private static String describeRealignment(SequenceAlignmentDocument original, com.nordedex.options.b range) {
        return original.getDescription() + ". Realigned between " + RealignOptions.getBasesString(original) + " " +
                range.a() + " and " + range.b();
    }

    /**
     * Extracts the range from every row and runs the aligner on the rows that are not all gaps.
     * Those rows are then put back as all-gap rows of the new width, and each row's gap-free text
     * is checked as unchanged; progress is split 10/80/10 as in realignRegion.
     */
    private static DefaultAlignmentDocument realignSubAlignment(ProgressListener progress, RealignOptions options,
                                                                DocumentOperation alignmentOperation, SequenceAlignmentDocument alignment, com.nordedex.options.b range) throws DocumentOperationException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, .1, .8, .1);

        // Extract the part of the alignment we want to realign
        compositeProgress.beginSubtask();
        DefaultAlignmentDocument extractedDocument = extractRegion(alignment, range);
        // Empty rows are judged on the extracted part, so a row counts as empty when it has only
        // gaps inside the range, even if it has residues elsewhere.
        List<Integer> emptySeqIndices = findEmptySequenceIndices(extractedDocument);

        DefaultAlignmentDocument alignmentToAlign = removeEmptySequences(extractedDocument, emptySeqIndices);

        // Execute the realign
        compositeProgress.beginSubtask();
        // The aligner sees only rows with residues, so its input has the extracted row count minus
        // the number of empty indices.
        DefaultAlignmentDocument realignedAlignment = runAlignment(compositeProgress, options, alignmentOperation, alignmentToAlign);

        // The third subtask covers reinsertion and the check; after reinsertion the row count
        // again equals that of extractedDocument, which the check relies on when it pairs rows by
        // index.
        compositeProgress.beginSubtask();
        // Add empty sequences back in
        realignedAlignment = reinsertEmptySequences(emptySeqIndices, realignedAlignment);

        // Check that the input to the aligner is the same as the output of the aligner
        checkSequencesUnchanged(extractedDocument, realignedAlignment);
        return realignedAlignment;
    }

    /**
     * Builds an array as long as the aligner output plus the empty rows and fills it by position:
     * positions in emptySeqIndices get a new all-gap sequence, and the others take the next
     * aligner row in order. Example: with four extracted rows where row 1 was empty, the aligner
     * returns three rows and the result is aligned 0, gaps, aligned 1, aligned 2.
     */
    private static DefaultAlignmentDocument reinsertEmptySequences(List<Integer> emptySeqIndices, DefaultAlignmentDocument realignedAlignment) {
        SequenceDocument[] sequences = new SequenceDocument[emptySeqIndices.size() + realignedAlignment.getNumberOfSequences()];
        // Both the sequence type and the gap length come from row 0 of the aligner output, so
        // inserted rows match the new width of the realigned region.
        SequenceType type = SequenceUtilities.getSequenceType(realignedAlignment.getSequence(0));
        for (int i = 0, j = 0; i < sequences.length; i++) {
            if (emptySeqIndices.contains(i)) {
                sequences[i] = SequenceUtilities.createSequenceDocument(type, ""+i, "",
                        CharSequenceUtilities.repeatedCharSequence("-", realignedAlignment.getSequence(0).getSequenceLength()), null);
            } else {
                sequences[i] = realignedAlignment.getSequence(j++);
            }
        }
        // Create the alignment
        realignedAlignment = new DefaultAlignmentDocument(sequences, "", null, "");
        // Set the sequence names to be the sequence number
        for (int i = 0; i < realignedAlignment.getNumberOfSequences(); i++) {
            // Names are each row's index as text, the same scheme extractRegion uses;
            // createResultDocument later swaps in the original names.
            realignedAlignment.setSequenceName(i, i+"", false);
        }
        return realignedAlignment;
    }

    /**
     * Copies the rows whose indices are not in emptySeqIndices, keeping their relative order; with
     * no empty rows every row is copied.
     */
    private static DefaultAlignmentDocument removeEmptySequences(SequenceAlignmentDocument extractedDocument, List<Integer> emptySeqIndices) {
        SequenceDocument[] sequences = new SequenceDocument[extractedDocument.getNumberOfSequences() - emptySeqIndices.size()];
        for (int i = 0, j =0; i < extractedDocument.getNumberOfSequences(); i++) {
            if (!emptySeqIndices.contains(i)) {
                sequences[j++] = extractedDocument.getSequence(i);
            }
        }
        return new DefaultAlignmentDocument(sequences, "", null, "");
    }

    /**
     * Compares each row, with gaps removed, against the row at the same index of the extracted
     * input, so any change the aligner makes other than moving gaps aborts the operation. A
     * mismatch is reported as a reversal when the alignment is nucleotide and the text is the
     * exact reverse of the input; every other mismatch, including altered text, is reported as
     * reordering.
     */
    private static void checkSequencesUnchanged(DefaultAlignmentDocument originalDocument,
                                                DefaultAlignmentDocument realignedAlignment) throws DocumentOperationException {

        for (int i = 0; i < realignedAlignment.getNumberOfSequences(); i++) {
            String firstString = SequenceUtilities.removeGaps(realignedAlignment.getSequence(i).getCharSequence()).toString();
            String secondString = SequenceUtilities.removeGaps(originalDocument.getSequence(i).getCharSequence()).toString();
            if(!firstString.equals(secondString)) {
                // Reversal is tested only as plain character reversal, and only when row 0 of the
                // input is a nucleotide sequence.
                if (originalDocument.getSequence(0) instanceof NucleotideSequenceDocument &&
                        firstString.equals(CharSequenceUtilities.reverse(secondString).toString())) {
                    throw new DocumentOperationException("One or more sequences were reversed.  Partial reversal of sequences is not allowed.");
                }
                throw new DocumentOperationException("Sequences were reordered. Reordering of sequences is not allowed");
            }
        }
    }

    /**
     * The interval starts at a() and spans the realigned width instead of ending at b(), because
     * the aligner can add gap columns; e.g. a() = 10 and a realigned width of 18 give 10 to 27,
     * with no direction.
     */
    private static SequenceAnnotation createRealignmentAnnotation(com.nordedex.options.b range, int realignedRegionLength) {
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(range.a(), range.a() + realignedRegionLength - 1, SequenceAnnotationInterval.Direction.none);
        return new SequenceAnnotation("Realignment", "Realignment", new SequenceAnnotationInterval[] {interval});
    }

    /**
     * Runs the chosen aligner on the prepared alignment with the options page chosen in
     * RealignOptions, and keeps only the first document it returns as the realigned region.
     */
    private static DefaultAlignmentDocument runAlignment(ProgressListener progress, RealignOptions options,
                                                         DocumentOperation alignmentOperation,
                                                         DefaultAlignmentDocument alignmentToAlign) throws DocumentOperationException {
        List<AnnotatedPluginDocument> alignment =
                alignmentOperation.performOperation(DocumentUtilities.createAnnotatedPluginDocuments(alignmentToAlign), progress, options.getAlignmentOptions());
        return ((DefaultAlignmentDocument)alignment.get(0).getDocument());
    }

    /**
     * Extracts the same bounds, a() and b(), from every row with gaps kept so the pieces stay
     * column-aligned, and names each piece by its row index; row order matches the input.
     */
    private static DefaultAlignmentDocument extractRegion(SequenceAlignmentDocument document, com.nordedex.options.b range) {
        SequenceDocument[] sequences = new SequenceDocument[document.getNumberOfSequences()];
        for (int i = 0; i < sequences.length; i++) {
            SequenceExtractionUtilities.ExtractionOptions extractOption = new SequenceExtractionUtilities.ExtractionOptions(range.a(), range.b());
            extractOption.setRemoveGaps(false);
            sequences[i] = SequenceExtractionUtilities.extract(document.getSequence(i), extractOption);
            ((Renamable)sequences[i]).setName(i+"");
        }
        return new DefaultAlignmentDocument(sequences, "", null, "");
    }
}
