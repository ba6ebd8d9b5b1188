/*
 * Rotates sequence 0 so that it starts at offset, and moves its annotations and any nucleotide
 * graph data by the same amount. shiftSequence moves the first offset characters to the end.
 * rotateAnnotations rebuilds every annotation with intervals moved back by offset and wrapped into
 * 1..length. shiftAnnotations extracts the graph data from a circular copy starting at offset + 1.
 * The general controls are then set off.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.sequenceviewer.NucleotideSequence;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.annotations.Annotation;

import java.util.ArrayList;
import java.util.List;

public class MoveOffset extends EditCommand {
    //the beginning of the sequence is offset
    private final int offset;

    public MoveOffset(int offset) {
        this.offset = offset;
    }

    public String toString() {
        return "MoveOffset:"+offset;
    }

    @Override
    public EditCommand execute(SequenceViewerModel model, boolean refreshView) {

        shiftSequence(model);
        rotateAnnotations(model);
        shiftAnnotations(model);

        model.controls.generalControls.setState(false);
        return null;
    }

    private void shiftSequence(SequenceViewerModel model) {
        // sequence
        CharSequence chars = model.sequenceStore.getSequenceChars(0);
        // subSequence needs 0 <= offset <= length. Example: "ACGTACG" with offset 3 becomes "TACG"
        // + "ACG" = "TACGACG".
        StringBuilder newSequence = new StringBuilder(chars.subSequence(offset, chars.length()));
        newSequence.append(chars.subSequence(0, offset));
        SequenceCharSequence codedSequence = SequenceCharSequence.valueOf(newSequence);
        model.sequenceStore.setSequence(0, codedSequence);
        model.editState.markChanged(0);
    }

    private void shiftAnnotations(SequenceViewerModel model) {
        // rotate the underlying nucleotide graph, if any, by the same offset
        NucleotideSequence sequence = model.annotationIndex.getNucleotideSequence(0);
        if(sequence == null) return;
        DefaultNucleotideGraphSequence circular = createCircularCopy(sequence);
        // A 1-based inclusive interval of full length starting at offset + 1; because the copy is
        // circular, it runs past the end and wraps. Example: length 10 with offset 3 gives 4..13,
        // that is residues 4..10 then 1..3, matching shiftSequence.
        SequenceAnnotationInterval geneiousInterval = new SequenceAnnotationInterval(offset + 1, circular.getSequenceLength() + offset);
        NucleotideGraphSequenceDocument newGraphSequence = (NucleotideGraphSequenceDocument) SequenceExtractionUtilities.extractIntervals(circular, new SequenceAnnotationInterval[]{geneiousInterval});
        model.annotationIndex.setNucleotideSequence(0, newGraphSequence);
    }

    private static DefaultNucleotideGraphSequence createCircularCopy(NucleotideGraph graph) {
        // The copy has the graph's length and carries its data; setCircular lets the extraction
        // interval cross the end.
        CharSequence aChars = CharSequenceUtilities.repeatedCharSequence("A", graph.getSequenceLength());
        DefaultNucleotideGraphSequence circular = new DefaultNucleotideGraphSequence("", "", aChars, null, graph);
        circular.setCircular(true);
        return circular;
    }

    private void rotateAnnotations(SequenceViewerModel model) {
        model.annotationSet.findAnnotationIndices("extracted region", null, 0);
        int length = model.sequenceStore.getTotalLength(0);

        // Copied before clearAnnotations so the loop reads the annotations that existed before
        // clearing.
        ArrayList<Annotation> currentAnnotations = new ArrayList<Annotation>(model.annotationSet.getAnnotations(0, false));
        model.annotationSet.clearAnnotations(0);
        for(Annotation annotation : currentAnnotations) {
            // Each annotation is re-added as a shifted copy, and finish is called once after all
            // of them.
            model.annotationSet.addAnnotation(0, offsetAnnotation(length, annotation.getSequenceAnnotation()), false);
        }
        model.annotationSet.finish();
    }

    private SequenceAnnotation offsetAnnotation(int length, SequenceAnnotation annotation) {
        SequenceAnnotation copy = new SequenceAnnotation(annotation);
        //replace each interval with its offset version
        List<SequenceAnnotationInterval> excisionInterval = copy.getIntervals();
        // Iterates a snapshot because removeInterval and addInterval change copy's interval list
        // during the loop.
        for(SequenceAnnotationInterval s : new ArrayList<SequenceAnnotationInterval>(excisionInterval)) {
            SequenceAnnotationInterval newInterval = offsetInterval(length, s);
            copy.removeInterval(s);
            copy.addInterval(newInterval);
        }
        return copy;
    }

    private SequenceAnnotationInterval offsetInterval(int length, SequenceAnnotationInterval s) {
        // Example with length 10 and offset 3: an interval starting at 5 moves to 2, and one
        // starting at 2 moves to -1 and is wrapped to 9. A negative offset can push the start past
        // length, which the first loop brings back. Only the minimum index is tested, so the whole
        // interval moves as one.
        SequenceAnnotationInterval newInterval = s.offsetBy(-offset);
        while(newInterval.getMinimumIndex() > length) {
            newInterval = newInterval.offsetBy(-length);
        }

        while(newInterval.getMinimumIndex() < 1) {
            newInterval = newInterval.offsetBy(length);
        }

        return newInterval;
    }
}
