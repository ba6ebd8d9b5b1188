/*
 * Answers a sequence graph's questions about an alignment's sequences, reading names, the
 * reference index, char sequences and nucleotide graphs straight from the alignment document.
 * Leading and trailing trim lengths come from each sequence's "trimmed" annotations; they are
 * computed for all sequences on the first trim query and then cached, as is the end gaps manager.
 * Trailing trims are measured against an alignment length read once from the first sequence.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A basic implementation of the SequencePropertiesRetriever that obtains its information from the alignment sequence.
 *
 */
class SequencePropertiesRetrieverForAlignment extends SequenceGraph.SequencePropertyRetriever {
    /**
     * Built on first call to getEndGapsManager and reused afterwards.
     */
    private EndGapsManager endGapsManager = null;
    private final SequenceAlignmentDocument alignment;
    private final int referenceSequenceIndex;
    /**
     * Length of sequence 0, used by isTrimmed as the end position for every sequence.
     */
    private int alignmentLength;
    private boolean initializedTrimmedData = false;
    /**
     * Each array stays null until some sequence has a nonzero trim at that end, so a null array
     * means zero for all sequences.
     */
    private int[] leadingTrimLengths, trailingTrimLengths;

    SequencePropertiesRetrieverForAlignment(SequenceAlignmentDocument alignment) {
        this.alignment = alignment;
        referenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
        // Requires the alignment to have a sequence at index 0.
        alignmentLength = alignment.getSequence(0).getSequenceLength();
    }

