package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link com.nordedex.geneious.publicapi.plugin.SequenceSelection} can be used
 * to find out what sequences and residues are selected, either as a list of
 * {@link SelectionInterval}s or as an annotation on a sequence.
 */
public class SequenceSelection {

    /**
     * A copy of the caller's list, exposed only as an unmodifiable view.
     */
    private final List<SelectionInterval> intervals;
    /**
     * Null unless the selection was built from an annotation.
     */
    private final SequenceAnnotation annotation;

    /**
     * Creates a sequence selection revolving around a multiple {@link com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval}s.
     *
     * @param intervals  the selections within an alignment or sequence
     */
    public SequenceSelection(List<SelectionInterval> intervals) {
        // Copied so later changes to the caller's list do not alter this selection.
        this.intervals = new ArrayList<SelectionInterval>(intervals);
        this.annotation = null;
    }

    /**
     * Creates a sequence selection revolving around a multiple {@link com.nordedex.geneious.publicapi.plugin.SequenceSelection.SelectionInterval}s.
     *
     * @param intervals  the selections within an alignment or sequence
     */
    public SequenceSelection(SelectionInterval... intervals) {
        // Arrays.asList wraps the varargs array, and the delegated constructor copies it.
        this(Arrays.asList(intervals));
    }

    /**
     * Creates a sequence selection revolving around a sequence Annotation
     *
     * @param sequence the sequence that the annotation is based on
     * @param annotation the selected annotation in the Sequence
     */
    public SequenceSelection(SequenceDocument sequence, SequenceAnnotation annotation) {
        // The annotation is copied, and each of its intervals becomes a selection interval over
        // the same sequence with an exclusive end index.
        this.annotation = new SequenceAnnotation(annotation);
        this.intervals = new ArrayList<SelectionInterval>();
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            Interval converted = interval.asInterval();
            intervals.add(new SelectionInterval(converted.getFrom(), converted.getToExclusive(), sequence));
        }
    }


    /**
     *
     * @return the annotation
     */
    public SequenceAnnotation getAnnotation() {
        return annotation;
    }

    /**
     * The list of selected Intervals. Methods that use this class as a parameter are likely to use this list,
     * so if this is used the method should always detect an empty list and do nothing.
     *
     * @return  An unmodifiable List of the selected intervals. The list will not be null, but will return true when isEmpty is called
     * if there is no qualifying selected region.
     */
    public List<SelectionInterval> getIntervals() {
        // A read-only view over the internal list; callers cannot modify the selection through it.
        return Collections.unmodifiableList(intervals);
    }

    /**
     * Used to determine how many sequences are in the document based on the selection.
     *
     * @return The number of selected sequences. 1 if there is a single interval in a single sequence.
     * Otherwise it is the number of unique sequences.
     */
    public int getSelectedSequenceCount(){
        // A single interval means one sequence, without building the set.
        if (intervals.size() == 1){
            return 1;
        } else {
            return getSelectedSequences().size();
        }
    }

    /**
     * The sequences that have selected intervals. If this returns more than one because the sequence selection has
     * more than one interval, some methods may choose not to act.
     *
     * @return The selected sequences; never null, never empty (assuming the SequenceSelection was legally created)
     */
    public Set<SequenceDocument> getSelectedSequences() {
        // LinkedHashSet drops repeated sequences and keeps first-seen order; sequences are
        // compared by their own equals here.
        Set<SequenceDocument> selectedSequences = new LinkedHashSet<SequenceDocument>();
        for (SelectionInterval interval : intervals) {
            selectedSequences.add(interval.getSequence());
        }
        return selectedSequences;
    }

    /**
     * Used to extract the intervals as new documents.
     *
     * @return the list of sequences extracted.
     */
    public List<DefaultSequenceDocument> extractIntervals() {
        List<DefaultSequenceDocument> extractedSequences = new ArrayList<DefaultSequenceDocument>();
        for (SelectionInterval interval : intervals) {
            // One extracted document per interval, so several intervals on the same sequence give
            // several documents.
            extractedSequences.add(SequenceExtractionUtilities.extractIntervals(interval.getSequence(), interval.getResidueInterval()));
        }
        return extractedSequences;
    }

    @Override
    public String toString() {
        return "{"+ StringUtilities.join("},",intervals)+"}"+(annotation == null ? "" : ",annotation:"+annotation.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SequenceSelection that = (SequenceSelection) o;

        // Equal only when both the annotations and the interval lists match, including interval
        // order.
        if (annotation != null ? !annotation.equals(that.annotation) : that.annotation != null) return false;
        if (intervals != null ? !intervals.equals(that.intervals) : that.intervals != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals so equal selections hash alike.
        int result = intervals != null ? intervals.hashCode() : 0;
        result = 31 * result + (annotation != null ? annotation.hashCode() : 0);
        return result;
    }

    /**
     * SelectionInterval represents a region of selection across one sequence
     *
     */
    public static final class SelectionInterval {
        /**
         * The interval end is exclusive.
         */
        private final Interval residueInterval;
        private final SequenceDocument sequence;

        /**
         * Creates a selection interval in a sequence contained within a document.
         * @param fromResidue the first residue selected (0-indexed, inclusive)
         * @param toResidue   the last residue that was selected (0-indexed, exclusive)
         * @param sequence the sequence containing those residues
         */
        public SelectionInterval(int fromResidue, int toResidue, SequenceDocument sequence) {
            // toResidue is exclusive: (2, 5) selects residues 2, 3 and 4.
            this.residueInterval = new Interval(fromResidue, toResidue);
            this.sequence = sequence;
        }

        /**
         * Creates a selection interval in a sequence contained within an alignment.
         * @param residueInterval the interval of residues selected (0-indexed, toExclusive)
         * @param sequence the sequence that was selected
         */
        public SelectionInterval(Interval residueInterval, SequenceDocument sequence) {
            this.residueInterval = residueInterval;
            this.sequence = sequence;
        }

        /**
         * @return the first residue selected (0-indexed, inclusive)
         */
        public int getFromResidue() {
            return residueInterval.getFrom();
        }

        /**
         * @return the last residue that was selected (0-indexed, exclusive)
         */
        public int getToResidue() {
            return residueInterval.getToExclusive();
        }

        /**
         * Get the selected sequence.
         *
         * @return the sequence containing the selected residues
         */
        public SequenceDocument getSequence() {
            return sequence;
        }

        public int getMinResidue() {
            return residueInterval.getMin();
        }

        public int getMaxResidue() {
            // Exclusive upper bound, matching the convention of getToResidue.
            return residueInterval.getMaxExclusive();
        }

        public Interval getResidueInterval() {
            return residueInterval;
        }

        @Override
        public String toString() {
            return ("sequence:"+sequence.getName()+",residues:"+residueInterval);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SelectionInterval that = (SelectionInterval) o;

            if (residueInterval != null ? !residueInterval.equals(that.residueInterval) : that.residueInterval != null) return false;
            // Sequences are compared by identity, not equals, so equal copies of a document give
            // unequal intervals.
            if (sequence != that.sequence) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = residueInterval != null ? residueInterval.hashCode() : 0;
            // Identity hash keeps this consistent with the identity comparison in equals.
            result = 31 * result + System.identityHashCode(sequence);
            return result;
        }
    }
}
