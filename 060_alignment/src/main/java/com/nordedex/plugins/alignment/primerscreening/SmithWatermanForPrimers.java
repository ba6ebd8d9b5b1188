/*
 * Finds where each primer binds on one nucleotide fragment by local alignment. The constructor
 * converts the fragment to a DNA string once and sets up one alignment algorithm that every primer
 * reuses. findPrimers aligns each primer both as given and reverse-complemented. Each alignment
 * that reaches the required identity becomes an annotation. Progress is split first per primer and
 * then per orientation.
 */
package com.nordedex.plugins.alignment.primerscreening;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.alignment.SmithWaterman;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.align.SmithWatermanLinearSpaceAffine;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * internal class to run the Smith Waterman alignment between nucleic acid sequences
 */
class SmithWatermanForPrimers {
    private final String fragmentSequence;
    private final CompositeProgressListener progressListener;
    private final List<AnnotatedPluginDocument> primers;
    private final SmithWatermanLinearSpaceAffine algorithm;
    private final Percentage identity;

    SmithWatermanForPrimers(NucleotideSequenceDocument fragment, List<AnnotatedPluginDocument> primers, ProgressListener progressListener, Percentage identity) {
        this.identity = identity;
        // Scores +1 for a match and -1 for a mismatch, with both gap arguments at
        // Integer.MAX_VALUE.
        algorithm = new SmithWatermanLinearSpaceAffine(new NucleotideScores(1f, -1f), Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.primers = primers;
        fragmentSequence = SequenceUtilities.asDna(fragment.getSequenceString()).toString();
        this.progressListener = new CompositeProgressListener(progressListener, primers.size());
    }

    List<SequenceAnnotation> findPrimers() throws DocumentOperationException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(AnnotatedPluginDocument primerDoc : primers) {
            progressListener.beginSubtask();
            // Each primer document must hold an OligoSequenceDocument; any other type throws
            // ClassCastException.
            OligoSequenceDocument oligo = (OligoSequenceDocument) primerDoc.getDocument();
             annotations.addAll(annotatePrimers(oligo));
        }
        return annotations;
    }

    private List<SequenceAnnotation> annotatePrimers(OligoSequenceDocument oligo) {
        // every oligo is searched for both as given and as its reverse complement
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        // Each orientation passes one result to add, which is null when the alignment gives no
        // intervals or too little identity.
        List<SequenceAnnotation> annotations = new NullIgnoringList<SequenceAnnotation>();
        for(boolean reverse : new boolean[]{false, true}) {
            compositeProgressListener.beginSubtask();
            annotations.add(getPrimerAnnotationIfPresent(oligo, reverse, compositeProgressListener));
        }
        return annotations;
    }

    private SequenceAnnotation getPrimerAnnotationIfPresent(OligoSequenceDocument oligo, boolean reverse, ProgressListener progressListener) {
        String[] sequences = new String[]{
            fragmentSequence, getOligoSequence(oligo, reverse)
        };
        final SmithWaterman smithWaterman = new SmithWaterman(sequences, progressListener, algorithm);
        SequenceAnnotationInterval[] intervals = smithWaterman.getIntervals();
        // Null intervals means SmithWaterman produced no aligned region, so this orientation gives
        // no annotation.
        if(intervals == null) {
            return null;
        }

        // Identity is measured against the binding sequence length, not the alignment length.
        final Percentage percentageIdentity = getPercentageIdentity(oligo.getBindingSequence().length(), smithWaterman.getAlignedSequences());
        if(percentageIdentity.compareTo(identity) < 0) {
            return null;
        }
        return getPrimerAnnotation(oligo, reverse, intervals, percentageIdentity);
    }

    /**
     * Counts positions where the two aligned strings hold the same character, ignoring case, then
     * divides by the primer length using integer division. For example, 18 matches on a 20-base
     * primer gives 90, and 17 matches on 22 bases gives 1700/22 = 77.
     */
    private static Percentage getPercentageIdentity(int length, String[] alignedSequences) {
        int same = 0;
        int alignmentLength = alignedSequences[0].length();
        for(int i=0; i < alignmentLength; i++) {
            if(Character.toUpperCase(alignedSequences[0].charAt(i)) == Character.toUpperCase(alignedSequences[1].charAt(i))) {
                same++;
            }
        }
        return new Percentage(same * 100 / length);
    }

    private static String getOligoSequence(OligoSequenceDocument oligo, boolean reverse) {
        CharSequence oligoSequence = oligo.getBindingSequence();
        return reverse ? SequenceUtilities.reverseComplement(oligoSequence).toString() : oligoSequence.toString();
    }

    private static SequenceAnnotation getPrimerAnnotation(OligoSequenceDocument oligo, boolean reverse, SequenceAnnotationInterval[] intervals, Percentage percentageIdentity) {
        // Only the first interval is used. For a reverse-complement hit, its from and to ends are
        // swapped.
        SequenceAnnotationInterval interval = intervals[0];
        if(reverse) {
            interval = new SequenceAnnotationInterval(interval.getTo(), interval.getFrom());
        }
        SequenceAnnotation annotation = new SequenceAnnotation(oligo.getName(), getAnnotationType(reverse), new SequenceAnnotationInterval[] {interval});

        annotation.setQualifier("% Identity", percentageIdentity.toString());
        // The "Sequence" qualifier is added only when the hit spans the whole binding sequence,
        // for example a 20-base interval for a 20-base primer.
        if(annotation.getIntervals().get(0).getLength() == oligo.getBindingSequence().length()) {
            annotation.setQualifier("Sequence", oligo.getSequenceString());
        }

        return annotation;
    }

    /**
     * Forward hits use "primer_bind" and reverse-complement hits use "primer_bind_reverse".
     */
    private static String getAnnotationType(boolean reverse) {
        return reverse ? "primer_bind_reverse" : "primer_bind";
    }
}
