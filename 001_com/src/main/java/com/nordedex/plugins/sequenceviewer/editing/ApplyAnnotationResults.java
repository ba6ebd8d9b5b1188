/*
 * Applies one annotation-generator result to each sequence row: it removes the listed annotations,
 * replaces residue ranges, adds annotations, and sets document fields and notes, in that order for
 * each row. When forGaplessSequences is set, result coordinates count residues only, so they are
 * mapped onto the gapped sequence before use. In that mode, replaced ranges that receive fewer new
 * residues are padded with gaps. If any padding was added, removeGapColumns runs after all rows,
 * and annotationSet.finish runs once at the end.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerModel;
import com.nordedex.plugins.sequenceviewer.annotations.Annotation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplyAnnotationResults extends EditCommand {
    public final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results;
    public final boolean forGaplessSequences;

    public ApplyAnnotationResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, boolean forGaplessSequences) {
        this.results = results;
        this.forGaplessSequences = forGaplessSequences;
    }

    @Override public String toString() {
        return results.toString() + " resultsAreForGaplessSequences=" + forGaplessSequences;
    }

    @Override public EditCommand execute(SequenceViewerModel model, boolean refreshView) {
        // Results are matched to rows by position, so the list must hold exactly one entry per
        // sequence in alignment order.
        assert results.size() == model.getAlignmentCount();
        boolean deleteGaps = false;
        
        for (int i = 0; i < model.getAlignmentCount(); i++) {
            CharSequence sequence = model.sequenceStore.getSequenceChars(i);
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = results.get(i);

            List<SequenceAnnotation> annotationsToRemove = result.getAnnotationsToRemove();
            // Removal comes before any residue edit, so these coordinates are adjusted against the
            // unedited sequence.
            if(forGaplessSequences) {
                annotationsToRemove = SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, annotationsToRemove);
            }

            // remove annotations that have the same type and interval as ones in annotationsToRemove
            Set<SequenceAnnotation> annotationsToRemoveSet = new HashSet<SequenceAnnotation>(annotationsToRemove);
            if (!annotationsToRemoveSet.isEmpty()) {
                // gather the unique annotation types that intend to be dealt with, so we can apply that knowledge to remove annotation records
                Set<String> typeStringsToRemove = new HashSet<String>();
                for (SequenceAnnotation sequenceAnnotation : annotationsToRemoveSet) {
                    typeStringsToRemove.add(sequenceAnnotation.getType());
                }

                // An existing annotation is removed only if its type is listed and its
                // SequenceAnnotation equals one in the set; the type test is a cheap filter before
                // the set lookup.
                for (Annotation existingAnnotation : model.annotationSet.getAnnotations(i, false)) {
                    if (typeStringsToRemove.contains(existingAnnotation.getType())) {
                        if (annotationsToRemoveSet.contains(existingAnnotation.getSequenceAnnotation())) {
                            existingAnnotation.remove();
                            model.editState.markChanged(i);
                        }
                    }
                }
            }


            List<SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment> residueAdjustments = (List<SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment>) (List) result.getResidueAdjustments();
            for (SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment residueAdjustment : residueAdjustments) {
                int firstResidueToReplaceInclusive = residueAdjustment.getFirstResidueToReplaceInclusive();
                int lastResidueToReplaceExclusive = residueAdjustment.getLastResidueToReplaceExclusive();
                
                if(forGaplessSequences) {
                    SequenceGapInformation sgi = new SequenceGapInformation(sequence);

                    // An empty range is an insertion point. At the end of the ungapped sequence
                    // there is no residue at that index, so the point goes just after the last
                    // residue. Example: for "AC--G" (ungapped length 3), index 3 maps to
                    // getGappedIndex(2)+1 = 5, while index 1 maps to 1.
                    if (firstResidueToReplaceInclusive == lastResidueToReplaceExclusive) {
                        if (firstResidueToReplaceInclusive > 0 && firstResidueToReplaceInclusive ==
                                sgi.getUngappedSequenceLength()) {
                            firstResidueToReplaceInclusive = sgi.getGappedIndex(firstResidueToReplaceInclusive - 1) + 1;
                        } else {
                            firstResidueToReplaceInclusive = sgi.getGappedIndex(firstResidueToReplaceInclusive);
                        }
                        lastResidueToReplaceExclusive = firstResidueToReplaceInclusive;
                    } else {
                        firstResidueToReplaceInclusive = sgi.getGappedIndex(firstResidueToReplaceInclusive);
                        // The exclusive end is the last included residue's gapped index plus one,
                        // so gaps after that residue are not pulled in. Example: for "AC--G",
                        // residues [1,3) become gapped columns [1,5), which includes the two gaps
                        // between C and G.
                        lastResidueToReplaceExclusive = sgi.getGappedIndex(lastResidueToReplaceExclusive - 1) + 1;
                    }
                }
                // This runs after conversion, so it bounds gapped coordinates against the row's
                // current length.
                if (lastResidueToReplaceExclusive > model.sequenceStore.getSequenceLength(i)) {
                    throw new IllegalStateException("ResidueAdjustment " + residueAdjustment + " " +
                            "getLastResidueToReplaceExclusive must be <= sequenceLength(" + model.sequenceStore.getSequenceLength(i) + ")");
                }
                if (firstResidueToReplaceInclusive < lastResidueToReplaceExclusive) {
                    // Only columns first..last-1 of row i are replaced; an empty range skips this
                    // step and the new residues are only inserted.
                    model.editState.replaceColumns(i, i, firstResidueToReplaceInclusive, lastResidueToReplaceExclusive - 1, model.consensusCount, false);
                }

                String newResidues = residueAdjustment.getNewResidues();

                if(forGaplessSequences) {
                    // we may need to add gaps to stop sequences getting shorter than they should
                    int residuesToAdd = lastResidueToReplaceExclusive - firstResidueToReplaceInclusive - newResidues.length();
                    if(residuesToAdd > 0) {
                        newResidues += CharSequenceUtilities.repeatedCharSequence("-", residuesToAdd).toString();
                        deleteGaps = true;
                    }
                }

                if (newResidues.length() > 0) {
                    model.editState.replaceResidues(i, i, firstResidueToReplaceInclusive, newResidues);
                }

                // Re-read so that the next adjustment's gap information and the annotationsToAdd
                // adjustment both use the edited sequence.
                sequence = model.sequenceStore.getSequenceChars(i);
            }

            List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();
            if(forGaplessSequences) {
                annotationsToAdd = SequenceExtractionUtilities.adjustAnnotationsForGaps(sequence, annotationsToAdd);
            }

            if(!annotationsToAdd.isEmpty()) {
                model.annotationSet.addAnnotations(i, annotationsToAdd, true);
                model.editState.markChanged(i);
            }
            
            for (DocumentFieldAndValue documentFieldToSet : (List<DocumentFieldAndValue>) (List) result.getDocumentFieldsToSet()) {
                model.nameProvider.setFieldValue(i, documentFieldToSet);
            }
            for (DocumentNote documentNoteToSet : (List<DocumentNote>) (List) result.getDocumentNotesToSet()) {
                model.nameProvider.setNote(i, documentNoteToSet);
            }
        }
        // Runs only when some row was padded with gaps.
        if(deleteGaps) {
            removeGapColumns(model);
        }
        model.annotationSet.finish();

        return null;
    }

    /**
     * Walks every column; a column qualifies when every row the coverage index lists for it passes
     * isCovered, which also holds when the list is empty. A qualifying column is removed from all
     * rows and the index steps back, so the column shifted into its place is checked next. The
     * bound consensusCount is re-read on each pass.
     */
    private void removeGapColumns(SequenceViewerModel model) {
        for(int columnIndex=0; columnIndex<model.consensusCount; columnIndex++) {
            boolean allCovered = true;

            for(int i : model.sequenceStore.coverageIndex.getPotentialSequencesCoveringArray(columnIndex)) {
                boolean covered = model.sequenceStore.isCovered(i, columnIndex);
                if(!covered) {
                    allCovered = false;
                    break;
                }
            }
            if(allCovered) {
                model.editState.replaceColumns(0, model.getAlignmentCount()-1, columnIndex, columnIndex, model.consensusCount, false);
                columnIndex--;
            }
        }
    }
}
