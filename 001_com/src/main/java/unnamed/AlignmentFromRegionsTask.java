/*
 * Turns each selected region of a set of aligned sequences into a new alignment document. Within a
 * region it skips sequences that are entirely gap, and it drops regions left with too few
 * sequences. buildDocuments walks the regions and extracts each remaining sequence twice: a named
 * copy becomes the alignment's sequence document, and a placeholder-named copy supplies the
 * aligned characters. It hands those lists to buildAlignment. Counters gathered during the walk
 * drive one summary dialog at the end, or showUnalignable when every counted sequence was all gap,
 * and the alignments are stored in the inherited documents field.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.CantLoadDocumentException;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.utilities.AlignmentUtilities;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Builds alignment documents from regions
 */
class AlignmentFromRegionsTask extends ExtractionTask {
    /**
     * Each region pairs an interval with the indices of the input sequences selected in it, where
     * index -1 marks the consensus.
     */
    private final SelectedRegions selection;
    /**
     * Kept so alignments can be named after the source document and tagged with their region ids.
     */
    private final ExtractionContext options;

    AlignmentFromRegionsTask(ExtractType extractType, ExtractionOptions inputs, ExtractionContext documentOperation,
                             Component parent, ExtractionCallback callback) {
        super(extractType, inputs, documentOperation.getInputs(), parent, callback);
        this.selection = documentOperation.getSelection();
        options = documentOperation;
    }

    @Override
    public void buildDocuments() {
        List<AnnotatedPluginDocument> alignments = new ArrayList<>();

        int missingCompletely = 0;          // count of selected sequences that are missing because the entire sequence is gap
        int totalSequences = 0;             // count of selected sequences
        int regionsWithAllGaps = 0;         // count of regions that consist entirely of gap characters
        int regionsWithAllButOneGap = 0;    // count of regions with all but 1 sequence entirely gap
        int regionsWithSomeGaps = 0;        // count of regions in which some, but not all or all but one, sequences are entirely gap
        int regionsWithOneSequence = 0;     // count of regions containing only a single sequence (excluding the consensus)
        boolean hadConsensus = false;       // true if consensus was selected

        // Each region yields at most one alignment; the three lists below stay index-aligned, one
        // entry per sequence that is not all gap.
        for (SelectedRegions.Region region : selection.getRegions()) {
            List<CharSequence> sequences = new ArrayList<>();
            List<SequenceDocument> documents = new ArrayList<>();
            List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<>();

            int gapsInRegion = 0;
            List<Integer> selectedSequences = region.getSequenceIndices();
            // The consensus row is never aligned, so it is removed before counting and a region of
            // one sequence plus the consensus becomes a single-sequence region. The boxed Integer
            // makes remove drop the value -1 rather than the element at position -1.
            if(selectedSequences.contains(-1)) {
                hadConsensus = true;
                selectedSequences.remove((Integer)(-1));
            }
            // A single sequence cannot form an alignment, so the region is skipped before its
            // sequence is counted in totalSequences.
            if(selectedSequences.size() == 1) {
                regionsWithOneSequence++;
                continue;
            }
            for (int index : selectedSequences) {
                totalSequences++;
                SequenceDocument document = getDocument(index);

                Interval region1 = region.getInterval();
                // All-gap sequences are counted but add no entry to the three lists.
                if(isAllGaps(document.getCharSequence(), region1)) {
                    gapsInRegion++;
                    missingCompletely++;
                    continue;   // Nothing to put in the alignment
                }

                // The interval is converted using the document's length and circularity, then
                // passed through mapper; both extracted copies use the mapped result.
                SequenceAnnotationInterval interval = ExtractionUtilities.toAnnotationInterval(region1,
                                                                                            document.getSequenceLength(),
                                                                                            document.isCircular());
                List<SequenceAnnotationInterval> outputIntervals = mapper.mapIntervals(Collections.singletonList(interval));

                // Decides both the form of the name and, below, whether the row keeps a reference
                // to its original sequence.
                boolean isReferenceSequence =
                        ExtractionUtilities.isReferenceSequence(region1, document.getCharSequence());


                String extractedName = RegionNames.buildName(isReferenceSequence,
                                                                       document.getName(),
                                                                       regionPrefix,
                                                                       input.getNamingPattern(),
                                                                       true);

                DefaultSequenceDocument sequenceDocument = createSequenceDocument(document, input, extractedName,
                                                               outputIntervals, true);

                // Second copy built with the last flag false; only its characters go into the
                // alignment, so its placeholder name is not used as a row name.
                DefaultSequenceDocument sequenceDocForAlignment = createSequenceDocument(document, input, "xxx",
                                                               outputIntervals, false);

                sequences.add(sequenceDocForAlignment.getCharSequence());

                documents.add(sequenceDocument);

                // Reference rows keep the input's referenced sequence; other rows get null, and
                // the input at this index is passed the extracted copy through updateDocument.
                if (isReferenceSequence) {
                    referencedSequences.add(inputs.get(index).getReferencedSequence());
                } else {
                    updateDocument(index, sequenceDocForAlignment);
                    referencedSequences.add(null);
                }
            }
            // Classifies the region by how many selected sequences were all gap. Example: with 4
            // selected and 3 all gap, 3 == 4 - 1, so it counts as all-but-one and no alignment is
            // built; with 2 of 4 all gap, an alignment of the other 2 is built and the region
            // counts as having some gaps. A region whose only selection was the consensus has 0
            // left and 0 gaps, so it counts as all gaps.
            if (gapsInRegion == selectedSequences.size()) {
                regionsWithAllGaps++;
            } else if(gapsInRegion == selectedSequences.size() - 1) {
                regionsWithAllButOneGap++;
            } else {
                if(gapsInRegion > 0) {
                    regionsWithSomeGaps++;
                }

                String alignmentName;
                // A lone region takes the name entered by the user; with several regions each name
                // is built from the source document name, region prefix and naming pattern.
                if (selection.hasSingleRegion()) {
                    alignmentName = input.getName();
                    showMessage(alignmentName);
                } else {
                    alignmentName = RegionNames.buildName(false,
                                                    options.getDocumentName(), regionPrefix, input.getNamingPattern(), true);
                }

                alignments.add(buildAlignment(sequences, referencedSequences, documents, alignmentName, selectedSequences));
            }

        }

        // The summary runs unless at least one sequence was counted and every counted one was all
        // gap, which goes to showUnalignable instead. totalSequences stays 0 when every region
        // held one sequence, so that case still reaches the summary.
        if (totalSequences == 0 || missingCompletely != totalSequences) {
            // A dialog appears only if something was dropped: an all-gap sequence or a
            // single-sequence region.
            if(missingCompletely > 0 || regionsWithOneSequence != 0) {
                boolean problems = regionsWithAllButOneGap > 0 || regionsWithAllGaps > 0;
                // Example: two regions, one all gaps and one built. alignments is non-empty and
                // problems is true, giving title "Not All Sequences Included" and "Alignments
                // could not be built from all selected regions. One region was excluded because it
                // consisted entirely of gaps."
                String title = alignments.isEmpty() ? "Could Not Build Alignment" : "Not All Sequences Included";
                String message = alignments.isEmpty() ? "Alignments could not be built from any selected regions" : problems ? "Alignments could not be built from all selected regions" :
                        "Not all sequences could be included in the alignment" + (selection.hasSingleRegion() ? "" : "s");
                message += ". ";

                if(regionsWithAllGaps == 1) {
                    message += "One region was excluded because it consisted entirely of gaps. ";
                } else if(regionsWithAllGaps > 1) {
                    message += "" + regionsWithAllGaps + " regions were excluded because they consisted entirely of gaps. ";
                }
                if(regionsWithAllButOneGap == 1) {
                    message += "One region was excluded because all but one sequence consisted entirely of gaps. ";
                } else if(regionsWithAllButOneGap > 1) {
                    message += "" + regionsWithAllButOneGap + " regions were excluded because all but one sequence consisted entirely of gaps. ";
                }
                if(regionsWithSomeGaps > 0) {
                    message += "One or more sequences were excluded because they consisted entirely of gaps. ";
                }
                if(regionsWithOneSequence == 1) {
                    message += "One region was excluded because it contained only one sequence " + (hadConsensus ? " (excluding the consensus)" : "") + ".";
                } else if(regionsWithOneSequence > 1) {
                    message += regionsWithOneSequence + " regions were excluded because they contained only one sequence" + (hadConsensus ? " (excluding the consensus)" : "") + ".";
                }
                showMessage(title, message);
            }
        } else {
            showUnalignable(totalSequences);
        }
        // Replaces the inherited result list; it is empty when no region produced an alignment.
        this.documents = alignments;
    }

