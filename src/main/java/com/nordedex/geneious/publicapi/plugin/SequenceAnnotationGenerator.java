package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Adds annotations to the sequences shown in the sequence viewer (and can also trim or change
 * their residues). A subclass overrides either {@link #generateAnnotations} (annotations only) or
 * {@link #generate} (annotations to add and remove and residue changes).
 */
public abstract class SequenceAnnotationGenerator {

    public abstract GeneiousActionOptions getActionOptions();

    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return an id that stays the same between sessions. Defaults to the class name.
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    public String getHelp() {
        return null;
    }

    /**
     * @param documents      the sequences (or alignment) the annotations are made for.
     * @param selectionRange the part the user selected, or null if nothing is selected.
     * @return the options shown before generating, or null (the default) if there are none.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return null;
    }

    /**
     * @return for each sequence (in the order of the documents, alignment rows in order), the
     * annotations to add.
     */
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] documents, SelectionRange selectionRange,
                                                              ProgressListener progressListener, Options options) throws DocumentOperationException {
        throw new RuntimeException(getClass() + " must implement either generate or generateAnnotations.");
    }

    /**
     * @return for each sequence, what to change on it. Defaults to the annotations from
     * {@link #generateAnnotations}.
     */
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange,
                                                    ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<List<SequenceAnnotation>> annotations = generateAnnotations(documents, selectionRange, progressListener, options);
        if (annotations == null) {
            return null;
        }
        List<AnnotationGeneratorResult> results = new ArrayList<AnnotationGeneratorResult>(annotations.size());
        for (List<SequenceAnnotation> sequenceAnnotations : annotations) {
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            if (sequenceAnnotations != null) {
                for (SequenceAnnotation annotation : sequenceAnnotations) {
                    result.addAnnotationToAdd(annotation);
                }
            }
            results.add(result);
        }
        return results;
    }

    @Override
    public String toString() {
        return getActionOptions().getName();
    }

    /**
     * The part of a sequence or alignment the user selected: the rows and the residues, all
     * 0-based and inclusive.
     */
    public static class SelectionRange {
        private final int firstSelectedSequence;
        private final int lastSelectedSequence;
        private final int firstSelectedResidue;
        private final int lastSelectedResidue;
        private final SelectionRange next;

        public SelectionRange(int firstSelectedSequence, int lastSelectedSequence, int firstSelectedResidue, int lastSelectedResidue) {
            this(firstSelectedSequence, lastSelectedSequence, firstSelectedResidue, lastSelectedResidue, null);
        }

        /**
         * @param next the next range when several parts are selected, or null.
         */
        public SelectionRange(int firstSelectedSequence, int lastSelectedSequence, int firstSelectedResidue, int lastSelectedResidue, SelectionRange next) {
            this.firstSelectedSequence = firstSelectedSequence;
            this.lastSelectedSequence = lastSelectedSequence;
            this.firstSelectedResidue = firstSelectedResidue;
            this.lastSelectedResidue = lastSelectedResidue;
            this.next = next;
        }

        /**
         * @return the next selected range when several parts are selected, or null.
         */
        public SelectionRange getNext() {
            return next;
        }

        public int getFirstSelectedSequence() {
            return firstSelectedSequence;
        }

        public int getLastSelectedSequence() {
            return lastSelectedSequence;
        }

        public int getFirstSelectedResidue() {
            return firstSelectedResidue;
        }

        public int getLastSelectedResidue() {
            return lastSelectedResidue;
        }

        @Override
        public String toString() {
            return "sequences " + firstSelectedSequence + "-" + lastSelectedSequence + ", residues " + firstSelectedResidue + "-" + lastSelectedResidue;
        }
    }

    /**
     * What a generator changes on one sequence.
     */
    public static class AnnotationGeneratorResult {
        private final List<SequenceAnnotation> annotationsToAdd = new ArrayList<SequenceAnnotation>();
        private final List<SequenceAnnotation> annotationsToRemove = new ArrayList<SequenceAnnotation>();
        private final List<ResidueAdjustment> residueAdjustments = new ArrayList<ResidueAdjustment>();
        private final List<DocumentNote> documentNotesToSet = new ArrayList<DocumentNote>();
        private final List<DocumentFieldAndValue> documentFieldsToSet = new ArrayList<DocumentFieldAndValue>();

        public void addAnnotationToAdd(SequenceAnnotation annotation) {
            annotationsToAdd.add(annotation);
        }

        public void addAnnotationToRemove(SequenceAnnotation annotation) {
            annotationsToRemove.add(annotation);
        }

        public void addResidueAdjustment(ResidueAdjustment adjustment) {
            residueAdjustments.add(adjustment);
        }

        public List<SequenceAnnotation> getAnnotationsToAdd() {
            return Collections.unmodifiableList(annotationsToAdd);
        }

        public List<SequenceAnnotation> getAnnotationsToRemove() {
            return Collections.unmodifiableList(annotationsToRemove);
        }

        public List<ResidueAdjustment> getResidueAdjustments() {
            return Collections.unmodifiableList(residueAdjustments);
        }

        /**
         * Sets a note on the document the sequence belongs to.
         */
        public void addDocumentNoteToSet(DocumentNote note) {
            documentNotesToSet.add(note);
        }

        public List<DocumentNote> getDocumentNotesToSet() {
            return Collections.unmodifiableList(documentNotesToSet);
        }

        public List<DocumentFieldAndValue> getDocumentFieldsToSet() {
            return Collections.unmodifiableList(documentFieldsToSet);
        }

        /**
         * Replaces the residues from firstResidueToReplaceInclusive up to (not including)
         * lastResidueToReplaceExclusive, 0-based, with newResidues ("" deletes them).
         */
        public static class ResidueAdjustment {
            private final int firstResidueToReplaceInclusive;
            private final int lastResidueToReplaceExclusive;
            private final String newResidues;

            public ResidueAdjustment(int firstResidueToReplaceInclusive, int lastResidueToReplaceExclusive, String newResidues) {
                this.firstResidueToReplaceInclusive = firstResidueToReplaceInclusive;
                this.lastResidueToReplaceExclusive = lastResidueToReplaceExclusive;
                this.newResidues = newResidues;
            }

            public int getFirstResidueToReplaceInclusive() {
                return firstResidueToReplaceInclusive;
            }

            public int getLastResidueToReplaceExclusive() {
                return lastResidueToReplaceExclusive;
            }

            public String getNewResidues() {
                return newResidues;
            }
        }
    }
}
