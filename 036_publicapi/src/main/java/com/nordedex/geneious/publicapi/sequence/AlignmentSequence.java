/*
 * Wraps an original sequence together with its gapped aligned string. Name and description come
 * from the original, and the sequence string is the gapped text. Annotations are built on the
 * first request and then cached. For each residue the code counts the gaps that come before it,
 * adds that count to each interval end to move it into alignment coordinates, and copies the type,
 * description and qualifiers across.
 */
package com.nordedex.geneious.publicapi.sequence;

import java.util.ArrayList;
import java.util.List;

/** A Sequence which results from an alignment.
 */
class AlignmentSequence implements Sequence {

    public AlignmentSequence(final Sequence sequence, final String alignment) {
        this.sequence = sequence;
        this.alignment = alignment;
    }

    public String getName() {
        return sequence.getName();
    }

    public String getDescription() {
        return sequence.getDescription();
    }

    public String getSequenceString() {
        return alignment;
    }

    public List<SequenceAnnotation> getSequenceAnnotations() {
        // The cached list is returned on every later call, so changes to the original's
        // annotations after the first call are not seen.
        if (adjustedAnnotations != null) {
            return adjustedAnnotations;
        }

        adjustedAnnotations = new ArrayList<SequenceAnnotation>();
        final int originalLength = sequence.getSequenceString().length();
        // Holds one entry per ungapped residue: the number of '-' characters that come before that
        // residue in the alignment.
        final int[] spacesBefore = new int[originalLength];
        final char[] characters = alignment.toCharArray();
        final int size = characters.length;
        int spaces = 0;
        int index = 0;          // index into spacesBefore
        for (int i = 0; i < size; i++) {
            if (characters[i] == '-') {
                spaces += 1;
            } else {
                spacesBefore[index++] = spaces;
            }
        }

        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            DefaultSequenceAnnotation adjustedAnnotation = new DefaultSequenceAnnotation(
                annotation.getShortDescription(), annotation.getType()
            );
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                final int from = interval.getFrom();
                final int to   = interval.getTo();

                // Intervals are 1-based, so any end outside 1..originalLength has no gap entry and
                // is dropped rather than shifted.
                if (from < 1 || to < 1 || from > originalLength || to > originalLength) {
                    continue;
                }

                // Example: the original is "ACG" and the alignment is "A-C--G", so spacesBefore is
                // [0,1,3]. An interval of 2..3 becomes 3..6, which covers "C--G" in the alignment.
                adjustedAnnotation.addInterval(from + spacesBefore[from-1], to + spacesBefore[to-1]);
            }
            adjustedAnnotation.setQualifiers(annotation.getQualifiers());

            adjustedAnnotations.add(adjustedAnnotation);
        }

        return adjustedAnnotations;
    }

    private Sequence sequence;
    private String alignment;
    private List<SequenceAnnotation> adjustedAnnotations;
}
