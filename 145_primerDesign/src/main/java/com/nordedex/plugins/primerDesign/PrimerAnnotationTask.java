/*
 * Builds one primer or probe annotation for each sequence and selection range in the wrapped
 * results, and reports progress as it goes. generateAnnotations calls collectAnnotations, which
 * walks primerResults in order and cuts each sequence to every selection range. For each cut,
 * createAnnotations builds an annotation through PrimerAnnotation and shifts it back by the
 * range's start offset. When the pair test option is on, results are taken two at a time, and each
 * is annotated with the other as its secondary sequence. The per-sequence lists can then feed a
 * dialog that counts how many selected primers got no annotation.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SelectionRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class PrimerAnnotationTask{

    private final Primer3Options primer3Options;
    private final ProgressListener progressListener;
    private final List<AnnotatedDocumentWrapper> primerResults;
    private final List<SelectionRange> selectionRanges;
    private final String sideSuffix;

    PrimerAnnotationTask(Primer3Options primer3Options, ProgressListener progressListener, List<AnnotatedDocumentWrapper> primerResults,
                         List<SelectionRange> selectionRanges, String sideSuffix) {
        this.primer3Options = primer3Options;
        this.progressListener = progressListener;
        this.primerResults = primerResults;
        // A null or empty range list becomes a single null entry, so the range loop still runs
        // once per sequence, and a null range means the whole sequence.
        this.selectionRanges = selectionRanges != null && !selectionRanges.isEmpty() ? selectionRanges : Collections.singletonList(null);
        this.sideSuffix = sideSuffix;
    }

    List<List<SequenceAnnotation>> generateAnnotations(boolean warnForMultipleSeqs) throws DocumentOperationException {
        List<List<SequenceAnnotation>> result = collectAnnotations();
        if(warnForMultipleSeqs) {
            showUndeterminedWarning(result, selectionRanges);
        }
        return result;
    }

    private List<List<SequenceAnnotation>> collectAnnotations() throws DocumentOperationException {
        // Read once; when true, results i and i+1 form a pair and the loop advances by two.
        Boolean doPairTest = (Boolean)primer3Options.getValue("TEST_PAIR_ON_GENERATED_SEQUENCE");
        List<List<SequenceAnnotation>> allAnnotations = new ArrayList<List<SequenceAnnotation>>();
        for (int i = 0; i < primerResults.size(); i++) {
            updateProgress(i);
            List<SequenceAnnotation> annotationsForSeq = new ArrayList<SequenceAnnotation>();
            List<SequenceAnnotation> annotationsForPair = new ArrayList<SequenceAnnotation>();
            for (SelectionRange selectionRange : selectionRanges) {
                String seq = getSequenceForRange(i, selectionRange);
                if(seq != null) {
                    // Each pair member is annotated with the other as its secondary sequence, and
                    // both use the same selection range.
                    String pairSeq = doPairTest ? getSequenceForRange(i + 1, selectionRange) : null;
                    annotationsForSeq.addAll(createAnnotations(seq, pairSeq, i, selectionRange));
                    if(pairSeq != null) {
                        annotationsForPair.addAll(createAnnotations(pairSeq, seq, i+1, selectionRange));
                    }
                }
            }
            // A list is added for every visited result even when it is empty, so positions in the
            // outer list follow the results; empty lists add nothing in countAnnotations.
            allAnnotations.add(annotationsForSeq);
            if(doPairTest) {
                allAnnotations.add(annotationsForPair);
                // Skips the partner that was already annotated at i+1.
                i++;
            }
        }
        // Marks completion here, since the loop's own updates stop at (n-1)/n.
        progressListener.setProgress(1);
        return allAnnotations;
    }
       
    private String getSequenceForRange(int resultNum, SelectionRange selectionRange) throws DocumentOperationException {
        String seq = primerResults.get(resultNum).getSequenceString();
        if (selectionRange != null) {
            // The resolver works from the sequence length and result number; null means the range
            // gives no interval for this result.
            SequenceAnnotationInterval selectedRange = SelectionIntervalResolver.resolve(seq.length(), resultNum, selectionRange);
            if (selectedRange == null) {
                // With a single result, an unresolved range falls back to the full sequence; with
                // several results, null is returned and the caller skips this one.
                if (primerResults.size() == 1) {
                    return seq;
                }
                return null;
            }
            // Intervals are 1-based and inclusive: minimum 3 and maximum 7 give substring(2, 7),
            // which is five bases.
            return seq.substring(selectedRange.getMinimumIndex() - 1, selectedRange.getMaximumIndex());
        }
        return seq;
    }
    
    private int getStartOffset(int resultNum, SelectionRange selectionRange) throws DocumentOperationException{
        SequenceAnnotationInterval selectedRange = SelectionIntervalResolver.resolve(primerResults.get(resultNum).getSequenceLength(), resultNum, selectionRange);
        // Converts the 1-based minimum to a 0-based offset, so 3 gives 2; it is 0 when there is no
        // interval, which matches a whole-sequence cut.
        return selectedRange == null ? 0 : selectedRange.getMinimumIndex() - 1;
    }

    private void updateProgress(int index) {
        int numSelected;
        // The first entry is null only when no ranges were given, as set in the constructor.
        if(selectionRanges.get(0) != null) {
            int minStartPosition = Integer.MAX_VALUE;
            int maxEndPosition = Integer.MIN_VALUE;
            for(SelectionRange range : selectionRanges) {
                minStartPosition = Math.min(range.getFirstSelectedSequence(), minStartPosition);
                maxEndPosition = Math.max(range.getLastSelectedSequence(), maxEndPosition);
            }
            // Ranges covering sequences 2–4 and 6–7 give numSelected 6 (7 − 2 + 1), and index 3
            // becomes 1, so the count includes gaps between ranges.
            numSelected = maxEndPosition - minStartPosition + 1;
            index -= minStartPosition;
        }
        else {
            numSelected = primerResults.size();
        }
        progressListener.setMessage(progressMessage(index, numSelected));
        setProgressFraction(index, numSelected);
    }

    private void setProgressFraction(int index, int numSelected) {
        // Nothing is done yet on the first step, so progress shows as indeterminate instead of 0.
        if(index == 0){
            progressListener.setIndeterminateProgress();
        }
        else{
            // For example, index 3 of 6 sets 0.5.
            progressListener.setProgress((index)/((double)numSelected));                        
        }
    }

    private String progressMessage(int index, int numSelected) {
        String progressMsg = "Determining characteristics";
        if(numSelected > 1){
            // index is 0-based, so the second of 6 sequences reads "for sequence 2 of 6"; a single
            // sequence gets no count.
            progressMsg += " for sequence " + (index + 1) + " of " + numSelected;
        }
        return progressMsg;
    }

    private List<SequenceAnnotation> createAnnotations(String sequence, String secondarySequence, int resultNo, SelectionRange selectionRange) throws DocumentOperationException {
        // The offset is measured against the full stored sequence, because the annotation is built
        // on the cut substring.
        int startOffset = getStartOffset(resultNo, selectionRange);
        PrimerAnnotation primerConfig = new PrimerAnnotation(sequence, secondarySequence, sideSuffix, primer3Options);

        SequenceAnnotation sequenceAnnotation = primerConfig.createAnnotation();
        primerConfig.addQualifiers(sequenceAnnotation, this.progressListener);
        // The name depends on the side: "_LEFT" gives Primer, and any other suffix gives Probe.
        sequenceAnnotation.setName(sideSuffix.equals("_LEFT") ? "Primer" : "Probe");
        // Copying with startOffset moves the annotation into full-sequence coordinates; each call
        // returns exactly one annotation.
        return Collections.singletonList(new SequenceAnnotation(sequenceAnnotation, startOffset));
    }

    private static void showUndeterminedWarning(List<List<SequenceAnnotation>> allAnnotations, List<SelectionRange> selectionRanges) {
        int withAnnotations = countAnnotations(allAnnotations);
        int selected = 0;
        for (SelectionRange selectionRange : selectionRanges) {
            if(selectionRange != null) {
                // abs lets a range list its first and last sequence in either order, so sequences
                // 5 to 2 count as 4.
                selected += Math.abs(selectionRange.getLastSelectedSequence() - selectionRange.getFirstSelectedSequence()) + 1;
            }
        }
        if(selected == 0) {
            // Without ranges, every annotation list counts as one selected sequence.
            selected = allAnnotations.size();
        }
        // No dialog is shown when nothing or everything was annotated; for example, 5 selected
        // with 3 annotations reports 2 undetermined.
        if(withAnnotations == 0 || withAnnotations == selected) {
            return;
        }
        String message = "Characteristics could not be determined for " + (selected - withAnnotations) + " of the selected primers. The rest will be annotated.";
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Results", null, Dialogs.DialogIcon.INFORMATION), message);
    }

    private static int countAnnotations(List<List<SequenceAnnotation>> allAnnotations) {
        int withAnnotations = 0;
        for (List<SequenceAnnotation> annotationList : allAnnotations) {
            withAnnotations += annotationList.size();
        }
        return withAnnotations;
    }

}