    private void initializeTrimmedData() {
        // The scan over every annotation runs once; later calls reuse the filled arrays.
        if(initializedTrimmedData) {
            return;
        }

        int numberOfSequences = alignment.getNumberOfSequences();
        for (int i = 0; i < numberOfSequences; i++) {
            SequenceDocument sequence = alignment.getSequence(i);
            SequenceCharSequence charSeq = sequence.getCharSequence();

            int leadingTrimLength = 0;
            int trailingTrimLength = 0;
            List<SequenceAnnotationInterval> extraTrimIntervals = null;
            for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                if ("trimmed".equals(annotation.getType())) {
                    for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                        // Annotation intervals are 1-based, so subtracting one gives 0-based
                        // residue indices; intervals with min greater than max are ignored below.
                        int min = interval.getMinimumIndex() - 1;
                        int max = interval.getMaximumIndex() - 1;

                        if(min <= max) {
                            boolean isLeadingOrTrailingTrimAnnotation = false;
                            // An interval starting at or before the end of the leading gaps sets
                            // the leading trim to the residues past the gaps up to max. Example: 5
                            // leading gaps and interval 1..10 give min 0, max 9, so 9 - 5 + 1 = 5.
                            if(min <= charSeq.getLeadingGapsLength()) {
                                leadingTrimLength = Math.max(leadingTrimLength, (max - charSeq.getLeadingGapsLength()) + 1);
                                isLeadingOrTrailingTrimAnnotation = true;
                            }

                            // Example: trailing gaps start at 100 and interval 91..100 gives min
                            // 90, max 99, so the trailing trim is 100 - 90 = 10. One interval may
                            // count for both ends.
                            if(max >= charSeq.getTrailingGapsStartIndex() - 1) {
                                trailingTrimLength = Math.max(trailingTrimLength, (charSeq.getTrailingGapsStartIndex() - min));
                                isLeadingOrTrailingTrimAnnotation = true;
                            }

                            // Intervals touching neither end are kept so they can extend an end
                            // trim once it reaches them.
                            if(!isLeadingOrTrailingTrimAnnotation) {
                                if(extraTrimIntervals == null) {
                                    extraTrimIntervals = new ArrayList<SequenceAnnotationInterval>();
                                }
                                extraTrimIntervals.add(interval);
                            }
                        }
                    }
                }
            }
            if(extraTrimIntervals != null) {
                // Extend the trim lengths with trimmed intervals that adjoin the leading or trailing
                // trimmed regions, walking forwards for the leading end and backwards for the trailing end.
                GeneralUtilities.sort(extraTrimIntervals, new Comparator<SequenceAnnotationInterval>() {
                    public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                        return o1.getMinimumIndex() - o2.getMinimumIndex();
                    }
                });
                // Ascending start order lets each interval chain onto a leading trim grown by
                // earlier ones: with 5 gaps and trim 5, an interval starting at 0-based 10 still
                // adjoins and extends it.
                for (SequenceAnnotationInterval interval : extraTrimIntervals) {
                    int min = interval.getMinimumIndex() - 1;
                    int max = interval.getMaximumIndex() - 1;

                    if (min <= charSeq.getLeadingGapsLength() + leadingTrimLength) {
                        leadingTrimLength = Math.max(leadingTrimLength, (max - charSeq.getLeadingGapsLength()) + 1);
                    }
                }
                // Descending start order does the same chaining backwards from the trailing end.
                Collections.reverse(extraTrimIntervals);
                for (SequenceAnnotationInterval interval : extraTrimIntervals) {
                    int min = interval.getMinimumIndex() - 1;
                    int max = interval.getMaximumIndex() - 1;

                    // The interval qualifies when its end reaches the position just before the
                    // current trailing trim.
                    if (max >= (charSeq.getTrailingGapsStartIndex() - 1 - trailingTrimLength)) {
                        trailingTrimLength = Math.max(trailingTrimLength, (charSeq.getTrailingGapsStartIndex() - min));
                    }
                }
            }

            if(leadingTrimLength != 0) {
                if(leadingTrimLengths == null) {
                    leadingTrimLengths = new int[numberOfSequences];
                }
                leadingTrimLengths[i] = leadingTrimLength;
            }
            if(trailingTrimLength != 0) {
                if(trailingTrimLengths == null) {
                    trailingTrimLengths = new int[numberOfSequences];
                }
                trailingTrimLengths[i] = trailingTrimLength;
            }
        }
        initializedTrimmedData = true;
    }


    public String getSequenceName(int sequenceIndex) {
        return alignment.getSequence(sequenceIndex).getName();
    }

    public boolean isReferenceSequnece(int sequenceIndex) {
        return sequenceIndex == referenceSequenceIndex;
    }

    public int getReferenceSequenceIndex() {
        return referenceSequenceIndex;
    }

    public boolean isTrimmed(int sequenceIndex, int residueIndex) {
        // Example: alignment length 100, leading trim 3 and trailing trim 10 mark indices 0-2 and
        // 90-99 as trimmed.
        return (residueIndex < getLeadingTrimLength(sequenceIndex) || residueIndex >= alignmentLength - getTrailingTrimLength(sequenceIndex));
    }

    public int getLeadingTrimLength(int sequenceIndex) {
        // Fills the trim arrays on first use.
        initializeTrimmedData();
        return leadingTrimLengths != null ? leadingTrimLengths[sequenceIndex] : 0;
    }

    public int getTrailingTrimLength(int sequenceIndex) {
        initializeTrimmedData();
        return trailingTrimLengths != null ? trailingTrimLengths[sequenceIndex] : 0;
    }

    public ExtendedNucleotideGraph getNucleotideGraph(int sequenceIndex) {
        SequenceDocument seq = alignment.getSequence(sequenceIndex);
        // The sequence document itself serves as the graph when it implements
        // ExtendedNucleotideGraph.
        if (seq instanceof ExtendedNucleotideGraph) {
            return (ExtendedNucleotideGraph) seq;
        } else {
            return null;
        }
    }

    public EndGapsManager getEndGapsManager() {
        if (endGapsManager == null) {
            // Created once per retriever, so getNumberOfSequences and later callers share one
            // instance.
            endGapsManager = new EndGapsManager(alignment, 100);
        }
        return endGapsManager;
    }

    public SequenceCharSequence getSequenceCharSequence(int sequenceIndex) {
        return alignment.getSequence(sequenceIndex).getCharSequence();
    }
}