    /**
     * Two-argument overload used for the end-of-run summary; shows an information dialog over
     * component.
     */
    protected void showMessage(String title, String message){
        Dialogs.showMessageDialog(message,
                title,
                component,
                Dialogs.DialogIcon.INFORMATION);
    }

    private AnnotatedPluginDocument buildAlignment(List<CharSequence> sequences, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences,
                                                   List<SequenceDocument> docs, String alignmentName, List<Integer> indexes) {

        // Row i of the sequences, documents and referenced lists describes the same sequence, so
        // the three must stay in the same order.
        CharSequence[] seqs = sequences.toArray(new CharSequence[sequences.size()]);
        SequenceDocument[] regionDocs = docs.toArray(new SequenceDocument[docs.size()]);
        showMessage(alignmentName);
        try {
            AlignmentUtilities.removeNonMatchingReferencedSequences(referencedSequences, regionDocs);
        } catch (DocumentOperationException e) {
            // buildAlignment declares no checked exceptions, so the matching failure is rethrown
            // as CantLoadDocumentException.
            throw new CantLoadDocumentException();
        }
        // The current time in milliseconds, as text, is passed with the rows and references;
        // ProgressListener.EMPTY means no progress is reported.
        DefaultAlignmentDocument doc = new DefaultAlignmentDocument(regionDocs,
                referencedSequences, seqs, "", null, "" + System.currentTimeMillis(), ProgressListener.EMPTY) ;
        doc.setName(alignmentName);
        // Tags the alignment with this region's selected indices, already stripped of the
        // consensus index.
        options.applyRegionIds(doc, indexes);
        return createAnnotatedDocument(doc);
    }
}
